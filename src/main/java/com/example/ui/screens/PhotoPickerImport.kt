package com.example.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

private class PhotoPickerImport(
    private val onImportImage: suspend (Uri) -> String?,
    private val uri: Uri,
    private val customImageUriState: MutableState<String>,
    private val imageUrlInputState: MutableState<String>
) {
    // Falls back to the picked URI itself when the import yields no local path
    suspend operator fun invoke() {
        // Suspends until the import ends; null means no local path was produced.
        val localUri = onImportImage(uri)
        customImageUriState.value = localUri ?: uri.toString()
        // The URL input is emptied whichever source was stored.
        imageUrlInputState.value = ""
    }
}
