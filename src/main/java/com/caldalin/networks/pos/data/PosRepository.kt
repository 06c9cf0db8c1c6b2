/*
 * Wraps the POS HTTP API in suspend calls that resolve the server address and attach the stored
 * session token. Every call first goes through serverUrl, which resolves the base URL once, saves
 * it to settings and keeps it in memory. The public auth methods end in accept or saveSession, and
 * their results become AuthStep values. Network calls go through authed, which reads the
 * credentials from creds and turns a 401 into a cleared session and SessionExpired. The token
 * StateFlow mirrors SessionStore, so observers see both login and logout.
 */
package com.caldalin.networks.pos.data

import android.content.Context
import com.caldalin.networks.core.net.ApiException
import com.caldalin.networks.core.net.AuthStep
import com.caldalin.networks.core.net.SessionExpired
import com.caldalin.networks.core.net.androidDeviceId
import com.caldalin.networks.core.net.resolveServerBaseUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/**
 * Repo do POS. ServerUrl (من networks-core) + token.
 */
class PosRepository(context: Context) {
    /**
     * Keeps the application context, not the caller's, so a repository that outlives an Activity
     * does not hold that Activity.
     */
    private val app = context.applicationContext
    private val settings = SettingsStore(app)
    private val session = SessionStore(app)
    private val api = PosApi()
    /**
     * SupervisorJob lets one launched job fail without cancelling the others or the scope.
     * Dispatchers.IO keeps store reads off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Eagerly starts collecting when the repository is built. Readers see "" until the settings
     * flow emits its first value.
     */
    val baseUrl = settings.baseUrl.stateIn(scope, SharingStarted.Eagerly, "")
    /**
     * Reads "system" until the stored theme value arrives.
     */
    val themeMode = settings.themeMode.stateIn(scope, SharingStarted.Eagerly, "system")
    suspend fun setTheme(value: String) = settings.setTheme(value)
    /**
     * Stays null until the init load finishes. saveSession sets it, and logout and dropSession
     * clear it.
     */
    val token = MutableStateFlow<String?>(null)
    /**
     * Only serverUrl assigns this. Once set, it is never reset in this class.
     */
    private var cachedServer: String? = null

    init {
        // The two launches run separately, so loading the token does not wait on server
        // resolution.
        scope.launch { token.value = session.token() }
        // سخّن الـendpoint مبكرًا.
        scope.launch { runCatching { serverUrl() } }
    }

    // ── auth ────────────────────────────────────────────────
    suspend fun login(rawUrl: String, phone: String, password: String): AuthStep {
        // The phone is trimmed and the device id is attached. accept decides whether this ends in
        // an OTP step or a ready session.
        val server = serverUrl()
        return accept(server, api.login(server, phone.trim(), password, androidDeviceId(app)))
    }

    suspend fun register(rawUrl: String, body: RegisterIn): AuthStep {
        val server = serverUrl()
        // android_id is always overwritten with this device's id, whatever the caller put in body.
        return accept(server, api.register(server, body.copy(android_id = androidDeviceId(app))))
    }

    suspend fun verifyRegisterOtp(rawUrl: String, challenge: String, otp: String): AuthStep {
        val tok = api.registerOtp(serverUrl(), challenge, otp.trim())
        // If the server returns a blank token, check throws IllegalStateException and no session
        // is saved.
        check(tok.isNotBlank()) { "تعذر إنشاء الحساب" }
        saveSession(tok)
        return AuthStep.Ready
    }

    suspend fun resendRegister(rawUrl: String, challenge: String): AuthStep.Otp {
        val r = api.resendRegister(serverUrl(), challenge)
        check(r.challenge.isNotBlank()) { "تعذر إرسال رمز التحقق" }
        return AuthStep.Otp(r.challenge, r.debug, r.resend_after)
    }

    suspend fun cities(rawUrl: String): List<CityOut> = api.cities(serverUrl())

    /** رقم واتساب الدعم من السيرفر. "" إن تعذّر تحديد السيرفر. */
    suspend fun supportWhatsapp(rawUrl: String): String {
        // Only a failure to resolve the server is turned into "". Errors from api.support still
        // reach the caller.
        val server = runCatching { serverUrl() }.getOrDefault("")
        if (server.isEmpty()) return ""
        return api.support(server).whatsapp
    }

    suspend fun verifyOtp(rawUrl: String, challenge: String, otp: String): AuthStep {
        val tok = api.verifyOtp(serverUrl(), challenge, otp.trim())
        check(tok.isNotBlank()) { "تعذر تسجيل الدخول" }
        saveSession(tok)
        return AuthStep.Ready
    }

    /**
     * Example: token "" with otp_required=true and challenge "c1" returns Otp("c1", …). Token
     * "abc" is saved and returns Ready. Token "" with otp_required=false throws
     * IllegalStateException.
     */
    private suspend fun accept(rawUrl: String, r: LoginOut): AuthStep {
        if (r.token.isBlank()) {
            check(r.otp_required && r.challenge.isNotBlank()) { "تعذر تسجيل الدخول" }
            return AuthStep.Otp(r.challenge, r.debug, r.resend_after)
        }
        saveSession(r.token)
        return AuthStep.Ready
    }

    private suspend fun serverUrl(): String {
        // After the first success this returns without any I/O.
        cachedServer?.let { return it }
        // A blank resolved URL fails check and throws IllegalStateException before anything is
        // cached or persisted.
        val url = resolveServerBaseUrl(force = false).also {
            check(it.isNotBlank()) { "تعذر الاتصال بالسيرفر" }
        }
        // The URL is persisted before it is cached, so the baseUrl flow also shows the resolved
        // server.
        settings.setBaseUrl(url)
        cachedServer = url
        return url
    }

    // ── reset password ──────────────────────────────────────
    suspend fun forgotPassword(rawUrl: String, phone: String): AuthStep.Otp {
        val server = serverUrl().also { settings.setBaseUrl(it) }
        val r = api.forgotPassword(server, phone.trim())
        check(r.challenge.isNotBlank()) { "تعذر إرسال رمز التحقق" }
        return AuthStep.Otp(r.challenge, r.debug, r.resend_after)
    }

    suspend fun resendForgot(rawUrl: String, challenge: String): AuthStep.Otp {
        val r = api.resendForgot(serverUrl(), challenge)
        check(r.challenge.isNotBlank()) { "تعذر إرسال رمز التحقق" }
        return AuthStep.Otp(r.challenge, r.debug, r.resend_after)
    }

    suspend fun verifyForgot(rawUrl: String, challenge: String, otp: String): String {
        // The ticket returned here is the input that resetPassword expects.
        val ticket = api.verifyForgot(serverUrl(), challenge, otp.trim())
        check(ticket.isNotBlank()) { "تعذر التحقق من الرمز" }
        return ticket
    }

    suspend fun resetPassword(rawUrl: String, ticket: String, newPassword: String) {
        api.resetPassword(serverUrl(), ticket, newPassword)
    }

    suspend fun resendLoginOtp(rawUrl: String, challenge: String): AuthStep.Otp {
        val r = api.resendLoginOtp(serverUrl(), challenge)
        check(r.challenge.isNotBlank()) { "تعذر إرسال رمز التحقق" }
        return AuthStep.Otp(r.challenge, r.debug, r.resend_after)
    }

    private suspend fun saveSession(next: String) {
        serverUrl() // يضمن cachedServer قبل أي نداء يعتمد عليه
        // The session is persisted before the in-memory flow changes, so observers never see a
        // token that was not saved.
        session.save(next)
        token.value = next
    }

    // ── لكل شبكة ────────────────────────────────────────────
    suspend fun links(): List<LinkOut> = authed { s, t -> api.links(s, t) }
    suspend fun decideLink(linkId: String, accept: Boolean): Unit =
        authed { s, t -> api.decideLink(s, t, linkId, accept) }
    suspend fun categories(networkId: String): List<CategoryOut> =
        authed { s, t -> api.categories(s, t, networkId) }
    suspend fun purchase(networkId: String, categoryId: String, qty: Int, key: String): PurchaseOut =
        authed { s, t -> api.purchase(s, t, networkId, PurchaseIn(categoryId, qty, key)) }
    suspend fun history(networkId: String, cursor: String?, limit: Int): HistoryOut =
        authed { s, t -> api.history(s, t, networkId, cursor, limit) }
    suspend fun collections(): List<CollectionOut> = authed { s, t -> api.collections(s, t) }

    // ── حساب ────────────────────────────────────────────────
    suspend fun me(): MeOut = authed { s, t -> api.me(s, t) }
    suspend fun updateProfile(name: String, cityId: String, location: String): MeOut =
        authed { s, t -> api.updateProfile(s, t, name, cityId, location) }
    suspend fun setPassword(ticket: String, newPassword: String): Unit =
        authed { s, t -> api.setPassword(s, t, ticket, newPassword) }

    suspend fun sendPasswordOtp(): AuthStep.Otp {
        // This goes through authed, so it needs a stored session, unlike forgotPassword.
        val r = authed { s, t -> api.sendPasswordOtp(s, t) }
        check(r.challenge.isNotBlank()) { "تعذر إرسال رمز التحقق" }
        return AuthStep.Otp(r.challenge, r.debug, r.resend_after)
    }

    suspend fun verifyPasswordOtp(challenge: String, otp: String): String {
        val ticket =
            authed { s, t -> api.verifyPasswordOtp(s, t, challenge, otp.trim()) }
        check(ticket.isNotBlank()) { "تعذر التحقق من الرمز" }
        return ticket
    }
    suspend fun decideCollection(id: String, accept: Boolean): Unit =
        authed { s, t -> api.decideCollection(s, t, id, accept) }

    suspend fun logout() {
        // Logout is best effort on the server side. Resolution or API failures are ignored, and
        // the local session is always cleared.
        val server = runCatching { serverUrl() }.getOrDefault("")
        val t = session.token()
        if (t != null && server.isNotBlank()) runCatching { api.logout(server, t) }
        session.clear(); token.value = null
    }

    /** يلفّ كل نداء: 401 ⇒ clear + SessionExpired ليُعيد القفل إلى تسجيل الدخول. */
    private suspend fun <T> authed(block: suspend (String, String) -> T): T {
        // creds throws SessionExpired before any request when no token is stored.
        val (s, t) = creds()
        return try {
            block(s, t)
        } catch (e: ApiException) {
            // Only a 401 clears the session. Other ApiException codes, and all non-ApiException
            // errors, reach the caller unchanged.
            if (e.code == 401) {
                dropSession()
                throw SessionExpired()
            } else throw e
        }
    }

    private suspend fun dropSession() {
        session.clear(); token.value = null
    }

    private suspend fun creds(): Pair<String, String> {
        // The server is resolved before the token is read. A resolution failure therefore surfaces
        // as IllegalStateException, not SessionExpired.
        val server = serverUrl()
        val t = session.token() ?: throw SessionExpired()
        return server to t
    }
}
