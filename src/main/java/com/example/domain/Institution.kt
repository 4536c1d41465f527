/*
 * Three institutions, each with a display name; BOI's display name differs from its constant.
 */
package com.example.domain

enum class Institution(val displayName: String) {
    N26("N26"),
    ING("ING"),
    BOI("Bank of Ireland")
}
