/*
 * Immutable spreadsheet listing entry; only id and name are required, and the other fields have
 * defaults.
 */
package com.example.domain

data class DriveSpreadsheetItem(
    val id: String,
    val name: String,
    val modifiedTime: String = "",
    val ownerName: String = "",
)
