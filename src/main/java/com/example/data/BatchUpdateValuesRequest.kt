/*
 * Request body pairing a value input option, by default USER_ENTERED, with the ranges to write.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BatchUpdateValuesRequest(
    val valueInputOption: String = "USER_ENTERED",
    val data: List<ValueRangeRequest>
)
