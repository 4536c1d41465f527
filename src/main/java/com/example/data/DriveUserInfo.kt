/*
 * User record with optional display name and email, both defaulting null.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DriveUserInfo(
    val displayName: String? = null,
    val emailAddress: String? = null,
)
