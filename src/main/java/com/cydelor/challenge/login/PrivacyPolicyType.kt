/*
 * Selects which document a PrivacyPolicySpan opens when clicked.
 */
package com.cydelor.challenge.login

internal enum class PrivacyPolicyType {
    TERM_OF_USE,
    PRIVACY_POLICY
}
