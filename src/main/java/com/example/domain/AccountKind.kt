package com.example.domain

/**
 * Whether an account is a current (transactional) account or a credit card.
 */
enum class AccountKind(val label: String) {
    /**
     * label is display text, separate from the enum constant name.
     */
    CURRENT("Current"),
    CREDIT_CARD("Credit Card");
}
