package com.caldalin.networks.pos

import com.caldalin.networks.pos.data.CardOut
import com.caldalin.networks.pos.data.CategoryOut
import com.caldalin.networks.pos.data.CityOut
import com.caldalin.networks.pos.data.CollectionOut
import com.caldalin.networks.pos.data.HistoryEntryOut
import com.caldalin.networks.pos.data.LinkOut
import com.caldalin.networks.pos.data.MeOut

/**
 * The whole screen state as a single immutable value.
 */
data class PosUi(
    // Sign-in form.
    val url: String = "",
    val phone: String = "",
    val password: String = "",
    // OTP step; which flow it belongs to is `otpKind`.
    val otpChallenge: String = "",
    val otpCode: String = "",
    val otpDebug: Boolean = false,
    /** Time after which "resend" becomes available. */
    val otpResendAt: Long = 0L,
    /** An optional note shown with the OTP field. */
    val otpNote: String? = null,
    // Password step.
    val passwordStep: PasswordStep = PasswordStep.None,
    /** The forgot-password flow step. */
    val resetStep: ResetStep = ResetStep.None,
    val passwordTicket: String = "",
    // Register form.
    val name: String = "",
    val cityId: String = "",
    val cities: List<CityOut> = emptyList(),
    val citiesError: String? = null,
    /** Which flow the OTP step belongs to. */
    val otpKind: OtpKind = OtpKind.Login,
    val location: String = "",
    val registering: Boolean = false,
    // Cross-screen.
    val busy: Boolean = false,
    /** A message for the current screen, or null when there is none. */
    val error: String? = null,
    // Authenticated app state.
    val links: List<LinkOut> = emptyList(),
    val collections: List<CollectionOut> = emptyList(),
    val network: LinkOut? = null,
    val categories: List<CategoryOut> = emptyList(),
    val history: List<HistoryEntryOut> = emptyList(),
    val historyOwed: String? = null,
    val historyCursor: String? = null,
    val historyHasMore: Boolean = false,
    val showHistory: Boolean = false,
    val qty: String = "1",
    val cards: List<CardOut> = emptyList(),
    val refreshing: Boolean = false,
    val homeReady: Boolean = false,
    val categoriesLoading: Boolean = false,
    val historyLoading: Boolean = false,
    val retryUntilMillis: Long = 0L,
    val me: MeOut? = null,
    val passwordNote: String? = null,
    val supportWhatsapp: String = "",
)
