/*
 * Wraps the POS HTTP endpoints as suspend functions that build a URL under the normalized base,
 * encode a request model to JSON with the shared `http.json` instance, send it through JsonHttp
 * and decode the response body into a typed model. The class keeps no state of its own: every call
 * takes the base URL, and authenticated routes also take a bearer token. Several flows span calls.
 * An OTP step posts a challenge with a code to get a token or a ticket. The ticket is then passed
 * to the matching password call.
 */
package com.caldalin.networks.pos.data

import com.caldalin.networks.core.net.JsonHttp
import com.caldalin.networks.core.net.normalizeBaseUrl
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString

/**
 * Typed client for the POS API under `{base}/pos/v1/...`. One method per
 * endpoint; each is a `suspend` that performs the HTTP call and decodes the
 * typed model. Stateless — bearer token is passed per call.
 */
class PosApi(private val http: JsonHttp = JsonHttp()) {

    // ─── Public (no auth) ──────────────────────────────────────────────────────

    suspend fun support(baseUrl: String): SupportOut =
        http.json.decodeFromString(SupportOut.serializer(), http.get(url(baseUrl, "support")))

    /**
     * Decodes the reply as LoginOut, the same type that login and both resend calls return.
     */
    suspend fun register(baseUrl: String, body: RegisterIn): LoginOut =
        http.json.decodeFromString(
            LoginOut.serializer(),
            http.post(url(baseUrl, "register"), http.json.encodeToString(body)),
        )

    /**
     * Reads only the `token` field from the decoded LoginOut and drops the rest of the response.
     */
    suspend fun registerOtp(baseUrl: String, challenge: String, otp: String): String =
        http.json.decodeFromString(
            LoginOut.serializer(),
            http.post(url(baseUrl, "register/otp"), http.json.encodeToString(OtpIn(challenge, otp))),
        ).token

    /**
     * Sends only the challenge wrapped in ResendIn; no phone or OTP is included.
     */
    suspend fun resendRegister(baseUrl: String, challenge: String): LoginOut =
        http.json.decodeFromString(
            LoginOut.serializer(),
            http.post(url(baseUrl, "register/otp/resend"), http.json.encodeToString(ResendIn(challenge))),
        )

    suspend fun cities(baseUrl: String): List<CityOut> =
        http.json.decodeFromString(
            ListSerializer(CityOut.serializer()),
            http.get(url(baseUrl, "cities")),
        )

    /**
     * The android ID goes into LoginIn beside the phone and password, so each login request
     * carries the device identifier.
     */
    suspend fun login(baseUrl: String, phone: String, password: String, androidId: String): LoginOut =
        http.json.decodeFromString(
            LoginOut.serializer(),
            http.post(url(baseUrl, "login"), http.json.encodeToString(LoginIn(phone, password, androidId))),
        )

    /**
     * Completes login by exchanging challenge and OTP; like registerOtp it returns just the token
     * string.
     */
    suspend fun verifyOtp(baseUrl: String, challenge: String, otp: String): String =
        http.json.decodeFromString(
            LoginOut.serializer(),
            http.post(url(baseUrl, "login/otp"), http.json.encodeToString(OtpIn(challenge, otp))),
        ).token

    suspend fun resendLoginOtp(baseUrl: String, challenge: String): LoginOut =
        http.json.decodeFromString(
            LoginOut.serializer(),
            http.post(url(baseUrl, "login/otp/resend"), http.json.encodeToString(ResendIn(challenge))),
        )

    /**
     * Starts password recovery from a phone number; the caller uses the returned PasswordOtpOut
     * for the resend and verify steps.
     */
    suspend fun forgotPassword(baseUrl: String, phone: String): PasswordOtpOut =
        http.json.decodeFromString(
            PasswordOtpOut.serializer(),
            http.post(url(baseUrl, "password/forgot"), http.json.encodeToString(ForgotIn(phone))),
        )

    suspend fun resendForgot(baseUrl: String, challenge: String): PasswordOtpOut =
        http.json.decodeFromString(
            PasswordOtpOut.serializer(),
            http.post(url(baseUrl, "password/forgot/resend"), http.json.encodeToString(ResendIn(challenge))),
        )

    /**
     * Decodes a TicketOut rather than a token; the returned ticket string is what resetPassword
     * expects.
     */
    suspend fun verifyForgot(baseUrl: String, challenge: String, otp: String): String =
        http.json.decodeFromString(
            TicketOut.serializer(),
            http.post(url(baseUrl, "password/forgot/verify"), http.json.encodeToString(OtpIn(challenge, otp))),
        ).ticket

    suspend fun resetPassword(baseUrl: String, ticket: String, newPassword: String) {
        // The response body is never read, so this returns Unit as soon as the post call returns.
        http.post(url(baseUrl, "password/reset"), http.json.encodeToString(PasswordIn(ticket, newPassword)))
    }

    // ─── Links & purchase ──────────────────────────────────────────────────────

    suspend fun links(baseUrl: String, token: String): List<LinkOut> =
        http.json.decodeFromString(
            ListSerializer(LinkOut.serializer()),
            http.get(url(baseUrl, "links"), token),
        )

    suspend fun decideLink(baseUrl: String, token: String, linkId: String, accept: Boolean) {
        // For example, accept = false posts to `links/{linkId}/reject`; both verbs send an empty
        // JSON object `{}` as the body.
        val verb = if (accept) "accept" else "reject"
        http.post(url(baseUrl, "links/$linkId/$verb"), "{}", token)
    }

    /**
     * The network ID is placed in the path exactly as given.
     */
    suspend fun categories(baseUrl: String, token: String, networkId: String): List<CategoryOut> =
        http.json.decodeFromString(
            ListSerializer(CategoryOut.serializer()),
            http.get(url(baseUrl, "networks/$networkId/categories"), token),
        )

    /**
     * The body is serialized from PurchaseIn, and the reply is decoded as PurchaseOut.
     */
    suspend fun purchase(baseUrl: String, token: String, networkId: String, body: PurchaseIn): PurchaseOut =
        http.json.decodeFromString(
            PurchaseOut.serializer(),
            http.post(url(baseUrl, "networks/$networkId/purchase"), http.json.encodeToString(body), token),
        )

    /**
     * Pages through sales: `limit` is always sent, and `cursor` selects a later page when present.
     */
    suspend fun history(baseUrl: String, token: String, networkId: String, cursor: String?, limit: Int): HistoryOut {
        val query = buildString {
            append("limit=$limit")
            // A null or blank cursor is left out of the query. For example, limit 20 with cursor
            // "a b" yields `limit=20&cursor=a+b`.
            if (!cursor.isNullOrBlank()) append("&cursor=${q(cursor)}")
        }
        // The query string is appended after `sales?` in the path handed to `url`, so it follows
        // the `/pos/v1/` prefix.
        return http.json.decodeFromString(
            HistoryOut.serializer(),
            http.get(url(baseUrl, "networks/$networkId/sales?$query"), token),
        )
    }

    // ─── Collections ───────────────────────────────────────────────────────────

    suspend fun collections(baseUrl: String, token: String): List<CollectionOut> =
        http.json.decodeFromString(
            ListSerializer(CollectionOut.serializer()),
            http.get(url(baseUrl, "collections"), token),
        )

    suspend fun decideCollection(baseUrl: String, token: String, id: String, accept: Boolean) {
        val verb = if (accept) "accept" else "reject"
        // This mirrors decideLink: it posts `{}` to `collections/{id}/accept` or
        // `collections/{id}/reject`.
        http.post(url(baseUrl, "collections/$id/$verb"), "{}", token)
    }

    // ─── Profile & account ────────────────────────────────────────────────────

    suspend fun me(baseUrl: String, token: String): MeOut =
        http.json.decodeFromString(MeOut.serializer(), http.get(url(baseUrl, "me"), token))

    /**
     * Uses PATCH rather than POST and returns the updated MeOut decoded from the reply.
     */
    suspend fun updateProfile(baseUrl: String, token: String, name: String, cityId: String, location: String): MeOut =
        http.json.decodeFromString(
            MeOut.serializer(),
            http.patch(url(baseUrl, "me"), http.json.encodeToString(ProfileIn(name, cityId, location)), token),
        )

    /**
     * Needs only the bearer token, because the body is `{}`; the returned PasswordOtpOut feeds
     * verifyPasswordOtp.
     */
    suspend fun sendPasswordOtp(baseUrl: String, token: String): PasswordOtpOut =
        http.json.decodeFromString(
            PasswordOtpOut.serializer(),
            http.post(url(baseUrl, "account/password/otp/send"), "{}", token),
        )

    /**
     * Returns the ticket that setPassword then sends together with the new password.
     */
    suspend fun verifyPasswordOtp(baseUrl: String, token: String, challenge: String, otp: String): String =
        http.json.decodeFromString(
            TicketOut.serializer(),
            http.post(url(baseUrl, "account/password/otp/verify"), http.json.encodeToString(OtpIn(challenge, otp)), token),
        ).ticket

    suspend fun setPassword(baseUrl: String, token: String, ticket: String, newPassword: String) {
        http.post(url(baseUrl, "account/password"), http.json.encodeToString(PasswordIn(ticket, newPassword)), token)
    }

    suspend fun logout(baseUrl: String, token: String) {
        // runCatching discards any exception from the post, so logout never throws and callers can
        // clear local state regardless.
        runCatching { http.post(url(baseUrl, "logout"), "{}", token) }
    }

    // ─── URL helpers ──────────────────────────────────────────────────────────

    /** All POS routes live under `{base}/pos/v1/`. */
    private fun url(baseUrl: String, path: String): String =
        "${baseUrl.normalizeBaseUrl()}/pos/v1/$path"

    /**
     * Form-encodes the value as UTF-8, so spaces become `+` and reserved characters become percent
     * escapes; only the history cursor goes through it.
     */
    private fun q(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)
}
