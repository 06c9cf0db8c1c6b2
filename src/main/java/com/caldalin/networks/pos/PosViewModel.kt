package com.caldalin.networks.pos

/** Wall-clock millis when a resend is allowed again; 0 if seconds isn't positive. */
internal fun resendAt(seconds: Int): Long =
    if (seconds > 0) System.currentTimeMillis() + seconds * 1_000L else 0L
