/*
 * Supplies the shared Compose pieces of the point-of-sale screens and the helpers that turn amount
 * strings into display text. Every visual piece takes its colours from Look.colors. The Tone
 * extensions fg and bg map a semantic tone to a foreground and soft background pair, so pills,
 * badges, banners and tonal buttons of one tone match. Buttons, inputs and the dropdown share
 * FieldShape, and surface cards use CardShape. The formatting helpers at the end all parse through
 * amountOf, and money and plain hand back the raw text whenever parsing fails.
 */
package com.caldalin.networks.pos.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.cairo
import com.caldalin.networks.core.ui.rateLimitText
import com.caldalin.networks.core.ui.whatsappUri
import com.caldalin.networks.stock.formatAmount
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Public top-level constant, so unlike the internal members below it is visible outside this
 * module.
 */
const val Currency = "ريال"

/**
 * Panel uses this for both its clip and its border, so the outline, the clipped fill and the
 * ripple share one curve.
 */
internal val CardShape = RoundedCornerShape(20.dp)

/**
 * Shared corner radius for every button, text field and the dropdown menu, so changing it restyles
 * all controls at once.
 */
internal val FieldShape = RoundedCornerShape(14.dp)

/** Keeps amounts laid out left-to-right. */
internal val AmountStyle = TextStyle(textDirection = TextDirection.Ltr)

/**
 * Locale.US symbols fix the grouping separator to a comma and the decimal mark to a dot whatever
 * the device locale. The pattern groups thousands and prints at most two fraction digits, dropping
 * trailing zeros: 1234 prints as 1,234 and 1234.5 as 1,234.5.
 */
private val Grouped = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US))

/** The foreground color of a [Tone] — used for text and icons. */
@Composable
internal fun Tone.fg(): Color = when (this) {
    Tone.Brand -> Look.colors.brandText
    Tone.Positive -> Look.colors.positive
    Tone.Negative -> Look.colors.negative
    Tone.Warn -> Look.colors.warn
    // Neutral maps to muted here; GhostButton swaps in ink when it needs full-strength text for
    // this tone.
    Tone.Neutral -> Look.colors.muted
}

/** The soft background color of a [Tone]. */
@Composable
internal fun Tone.bg(): Color = when (this) {
    Tone.Brand -> Look.colors.brandSoft
    Tone.Positive -> Look.colors.positiveSoft
    Tone.Negative -> Look.colors.negativeSoft
    Tone.Warn -> Look.colors.warnSoft
    // Neutral has no soft tint of its own and falls back to the raised colour, which the buttons
    // below also use as their disabled container.
    Tone.Neutral -> Look.colors.raised
}

/// ---------------------------------------------------------------------------
/// Layout
/// ---------------------------------------------------------------------------

/** Top bar — back/title on the leading edge, actions on the trailing edge. */
@Composable
internal fun TopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Start padding drops from 20dp to 6dp when a back button is shown, because the IconButton
    // adds its own inner space around the arrow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(start = if (onBack == null) 20.dp else 6.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
            }
        }
        // Weight 1 gives the title column all width left after the back button and actions, so
        // long titles ellipsize instead of pushing the actions off the bar.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = Look.colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle is treated like null, so passing an empty string keeps the bar to a
            // single title line.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = Look.colors.muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Actions come last in the row, so they land on the trailing edge; in a right-to-left
        // layout that is the left side.
        actions()
    }
}

/** A flat surface card with a 1dp border — the base building block. */
@Composable
internal fun Panel(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clickable is added only when a handler is given, so static panels get no ripple and no click
    // semantics.
    val click = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // Modifier order matters. Clip comes before background and click, so the fill and ripple are
    // cut to the rounded shape. The border is drawn over the fill. Padding comes last, so the
    // whole card, padding included, is the touch area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(Look.colors.surface)
            .border(1.dp, Look.colors.line, CardShape)
            .then(click)
            .padding(contentPadding),
        content = content,
    )
}

/** A rounded card on the hero color. */
@Composable
internal fun HeroCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Same structure as Panel, but without a border or click handling, with a larger 24dp corner
    // and fixed 20dp padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Look.colors.hero)
            .padding(20.dp),
        content = content,
    )
}

/// ---------------------------------------------------------------------------
/// Buttons
/// ---------------------------------------------------------------------------

/** A filled button — the primary call to action. */
@Composable
internal fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    tone: Tone = Tone.Brand,
) {
    // Only Positive and Negative get their own container. Brand, Warn and Neutral all use the
    // brand colour, and the content colour is always white.
    val container = when (tone) {
        Tone.Positive -> Look.colors.positive
        Tone.Negative -> Look.colors.negative
        else -> Look.colors.brand
    }
    // Loading also disables the button, so onClick cannot fire again while the spinner shows. The
    // disabled state uses raised and faint whatever the tone.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.height(50.dp),
        shape = FieldShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = Color.White,
            disabledContainerColor = Look.colors.raised,
            disabledContentColor = Look.colors.faint,
        ),
    ) {
        // The spinner replaces both icon and text. The fixed 50dp height keeps the button from
        // jumping vertically when its content swaps.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            if (icon != null) {
                Icon(icon, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
            }
            Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** A soft button — secondary actions, tinted per [tone]. */
@Composable
internal fun TonalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    tone: Tone = Tone.Brand,
) {
    // Colours come from tone.bg and tone.fg, so a TonalButton matches a Pill or Banner of the same
    // tone. A null elevation removes the default shadow.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(44.dp),
        shape = FieldShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = tone.bg(),
            contentColor = tone.fg(),
            disabledContainerColor = Look.colors.raised,
            disabledContentColor = Look.colors.faint,
        ),
        elevation = null,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        // One line only, so a long label cannot wrap past the fixed 44dp height.
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * The "تواصل مع خدمة العملاء" button that opens a WhatsApp chat with [number].
 * Renders nothing when no chat link can be made from the number.
 */
@Composable
internal fun SupportChatButton(
    number: String,
    modifier: Modifier = Modifier,
    /** Shows a bare text trigger instead of the tonal button. */
    textOnly: Boolean = false,
) {
    // When whatsappUri yields null, the composable returns before any state is remembered and
    // emits nothing at all.
    val url = whatsappUri(number) ?: return
    val context = LocalContext.current
    // Keyed on context and url, so the launcher lambda is rebuilt only when either changes, not on
    // every recomposition.
    val open = remember(context, url) {
        {
            // runCatching swallows any failure from startActivity, such as no installed app
            // handling the link. A tap then does nothing rather than crashing, and the user gets
            // no feedback.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }
    // Both variants share the label and the launcher. textOnly only swaps in a plain TextButton
    // with no icon and no tinted container.
    if (textOnly) {
        TextButton(onClick = { open() }, modifier = modifier) {
            Text("تواصل مع خدمة العملاء")
        }
    } else {
        TonalButton(
            text = "تواصل مع خدمة العملاء",
            onClick = { open() },
            modifier = modifier,
            icon = Icons.Rounded.PhoneIphone,
        )
    }
}

/** An outlined button — tertiary actions that sit on a surface. */
@Composable
internal fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    tone: Tone = Tone.Neutral,
) {
    // Neutral uses ink instead of its muted fg so the default outlined button reads at full
    // strength. Other tones tint both icon and text.
    val ink = if (tone == Tone.Neutral) Look.colors.ink else tone.fg()
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = FieldShape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = ink),
    ) {
        // No spacer follows the icon here, unlike the filled and tonal buttons, so the icon sits
        // directly against the text.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
        }
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/// ---------------------------------------------------------------------------
/// Inputs
/// ---------------------------------------------------------------------------

/** A labelled text input with an optional leading icon and password toggle. */
@Composable
internal fun InputField(
    value: String,
    onValue: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    /** Forces left text alignment. */
    leftAligned: Boolean = false,
    /** Takes the focus (and the keyboard) when the field first shows. */
    autoFocus: Boolean = false,
) {
    // Password visibility belongs to this field instance and starts hidden. It survives
    // recomposition but, being plain remember, not a configuration change.
    var shown by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(autoFocus) { if (autoFocus) focus.requestFocus() }
    // TextAlign.Start follows layout direction, so in right-to-left text starts on the right.
    // leftAligned forces Left for input that must stay left-anchored in either direction.
    val style = TextStyle(
        color = Look.colors.ink,
        fontSize = 15.sp,
        fontFamily = cairo,
        textAlign = if (leftAligned) TextAlign.Left else TextAlign.Start,
    )
    val colors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Look.colors.brand,
        unfocusedBorderColor = Look.colors.line,
        focusedContainerColor = Look.colors.surface,
        unfocusedContainerColor = Look.colors.surface,
        focusedTextColor = Look.colors.ink,
        unfocusedTextColor = Look.colors.ink,
        cursorColor = Look.colors.brand,
        focusedLabelColor = Look.colors.brandText,
        unfocusedLabelColor = Look.colors.muted,
    )
    // A password field always asks for the password keyboard and ignores keyboardType. The field
    // is single line, and fillMaxWidth is applied after the caller's modifier.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label, fontSize = 13.sp) },
        placeholder = placeholder?.let {
            { Text(it, color = Look.colors.faint, fontSize = 14.sp) }
        },
        leadingIcon = icon?.let {
            { Icon(it, null, modifier = Modifier.size(20.dp)) }
        },
        trailingIcon = if (password) {
            {
                // Flipping shown changes both this icon and the visualTransformation, unmasking or
                // masking the characters without touching the value.
                IconButton(onClick = { shown = !shown }) {
                    Icon(
                        if (shown) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                        contentDescription = null,
                        tint = Look.colors.muted,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        } else {
            null
        },
        visualTransformation = if (password && !shown) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else keyboardType,
        ),
        singleLine = true,
        shape = FieldShape,
        textStyle = style,
        colors = colors,
        modifier = modifier.fillMaxWidth().focusRequester(focus),
    )
}

/** A labelled dropdown field — a read-only field that opens an exposed dropdown menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChoiceField(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    emptyText: String = "لا توجد خيارات بعد",
) {
    // open drives the menu and the arrow rotation. It is cleared by a selection, by dismissal, or
    // by tapping the empty placeholder row.
    var open by remember { mutableStateOf(false) }
    // The arrow animates between 0 and 180 degrees as the menu opens and closes. The label only
    // names the animation for tooling.
    val rotation by animateFloatAsState(if (open) 180f else 0f, label = "choice-arrow")
    // Options are (value, label) pairs matched on value, and the first match wins. When selected
    // matches no value, the field shows no text.
    val selectedLabel = options.firstOrNull { it.first == selected }?.second.orEmpty()

    // The box toggles open on taps of the anchor. The text field is read-only, so its
    // onValueChange is deliberately empty.
    ExposedDropdownMenuBox(
        expanded = open,
        onExpandedChange = { open = it },
        modifier = modifier.fillMaxWidth(),
    ) {
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label, fontSize = 13.sp) },
            placeholder = { Text("اختر", color = Look.colors.faint, fontSize = 14.sp) },
            leadingIcon = icon?.let {
                { Icon(it, null, modifier = Modifier.size(20.dp)) }
            },
            trailingIcon = {
                Icon(
                    Icons.Rounded.KeyboardArrowDown,
                    null,
                    modifier = Modifier
                        .size(20.dp)
                        .rotate(rotation),
                )
            },
            textStyle = TextStyle(color = Look.colors.ink, fontSize = 15.sp, fontFamily = cairo),
            shape = FieldShape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Look.colors.brand,
                unfocusedBorderColor = Look.colors.line,
                focusedContainerColor = Look.colors.surface,
                unfocusedContainerColor = Look.colors.surface,
                focusedTextColor = Look.colors.ink,
                unfocusedTextColor = Look.colors.ink,
                focusedLeadingIconColor = Look.colors.brandText,
                unfocusedLeadingIconColor = Look.colors.faint,
                focusedTrailingIconColor = Look.colors.brandText,
                unfocusedTrailingIconColor = Look.colors.muted,
                focusedLabelColor = Look.colors.brandText,
                unfocusedLabelColor = Look.colors.muted,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        // A 300dp height cap makes long lists scroll inside the menu. Zero tonal elevation keeps
        // the surface colour exact, while the shadow and 1dp border set the menu apart.
        ExposedDropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 300.dp),
            shape = FieldShape,
            containerColor = Look.colors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 10.dp,
            border = BorderStroke(1.dp, Look.colors.line),
        ) {
            // An empty list still opens the menu, showing one disabled row with emptyText instead
            // of an empty popup.
            if (options.isEmpty()) {
                DropdownMenuItem(
                    text = { Text(emptyText, color = Look.colors.muted, fontSize = 13.sp) },
                    onClick = { open = false },
                    enabled = false,
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            } else {
                // Every option whose value equals selected is highlighted. With duplicate values
                // several rows may look selected, while the field shows only the first label.
                options.forEach { (value, text) ->
                    val isSelected = value == selected
                    // The choice is reported to onSelect before the menu closes. The field label
                    // changes only once the caller passes the new value back as selected.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = text,
                                color = if (isSelected) Look.colors.brandText else Look.colors.ink,
                                fontSize = 14.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        },
                        onClick = {
                            onSelect(value)
                            open = false
                        },
                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                    )
                }
            }
        }
    }
}

/// ---------------------------------------------------------------------------
/// Display components
/// ---------------------------------------------------------------------------

/** A small rounded status chip. */
@Composable
internal fun Pill(label: String, tone: Tone) {
    // Clip before background gives a full capsule, and padding after background keeps the tint
    // behind the text margins.
    Text(
        text = label,
        color = tone.fg(),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(CircleShape)
            .background(tone.bg())
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** A coloured icon chip — the leading mark of a list row. */
@Composable
internal fun IconBadge(icon: ImageVector, tone: Tone, size: Dp = 42.dp) {
    // Corner radius and icon size scale with size. At the default 42dp, the corner is about 13.4dp
    // and the icon 21dp.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.32f))
            .background(tone.bg()),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, tint = tone.fg(), modifier = Modifier.size(size * 0.5f))
    }
}

/** A small label above a section of content. */
@Composable
internal fun SectionHeader(
    title: String,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The title takes weight 1, which pushes any trailing content to the end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = Look.colors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        trailing()
    }
}

/** A centred empty placeholder with an icon and copy. */
@Composable
internal fun EmptyState(icon: ImageVector, title: String, body: String) {
    // Title and body are centred and have no line limit, so long copy wraps under the 72dp icon
    // circle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Look.colors.brandSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, tint = Look.colors.brandText, modifier = Modifier.size(34.dp))
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = title,
            color = Look.colors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = body,
            color = Look.colors.muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Error banner — while [limitMs] is active it shows the rate-limit wait text,
 * otherwise [text]. Renders nothing when neither applies.
 */
@Composable
internal fun ErrorBanner(
    text: String?,
    limitMs: Long,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
    fallback: String = "محاولات كثيرة. حاول بعد",
) {
    // The cooldown text is worked out first. Once a limit has run out, rateLimitText yields
    // nothing and the banner shows text, if there is any.
    val cooldown = rateLimitText(limitMs, fallback)
    if (limitMs > 0 && cooldown == null && text == null) return
    // Cooldown text wins over text. When both are null, nothing renders.
    val message = cooldown ?: text ?: return
    // A close button is offered only for an ordinary error. A cooldown message has none, so it
    // stays until the caller changes limitMs.
    Banner(
        text = message,
        tone = Tone.Negative,
        modifier = modifier,
        onDismiss = if (cooldown == null) onDismiss else null,
    )
}

/** A soft tinted strip for status messages — errors and confirmations. */
@Composable
internal fun Banner(
    text: String,
    tone: Tone,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Rounded.Warning,
    onDismiss: (() -> Unit)? = null,
) {
    // End padding is smaller than start to leave room for the optional 32dp close button. heightIn
    // keeps the strip at least 44dp tall even for one short line.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(tone.bg())
            .padding(start = 14.dp, end = 6.dp)
            .heightIn(min = 44.dp),
    ) {
        Icon(icon, null, tint = tone.fg(), modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // Weight 1 lets the message wrap over several lines while the icon and close button keep
        // their size.
        Text(
            text = text,
            color = tone.fg(),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
        )
        if (onDismiss != null) {
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Rounded.Close,
                    contentDescription = "إغلاق",
                    tint = tone.fg(),
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

/** A full-section spinner. */
@Composable
internal fun LoadingBox() {
    // Fills whatever space the parent gives and centres the spinner in it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Look.colors.brand, strokeWidth = 3.dp)
    }
}

/** A thin full-width divider. */
@Composable
internal fun Divider() {
    // A 1dp box filled with the same line colour that Panel uses for its border.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Look.colors.line))
}

/** A themed confirm dialog. */
@Composable
internal fun ConfirmDialog(
    title: String,
    body: String,
    confirm: String,
    tone: Tone = Tone.Brand,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean = true,
) {
    // Only the confirm button honours enabled; when disabled, its text turns faint. Cancel and
    // outside taps always call onDismiss, and tone only colours the confirm label.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(24.dp),
        containerColor = Look.colors.surface,
        titleContentColor = Look.colors.ink,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(body, color = Look.colors.muted) },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = enabled) {
                Text(confirm, color = if (enabled) tone.fg() else Look.colors.faint)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("تراجع", color = Look.colors.muted) }
        },
    )
}

/// ---------------------------------------------------------------------------
/// Formatting
/// ---------------------------------------------------------------------------

/** Parses an amount, accepting a comma as the decimal separator; null when malformed. */
internal fun amountOf(raw: String?): BigDecimal? =
    raw?.trim()?.replace(',', '.')?.let { runCatching { BigDecimal(it) }.getOrNull() }

/**
 * Groups the integer part and fixes the fraction to two digits
 * (`24,249,504` → `24,249,504.00`). Raw passthrough when unparseable.
 */
internal fun money(raw: String?): String {
    // amountOf trims the text, turns every comma into a dot and parses it. So "1,5" becomes 1.5,
    // while "1,234" becomes 1.234. Null or malformed input returns the raw string, with null
    // becoming empty.
    val n = amountOf(raw) ?: return raw.orEmpty()
    // HALF_UP rounds to two places before formatting. 1234.567 becomes 1234.57 and prints as
    // 1,234.57, while 1234.5 prints as 1,234.5 because the pattern drops trailing fraction zeros.
    return Grouped.format(n.setScale(2, RoundingMode.HALF_UP))
}

/** The amount as formatted by [formatAmount]. Raw passthrough when unparseable. */
internal fun plain(raw: String): String {
    // Unparseable input comes back unchanged. A parsed amount goes to formatAmount, and if that
    // yields null the raw text is returned instead.
    val n = amountOf(raw) ?: return raw
    return formatAmount(n) ?: raw
}
