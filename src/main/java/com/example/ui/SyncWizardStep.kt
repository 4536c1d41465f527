/*
 * Three ordered wizard steps, each pairing a step number with a label.
 */
package com.example.ui

enum class SyncWizardStep(val stepNumber: Int, val label: String) {
    CONNECT_DRIVE(1, "Drive"),
    SELECT_SHEET_AND_TAB(2, "Sheet & Tab"),
    MAP_COLUMNS(3, "Columns"),
}
