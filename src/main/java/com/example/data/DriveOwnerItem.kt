/*
 * Owner of a file, holding an optional display name defaulting to null.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DriveOwnerItem(
    val displayName: String? = null,
)
