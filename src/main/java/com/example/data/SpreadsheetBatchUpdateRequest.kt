/*
 * Moshi-serialized body that wraps a list of SheetBatchRequestItem values.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SpreadsheetBatchUpdateRequest(
    val requests: List<SheetBatchRequestItem>
)
