/*
 * Renders the point-of-sale sign-in screen, which switches between login and registration from the
 * single PosUi state passed in. Every edit and action goes back out through the callback
 * parameters, and nothing is held locally, so the caller owns all state and must feed an updated
 * PosUi back for anything to change. Entering registration mode triggers a city load, and the back
 * gesture either leaves registration or exits. A readiness check built from the fields, together
 * with the rate-limit window in ui.retryUntilMillis, gates the primary button, which calls
 * onRegister or onLogin depending on the mode.
 */
package com.caldalin.networks.pos.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.rateLimitText
import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.R

/**
 * Reads only ui, dark and theme; typing into a field calls the matching callback, and the text
 * shown does not change until the caller recomposes with a new ui.
 */
@Composable
private fun LoginScreen(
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
        }
        // The top padding of 52dp spaces the identity block below the header band.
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
                    onValueChange = onName,
                    label = "اسم النقطة",
                    leading = Icons.Rounded.Storefront,
                )
                Spacer(Modifier.height(10.dp))
            }
            InputField(
                value = ui.phone,
                onValueChange = onPhone,
                label = "رقم الجوال",
                leading = Icons.Rounded.PhoneIphone,
                keyboardType = KeyboardType.Phone,
            )
            Spacer(Modifier.height(10.dp))
            InputField(
                value = ui.password,
                onValueChange = onPassword,
                label = "كلمة السر",
                leading = Icons.Rounded.Lock,
                isPassword = true,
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
                    value = ui.cityId,
                    onValueChange = onCity,
                    leading = Icons.Rounded.Place,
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
                    onValueChange = onLocation,
                    label = "الموقع",
                    leading = Icons.Rounded.Place,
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
                ErrorBanner(ui.error, ui.retryUntilMillis, prefix = "لن يُرسل رمز جديد قبل")
            }

            Spacer(Modifier.height(16.dp))
            // ready applies the six-character rule only when registering. With phone "0500" and
            // password "abc", login is enabled, but registration stays disabled even with name,
            // city and location filled. Either mode is also disabled while rate-limited.
            PrimaryButton(
                label = if (ui.registering) "إنشاء الحساب" else "دخول",
                onClick = if (ui.registering) onRegister else onLogin,
                modifier = Modifier.fillMaxWidth(),
                enabled = ready && !rateLimited,
                busy = ui.busy,
            )

            // These secondary actions exist only in login mode. Forgot is disabled while busy so
            // it cannot start during a pending request.
            if (!ui.registering) {
                Spacer(Modifier.height(8.dp))
                TonalButton(
                    label = "إنشاء حساب جديد",
                    onClick = { onRegistering(true) },
                    modifier = Modifier.fillMaxWidth(),
                    leading = Icons.Rounded.Person,
                )
                TextButton(
                    onClick = onForgot,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !ui.busy,
                ) { Text("نسيت كلمة السر؟") }
            }

            // Shown in both modes at the bottom of the panel, with onLogin set to true for this
            // screen.
            SupportChatButton(
                ui.supportWhatsapp,
                Modifier.fillMaxWidth(),
                onLogin = true,
            )
        }
        // Trailing space at the end of the scrolling column, below the offset panel.
        Spacer(Modifier.height(24.dp))
    }
}
