/*
 * Wraps a sheet's optional properties, which default to null when absent.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SheetItem(
    val properties: SheetProperties? = null
)
