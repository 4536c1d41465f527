/*
 * Holds one file entry's id, name, modifiedTime and owners; Moshi generates its adapter, and
 * absent fields take the declared defaults.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class DriveFileItemDto(
  public val id: String = "",
  public val name: String = "",
  public val modifiedTime: String? = null,
  public val owners: List<DriveOwnerItem>? = null,
)
