/*
 * Turns the system back press into a confirmation dialog with a negative tone, and finishes the
 * hosting activity only when the user confirms.
 */
package com.caldalin.networks.pos.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ConfirmationNumber
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat.getSystemService
import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.core.ui.rateLimitText
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.R
import com.caldalin.networks.pos.data.CardOut
import com.caldalin.networks.pos.data.CategoryOut
import com.caldalin.networks.pos.data.CollectionOut
import com.caldalin.networks.pos.data.HistoryEntryOut
import com.caldalin.networks.pos.data.LinkOut
import com.caldalin.networks.pos.data.PosTime
import java.math.BigDecimal
import kotlinx.coroutines.flow.distinctUntilChanged

// Asks for confirmation before closing the app on a system back press.
@Composable
private fun ExitOnBack() {
    // The as? cast gives null when the context is not an Activity, so confirming then only hides
    // the dialog.
    val activity = LocalContext.current as? Activity
    // Survives recomposition; while true the dialog stays shown until either callback resets it.
    var confirm by remember { mutableStateOf(false) }

    // Intercept the back gesture / back button and show the dialog instead
    BackHandler {
        confirm = true
    }

    if (confirm) {
        ConfirmDialog(
            title = "الخروج من التطبيق",
            body = "هل أنت متأكد أنك تريد الخروج؟",
            confirm = "خروج",
            tone = Tone.Negative,
            onConfirm = {
                confirm = false
                activity?.finish()
            },
            onDismiss = { confirm = false },
        )
    }
}

/*
 * Renders the point-of-sale sign-in screen, which switches between login and registration from the
 * single PosUi state passed in. Every edit and action goes back out through the callback
 * parameters, and nothing is held locally, so the caller owns all state and must feed an updated
 * PosUi back for anything to change. Entering registration mode triggers a city load, and the back
 * gesture either leaves registration or exits. A readiness check built from the fields, together
 * with the rate-limit window in ui.retryUntilMillis, gates the primary button, which calls
 * onRegister or onLogin depending on the mode.
 */
/**
 * Reads only ui, dark and theme; typing into a field calls the matching callback, and the text
 * shown does not change until the caller recomposes with a new ui.
 */
@Composable
internal fun LoginScreen(
    ui: PosUi,
    dark: Boolean,
    theme: String,
    onPhone: (String) -> Unit,
    onPassword: (String) -> Unit,
    onName: (String) -> Unit,
    onCity: (String) -> Unit,
    onLocation: (String) -> Unit,
    onRegistering: (Boolean) -> Unit,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onForgot: () -> Unit,
    onLoadCities: () -> Unit,
    onTheme: (String) -> Unit,
) {
    // Only one of the two back handlers is installed at a time, chosen by the current mode, so
    // back never both cancels registration and exits.
    if (ui.registering) {
        // Back cancels registration instead of leaving the app.
        BackHandler { onRegistering(false) }
    } else {
        ExitOnBack()
    }
    // Keyed on ui.registering, so the effect restarts on every mode flip. It loads cities only
    // when the new value is true, or on first composition if the screen starts in registration,
    // and it does nothing on the flip back to login. Each later switch into registration requests
    // the cities again.
    LaunchedEffect(ui.registering) { if (ui.registering) onLoadCities() }

    // The six-character password minimum only applies when registering.
    val ready = ui.phone.isNotBlank() && ui.password.isNotBlank() &&
        (!ui.registering || ui.password.length >= 6) &&
        (!ui.registering || (ui.name.isNotBlank() && ui.cityId.isNotBlank() &&
            ui.location.isNotBlank()))

    // Branded header with the panel floating over it, then the
    // sign-in/register form and support chat.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // The 56dp bottom padding extends the coloured band below the header buttons.
        Box(
            Modifier
                .fillMaxWidth()
                .background(Look.colors.hero)
                .statusBarsPadding()
                .padding(bottom = 56.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Shown only while registering; it performs the same action as the BackHandler above,
            // so the arrow and system back behave alike.
            if (ui.registering) {
                IconButton(
                    onClick = { onRegistering(false) },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp),
                ) { Icon(Icons.AutoMirrored.Rounded.ArrowForward, "رجوع", tint = Color.White) }
            }
            // Appearance toggle, pinned to the top trailing edge of the header.
            IconButton(
                onClick = { onTheme(ThemeMode.next(theme)) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
            ) {
                // The icon follows the dark flag, while the content description and the next mode
                // come from theme. Tapping passes ThemeMode.next(theme) to onTheme rather than
                // flipping dark directly.
                Icon(
                    if (dark) Icons.Rounded.LightMode else Icons.Rounded.DarkMode,
                    ThemeMode.hint(theme),
                    tint = Color.White,
                )
            }
            // The top padding of 52dp spaces the identity block below the header buttons.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 52.dp, end = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // App identity: the app's own launcher icon, so this screen shows
                // what the home screen shows.
                Image(
                    painter = painterResource(R.mipmap.ic_launcher_foreground),
                    contentDescription = "كروت الشبكات (نقطة بيع)",
                    modifier = Modifier
                        .size(76.dp)
                        .clip(RoundedCornerShape(22.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "كروت الشبكات (نقطة بيع)",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "بيع الكروت من نقطة البيع",
                    color = Color.White.copy(alpha = 0.82f),
                    fontSize = 14.sp,
                )
            }
        }

        // The negative 36dp y offset draws the panel upward over the content above it. Offset does
        // not change layout size, so the panel's original 36dp slot below it stays empty.
        Panel(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .offset(y = (-36).dp),
            contentPadding = PaddingValues(20.dp),
        ) {
            Text(
                if (ui.registering) "حساب جديد" else "تسجيل الدخول",
                color = Look.colors.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (ui.registering) "أدخل بيانات النقطة ليصلها طلب الربط من صاحب الشبكة."
                else "ادخل برقم الجوال وكلمة السر.",
                color = Look.colors.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))

            // The name field appears only while registering, which is also the only mode where
            // ready requires it to be non-blank.
            if (ui.registering) {
                InputField(
                    value = ui.name,
                    onValue = onName,
                    label = "اسم النقطة",
                    icon = Icons.Rounded.Storefront,
                )
                Spacer(Modifier.height(10.dp))
            }
            InputField(
                value = ui.phone,
                onValue = onPhone,
                label = "رقم الجوال",
                icon = Icons.Rounded.PhoneIphone,
                keyboardType = KeyboardType.Phone,
            )
            Spacer(Modifier.height(10.dp))
            InputField(
                value = ui.password,
                onValue = onPassword,
                label = "كلمة السر",
                icon = Icons.Rounded.Lock,
                password = true,
            )
            // For example, "abc" (length 3) shows this hint in the warn colour. An empty password
            // stays muted so nothing is flagged before typing, and 6 or more characters return it
            // to muted.
            if (ui.registering) {
                Text(
                    "ستة أحرف على الأقل",
                    modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                    color = if (ui.password.isNotEmpty() && ui.password.length < 6) {
                        Look.colors.warn
                    } else {
                        Look.colors.muted
                    },
                    fontSize = 12.sp,
                )
            }
            if (ui.registering) {
                Spacer(Modifier.height(10.dp))
                // Cities are shown as (id, name) pairs, and onCity receives the id that ready
                // checks through ui.cityId. If the list has not loaded, there is nothing to pick,
                // and citiesError explains why below.
                ChoiceField(
                    label = "المدينة",
                    options = ui.cities.map { it.id to it.name },
                    selected = ui.cityId,
                    onSelect = onCity,
                    icon = Icons.Rounded.Place,
                )
                ui.citiesError?.let {
                    Text(
                        "تعذر تحميل المدن: $it",
                        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                        color = Look.colors.warn,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(10.dp))
                InputField(
                    value = ui.location,
                    onValue = onLocation,
                    label = "الموقع",
                    icon = Icons.Rounded.Place,
                    placeholder = "الشارع أو المعلم",
                )
            }

            // Non-null text from rateLimitText for ui.retryUntilMillis means a retry window is
            // still active. The same prefix is passed to ErrorBanner below so both read the
            // deadline the same way.
            val rateLimited = rateLimitText(ui.retryUntilMillis, "لن يُرسل رمز جديد قبل") != null

            // Soft notice, shown as a positive banner rather than an error.
            ui.passwordNote?.let {
                Spacer(Modifier.height(10.dp))
                Banner(it, Tone.Positive, icon = Icons.Rounded.Check)
            }

            // The banner also appears when error is null but a rate limit is active, so the wait
            // notice shows on its own.
            if (rateLimited || ui.error != null) {
                Spacer(Modifier.height(10.dp))
                ErrorBanner(ui.error, ui.retryUntilMillis, fallback = "لن يُرسل رمز جديد قبل")
            }

            Spacer(Modifier.height(16.dp))
            // ready applies the six-character rule only when registering. With phone "0500" and
            // password "abc", login is enabled, but registration stays disabled even with name,
            // city and location filled. Either mode is also disabled while rate-limited.
            PrimaryButton(
                text = if (ui.registering) "إنشاء الحساب" else "دخول",
                onClick = if (ui.registering) onRegister else onLogin,
                modifier = Modifier.fillMaxWidth(),
                enabled = ready && !rateLimited,
                loading = ui.busy,
            )

            // These secondary actions exist only in login mode. Forgot is disabled while busy so
            // it cannot start during a pending request.
            if (!ui.registering) {
                Spacer(Modifier.height(8.dp))
                TonalButton(
                    text = "إنشاء حساب جديد",
                    onClick = { onRegistering(true) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Person,
                )
                TextButton(
                    onClick = onForgot,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !ui.busy,
                ) { Text("نسيت كلمة السر؟") }
            }

            // Shown in both modes at the bottom of the panel, with textOnly set to true for this
            // screen.
            SupportChatButton(
                ui.supportWhatsapp,
                Modifier.fillMaxWidth(),
                textOnly = true,
            )
        }
        // Trailing space at the end of the scrolling column, below the offset panel.
        Spacer(Modifier.height(24.dp))
    }
}

/*
 * Renders the forgot-password step, where the user enters a phone number and asks for a
 * verification code, plus a helper that advances a theme preference. The screen holds no state of
 * its own: it reads phone, error, busy and the retry deadline from PosUi and reports edits, send
 * and back through callbacks, so the caller owns every change.
 */
/**
 * Hands onChange the mode ThemeMode.next picks after preference; the cycle order lives in
 * ThemeMode, not here.
 */
private fun loginScreenTheme(onChange: (String) -> Unit, preference: String) {
    onChange(ThemeMode.next(preference))
}

@Composable
internal fun ForgotPhoneScreen(
    ui: PosUi,
    onPhone: (String) -> Unit,
    onSend: () -> Unit,
    onBack: () -> Unit,
) {
    // Routes the system back gesture to the same onBack as the arrow button, so both exits behave
    // alike.
    BackHandler(onBack = onBack)
    // Vertical scrolling keeps the panel reachable when the keyboard or a short screen leaves
    // little room.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Rounded.ArrowForward, contentDescription = "رجوع", tint = Look.colors.ink)
        }
        Spacer(Modifier.height(8.dp))
        Panel(contentPadding = PaddingValues(20.dp)) {
            Text("نسيت كلمة السر", color = Look.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "سنرسل رمز تحقق إلى رقم جوالك.",
                color = Look.colors.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))
            InputField(
                ui.phone,
                onPhone,
                "رقم الجوال",
                icon = Icons.Rounded.PhoneIphone,
                keyboardType = KeyboardType.Phone,
            )
            // Sending stays blocked while the rate-limit countdown is still running.
            val rateLimited = rateLimitText(ui.retryUntilMillis, "لن يُرسل رمز جديد قبل") != null
            // The banner gets both the error and the deadline, with the same prefix as the check
            // above; with no error but a deadline still ahead, it still shows the countdown.
            if (rateLimited || ui.error != null) {
                Spacer(Modifier.height(10.dp))
                ErrorBanner(ui.error, ui.retryUntilMillis, fallback = "لن يُرسل رمز جديد قبل")
            }
            Spacer(Modifier.height(16.dp))
            // Enabled needs a non-blank phone, so "   " keeps it off; busy only drives the loading
            // look and is not part of enabled.
            PrimaryButton(
                "إرسال الرمز",
                onSend,
                Modifier.fillMaxWidth(),
                enabled = !rateLimited && ui.phone.isNotBlank(),
                loading = ui.busy,
            )
        }
    }
}

/*
 * Builds the point-of-sale one-time-code verification screen in Compose, drawn entirely from one
 * PosUi state object. Typed text and taps leave only through the callbacks
 * passed in, so the screen keeps no state of its own beyond scroll position. It calls
 * rateLimitText on a retry timestamp and treats a non-null result as an active wait. That result
 * decides whether the error banner appears and whether the main button can be pressed.
 */
// ---------- رمز التحقق MFA ----------

@Composable
internal fun OtpScreen(ui: PosUi, onOtp: (String) -> Unit, onVerify: () -> Unit, onResend: () -> Unit, onBack: () -> Unit) {
    // System back runs the same onBack as the arrow button, so both exits behave alike.
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .statusBarsPadding().padding(16.dp)
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "رجوع",
                tint = Look.colors.ink)
        }
        Spacer(Modifier.height(8.dp))
        Panel(contentPadding = PaddingValues(20.dp)) {
            Text("رمز التحقق", color = Look.colors.ink,
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // With ui.otpDebug set, the hint reads as a test-mode message instead of asking for
            // the code sent to the phone.
            Text(
                if (ui.otpDebug) "وضع التجربة: لن تُرسل رسالة. أي رقم مقبول."
                else "أدخل الرمز المرسل إلى جوالك.",
                color = Look.colors.muted, fontSize = 13.sp
            )
            Spacer(Modifier.height(14.dp))
            InputField(ui.otpCode, onOtp, "رمز التحقق",
                icon = Icons.Rounded.Lock, keyboardType = KeyboardType.Number, autoFocus = true)
            // A positive check-mark banner shows only while ui.otpNote is non-null.
            ui.otpNote?.let { note ->
                Spacer(Modifier.height(10.dp))
                Banner(note, Tone.Positive, icon = Icons.Rounded.Check)
            }
            // The error banner here follows the same rule as on the sign-in screen: it shows for
            // an active wait or a set error.
            val wait = rateLimitText(ui.retryUntilMillis)
            if (wait != null || ui.error != null) {
                Spacer(Modifier.height(10.dp))
                ErrorBanner(ui.error, ui.retryUntilMillis)
            }
            Spacer(Modifier.height(16.dp))
            // Confirm needs both no active wait and a code that is not blank. Whitespace alone
            // keeps it disabled.
            PrimaryButton("تأكيد", onVerify, Modifier.fillMaxWidth(),
                enabled = wait == null && ui.otpCode.isNotBlank(), loading = ui.busy)
            // A second, separate countdown runs from ui.otpResendAt with its own prefix. A
            // non-null result replaces the resend label with the countdown text.
            val resend = rateLimitText(ui.otpResendAt, "إعادة الإرسال بعد")
            Spacer(Modifier.height(8.dp))
            // Resend is disabled during its own countdown and while ui.busy is set. It does not
            // depend on the retryUntilMillis wait that gates Confirm.
            TonalButton(
                text = resend ?: "إعادة إرسال الرمز",
                onClick = onResend,
                modifier = Modifier.fillMaxWidth(),
                enabled = resend == null && !ui.busy
            )
        }
    }
}

/*
 * Renders a new-password form in Compose. The two typed values live in local remembered state, and
 * both go unchanged to the caller's onSave. Error and busy display are read from PosUi and never
 * written here. Both the system back gesture and the top text button call onBack.
 */
// Form for entering a new password twice; the save button stays disabled until both fields are filled.
@Composable
internal fun NewPasswordScreen(ui: PosUi, onSave: (String, String) -> Unit, onBack: () -> Unit) {
    // System back is routed to the same onBack as the top button, so both exits reach the caller
    // the same way.
    BackHandler { onBack() }
    // Plain remember keeps the typed text across recompositions, but it starts empty again once
    // the screen leaves composition.
    var pass by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    // The Column scrolls so the fields and the button stay reachable on short screens. Status-bar
    // padding is applied before the 16dp padding, so that padding starts below the bar.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        TextButton(onClick = onBack) { Text("→ رجوع", color = Look.colors.muted, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(8.dp))
        Panel(contentPadding = PaddingValues(20.dp)) {
            Text("كلمة سر جديدة", color = Look.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("اكتب كلمة السر الجديدة مرتين.", color = Look.colors.muted, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            InputField(pass, { pass = it }, "كلمة السر الجديدة",
                icon = Icons.Rounded.Lock, password = true)
            Spacer(Modifier.height(10.dp))
            InputField(pass2, { pass2 = it }, "أعد كتابة كلمة السر",
                icon = Icons.Rounded.Lock, password = true)
            // The spacer sits inside the same branch as the banner, so no gap is left when
            // ui.error is null.
            if (ui.error != null) { Spacer(Modifier.height(10.dp)); ErrorBanner(ui.error, ui.retryUntilMillis) }
            Spacer(Modifier.height(16.dp))
            // Both raw strings go to onSave, and no match check happens here. isNotBlank keeps the
            // button disabled when either field holds only spaces.
            PrimaryButton("حفظ كلمة السر", { onSave(pass, pass2) }, modifier = Modifier.fillMaxWidth(),
                enabled = pass.isNotBlank() && pass2.isNotBlank(), loading = ui.busy)
        }
    }
}

/*
 * Renders the signed-in home screen as a bottom-tabbed layout, or swaps it wholesale for the
 * profile editor. Each recomposition splits ui.links by status into pending and accepted lists.
 * Those lists feed the networks tab and the badge on its navigation item. The only local state is
 * the selected tab index and the editing flag, both kept with rememberSaveable. Every data change
 * goes out through the callbacks, so the caller owns PosUi and must supply the refreshed state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeScreen(
    ui: PosUi,
    theme: String,
    onRefresh: () -> Unit,
    onTheme: (String) -> Unit,
    onStartPasswordChange: () -> Unit,
    onSaveProfile: (name: String, phone: String, email: String, onDone: () -> Unit) -> Unit,
    onLogout: () -> Unit,
    onDismissError: () -> Unit,
    onDecideLink: (LinkOut, Boolean) -> Unit,
    onDecideCollection: (CollectionOut, Boolean) -> Unit,
    onOpen: (LinkOut) -> Unit
) {
    ExitOnBack()
    // Holding an Int index rather than the enum keeps it simple to save. It must stay within
    // HomeTab.entries, where 0 selects the first entry.
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }
    var editingProfile by rememberSaveable { mutableStateOf(false) }
    // Links whose status is neither "pending" nor "accepted" land in neither list and are not
    // shown by the networks tab.
    val pending = ui.links.filter { it.status == "pending" }
    val accepted = ui.links.filter { it.status == "accepted" }
    val tab = HomeTab.entries[tabIndex]

    // Leaving the account tab closes the profile editor.
    LaunchedEffect(tab) { if (tab != HomeTab.Account) editingProfile = false }

    // The early return replaces the whole column, navigation bar included, so the editor's close
    // callback is the only way back.
    if (editingProfile) {
        EditProfile(ui, { editingProfile = false }, onSaveProfile, onDismissError)
        return
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar(if (tab == HomeTab.Account) "الحساب" else "نقاط البيع") {
            if (tab == HomeTab.Account && ui.me != null) {
                // The current error is cleared first so that a stale message from the home screen
                // does not carry into the editor.
                IconButton(onClick = { onDismissError(); editingProfile = true }) {
                    Icon(painterResource(R.drawable.ic_edit), stringResource(R.string.account_edit_profile), tint = Look.colors.muted)
                }
            }
        }
        // The banner also shows while a retry countdown is pending, when retryUntilMillis is
        // positive, even if ui.error is null.
        if (ui.error != null || ui.retryUntilMillis > 0L) {
            ErrorBanner(ui.error, ui.retryUntilMillis, onDismiss = onDismissError, modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(8.dp))
        }
        // weight(1f) gives the refreshable content all the height left between the banner and the
        // navigation bar.
        PullToRefreshBox(
            ui.refreshing,
            onRefresh,
            modifier = Modifier.weight(1f)
        ) {
            when {
                // The readiness check comes before the tab checks, so every tab shows the loader
                // until homeReady is true.
                !ui.homeReady -> LoadingBox()
                tab == HomeTab.Account -> AccountTab(ui, theme, onTheme, onStartPasswordChange, onLogout, Modifier.fillMaxSize())
                // Any tab that is neither Account nor Networks falls through to the collections
                // tab.
                tab == HomeTab.Networks -> NetworksTab(ui, pending, accepted, onDecideLink, onOpen)
                else -> CollectionsTab(ui.collections, onDecideCollection)
            }
        }
        Divider()
        NavigationBar(containerColor = Look.colors.surface, tonalElevation = 0.dp) {
            // Each item's label is bold when selected and medium weight otherwise.
            HomeTab.entries.forEachIndexed { index, item ->
                NavigationBarItem(
                    selected = tabIndex == index,
                    onClick = { tabIndex = index },
                    icon = {
                        // The pending-request count rides along as a badge on the networks tab, and
                        // the collections count on the collections tab.
                        HomeTabBadgeContent(item, tabIndex == index, ui, pending)()
                    },
                    label = { HomeTabLabelText(item, tabIndex == index)() },
                    // Muted states follow the palette.
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Look.colors.brandText,
                        selectedTextColor = Look.colors.brandText,
                        indicatorColor = Look.colors.brandSoft,
                        unselectedIconColor = Look.colors.muted,
                        unselectedTextColor = Look.colors.muted
                    )
                )
            }
        }
    }
}

/*
 * Builds parts of a point-of-sale home screen in Compose: icon and label lookups for each HomeTab,
 * an icon with a round count badge, and the Networks tab list. The Networks list takes two lists
 * of LinkOut that are already split. Cards in the pending list get actions and pass a Boolean
 * from the card to onDecide. Cards in the accepted list only pass clicks to onOpen.
 */
// Maps the selected state of a tab to its icon.
internal val HomeTab.icon: (Boolean) -> ImageVector
    get() = { selected ->
        when (this) {
            // Networks and Account switch between rounded and outlined icons by the selected flag,
            // while Collections shows the same icon either way.
            HomeTab.Networks -> if (selected) Icons.Rounded.Home else Icons.Outlined.Home
            HomeTab.Collections -> Icons.Rounded.Payments
            HomeTab.Account -> if (selected) Icons.Rounded.Settings else Icons.Outlined.Settings
        }
    }

/**
 * The when has no else branch, so every HomeTab value must have its own case here.
 */
internal val HomeTab.label: String
    get() = when (this) {
        HomeTab.Networks -> "الشبكات"
        HomeTab.Collections -> "التحصيل"
        HomeTab.Account -> "الحساب"
    }

@Composable
internal fun BadgedIcon(icon: ImageVector, badgeCount: Int) {
    // The badge is aligned to the top start and offset 10dp right and 4dp up, so it overlaps the
    // icon's corner.
    Box(contentAlignment = Alignment.TopStart) {
        Icon(icon, contentDescription = null)
        // The badge is drawn only for a positive count, so zero or a negative count shows the bare
        // icon.
        if (badgeCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 10.dp, y = (-4).dp)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(Look.colors.negative),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (badgeCount > 9) "9+" else "$badgeCount",
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun NetworksTab(
    ui: PosUi,
    pending: List<LinkOut>,
    accepted: List<LinkOut>,
    onDecide: (LinkOut, Boolean) -> Unit,
    onOpen: (LinkOut) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (pending.isNotEmpty()) {
            item { NetworksTabPendingItem(pending)(this) }
            // Both lists share one LazyColumn, so each id must be unique across pending and
            // accepted together, not only within one list.
            items(
                pending.size,
                key = NetworksTabKey({ it.id }, pending),
                contentType = NetworksTabContentType(NetworksTabDefaultContentType, pending),
            ) { index -> NetworksTabItemContent(pending, onDecide)(this, index) }
        }
        // This header is always shown, even when accepted is empty.
        item { NetworksTabAcceptedItem(accepted)(this) }
        items(
            accepted.size,
            key = NetworksTabKey({ it.id }, accepted),
            contentType = NetworksTabContentType(NetworksTabDefaultContentType, accepted),
        ) { index -> with(NetworkItemContent(accepted, onOpen)) { invoke(index) } }
    }
}

/*
 * Shows a pending link request as a panel with the network name and two buttons. Accept reports
 * the decision at once. Reject only sets a local flag, which shows a confirmation dialog, and the
 * dialog reports the rejection.
 */
// A card that lets the user accept or reject a network link request;
// rejecting asks for confirmation first.
@Composable
internal fun LinkRequestCard(link: LinkOut, onDecide: (LinkOut, Boolean) -> Unit) {
    // The flag is remembered, so it survives recomposition. It is the only state the reject button
    // and the dialog share.
    var rejected by remember { mutableStateOf(false) }
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.Wifi, tone = Tone.Warn)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the row width left after the badge and spacer.
            Column(Modifier.weight(1f)) {
                Text(link.network_name, color = Look.colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("يريد الربط بنقطتك", color = Look.colors.muted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Both buttons take weight 1f, so they split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Accept calls onDecide with true directly, with no confirmation step.
            PrimaryButton("قبول", { onDecide(link, true) }, Modifier.weight(1f), icon = Icons.Rounded.Check, tone = Tone.Positive)
            TonalButton("رفض", { rejected = true }, Modifier.weight(1f), icon = Icons.Rounded.Close, tone = Tone.Negative)
        }
    }
    // The dialog is composed after the Panel, not inside it.
    if (rejected) {
        ConfirmDialog(
            "رفض الربط",
            "رفض طلب «${link.network_name}»؟ لن تبيع كروت هذه الشبكة.",
            "رفض",
            Tone.Negative,
            { rejected = false; onDecide(link, false) },
            { rejected = false },
        )
    }
}

/*
 * Draws two screen pieces: a card for one network link and a lazy list of collections. The card
 * reads the link's active flag once and uses it to pick click handling, badge and pill tones, the
 * status label and whether a cart icon shows. The list shows only an empty state when there are no
 * collections. Otherwise it shows a header with the count, then one card per collection keyed by
 * id, and passes item clicks straight to the caller's callback.
 */

@Composable
internal fun NetworkCard(link: LinkOut, onClick: () -> Unit) {
    // Every branch below reads this one value, so an inactive link always gets a neutral badge, a
    // negative pill, no trailing icon and a null click handler.
    val active = link.is_active
    // Inactive networks are not clickable.
    Panel(
        onClick = if (active) onClick else null,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                icon = Icons.Rounded.Wifi,
                tone = if (active) Tone.Brand else Tone.Neutral,
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the space left between the badge and the cart icon,
            // so a long network name ellipsizes on one line instead of pushing the icon out.
            Column(Modifier.weight(1f)) {
                Text(
                    link.network_name,
                    color = Look.colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Pill(
                    label = if (active) "جاهزة للبيع" else "متوقفة",
                    tone = if (active) Tone.Positive else Tone.Negative,
                )
            }
            // Only active links show the cart icon, and its null content description keeps it out
            // of accessibility announcements.
            if (active) {
                Icon(
                    Icons.Rounded.ShoppingCart,
                    contentDescription = null,
                    tint = Look.colors.brandText,
                )
            }
        }
    }
}

@Composable
private fun CollectionsTab(
    list: List<CollectionOut>,
    onItemClick: (CollectionOut, Boolean) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (list.isEmpty()) {
            item(content = NoPaymentsEmptyState)
            // Returning from the builder lambda stops the header and the item cards from being
            // added under the empty state.
            return@LazyColumn
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count comes from the list size, so three collections show the number 3
                // before the label.
                Pill(label = "${list.size} تحصيلة", tone = Tone.Brand)
                // The weighted spacer pushes the pill and the title to opposite ends of the row.
                Spacer(Modifier.weight(1f))
                Text(
                    "التحصيلات",
                    color = Look.colors.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Keying by id ties each row's state to its collection across recomposition, and
        // LazyColumn rejects duplicate keys, so ids must be unique within the list.
        items(list, key = { it.id }) { c -> CollectionCard(c, onDecide = onItemClick) }
    }
}

/*
 * Provides two private helpers for the point-of-sale screens. collapseCollection writes false into
 * the caller's shared expanded state, then passes the row to onSave. ThemeChoices draws one
 * rounded chip per ThemeMode label and reports taps through onChange.
 */
// Collapses a collection card and reports the row to the callback.
private fun collapseCollection(
    onSave: (CollectionOut, Boolean) -> Unit,
    row: CollectionOut,
    expandedState: MutableState<Boolean>,
) {
    // The state is cleared before onSave runs, so the card is already collapsed even if the
    // callback fails.
    expandedState.value = false
    onSave(row, false)
}

/**
 * Holds no state of its own, so the highlight moves only when the caller passes the new value back
 * as current.
 */
@Composable
private fun ThemeChoices(current: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // For example, when ThemeMode.index(current) returns 1, only the second label gets the
        // selected colors and weight.
        ThemeMode.labels.forEachIndexed { i, label ->
            val sel = ThemeMode.index(current) == i
            // Clip to the same shape as the border so background and click stay rounded.
            val shape = RoundedCornerShape(12.dp)
            // Padding is applied last, so it lies inside the border and the clickable area, and
            // the whole chip responds to taps.
            Text(
                label,
                Modifier
                    .clip(shape)
                    .background(if (sel) Look.colors.brandSoft else Look.colors.raised)
                    .border(1.dp, if (sel) Look.colors.brand else Look.colors.line, shape)
                    .clickable { onChange(ThemeMode.at(i)) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (sel) Look.colors.brandText else Look.colors.ink,
                fontSize = 13.sp,
                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
            )
        }
    }
}

/*
 * Renders the account tab of the point-of-sale screen from a PosUi snapshot: a profile header,
 * city and location rows, a theme picker, a password-change row, an optional note banner, a
 * support chat button and a logout button. Beyond two remembered flags that open confirmation
 * dialogs, the composable keeps no data of its own, and every real action goes to the caller
 * through onTheme, onPasswordChange and onLogout. A password change or a logout runs only after
 * the user confirms in a dialog, and each dialog clears its flag before calling out.
 */
/**
 * The theme arrives as a string and changes go out through onTheme without being stored here, so
 * the selected choice only moves once the caller passes a new theme back in.
 */
@Composable
private fun AccountTab(
    ui: PosUi,
    theme: String,
    onTheme: (String) -> Unit,
    onPasswordChange: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val me = ui.me
    // A missing or blank profile name falls back to a fixed label, so the header text and the
    // avatar initial below always have something to show; for example, a name of "  " becomes the
    // label.
    val name = me?.name?.takeIf { it.isNotBlank() } ?: "نقطة البيع"
    // Prefers the profile's phone number and falls back to ui.phone when the profile is null or
    // its number is blank; the result can still be blank, and in that case the phone row below is
    // hidden.
    val phone = me?.phone_number?.takeIf { it.isNotBlank() } ?: ui.phone
    // The dialog flags are held in remember, so they survive recomposition but reset if this tab
    // leaves composition; a tap sets them and either dialog button clears them.
    var passwordConfirm by remember { mutableStateOf(false) }
    var logoutConfirm by remember { mutableStateOf(false) }
    // Vertical scrolling lets the stacked panels fit small screens; the 12dp spacedBy gap applies
    // between every direct child, and the banner takes a gap only when it is present.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Profile header: initial avatar + name + phone.
        HeroCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows the first character of the trimmed name; for example, " Sam" shows
                    // "S".
                    Text(
                        name.trim().firstOrNull()?.toString() ?: "ن",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives this column the row width left after the 56dp avatar and the
                // 14dp gap, which lets a long name ellipsize on one line instead of pushing the
                // row wider.
                Column(Modifier.weight(1f)) {
                    Text(
                        name,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (phone.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.PhoneIphone, null, Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.85f))
                            Spacer(Modifier.width(4.dp))
                            Text(
                                phone,
                                fontSize = 14.sp,
                                color = Color.White.copy(alpha = 0.85f),
                                style = AmountStyle,
                            )
                        }
                    }
                }
            }
        }

        // City / location rows; "—" when a value is missing or blank.
        Panel(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
            // The same blank-to-dash rule applies to each field on its own, so a profile with a
            // city but no location shows one value and one dash.
            AccountLine("المدينة", me?.city?.takeIf { it.isNotBlank() } ?: "—")
            Divider()
            AccountLine("الموقع", me?.location?.takeIf { it.isNotBlank() } ?: "—")
        }

        // Theme choice and password change.
        Panel(contentPadding = PaddingValues(0.dp)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconBadge(Icons.Rounded.DarkMode, Tone.Brand, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                    Text("المظهر", color = Look.colors.ink, fontWeight = FontWeight.SemiBold)
                    // ThemeMode.hint turns the current theme string into the subtitle under the
                    // heading.
                    Text(ThemeMode.hint(theme), color = Look.colors.muted, fontSize = 12.sp)
                }
            }
            // ThemeChoices receives onTheme directly, so a selection goes straight to the caller
            // with no confirmation step.
            ThemeChoices(theme, onTheme, Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp))
            Divider()

            // The tap opens the confirmation only while ui.busy is false, so this row cannot start
            // another password request while one is still in progress.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { if (!ui.busy) passwordConfirm = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconBadge(Icons.Rounded.Lock, Tone.Brand, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("كلمة السر", color = Look.colors.ink, fontWeight = FontWeight.SemiBold)
                    Text("تغيير كلمة السر الخاصة بحسابك", color = Look.colors.muted, fontSize = 12.sp)
                }
                // During busy the spinner replaces the chevron, which shows the user why taps on
                // the row are ignored.
                if (ui.busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Look.colors.brand, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Look.colors.muted)
                }
            }
        }

        // The banner shows only while passwordNote is non-null, and its text comes from the state
        // rather than from this screen.
        ui.passwordNote?.let { Banner(it, Tone.Positive, icon = Icons.Rounded.Check) }

        // WhatsApp support chat.
        SupportChatButton(ui.supportWhatsapp, Modifier.fillMaxWidth())

        // This button only sets logoutConfirm; onLogout is reached through the dialog below.
        GhostButton(
            "تسجيل الخروج",
            { logoutConfirm = true },
            Modifier.fillMaxWidth(),
            icon = Icons.AutoMirrored.Rounded.Logout,
            tone = Tone.Negative,
        )
    }

    // The dialogs are composed after the Column and outside the scroll, so they sit over the whole
    // tab; onConfirm clears the flag before calling onPasswordChange, so the dialog closes
    // whatever the callback then does.
    if (passwordConfirm) {
        ConfirmDialog(
            title = "تغيير كلمة السر",
            body = "سنرسل رمز تحقق إلى رقم جوالك.",
            confirm = "موافق",
            tone = Tone.Brand,
            onConfirm = { passwordConfirm = false; onPasswordChange() },
            onDismiss = { passwordConfirm = false },
        )
    }
    // Both buttons clear logoutConfirm, but only the confirm button calls onLogout.
    if (logoutConfirm) {
        ConfirmDialog(
            title = "تسجيل الخروج",
            body = "هل تريد الخروج من حساب النقطة على هذا الجهاز؟",
            confirm = "خروج",
            tone = Tone.Negative,
            onConfirm = { logoutConfirm = false; onLogout() },
            onDismiss = { logoutConfirm = false },
        )
    }
}

/*
 * Shows a form for editing the current point's name, city and location, seeded once from ui.me and
 * held in local Compose state. Save is enabled only when all three fields are non-blank and differ
 * from the stored values, and it passes the values plus onBack to onSave. The private helpers
 * above read and write boolean MutableState flags, and the click wrappers clear a flag before
 * running an action.
 */
// State accessors and click handlers used by the account tab.
private fun accountTabFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun setAccountTabFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun accountTabFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun setAccountTabFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The flag is set to false before action runs, so the action always sees it already cleared.
 */
private fun accountTabClickA(action: () -> Unit, state: MutableState<Boolean>) {
    setAccountTabFlagA(state, false)
    action()
}

private fun accountTabClickB(action: () -> Unit, state: MutableState<Boolean>) {
    setAccountTabFlagB(state, false)
    action()
}

@Composable
private fun EditProfile(
    ui: PosUi,
    onBack: () -> Unit,
    onSave: (String, String, String, () -> Unit) -> Unit,
    onRetry: () -> Unit
) {
    val point = ui.me
    // remember has no key, so these fields are seeded only on first composition; later changes to
    // ui.me do not reset what the user typed.
    val name = remember { mutableStateOf(point?.name ?: "") }
    val city = remember { mutableStateOf(point?.city_id ?: "") }
    val location = remember { mutableStateOf(point?.location ?: "") }
    // Only the typed name and location are trimmed before comparing. For example, stored "Shop"
    // against typed "Shop " counts as unchanged, so Save stays disabled.
    val unchanged = name.value.trim() == (point?.name ?: "") &&
        city.value == (point?.city_id ?: "") &&
        location.value.trim() == (point?.location ?: "")
    // isNotBlank rejects fields that hold only spaces, so a whitespace-only name keeps Save
    // disabled.
    val canSave = name.value.isNotBlank() && city.value.isNotBlank() && location.value.isNotBlank() && !unchanged
    // The raw, untrimmed values are sent. onBack goes to onSave as a callback instead of being
    // called here.
    val submit = { onSave(name.value, city.value, location.value, onBack) }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Look.colors.page).statusBarsPadding()) {
        TopBar("تعديل البيانات", onBack = onBack)
        // The banner appears when there is an error or a positive retry deadline, even if error is
        // null.
        if (ui.error != null || ui.retryUntilMillis > 0L) {
            ErrorBanner(ui.error, ui.retryUntilMillis, Modifier.padding(horizontal = 16.dp), onRetry)
            Spacer(Modifier.height(8.dp))
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            InputField(
                value = name.value,
                onValue = { name.value = it.take(80) },
                label = "اسم النقطة",
                icon = Icons.Rounded.Storefront
            )
            // Each option pairs a city id with its name, and the selection stores the id, which is
            // what the unchanged check compares against city_id.
            ChoiceField("المدينة", ui.cities.map { it.id to it.name }, city.value, { city.value = it }, icon = Icons.Rounded.Place)
            InputField(
                value = location.value,
                onValue = { location.value = it.take(160) },
                label = "الموقع",
                icon = Icons.Rounded.Place,
                placeholder = "الشارع أو المعلم"
            )
            PrimaryButton("حفظ", submit, Modifier.fillMaxWidth(), canSave, ui.busy)
        }
    }
}

/*
 * Point-of-sale UI helpers: two Compose label/value rows styled from Look.colors and a UTC
 * end-of-day timestamp.
 */
// One labelled account row with a muted label, a spacer and a right-aligned value.
@Composable
private fun AccountLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Look.colors.muted, fontSize = 14.sp)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the value all width left after the label and spacer, so End alignment
        // pins it to the right edge.
        Text(
            value,
            color = Look.colors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        // The fixed 118dp label width lines up the values of stacked rows in one column, and Top
        // alignment keeps a wrapped value level with its label.
        Text(label, color = Look.colors.muted, fontSize = 13.sp, modifier = Modifier.width(118.dp))
        Text(value, color = Look.colors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
    }
}

private fun endOfUtcDay(now: Long): Long {
    val dayMs = 86_400_000L
    // Epoch days start at UTC midnight, so 90_000_000 falls in day 1 and returns 172_799_999, that
    // day's last millisecond.
    return (now / dayMs + 1L) * dayMs - 1L
}

/*
 * Renders the shop screen for one network: a top bar with a history action, warnings when the
 * network is inactive or a retry is pending, and a pull-to-refresh list of card categories. All
 * state arrives through PosUi, and every user action leaves through the callbacks. The one
 * exception is the category picked for purchase, which is held locally until the confirmation
 * dialog is confirmed or dismissed. Confirming passes that category to onBuy, and the dialog
 * totals use the same clamped quantity that the rows receive.
 */
/* ─────────── Shop (browse categories + purchase a card) ─────────── */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShopScreen(
    ui: PosUi,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onQtyChange: (String) -> Unit,
    onBuy: (CategoryOut) -> Unit,
    onHistory: () -> Unit,
    onRetry: () -> Unit,
) {
    // With no network the composable emits nothing and returns before registering its back
    // handler, so a back press goes to whatever handler lies outside this screen.
    val network = ui.network ?: return
    BackHandler(onBack = onBack)

    // The chosen category lives in remember rather than PosUi, so it survives recomposition but is
    // lost once the screen leaves composition.
    val buying = remember { mutableStateOf<CategoryOut?>(null) }
    var confirm by buying
    // The quantity text is parsed and clamped: "250" becomes 100, "0" becomes 1, and an empty or
    // non-numeric string falls back to 1.
    val qty = ui.qty.toIntOrNull()?.coerceIn(1, 100) ?: 1
    val active = network.is_active

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.statusBarsPadding()) {
            TopBar(
                title = network.network_name,
                subtitle = if (active) "شراء كروت" else "الشبكة متوقفة",
                onBack = onBack,
                actions = {
                    IconButton(onClick = onHistory) {
                        ReceiptIcon()
                    }
                },
            )
        }

        if (!active) {
            Banner(
                "هذه الشبكة متوقفة، لذلك الشراء مقفول.", Tone.Warn,
                modifier = Modifier.padding(horizontal = 16.dp), icon = Icons.Rounded.Lock,
            )
            Spacer(Modifier.height(8.dp))
        }
        // A pending retry countdown alone, with retryUntilMillis above zero, shows the banner even
        // while error is null.
        if (ui.error != null || ui.retryUntilMillis > 0) {
            ErrorBanner(ui.error, ui.retryUntilMillis, Modifier.padding(horizontal = 16.dp), onRetry)
            Spacer(Modifier.height(8.dp))
        }

        // weight(1f) gives the list all the height left below the top bar and any banners.
        PullToRefreshBox(
            isRefreshing = ui.refreshing, onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            // The quantity bar and the category tiles; a tapped tile becomes the category to confirm.
            with(ShopScreenContent(ui, qty, onQtyChange, network, buying)) { invoke() }
        }
    }

    // Confirmation dialog before purchase.
    confirm?.let { c ->
        val canBuy = active && c.available && qty in 1..100
        // BigDecimal multiplication keeps decimal scale, so if amountOf gives 4.50, a quantity of
        // 3 yields 13.50. A null from amountOf passes through ?. and the text shows a dash
        // instead.
        val cost = amountOf(c.pos_cost)?.times(BigDecimal(qty))
        val customerPrice = amountOf(c.face_amount)?.times(BigDecimal(qty))
        val text = buildString {
            append("شراء $qty من فئة ${plain(c.face_amount)} ريال.\n")
            append("تكلفتك ${cost?.let { money(it.toPlainString()) } ?: "—"} ريال، وسعر البيع للزبون ${customerPrice?.let { money(it.toPlainString()) } ?: "—"} ريال.")
            if (!c.available) append("\nهذه الفئة غير متاحة.")
        }
        // Buying is enabled only when the network is active and the category is available. Both
        // callbacks clear confirm, and onConfirm clears it before calling onBuy, so the dialog
        // closes either way.
        ConfirmDialog(
            title = "تأكيد الشراء", body = text, confirm = "شراء", tone = Tone.Brand,
            onConfirm = { confirm = null; onBuy(c) }, onDismiss = { confirm = null }, enabled = canBuy,
        )
    }
}

/*
 * Shows a padded panel with a bold label, a muted hint and a quantity stepper. The stepper doesn't
 * store the quantity: each press reports qty plus or minus one as a string through onQty, and the
 * caller feeds the new value back in as qty.
 */
@Composable
fun QtyBar(qty: Int, onQty: (String) -> Unit) {
    Panel(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label column all width left over, which pushes the stepper to
            // the row's end.
            Column(Modifier.weight(1f)) {
                Text("الكمية", fontWeight = FontWeight.Bold, color = Look.colors.ink)
                Text("تُطبَّق على عملية الشراء التالية", color = Look.colors.muted, fontSize = 12.sp)
            }
            Stepper(qty, onQty)
        }
    }
}

@Composable
private fun Stepper(qty: Int, onQty: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The flag is false once qty is 1. Presses send (qty - 1) as text, so the caller must
        // parse it.
        StepButton("−", qty > 1) { onQty((qty - 1).toString()) }
        Text(qty.toString(), Modifier.padding(horizontal = 14.dp),
            color = Look.colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, style = AmountStyle)
        // The flag is qty < 100: at 99 a press reports "100", and at 100 the flag turns false.
        StepButton("+", qty < 100) { onQty((qty + 1).toString()) }
    }
}

/*
 * Two Compose widgets for the point-of-sale screens, both colored from Look.colors. StepButton is
 * a circular tap target whose colors and clickability follow one selected flag. CategoryTile turns
 * one CategoryOut into a bordered card. Its available flag sets the badge tone, the status label
 * and its color, and, together with the caller's enabled flag, whether the buy button accepts
 * taps.
 */
// Round step control; it only reacts to taps while selected.
@Composable
private fun StepButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // The background, the text color and the clickable state all read the same selected flag, so
    // an unselected button both looks muted and ignores taps.
    Box(Modifier.size(36.dp).clip(CircleShape).background(if (selected) Look.colors.brandSoft else Look.colors.raised).clickable(enabled = selected, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = if (selected) Look.colors.brandText else Look.colors.faint, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

// Card for one voucher category: face amount, cost, availability and a buy button.
@Composable
internal fun CategoryTile(out: CategoryOut, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Read once so the badge, the status label and the button cannot disagree about availability
    // within one composition.
    val available = out.available
    Column(modifier.clip(CardShape).background(Look.colors.surface).border(1.dp, Look.colors.line, CardShape).padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        IconBadge(Icons.Rounded.ConfirmationNumber, if (available) Tone.Brand else Tone.Negative, 40.dp)
        Spacer(Modifier.height(8.dp))
        // The face amount goes through plain with a riyal suffix, while the cost on the next line
        // goes through money.
        Text(plain(out.face_amount) + " ريال", color = Look.colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text("شراؤك " + money(out.pos_cost), color = Look.colors.muted, fontSize = 12.sp)
        Text(if (available) "متاح" else "نفدت", color = if (available) Look.colors.positive else Look.colors.negative, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // The button needs both flags to be true: with enabled true but available false it stays
        // disabled, and the tile shows the sold-out label in the negative color.
        PrimaryButton("شراء", onClick, Modifier.fillMaxWidth(), enabled = enabled && available, icon = Icons.Rounded.ShoppingCart)
    }
}

/*
 * Renders the point-of-sale sales history from a PosUi snapshot and reports user actions only
 * through callbacks, never changing that state itself. HistoryScreen watches the list's scroll
 * position and asks for the next page when the last row is visible and more pages exist. It also
 * shows a remaining-balance card when an owed figure is present and groups entries under day
 * headers. Tapping a row stores it as the open entry, which shows a modal bottom sheet drawn by
 * HistoryReceipt, and dismissing the sheet clears it.
 */
// Sales history screen: a top bar, an optional error banner,
// a pull-to-refresh list grouped by day, and a receipt sheet for the selected entry.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HistoryScreen(ui: PosUi, onBack: () -> Unit, onRefresh: () -> Unit, onRetry: () -> Unit, onLoadMore: () -> Unit) {
    // Holds the entry whose receipt sheet is showing, and null means no sheet. It is kept with
    // remember, so it survives recomposition but not recreation of the activity.
    val openState = remember { mutableStateOf<HistoryEntryOut?>(null) }
    var open by openState
    val list = rememberLazyListState()
    // rememberUpdatedState lets the long-lived collector below read the latest hasMore flag and
    // callback without restarting, because that effect is keyed only on the list state.
    val hasMore by rememberUpdatedState(ui.historyHasMore)
    val loadMore by rememberUpdatedState(onLoadMore)

    // The flow is true when the last visible index reaches the final item. For example, with 20
    // items it is true once index 19 is on screen. distinctUntilChanged makes it fire only on the
    // change to true, so lingering at the bottom does not repeat requests. An empty list always
    // yields false.
    LaunchedEffect(list) {
        snapshotFlow {
            val info = list.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            (info.totalItemsCount > 0) && last >= info.totalItemsCount - 1
        }
            .distinctUntilChanged()
            .collect {
                if (it && hasMore) loadMore()
            }
    }
    // This rechecks the same condition whenever the item count or the hasMore flag changes. If a
    // new page still fits on screen, the flow's value stays true and distinctUntilChanged would
    // emit nothing, so without this effect paging would stall. totalItemsCount counts day headers
    // as well as entries.
    LaunchedEffect(ui.history.size, ui.historyHasMore) {
        val info = list.layoutInfo
        val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
        if (ui.historyHasMore && info.totalItemsCount > 0 && last >= info.totalItemsCount - 1) onLoadMore()
    }

    // Loading while rows are already shown means a page fetch. That case gets a small overlay
    // spinner instead of replacing the list.
    val loadingMore = ui.historyLoading && ui.history.isNotEmpty()

    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.statusBarsPadding()) {
            TopBar("سجل المبيعات", ui.network?.network_name, onBack)
        }
        // The banner appears for an error, or while a positive retry deadline is set.
        if (ui.error != null || ui.retryUntilMillis > 0L) {
            ErrorBanner(ui.error, ui.retryUntilMillis, Modifier.padding(horizontal = 16.dp), onRetry)
        }
        PullToRefreshBox(
            isRefreshing = ui.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            // The full-screen loader is used only on a first load with neither rows nor an owed
            // balance. Otherwise existing content stays visible during loading.
            if (ui.historyLoading && ui.history.isEmpty() && ui.historyOwed == null) LoadingBox()
            else Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    if (ui.historyOwed != null) {
                        HeroCard(Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)) {
                            val v = animateFloatAsState(ui.historyOwed.toFloat(), spring(stiffness = Spring.StiffnessLow), label = "o").value
                            Text("الرصيد المتبقي", color = Color.White.copy(alpha = 0.85f), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            Spacer(Modifier.height(4.dp))
                            Text(money(ui.historyOwed ?: v.toString()), color = Color.White, fontWeight = FontWeight.Black, fontSize = 30.sp)
                        }
                    }
                    if (ui.history.isEmpty()) {
                        EmptyState(Icons.AutoMirrored.Rounded.ReceiptLong, "لا حركات بعد", "مبيعات الكروت والتحصيلات التي وافقت عليها تظهر هنا.")
                    } else {
                        // groupBy keeps keys in first-seen order and entries in their original
                        // order, so sections follow the order of the history list. Non-adjacent
                        // entries with the same label merge into one section.
                        val grouped = ui.history.groupBy { PosTime.dayLabel(it.created_at) }
                        LazyColumn(Modifier.weight(1f), list, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            grouped.forEach { (day, group) ->
                                item(key = "day:$day") { DayLabel(day) }
                                // The key is the entry id. A blank id falls back to kind, time,
                                // amount, cost and the entry's place in its day joined by bars.
                                // LazyColumn requires distinct keys, so that composite must be
                                // unique across the list (the cards of one sale share the rest)
                                // and must not collide with the "day:" header keys.
                                items(group.size, key = { index -> group[index].id.ifBlank { "${group[index].kind}|${group[index].created_at}|${group[index].amount}|${group[index].pos_cost}|$index" } }) { idx ->
                                    HistoryScreenItemContent(group, openState)(this, idx)
                                }
                            }
                        }
                    }
                }
                // The spinner is drawn over the bottom centre of the enclosing Box, above the
                // list, while a further page loads.
                if (loadingMore) {
                    Box(
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp).size(44.dp)
                            .clip(CircleShape).background(Look.colors.surface).border(1.dp, Look.colors.line, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(Modifier.size(22.dp), color = Look.colors.brand, strokeWidth = 2.5.dp) }
                }
            }
        }
    }

    open?.let { entry ->
        ModalBottomSheet(onDismissRequest = { open = null }, sheetState = rememberModalBottomSheetState(true), containerColor = Look.colors.surface) {
            // The entry's own network name takes priority, and the current network's name is the
            // fallback.
            HistoryReceipt(entry, ui.network?.network_name)
        }
    }
}

/*
 * Renders one tappable history row, choosing its icon, tone, label, detail text and shown amount
 * from whether the entry's kind is exactly "collection"; every other kind is drawn as a sale.
 */
// One history entry: badge, title, detail line and amount. Collections show the
// collected amount and time; sales show the card's face value, time and POS cost.
@Composable
internal fun HistoryMoveRow(out: HistoryEntryOut, onClick: () -> Unit) {
    val isCollection = out.kind == "collection"
    // The amount at the row's end is the POS cost for sales, while the face value appears only
    // inside the detail line.
    val amount = if (isCollection) out.amount else out.pos_cost
    val detail = if (isCollection) PosTime.clock(out.created_at) else {
        // A null face amount becomes an empty string before formatting, so the detail line still
        // shows the time.
        "فئة ${plain(out.face_amount ?: "")} · ${PosTime.clock(out.created_at)}"
    }
    Panel(onClick = onClick, contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(if (isCollection) Icons.Rounded.Savings else Icons.Rounded.ConfirmationNumber, if (isCollection) Tone.Positive else Tone.Brand, 40.dp)
            Spacer(Modifier.width(12.dp))
            // Weight gives the text column all leftover width, so the amount keeps its natural
            // width at the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(if (isCollection) "تحصيل" else "مبيعة", color = Look.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Ellipsis keeps long detail text to one line instead of growing the row.
                Text(detail, color = Look.colors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(12.dp))
            Text(money(amount), color = Look.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, style = AmountStyle)
        }
    }
}

/*
 * Renders the detail view for one history entry, choosing a collection layout or a sale layout
 * from the entry's kind string. The kind flag is derived once, and every later choice branches on
 * it: title, headline amount, tone, icon, amount colour and the breakdown rows, so both paths stay
 * consistent. The optional network name only adds a final row.
 */
// ─── History receipt ─────────────────────────────────────────────────────────

@Composable
private fun HistoryReceipt(out: HistoryEntryOut, networkName: String?) {
    // Only the exact string "collection" selects the collection layout; any other kind, including
    // an empty or unexpected one, falls through to the sale layout.
    val isCollection = out.kind == "collection"
    // The headline shows the collected amount for a collection but the purchase cost for a sale,
    // so a sale's face amount appears only in the breakdown below.
    val amount = if (isCollection) out.amount else out.pos_cost
    // A null face_amount becomes an empty string before plain(), leaving only the prefix label in
    // the title.
    val title = if (isCollection) "تحصيل" else "فئة ${plain(out.face_amount ?: "")}"
    val tone = if (isCollection) Tone.Positive else Tone.Brand

    // Scrolling keeps the content reachable on short screens, and the extra bottom padding after
    // navigationBarsPadding keeps the last row clear of the system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .navigationBarsPadding()
            .padding(bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconBadge(
            icon = if (isCollection) Icons.Rounded.Savings else Icons.Rounded.ConfirmationNumber,
            tone = tone,
            size = 64.dp,
        )
        Spacer(Modifier.height(12.dp))
        Text(title, color = Look.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                money(amount),
                color = if (isCollection) Look.colors.positive else Look.colors.ink,
                fontSize = 34.sp, fontWeight = FontWeight.Bold, style = AmountStyle,
            )
            Spacer(Modifier.width(6.dp))
            // The 7dp bottom padding lifts the smaller currency label so it sits level with the
            // bottom-aligned large amount.
            Text("ريال", color = Look.colors.muted, fontSize = 15.sp, modifier = Modifier.padding(bottom = 7.dp))
        }
        Text(PosTime.formatIso(out.created_at), color = Look.colors.muted, fontSize = 13.sp)

        Spacer(Modifier.height(16.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Look.colors.raised)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A collection shows a single row, while a sale shows its customer price and its cost
            // separated by a divider.
            if (isCollection) {
                AccountLine("مبلغ التحصيل", "${money(out.amount)} ريال")
            } else {
                AccountLine("سعر البيع للزبون", "${money(out.face_amount)} ريال")
                Divider()
                AccountLine("تكلفة الشراء", "${money(out.pos_cost)} ريال")
            }
            // A null or blank name skips both the divider and the row, so the card never ends with
            // a stray divider.
            if (!networkName.isNullOrBlank()) {
                Divider()
                AccountLine("الشبكة", networkName)
            }
        }
    }
}

/*
 * Shows the cards just sold at the point of sale so the seller can hand them to the customer.
 * CardsScreen reads the sold cards and the current network from PosUi and renders each card
 * through SoldCard, passing in a lambda that copies that card to the clipboard and shows a toast.
 * When more than one card was sold, a footer adds a combined total and copies every card at once.
 * The system back gesture, the top bar and the bottom link all call the same onBack.
 */
@Composable
internal fun CardsScreen(ui: PosUi, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // With no network set, netName is empty; the trim on the per-card copy text then drops the two
    // trailing spaces.
    val netName = ui.network?.network_name ?: ""
    // Routes the system back gesture to onBack, so it leaves the screen exactly as the top bar and
    // the bottom link do.
    BackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        TopBar("الكروت", "سلّمها للزبون الآن", onBack = onBack)
        // weight(1f) lets the list take all the height left under the top bar, so long lists
        // scroll inside it.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(content = SaveCardBanner)
            item { Spacer(Modifier.height(4.dp)) }
            // One block per sold card
            items(ui.cards) { c ->
                SoldCard(c) {
                    getSystemService(ctx, ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("card", "${c.username} / ${c.password}  $netName".trim()))
                    Toast.makeText(ctx, "تم نسخ الرمز", Toast.LENGTH_SHORT).show()
                }
            }
            // The footer is added only for two or more cards; a single card is already covered by
            // its own copy button.
            if (ui.cards.size > 1) item {
                // Footer: the combined total + one control that copies all cards as one sheet.
                val total = ui.cards.sumOf { (it.pos_cost ?: "0").toDoubleOrNull() ?: 0.0 }
                // The sheet is built while the footer composes, not on click, with one 1-based
                // numbered line per card followed by the total line.
                val sheet = buildString {
                    ui.cards.forEachIndexed { i, c -> appendLine("${i + 1}) ${c.username} / ${c.password}  (${money(c.face_amount)} ر.ي)") }
                    // toInt() truncates the sum before formatting, so a total of 1500.75 is shown
                    // as 1500.
                    appendLine("الإجمالي: ${money(total.toInt().toString())} ريال$netName")
                }
                Panel {
                    Text("إجمالي ${ui.cards.size} كروت: ${money(total.toInt().toString())} ريال$netName",
                        color = Look.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton("نسخ ${ui.cards.size} كروت / إيصال واحد", {
                        getSystemService(ctx, ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("cards", sheet))
                        Toast.makeText(ctx, "تم نسخ كل الكروت", Toast.LENGTH_LONG).show()
                    }, Modifier.fillMaxWidth())
                }
            }
            item { GhostButton("رجوع للبيع الجديد", onClick = onBack, modifier = Modifier.fillMaxWidth()) }
        }
    }
}

// One sold card: face amount, username, password, a copy button and the prices.
@Composable
private fun SoldCard(c: CardOut, onCopy: () -> Unit) {
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("فئة ${plain(c.face_amount)} ريال", color = Look.colors.muted, fontSize = 12.sp)
                Text(c.username, color = Look.colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, style = AmountStyle)
                // The password line is hidden when the password is null, blank or equal to the
                // username, so username-only cards show one code.
                if (!c.password.isNullOrBlank() && c.password != c.username) {
                    Text("الرمز ${c.password}", color = Look.colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, style = AmountStyle)
                }
            }
            IconButton(onClick = onCopy, content = CopyIcon)
        }
        Spacer(Modifier.height(8.dp))
        // Puts the seller's purchase cost (pos_cost) next to the customer price (face_amount), so
        // the margin is visible on each card.
        Text("شراؤك ${money(c.pos_cost)} · بيع الزبون ${money(c.face_amount)}", color = Look.colors.muted, fontSize = 12.sp)
    }
}
