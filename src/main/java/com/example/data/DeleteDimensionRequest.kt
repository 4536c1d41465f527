/*
 * Request body carrying the range to delete, serialized through Moshi.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeleteDimensionRequest(
    val range: DimensionRange
)
