package com.example.data

import com.squareup.moshi.JsonClass

/**
 * Drive About response.
 */
@JsonClass(generateAdapter = true)
public data class DriveAboutResponse(
  public val user: DriveUserInfo? = null,
)
