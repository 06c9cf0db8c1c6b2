/*
 * Keeps all screen state for a point-of-sale client in one immutable PosUi value inside a
 * MutableStateFlow. It drives sign-in, registration, password reset, in-app password change, the
 * home lists, per-network categories, the paged ledger and purchases through the repository. Each
 * public action first edits the state (loading flags, optimistic edits, cleared errors), then
 * launches a coroutine in viewModelScope whose result is written back with copy. Two collectors
 * started in init tie state to the stored base URL and token: a new URL triggers a debounced
 * support-number lookup, and a null token resets the session and empties the category and history
 * caches. Every coroutine rethrows cancellation so cancelled jobs end quietly, and any other
 * exception becomes the shown error.
 */
package com.caldalin.networks.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.ApiException
import com.caldalin.networks.core.net.AuthStep
import com.caldalin.networks.core.net.describeApiDetail
import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.pos.data.CategoryOut
import com.caldalin.networks.pos.data.CollectionOut
import com.caldalin.networks.pos.data.HistoryOut
import com.caldalin.networks.pos.data.LinkOut
import com.caldalin.networks.pos.data.RegisterIn
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Wall-clock millis when a resend is allowed again; 0 if seconds isn't positive. */
internal fun resendAt(seconds: Int): Long =
    if (seconds > 0) System.currentTimeMillis() + seconds * 1_000L else 0L

/**
 * An AndroidViewModel so it can reach the application object for the repository. The init
 * collectors and all launched jobs live in viewModelScope, so they stop when the model is cleared.
 */
class PosViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast assumes the running Application is PosApp; any other class makes construction throw
     * ClassCastException.
     */
    internal val repo = (application as PosApp).repository

    // Network id → categories, so re-opening a network shows them at once.
    private val categoryCache = mutableMapOf<String, List<CategoryOut>>()

    // Network id → ledger pages loaded so far; dropped for a network after a
    // sale or a collection decision there.
    private val historyCache = mutableMapOf<String, HistoryOut>()

    /**
     * Written only by the token collector: true whenever a token is present.
     */
    internal var signedIn = false

    /**
     * Set to true only by logout. onSignedOut reads it once and resets it, so it affects exactly
     * the next sign-out.
     */
    private var clearPhoneOnSignOut = false

    /**
     * One-shot note for the login form after the next sign-out. onSignedOut uses it, then clears
     * it; when it is null, the note already on screen is kept.
     */
    private var signOutNote: String? = null

    // The home fetch (links, collections, me, cities) runs once per sign-in
    // unless it is pulled again.
    private var homeLoaded = false

    /**
     * The only writable copy of screen state. Every change goes through update with copy, so
     * concurrent coroutines never overwrite each other's fields with a stale whole object.
     */
    internal val _ui = MutableStateFlow(PosUi())
    /**
     * Read-only view for the UI to collect.
     */
    val ui = _ui.asStateFlow()

    /** Preference, not session state. */
    val themeMode = repo.themeMode

    /**
     * Exposed as the repository gives it. logout and savePassword also read its current value to
     * tell whether the sign-out has already happened.
     */
    val token = repo.token

    // Debounced support-number lookup for the typed server URL.
    private var supportJob: Job? = null

    // Only one cities fetch runs at a time; a new one cancels the previous.
    private var citiesJob: Job? = null

    /**
     * Both collectors start when the model is constructed and run for its whole life.
     */
    init {
        viewModelScope.launch {
            // Each stored URL overwrites the typed url field and blanks the support number, so a
            // stored value replaces whatever was being typed.
            repo.baseUrl.collect { url ->
                _ui.update { it.copy(url = url ?: "", supportWhatsapp = "") }
                // A null or blank URL clears the number without a lookup.
                if (!url.isNullOrBlank()) refreshSupport(url)
            }
        }
        viewModelScope.launch {
            // If no token is stored at start, this also runs onSignedOut, which resets the UI to a
            // fresh PosUi.
            repo.token.collect { token ->
                signedIn = token != null
                // Caches never outlive a session: a null token means signed out.
                if (token == null) onSignedOut()
            }
        }
    }

    /**
     * Rebuilds PosUi from its defaults, so every session field (home lists, open network, ledger,
     * OTP and reset state, loading flags) falls back. Only url, phone, passwordNote and
     * supportWhatsapp carry over.
     */
    internal fun onSignedOut() {
        homeLoaded = false
        categoryCache.clear()
        historyCache.clear()
        // An explicit logout clears the phone so it never pre-fills another
        // account's number; other sign-outs keep the typed number.
        val phone = if (clearPhoneOnSignOut) "" else _ui.value.phone
        // A note set by savePassword wins. Otherwise a note already shown, such as one left by
        // resetPassword, stays.
        val note = signOutNote ?: _ui.value.passwordNote
        // Both one-shot values are reset here. A second run, for example from the token collector
        // after a direct call, gives the same state because phone and passwordNote already hold
        // the results of the first run.
        clearPhoneOnSignOut = false
        signOutNote = null
        _ui.update {
            PosUi(
                url = it.url,
                phone = phone,
                passwordNote = note,
                supportWhatsapp = it.supportWhatsapp
            )
        }
    }

    // Debounce keystrokes, check the response still belongs to the typed
    // URL, and let every failure leave the stored value untouched.
    internal fun refreshSupport(url: String) {
        // Cancelling the previous job turns the 400 ms delay into a debounce: typing "a", "ab",
        // "abc" quickly leaves only the lookup for "abc" alive.
        supportJob?.cancel()
        // A whitespace-only URL only cancels the pending lookup.
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return
        supportJob = viewModelScope.launch {
            delay(400)
            // Catches URL changes that did not cancel this job. One example is the stored URL
            // becoming blank, which skips refreshSupport.
            if (_ui.value.url.trim() != trimmed) return@launch
            val number = try {
                repo.supportWhatsapp(trimmed)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Keep the previous number.
                return@launch
            }
            // Checked again after the network call, because the field may have changed while the
            // request was out.
            if (_ui.value.url.trim() == trimmed) {
                _ui.update { it.copy(supportWhatsapp = number) }
            }
        }
    }

    fun setUrl(value: String) {
        // Compares trimmed text, so "host " against "host" counts as unchanged: the number is kept
        // and no lookup starts.
        val changed = value.trim() != _ui.value.url.trim()
        _ui.update {
            it.copy(
                url = value,
                supportWhatsapp = if (changed) "" else it.supportWhatsapp
            )
        }
        if (changed) {
            refreshSupport(value)
        }
    }
    /**
     * Plain field setters; they write straight into state without checks.
     */
    fun setPhone(value: String) = _ui.update { it.copy(phone = value) }
    fun setPassword(value: String) = _ui.update { it.copy(password = value) }

    /**
     * Keeps digits only and at most 8 of them: "12-34 56789" becomes "12345678".
     */
    fun setOtp(value: String) =
        _ui.update { it.copy(otpCode = value.filter { c -> c.isDigit() }.take(8)) }

    /** Drops the current OTP challenge and everything shown with it. */
    fun clearOtp() =
        _ui.update {
            // Also resets otpKind to Login, so a later verify goes to the login endpoint.
            // resetStep and passwordStep are left as they are, so the reset and password-change
            // flows use their own cancel methods.
            it.copy(
                otpChallenge = "",
                otpCode = "",
                otpDebug = false,
                otpResendAt = 0L,
                otpNote = null,
                otpKind = OtpKind.Login,
                error = null
            )
        }

    /** Enters the OTP screen for a fresh challenge. Every step that
     * produces one routes through here so a stale note or debug code can
     * never outlive the challenge it belonged to. */
    internal fun showOtp(challenge: AuthStep.Otp, note: String? = null) =
        _ui.update {
            // otpKind is not touched here; gate sets it right after, and the resend paths keep the
            // kind already held. The resend time comes from resendAt applied to the server's wait
            // in seconds.
            it.copy(
                otpChallenge = challenge.challenge,
                otpCode = "",
                otpDebug = challenge.debug,
                otpResendAt = resendAt(challenge.resendAfterSeconds),
                otpNote = note,
                busy = false,
                error = null
            )
        }

    /** A refused resend keeps the remaining wait the server reported, if
     * any, for the resend label. */
    internal fun resendFailed(error: Exception) {
        // Only a positive value replaces the countdown. Zero or less leaves the earlier resend
        // time in place.
        val retryAt = retryUntilMillis(error)
        _ui.update {
            it.copy(
                otpResendAt = if (retryAt > 0) retryAt else it.otpResendAt,
                busy = false,
                error = error.uiMessage()
            )
        }
    }

    /** Asks for a fresh login or registration code with the credentials
     * already entered. */
    fun resendOtp() {
        // The snapshot is taken before launching, so the request uses the credentials as they were
        // when resend was tapped.
        val snapshot = _ui.value
        // Clears the previous note at once, so the earlier note does not linger next to the
        // spinner.
        _ui.update { it.copy(otpNote = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                // A registration challenge is renewed by sending the whole registration form
                // again; a login challenge by logging in again.
                val step = if (snapshot.otpKind == OtpKind.Register) {
                    repo.register(
                        snapshot.url,
                        RegisterIn(snapshot.name, snapshot.phone, snapshot.password, snapshot.cityId, snapshot.location)
                    )
                } else {
                    repo.login(snapshot.url, snapshot.phone, snapshot.password)
                }
                // showOtp replaces the challenge but keeps otpKind, so a renewed registration code
                // is still verified as a registration.
                if (step is AuthStep.Otp) {
                    showOtp(step, "أُرسل رمز جديد")
                } else {
                    // Any other step only clears the spinner; the OTP screen stays as it was.
                    _ui.update { it.copy(busy = false) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                resendFailed(e)
            }
        }
    }

    // Registration form.
    fun setName(value: String) = _ui.update { it.copy(name = value) }
    /**
     * Registration-form setters, stored as typed.
     */
    fun setCity(id: String) = _ui.update { it.copy(cityId = id) }
    fun loadCities() {
        // Cancelling first means only the latest request can write its result.
        citiesJob?.cancel()
        citiesJob = viewModelScope.launch {
            // The URL is read when the request starts.
            val url = _ui.value.url
            // On failure the previous cities list stays and only citiesError is set.
            try {
                val cities = repo.cities(url)
                _ui.update { it.copy(cities = cities, citiesError = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(citiesError = e.uiMessage()) }
            }
        }
    }

    fun setLocation(value: String) = _ui.update { it.copy(location = value) }

    /**
     * Leaving or entering the form clears both error fields, so a message from the other screen is
     * not carried over.
     */
    fun setRegistering(value: Boolean) {
        // Leaving the form stops any in-flight cities fetch.
        if (!value) {
            citiesJob?.cancel()
        }
        _ui.update { it.copy(citiesError = null, registering = value, error = null) }
    }

    /**
     * Digits only, at most 3, so the quantity tops out at 999: "1a2b" becomes "12".
     */
    fun setQty(value: String) = _ui.update { it.copy(qty = value.filter { c -> c.isDigit() }.take(3)) }

    /**
     * Also zeroes retryUntilMillis, so a wait hint tied to the dismissed error goes with it.
     */
    fun dismissError() = _ui.update { it.copy(error = null, retryUntilMillis = 0L) }

    /**
     * Persisted by the repository; themeMode is expected to emit the new value.
     */
    fun setTheme(value: String) {
        viewModelScope.launch { repo.setTheme(value) }
    }

    /**
     * Credentials are read inside the coroutine, after gate has set loading.
     */
    fun login() = gate {
        repo.login(_ui.value.url, _ui.value.phone, _ui.value.password)
    }

    /**
     * Marks any resulting challenge as Register, so verifyOtp and resendOtp later use the
     * registration endpoints.
     */
    fun register() = gate(otpKind = OtpKind.Register) {
        val s = _ui.value
        repo.register(
            s.url,
            RegisterIn(s.name, s.phone, s.password, s.cityId, s.location)
        )
    }

    /**
     * Picks the endpoint by the otpKind stored when the challenge arrived.
     */
    fun verifyOtp() = gate {
        val s = _ui.value
        if (s.otpKind == OtpKind.Register)
            repo.verifyRegisterOtp(s.url, s.otpChallenge, s.otpCode)
        else repo.verifyOtp(s.url, s.otpChallenge, s.otpCode)
    }

    /**
     * Shared runner for every sign-in step. It sets loading, runs block, and routes the result: a
     * new challenge opens the OTP screen, Ready starts the session, and a failure shows the error
     * with any server wait.
     */
    private fun gate(otpKind: OtpKind = OtpKind.Login, block: suspend () -> AuthStep) {
        viewModelScope.launch {
            // Clearing passwordNote removes the post-reset note once the user tries again.
            _ui.update { it.copy(busy = true, error = null, passwordNote = null) }
            try {
                when (val step = block()) {
                    is AuthStep.Otp -> {
                        showOtp(step)
                        // Set after showOtp in a second update, so the kind matches the call that
                        // produced this challenge.
                        _ui.update { s -> s.copy(otpKind = otpKind) }
                    }

                    AuthStep.Ready -> {
                        // homeLoaded is false after any sign-out, so this starts the home fetch.
                        // That fetch runs in its own coroutine, and the secrets below are cleared
                        // without waiting for it.
                        refresh()
                        _ui.update {
                            it.copy(
                                password = "",
                                otpChallenge = "",
                                otpCode = "",
                                busy = false,
                                retryUntilMillis = 0L
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // retryUntilMillis holds the wait the server reported, if any, next to the error.
                _ui.update {
                    it.copy(
                        busy = false,
                        error = e.uiMessage(),
                        retryUntilMillis = retryUntilMillis(e)
                    )
                }
            }
        }
    }

    /** First pull of a signed-in session; later entries reuse the cache. */
    fun ensureHome() {
        // Does nothing once a fetch has succeeded in this session, until a pull or a sign-out.
        if (!homeLoaded) refresh()
    }

    /** Pull-to-refresh: revalidates whatever the user is looking at. */
    fun pullRefresh() {
        // Chooses by what is on screen. With the ledger open, it reloads the first ledger page.
        // With a network open and no cards, it reloads categories. On home with no cards, it
        // reloads home. While bought cards are showing, nothing happens.
        val s = _ui.value
        when {
            s.network != null && s.showHistory ->
                loadHistory(s.network.network_id, reset = true, pull = true)
            s.network != null && s.cards.isEmpty() ->
                loadCategories(s.network, pull = true)
            s.network == null && s.cards.isEmpty() -> refresh(pull = true)
        }
    }

    fun refresh(pull: Boolean = false) {
        // Without pull, at most one fetch per sign-in.
        if (!pull && homeLoaded) return
        // The spinner is set before launching, so it shows right away.
        _ui.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            try {
                // Links, collections and profile are fetched in order; a failure in any of them
                // fails the whole fetch.
                val links = repo.links()
                val collections = repo.collections()
                val me = repo.me()
                val cities = try {
                    repo.cities(_ui.value.url)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // A cities failure must not fail the whole home fetch.
                    null
                }
                // Set only after all required calls succeed.
                homeLoaded = true
                _ui.update {
                    it.copy(
                        cities = cities ?: it.cities,
                        phone = it.phone.ifBlank { me.phone_number },
                        error = null,
                        links = links,
                        collections = collections,
                        me = me,
                        refreshing = false,
                        homeReady = true
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed first load clears the flag so ensureHome retries. A failed pull leaves
                // it, so data loaded earlier still counts.
                if (!pull) homeLoaded = false
                // homeReady is set even on failure, so the UI leaves its first-load state and can
                // show the error.
                _ui.update { it.copy(error = e.uiMessage(), refreshing = false, homeReady = true) }
            }
        }
    }

    // Link and collection decisions apply optimistically, roll back if the
    // server rejects them, and then resync the home data.

    private suspend fun syncHome() {
        // Same sequence as refresh, but suspending, so the caller waits for it and handles a
        // failure itself.
        val links = repo.links()
        val collections = repo.collections()
        val me = repo.me()
        val cities = try {
            repo.cities(_ui.value.url)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Same rule as the home fetch: a cities failure must not fail
            // the sync.
            null
        }
        homeLoaded = true
        _ui.update {
            it.copy(
                cities = cities ?: it.cities,
                phone = it.phone.ifBlank { me.phone_number },
                error = null,
                links = links,
                collections = collections,
                me = me,
                refreshing = false,
                homeReady = true
            )
        }
    }

    fun decideLink(link: LinkOut, accept: Boolean) {
        // Whole-list snapshot used for rollback.
        val snapshot = _ui.value.links
        _ui.update { s ->
            s.copy(links = s.links.map {
                // The optimistic status is written as the plain strings "accepted" or "rejected".
                if (it.id == link.id) it.copy(status = if (accept) "accepted" else "rejected") else it
            })
        }
        viewModelScope.launch {
            try {
                repo.decideLink(link.id, accept)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Rollback restores the whole snapshot, which also undoes any other change made to
                // links meanwhile.
                _ui.update { it.copy(links = snapshot, error = e.uiMessage()) }
                return@launch
            }
            // A separate try, so a failed resync shows an error without undoing a decision the
            // server accepted.
            try {
                syncHome()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = e.uiMessage()) }
            }
        }
    }

    /** Same optimistic rule as [decideLink]: the row is dropped at once and
     * restored if the server rejects the decision. */
    fun decideCollection(row: CollectionOut, accept: Boolean) {
        // Whole-list snapshot used for rollback.
        val snapshot = _ui.value.collections
        _ui.update { s ->
            s.copy(collections = s.collections.filterNot { it.id == row.id })
        }
        viewModelScope.launch {
            try {
                repo.decideCollection(row.id, accept)
                // Dropped only after the server accepts, so a rejected decision keeps the cached
                // ledger.
                historyCache.remove(row.network_id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Restores the row at its old position by restoring the whole list.
                _ui.update { it.copy(collections = snapshot, error = e.uiMessage()) }
                return@launch
            }
            try {
                syncHome()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = e.uiMessage()) }
            }
        }
    }

    /**
     * Name and location are trimmed and the city id is sent as given. onDone runs only after
     * success, and the error path never calls it.
     */
    fun saveProfile(name: String, cityId: String, location: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null) }
            try {
                // The returned profile replaces me directly, without another home fetch.
                val me = repo.updateProfile(name.trim(), cityId, location.trim())
                _ui.update { it.copy(me = me, busy = false) }
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.uiMessage()) }
            }
        }
    }

    // Password reset runs against the server typed on the login screen and
    // signs nobody in.
    fun startReset() {
        // Cancels the cities fetch and leaves registration, so the reset screen replaces the
        // registration form.
        citiesJob?.cancel()
        _ui.update {
            it.copy(
                resetStep = ResetStep.Phone,
                citiesError = null,
                registering = false,
                error = null,
                retryUntilMillis = 0L,
                passwordNote = null
            )
        }
    }

    /** Requests a reset code for the typed phone number. */
    fun sendResetCode() {
        // Reads the phone and URL before launching.
        val s = _ui.value
        _ui.update { it.copy(busy = true, error = null, retryUntilMillis = 0L) }
        viewModelScope.launch {
            try {
                val step = repo.forgotPassword(s.url, s.phone)
                // Clearing passwordTicket means a ticket from an earlier attempt cannot be carried
                // into this one.
                showOtp(step)
                _ui.update { it.copy(resetStep = ResetStep.Otp, passwordTicket = "") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.uiMessage(), retryUntilMillis = retryUntilMillis(e)) }
            }
        }
    }

    /** Asks for a new code for the reset challenge currently held. */
    fun resendResetCode() {
        val s = _ui.value
        _ui.update { it.copy(otpNote = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                // Renews the challenge currently held rather than starting a new one, so the typed
                // phone is not sent again.
                val step = repo.resendForgot(s.url, s.otpChallenge)
                showOtp(step, "أُرسل رمز جديد")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                resendFailed(e)
            }
        }
    }

    fun verifyResetCode() {
        val s = _ui.value
        _ui.update { it.copy(otpNote = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                // The returned ticket authorises the next step. Challenge and code are cleared
                // because the server has consumed them.
                val ticket = repo.verifyForgot(s.url, s.otpChallenge, s.otpCode)
                _ui.update {
                    it.copy(
                        otpChallenge = "",
                        otpCode = "",
                        otpResendAt = 0L,
                        resetStep = ResetStep.New,
                        passwordTicket = ticket,
                        busy = false,
                        error = null
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.uiMessage(), retryUntilMillis = retryUntilMillis(e)) }
            }
        }
    }

    /**
     * Checks locally before any request: "12345" is rejected as too short and shows the same
     * message the server's invalid_password detail maps to.
     */
    fun resetPassword(newPassword: String, again: String) {
        // The ticket is read before the checks; the form cannot change it meanwhile.
        val s = _ui.value
        if (newPassword.length < 6) {
            _ui.update { it.copy(error = describeApiDetail(400, "invalid_password")) }
            return
        }
        if (newPassword != again) {
            _ui.update { it.copy(error = "كلمتا السر غير متطابقتين") }
            return
        }
        _ui.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.resetPassword(s.url, s.passwordTicket, newPassword)
                // The ticket is spent: clear every reset secret and return
                // to the login form.
                _ui.update {
                    it.copy(
                        password = "",
                        otpChallenge = "",
                        otpCode = "",
                        otpResendAt = 0L,
                        resetStep = ResetStep.None,
                        passwordTicket = "",
                        passwordNote = "تم تغيير كلمة السر. سجّل الدخول بها",
                        busy = false,
                        error = null,
                        retryUntilMillis = 0L
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Matched by the server's detail string only; other ApiException details and other
                // exceptions fall through to the generic message.
                val expired = (e as? ApiException)?.detail == "otp_expired"
                _ui.update {
                    it.copy(
                        // An expired ticket ends the flow; any other failure
                        // keeps the form open.
                        resetStep = if (expired) ResetStep.None else it.resetStep,
                        passwordTicket = if (expired) "" else it.passwordTicket,
                        error = if (expired) "انتهت المهلة. ابدأ من جديد" else e.uiMessage(),
                        retryUntilMillis = retryUntilMillis(e),
                        busy = false
                    )
                }
            }
        }
    }

    fun cancelReset() {
        // Phone and password fields are left as typed, so the user returns to the login form with
        // them intact.
        _ui.update {
            it.copy(
                otpChallenge = "",
                otpCode = "",
                otpDebug = false,
                otpResendAt = 0L,
                otpNote = null,
                resetStep = ResetStep.None,
                passwordTicket = "",
                error = null,
                retryUntilMillis = 0L
            )
        }
    }

    // Settings password change: send a code, verify it, then set the new
    // password. Success signs the device out.

    fun startPasswordChange() {
        // Clearing passwordNote drops an earlier note when a new change starts.
        _ui.update { it.copy(busy = true, error = null, retryUntilMillis = 0L, passwordNote = null) }
        viewModelScope.launch {
            try {
                // Takes no URL or phone from this model; the call uses whatever session the
                // repository holds.
                val step = repo.sendPasswordOtp()
                showOtp(step)
                // The old ticket is cleared so only the one from this round can be used.
                _ui.update { it.copy(passwordStep = PasswordStep.Otp, passwordTicket = "") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.uiMessage(), retryUntilMillis = retryUntilMillis(e)) }
            }
        }
    }

    /**
     * Requests a fresh code with the same call as the first send.
     */
    fun resendPasswordOtp() {
        _ui.update { it.copy(otpNote = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                val step = repo.sendPasswordOtp()
                showOtp(step, "أُرسل رمز جديد")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                resendFailed(e)
            }
        }
    }

    fun verifyPasswordOtp() {
        val s = _ui.value
        _ui.update { it.copy(otpNote = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                // Challenge and code come from state; the ticket returned authorises savePassword.
                val ticket = repo.verifyPasswordOtp(s.otpChallenge, s.otpCode)
                _ui.update {
                    it.copy(
                        otpChallenge = "",
                        otpCode = "",
                        otpResendAt = 0L,
                        passwordStep = PasswordStep.New,
                        passwordTicket = ticket,
                        busy = false,
                        error = null
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.uiMessage(), retryUntilMillis = retryUntilMillis(e)) }
            }
        }
    }

    /**
     * Same local length and match checks as resetPassword, made before any request.
     */
    fun savePassword(newPassword: String, again: String) {
        val s = _ui.value
        if (newPassword.length < 6) {
            _ui.update { it.copy(error = describeApiDetail(400, "invalid_password")) }
            return
        }
        if (newPassword != again) {
            _ui.update { it.copy(error = "كلمتا السر غير متطابقتين") }
            return
        }
        _ui.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                // Set before logout so the note survives into the signed-out form.
                repo.setPassword(s.passwordTicket, newPassword)
                // Success signs out — and must NOT wipe the phone field,
                // because the very next step is logging back in with it.
                clearPhoneOnSignOut = false
                signOutNote = "تم تغيير كلمة السر. سجّل الدخول من جديد"
                // If logout clears the token, the collector also runs onSignedOut. The direct call
                // covers the case where the token is already null when checked, and running both
                // gives the same state.
                repo.logout()
                // Apply the sign-out directly if the token is already gone.
                if (repo.token.value == null) onSignedOut()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An expired ticket sends the user back to the start of the change; other failures
                // keep the new-password form open.
                val expired = (e as? ApiException)?.detail == "otp_expired"
                _ui.update {
                    it.copy(
                        passwordStep = if (expired) PasswordStep.None else it.passwordStep,
                        passwordTicket = if (expired) "" else it.passwordTicket,
                        error = if (expired) "انتهت المهلة. ابدأ تغيير كلمة السر من جديد" else e.uiMessage(),
                        retryUntilMillis = retryUntilMillis(e),
                        busy = false
                    )
                }
            }
        }
    }

    fun cancelPasswordChange() {
        // Like cancelReset but for the settings flow; the sign-in state is not touched.
        _ui.update {
            it.copy(
                otpChallenge = "",
                otpCode = "",
                otpDebug = false,
                otpResendAt = 0L,
                otpNote = null,
                passwordStep = PasswordStep.None,
                passwordTicket = "",
                error = null,
                retryUntilMillis = 0L
            )
        }
    }

    // A cached network opens at once; otherwise its categories are fetched.
    fun openNetwork(link: LinkOut) {
        // A cache hit opens the network without a request; a pull can revalidate it later.
        val cached = categoryCache[link.network_id]
        if (cached != null) {
            _ui.update {
                it.copy(
                    error = null,
                    network = link,
                    categories = cached,
                    showHistory = false,
                    cards = emptyList(),
                    categoriesLoading = false
                )
            }
            return
        }
        // No cache entry: fetch with the full-screen loading state.
        loadCategories(link, pull = false)
    }

    private fun loadCategories(link: LinkOut, pull: Boolean) {
        _ui.update {
            // A pull keeps the current categories on screen with the refresh spinner. A first load
            // empties them and shows categoriesLoading instead.
            it.copy(network = link, categories = if (pull) it.categories else emptyList(), showHistory = false, cards = emptyList(), refreshing = pull, categoriesLoading = !pull)
        }
        viewModelScope.launch {
            try {
                val fresh = repo.categories(link.network_id)
                // Only fetched data enters the cache; a failure leaves any earlier entry.
                categoryCache[link.network_id] = fresh
                _ui.update { it.copy(error = null, categories = fresh, refreshing = false, categoriesLoading = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = e.uiMessage(), refreshing = false, categoriesLoading = false) }
            }
        }
    }

    /**
     * Categories and ledger fields stay in state; the next open replaces them.
     */
    fun closeNetwork() = _ui.update { it.copy(network = null, showHistory = false, cards = emptyList()) }

    /**
     * The ledger page in flight; a reset cancels it so an older page cannot land after a newer
     * one.
     */
    private var historyJob: Job? = null

    // The ledger is cursor-paged: a first page loads when the panel opens
    // and further pages on demand.
    fun showHistory() {
        // Does nothing when no network is open.
        val network = _ui.value.network ?: return
        val cached = historyCache[network.network_id]
        if (cached != null) {
            _ui.update {
                it.copy(
                    history = cached.entries,
                    historyOwed = cached.owed,
                    historyCursor = cached.next_cursor,
                    historyHasMore = cached.next_cursor != null,
                    showHistory = true,
                    cards = emptyList(),
                    historyLoading = false
                )
            }
            return
        }
        loadHistory(network.network_id, reset = true, pull = false)
    }

    fun loadMoreHistory() {
        val network = _ui.value.network ?: return
        loadHistory(network.network_id, reset = false, pull = false)
    }

    private fun loadHistory(networkId: String, reset: Boolean, pull: Boolean) {
        val snapshot = _ui.value
        // A next-page request is ignored while one is loading or when the server reported no more;
        // a reset always proceeds.
        if (!reset && (snapshot.historyLoading || !snapshot.historyHasMore)) return
        val cursor = if (reset) null else snapshot.historyCursor
        // The first page asks for 25 entries and later pages for 15: opening shows up to 25, one
        // more load brings it to 40.
        val limit = if (reset) 25 else 15

        // A reset cancels any page still in flight.
        if (reset) historyJob?.cancel()
        _ui.update {
            it.copy(
                history = if (reset && !pull) emptyList() else it.history,
                historyOwed = if (reset && !pull) null else it.historyOwed,
                historyHasMore = if (reset) false else it.historyHasMore,
                showHistory = true,
                cards = emptyList(),
                refreshing = pull,
                historyLoading = !pull
            )
        }
        historyJob = viewModelScope.launch {
            try {
                val page = repo.history(networkId, cursor, limit)
                _ui.update { s ->
                    // The user may have opened another network while the
                    // page was in flight.
                    if (s.network?.network_id != networkId) {
                        // Result for a network no longer open: only the spinners are cleared, and
                        // nothing is shown or cached.
                        return@update s.copy(refreshing = false, historyLoading = false)
                    }
                    // A reset replaces the list; a further page is appended to it.
                    val entries = if (reset) page.entries else s.history + page.entries
                    // The balance from the first page is kept; a later page only supplies it if
                    // none is held yet.
                    val owed = if (reset || s.historyOwed == null) page.owed else s.historyOwed
                    // Cache the merged pages with the balance shown in the
                    // header.
                    historyCache[networkId] = page.copy(entries = entries, owed = owed)
                    s.copy(
                        error = null,
                        history = entries,
                        historyOwed = owed,
                        historyCursor = page.next_cursor,
                        historyHasMore = page.next_cursor != null,
                        refreshing = false,
                        historyLoading = false
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the entries already shown stay, and further paging is still allowed
                // if the cursor allows it.
                _ui.update { it.copy(error = e.uiMessage(), refreshing = false, historyLoading = false) }
            }
        }
    }

    fun hideHistory() = _ui.update { it.copy(showHistory = false) }

    /**
     * Buys qty cards of one category in the open network, then refreshes that network's
     * categories.
     */
    fun buy(category: CategoryOut) {
        // Nothing happens without an open network or with a blank or non-numeric quantity.
        val network = _ui.value.network ?: return
        val qty = _ui.value.qty.toIntOrNull() ?: return
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null) }
            try {
                val out = repo.purchase(
                    network.network_id,
                    category.id,
                    qty,
                    UUID.randomUUID().toString()
                )
                // A new sale must show the next time this network's ledger
                // opens.
                historyCache.remove(network.network_id)
                // The bought cards replace the ledger panel on screen at once, so a failed reload
                // below cannot hide them, and the reload does not bring them back once dismissed.
                _ui.update { it.copy(showHistory = false, cards = out.cards) }
                // Categories are fetched again after the sale and replace the cache.
                val fresh = repo.categories(network.network_id)
                categoryCache[network.network_id] = fresh
                _ui.update {
                    it.copy(
                        categories = fresh,
                        busy = false
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = e.uiMessage(), busy = false) }
            }
        }
    }

    /**
     * Clearing the cards lets pullRefresh act again on that screen.
     */
    fun dismissCards() = _ui.update { it.copy(cards = emptyList()) }

    /** Ends the signed-in session; the phone field is cleared for the next
     * account. */
    fun logout() {
        // Set before launching so onSignedOut clears the phone, whichever of the two calls runs it
        // first.
        clearPhoneOnSignOut = true
        viewModelScope.launch {
            repo.logout()
            // Apply the sign-out directly if the token is already gone.
            if (repo.token.value == null) onSignedOut()
        }
    }
}
