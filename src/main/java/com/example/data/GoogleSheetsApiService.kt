/*
 * Declares Retrofit calls to version 4 of the Google Sheets API: reading a range of cell values,
 * reading spreadsheet metadata, writing many value ranges in one request, and applying
 * spreadsheet-level batch updates. The two read calls take an optional Authorization header and an
 * optional API key query parameter, and Retrofit leaves out whichever is null. The two write calls
 * always require the header. Every call returns a Retrofit Response, so callers check the status
 * code and error body themselves.
 */
package com.example.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface GoogleSheetsApiService {

    @GET("v4/spreadsheets/{spreadsheetId}/values/{range}")
    suspend fun getValues(
        @Header("Authorization") authHeader: String? = null,
        @Path("spreadsheetId") spreadsheetId: String,
        @Path("range", encoded = false) range: String,
        @Query("valueRenderOption") renderOption: String = "FORMATTED_VALUE",
        @Query("key") apiKey: String? = null
    ): Response<SheetValuesResponse>

    @GET("v4/spreadsheets/{spreadsheetId}")
    suspend fun getMetadata(
        @Header("Authorization") authHeader: String? = null,
        @Path("spreadsheetId") spreadsheetId: String,
        @Query("fields") fields: String = "spreadsheetId,properties.title,sheets.properties(sheetId,title,gridProperties)",
        @Query("key") apiKey: String? = null
    ): Response<SpreadsheetMetadataResponse>

    @POST("v4/spreadsheets/{spreadsheetId}/values:batchUpdate")
    suspend fun batchUpdateValues(
        @Header("Authorization") authHeader: String,
        @Path("spreadsheetId") spreadsheetId: String,
        @Body body: BatchUpdateValuesRequest
    ): Response<BatchUpdateValuesResponse>

    /**
     * Unlike the values endpoint above, this one takes structural requests against the whole
     * spreadsheet, and its reply body is not used.
     */
    @POST("v4/spreadsheets/{spreadsheetId}:batchUpdate")
    suspend fun batchUpdateSpreadsheet(
        @Header("Authorization") authHeader: String,
        @Path("spreadsheetId") spreadsheetId: String,
        @Body body: SpreadsheetBatchUpdateRequest
    ): Response<EmptyResponse>
}
