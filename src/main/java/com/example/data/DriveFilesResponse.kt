/*
 * Response wrapping an optional list of file entries, null when absent.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DriveFilesResponse(
    /** Drive file entries. */
    val files: List<DriveFileItemDto>? = null,
)
