/*
 * Batch request item holding an optional dimension deletion, read and written through Moshi.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SheetBatchRequestItem(val deleteDimension: DeleteDimensionRequest? = null)
