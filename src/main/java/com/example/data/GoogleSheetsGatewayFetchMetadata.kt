package com.example.data

suspend fun GoogleSheetsGateway.fetchMetadata(
    accessToken: String?, 
    spreadsheetId: String,
    apiKey: String?
): Result<SpreadsheetMetadataResponse> = try {
    val auth = accessToken?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
    // A blank token counts as absent, and the API key is sent only when there is no bearer header.
    val apiKeyParam = if (auth == null) apiKey else null
    val response = api.getMetadata(
        authorization = auth, 
        spreadsheetId = spreadsheetId, 
        key = apiKeyParam
    )
    if (response.isSuccessful && response.body() != null) Result.success(response.body()!!)
    else Result.failure(IllegalStateException("Sheets API ${response.code()}: ${response.errorBody()?.string().orEmpty()}"))
} catch (e: Exception) {
    Result.failure(e)
}
