/*
 * Renders the account tab of the point-of-sale screen from a PosUi snapshot: a profile header,
 * city and location rows, a theme picker, a password-change row, an optional note banner, a
 * support chat button and a logout button. Beyond two remembered flags that open confirmation
 * dialogs, the composable keeps no data of its own, and every real action goes to the caller
 * through onTheme, onPasswordChange and onLogout. A password change or a logout runs only after
 * the user confirms in a dialog, and each dialog clears its flag before calling out.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.pos.PosUi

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
                                style = amountStyle,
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
            message = "سنرسل رمز تحقق إلى رقم جوالك.",
            confirmText = "موافق",
            tone = Tone.Brand,
            onConfirm = { passwordConfirm = false; onPasswordChange() },
            onDismiss = { passwordConfirm = false },
        )
    }
    // Both buttons clear logoutConfirm, but only the confirm button calls onLogout.
    if (logoutConfirm) {
        ConfirmDialog(
            title = "تسجيل الخروج",
            message = "هل تريد الخروج من حساب النقطة على هذا الجهاز؟",
            confirmText = "خروج",
            tone = Tone.Negative,
            onConfirm = { logoutConfirm = false; onLogout() },
            onDismiss = { logoutConfirm = false },
        )
    }
}
