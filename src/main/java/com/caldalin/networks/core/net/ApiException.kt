/*
 * The two failures of a server call: a non-2xx reply with its detail and wait, and an expired
 * session.
 */
package com.caldalin.networks.core.net

/**
 * A non-2xx reply: the HTTP [code], the server's `detail` string and, when the server reported a
 * wait (Retry-After or `retry_after`), the wall-clock millis until which it asked to wait.
 */
class ApiException(
    val code: Int,
    val detail: String,
    val retryAt: Long = 0L,
) : Exception("HTTP $code: $detail")

/** The stored session is gone or the server refused it (401). */
class SessionExpired : Exception("session expired")
