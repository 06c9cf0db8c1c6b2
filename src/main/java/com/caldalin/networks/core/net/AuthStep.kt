/*
 * The outcome of a sign-in or registration step: a code to enter, or a stored session.
 */
package com.caldalin.networks.core.net

/** Where a sign-in or registration call ended. */
sealed class AuthStep {
    /** The server wants a code for [challenge]; a resend is allowed after [resendAfterSeconds]. */
    data class Otp(val challenge: String, val debug: Boolean, val resendAfterSeconds: Int) : AuthStep()

    /** A token was stored: signed in. */
    data object Ready : AuthStep()
}
