package com.example.data

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * GoogleDriveApiService — comunicação mínima com o Google Drive v3.
 */
interface GoogleDriveApiService {

    /** Lista planilhas Google Sheets do usuário ordenadas por última modificação. */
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

    /** Recupera informações básicas do usuário autenticado (nome, e-mail). */
    @GET("drive/v3/about")
    suspend fun getAbout(
        @Header("Authorization") authHeader: String,
        @Query("fields") fields: String = "user(displayName,emailAddress)"
    ): Response<DriveAboutResponse>
}
