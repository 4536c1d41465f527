/*
 * Row and column counts of a sheet grid, each zero when not given.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SheetGridProperties(val rowCount: Int = 0, val columnCount: Int = 0)
