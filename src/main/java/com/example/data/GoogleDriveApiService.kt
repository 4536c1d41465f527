package com.example.data

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * GoogleDriveApiService — minimal access to the Google Drive v3 API.
 */
interface GoogleDriveApiService {

    /** Lists the user's Google Sheets spreadsheets, most recently modified first. */
    @GET("drive/v3/files")
    suspend fun listSpreadsheets(
        @Header("Authorization") authHeader: String,
        @Query("q") query: String =
            "mimeType='application/vnd.google-apps.spreadsheet' and trashed=false",
        @Query("orderBy") orderBy: String = "modifiedTime desc",
        @Query("pageSize") pageSize: Int = 50,
        @Query("fields") fields: String = "files(id,name,modifiedTime,owners(displayName))",
        @Query("supportsAllDrives") supportsAllDrives: Boolean = true,
        @Query("includeItemsFromAllDrives") includeItemsFromAllDrives: Boolean = true
    ): Response<DriveFilesResponse>

    /** Fetches basic details of the signed-in user (name, e-mail). */
    @GET("drive/v3/about")
    suspend fun getAbout(
        @Header("Authorization") authHeader: String,
        @Query("fields") fields: String = "user(displayName,emailAddress)"
    ): Response<DriveAboutResponse>
}
