/*
 * Checks an update source for a newer release and stores the outcome in the view model's OTA
 * state, plus a user message unless silent. The source is the override or the saved preference.
 * The check turns isChecking on and records a timestamp whatever the result. It then keeps either
 * the release or an error.
 */
package com.example.ui

import kotlinx.coroutines.flow.update

suspend fun checkForOtaUpdates(model: SpendlesViewModel, sourceOverride: String?, silent: Boolean) {
    // Trimming means a source of only spaces counts as blank below, and the saved preference is
    // used only when no override is given.
    val source = (sourceOverride ?: model.uiState.value.preferences.otaSourceUrl).trim()
    if (source.isBlank()) {
        if (!silent) {
            model._otaState.update { it.copy(isChecking = false, errorMessage = "Enter your update domain (e.g. spendles.yourdomain.com) or GitHub owner/repo first.") }
        }
        return
    }

    model._otaState.update { it.copy(isChecking = true, errorMessage = null) }
    val result = model.otaService.checkForUpdate(source, 6, "1.0.5")
    // The timestamp is recorded before the result is inspected, so failed checks count as checks
    // too.
    model.repository.recordOtaCheckTimestamp()
    result.onSuccess { release ->
        model._otaState.update { it.copy(isChecking = false, latestRelease = release, errorMessage = null) }
        if (!silent) {
            if (release.isUpdateAvailable) {
                model.showMessage("Update v${release.versionName} is ready to install")
            } else {
                model.showMessage("Spendles v1.0.5 is up to date")
            }
        }
    }.onFailure { throwable ->
        val msg = throwable.message ?: "Could not check update domain"
        // Silent failures clear errorMessage, so background checks surface nothing.
        model._otaState.update { it.copy(isChecking = false, errorMessage = if (silent) null else msg) }
        if (!silent) {
            model.showMessage(msg)
        }
    }
}
