/*
 * Holds the glue that Compose needs around the POS screens: small functions that write or read
 * snapshot state the screens remember, and functions that run a composable again when its scope
 * has to redraw. Each state writer replaces the held value, and any scope that read that state
 * during composition is then scheduled to recompose. Each restart call passes the captured
 * arguments back to the same composable. Its change-flag words are first rebuilt through
 * updateChangedFlags, and any default mask is passed unchanged. The public bridges only forward to
 * the private restart of the same screen, so both routes reach the composable with identical
 * arguments.
 */
package com.caldalin.networks.pos.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.caldalin.networks.pos.PosUi
import com.caldalin.networks.pos.data.CardOut
import com.caldalin.networks.pos.data.CategoryOut
import com.caldalin.networks.pos.data.CollectionOut
import com.caldalin.networks.pos.data.HistoryEntryOut
import com.caldalin.networks.pos.data.LinkOut

// Setters and readers for the screens' remembered state, and restart wrappers that call a screen
// again with the same arguments when its recompose scope is invalidated.
object PosScreensKt {
    /**
     * Stores the typed password text. Writing value invalidates every scope that read this state,
     * so the field shows s on the next recomposition.
     */
    @JvmStatic
    private fun setNewPassword(state: MutableState<String>, s: String) {
        state.value = s
    }

    /**
     * This is the same assignment as setNewPassword. Which field it feeds depends only on which
     * state object the caller passes in.
     */
    @JvmStatic
    private fun setNewPasswordConfirm(state: MutableState<String>, s: String) {
        state.value = s
    }

    /**
     * Writes through intValue, so the index is kept as a plain Int without boxing. It is stored as
     * given, with no range check against the number of tabs.
     */
    @JvmStatic
    private fun setHomeTab(state: MutableIntState, i: Int) {
        state.intValue = i
    }

    /**
     * The three edit-profile setters differ only in name. Each replaces the whole string in the
     * state it is handed, with no trimming or validation.
     */
    @JvmStatic
    private fun setEditProfileFirst(state: MutableState<String>, s: String) {
        state.value = s
    }

    @JvmStatic
    private fun setEditProfileSecond(state: MutableState<String>, s: String) {
        state.value = s
    }

    @JvmStatic
    private fun setEditProfileThird(state: MutableState<String>, s: String) {
        state.value = s
    }

    /**
     * Passing null is allowed because the state is typed CategoryOut?. It clears the selection,
     * and readers recompose on either kind of change.
     */
    @JvmStatic
    internal fun setSelectedCategory(state: MutableState<CategoryOut?>, out: CategoryOut?) {
        state.value = out
    }

    /**
     * As with setSelectedCategory, null is a valid value here and clears the chosen history entry.
     */
    @JvmStatic
    internal fun setSelectedHistoryEntry(state: MutableState<HistoryEntryOut?>, out: HistoryEntryOut?) {
        state.value = out
    }

    /**
     * When this is called during composition, the calling scope subscribes to the state and
     * recomposes when the flag flips.
     */
    @JvmStatic
    internal fun readHistoryFlag(state: State<Boolean>): Boolean {
        return state.value
    }

    /**
     * Returns the lambda held in the state without invoking it, so the caller decides when it
     * runs. Reading value here records the same subscription as readHistoryFlag.
     */
    @JvmStatic
    internal fun readHistoryAction(state: State<() -> Unit>): () -> Unit {
        return state.value
    }

    /**
     * Forwards every argument unchanged to posAppScreenRestart. The ints i through i4 are
     * change-flag words, each holding three bits per parameter for ten parameters. PosAppScreen
     * takes 43 values (z, ui, z1, s and 39 callbacks), so it needs ceil(43/10) = 5 words.
     */
    @JvmStatic
    fun posAppScreenBridge(z: Boolean, ui: PosUi, z1: Boolean, s: String, onAction1: (Any?) -> Unit, onAction2: (Any?) -> Unit, onAction3: (Any?) -> Unit, onAction4: (Any?) -> Unit, onAction5: (Any?) -> Unit, onAction6: (Any?) -> Unit, onAction7: () -> Unit, onAction8: () -> Unit, onAction9: (Any?) -> Unit, onAction10: () -> Unit, onAction11: () -> Unit, onAction12: () -> Unit, onAction13: () -> Unit, onAction14: () -> Unit, onAction15: () -> Unit, onAction16: () -> Unit, onAction17: () -> Unit, onAction18: (Any?, Any?) -> Unit, onAction19: () -> Unit, onAction20: (Any?) -> Unit, onAction21: () -> Unit, onAction22: () -> Unit, onAction23: () -> Unit, onAction24: (Any?, Any?) -> Unit, onAction25: () -> Unit, onAction26: (Any?, Any?, Any?, Any?) -> Unit, onAction27: () -> Unit, onAction28: () -> Unit, onAction29: () -> Unit, onAction30: (Any?, Any?) -> Unit, onAction31: (Any?, Any?) -> Unit, onAction32: (Any?) -> Unit, onAction33: () -> Unit, onAction34: (Any?) -> Unit, onAction35: (Any?) -> Unit, onAction36: () -> Unit, onAction37: () -> Unit, onAction38: () -> Unit, onAction39: () -> Unit, i: Int, i1: Int, i2: Int, i3: Int, i4: Int, composer: Composer, i5: Int): Unit {
        posAppScreenRestart(z, ui, z1, s, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, onAction12, onAction13, onAction14, onAction15, onAction16, onAction17, onAction18, onAction19, onAction20, onAction21, onAction22, onAction23, onAction24, onAction25, onAction26, onAction27, onAction28, onAction29, onAction30, onAction31, onAction32, onAction33, onAction34, onAction35, onAction36, onAction37, onAction38, onAction39, i, i1, i2, i3, i4, composer, i5)
        return Unit
    }

    /**
     * ShopScreen has 7 parameters, which fit in the single flag word i.
     */
    @JvmStatic
    fun shopScreenBridge(ui: PosUi, onAction1: () -> Unit, onAction2: () -> Unit, onAction3: (Any?) -> Unit, onAction4: (Any?) -> Unit, onAction5: () -> Unit, onAction6: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        shopScreenRestart(ui, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, i, composer, i1)
        return Unit
    }

    /**
     * HomeScreen has 11 parameters (ui, s and nine callbacks), one more than a word holds, so its
     * flags arrive as i and i1.
     */
    @JvmStatic
    fun homeScreenBridge(ui: PosUi, s: String, onAction1: () -> Unit, onSelect: (Any?) -> Unit, onAction2: () -> Unit, onSave: (Any?, Any?, Any?, Any?) -> Unit, onAction3: () -> Unit, onAction4: () -> Unit, onAction5: (Any?, Any?) -> Unit, onAction6: (Any?, Any?) -> Unit, onAction7: (Any?) -> Unit, i: Int, i1: Int, composer: Composer, i2: Int): Unit {
        homeScreenRestart(ui, s, onAction1, onSelect, onAction2, onSave, onAction3, onAction4, onAction5, onAction6, onAction7, i, i1, composer, i2)
        return Unit
    }

    /**
     * LoginScreen takes 14 parameters, so its flags also span two words, i and i1.
     */
    @JvmStatic
    fun loginScreenBridge(ui: PosUi, z: Boolean, s: String, onAction1: (Any?) -> Unit, onAction2: (Any?) -> Unit, onAction3: (Any?) -> Unit, onAction4: (Any?) -> Unit, onAction5: (Any?) -> Unit, onAction6: (Any?) -> Unit, onAction7: () -> Unit, onAction8: () -> Unit, onAction9: () -> Unit, onAction10: () -> Unit, onAction11: (Any?) -> Unit, i: Int, i1: Int, composer: Composer, i2: Int): Unit {
        loginScreenRestart(ui, z, s, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, i, i1, composer, i2)
        return Unit
    }

    /**
     * i or 1 sets bit 0 of the first flag word, which Compose reads as the force bit, so the body
     * runs even when the arguments compare equal. For example, i = 6 becomes 7 before it goes
     * through updateChangedFlags.
     */
    @JvmStatic
    private fun accountLineRestart(s: String, s2: String, i: Int, composer: Composer, i1: Int): Unit {
        AccountLine(s, s2, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * i1 is passed raw as AccountTab's default mask, which records which parameters the first
     * caller left to their defaults. Running it through updateChangedFlags or or 1 would change
     * which defaults the restart fills in.
     */
    @JvmStatic
    private fun accountTabRestart(ui: PosUi, theme: String, onTheme: (String) -> Unit, onAction1: () -> Unit, onAction2: () -> Unit, modifier: Modifier, i: Int, i1: Int, composer: Composer, i2: Int): Unit {
        AccountTab(ui, theme, onTheme, onAction1, onAction2, modifier, composer, updateChangedFlags(i or 1), i1)
        return Unit
    }

    /**
     * The restart replays the count captured when the scope was created. A new count only arrives
     * when the parent recomposes and calls BadgedIcon itself.
     */
    @JvmStatic
    private fun badgedIconRestart(vector: ImageVector, count: Int, i: Int, composer: Composer, i1: Int): Unit {
        BadgedIcon(vector, count, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * This follows the same pattern as accountLineRestart, with one flag word covering
     * CardsScreen's two parameters.
     */
    @JvmStatic
    private fun cardsScreenRestart(ui: PosUi, onAction: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        CardsScreen(ui, onAction, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * All four values, including the flag z and the click handler, are replayed exactly as
     * captured.
     */
    @JvmStatic
    private fun categoryTileRestart(out: CategoryOut, z: Boolean, modifier: Modifier, onClick: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        CategoryTile(out, z, modifier, onClick, composer, updateChangedFlags(i or 1))
        return Unit
    }

    @JvmStatic
    private fun collectionCardRestart(out: CollectionOut, onAction: (CollectionOut, Boolean) -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        CollectionCard(out, onAction, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * Hands CollectionsTab the same list object it was given, and neither copies nor filters it.
     */
    @JvmStatic
    private fun collectionsTabRestart(list: List<CollectionOut>, onAction: (CollectionOut, Boolean) -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        CollectionsTab(list, onAction, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * onSave takes three strings and a completion callback. The restart only forwards it and never
     * calls it.
     */
    @JvmStatic
    private fun editProfileRestart(ui: PosUi, onAction: () -> Unit, onSave: (String, String, String, () -> Unit) -> Unit, onAction2: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        EditProfile(ui, onAction, onSave, onAction2, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * The phone, send and back-style callbacks keep their order. Swapping two of them would rebind
     * which handler each control invokes.
     */
    @JvmStatic
    private fun forgotPhoneScreenRestart(ui: PosUi, onPhone: (String) -> Unit, onSend: () -> Unit, onAction: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        ForgotPhoneScreen(ui, onPhone, onSend, onAction, composer, updateChangedFlags(i or 1))
        return Unit
    }

    @JvmStatic
    private fun historyMoveRowRestart(out: HistoryEntryOut, onAction: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        HistoryMoveRow(out, onAction, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * The receipt entry and the string s are forwarded as a pair. Both come from the same captured
     * scope, so they stay consistent with each other.
     */
    @JvmStatic
    private fun historyReceiptRestart(out: HistoryEntryOut, s: String, i: Int, composer: Composer, i1: Int): Unit {
        HistoryReceipt(out, s, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * The four callbacks share the type () -> Unit, so the compiler would not catch them being
     * swapped. Their positions must match HistoryScreen's parameter order.
     */
    @JvmStatic
    private fun historyScreenRestart(ui: PosUi, onAction1: () -> Unit, onAction2: () -> Unit, onAction3: () -> Unit, onAction4: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        HistoryScreen(ui, onAction1, onAction2, onAction3, onAction4, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * Only the first flag word gets the force bit. i1 covers the eleventh parameter, onAction7,
     * and goes through updateChangedFlags without or 1.
     */
    @JvmStatic
    private fun homeScreenRestart(ui: PosUi, string: String, onAction1: () -> Unit, onSelect: (Any?) -> Unit, onAction2: () -> Unit, onSave: (Any?, Any?, Any?, Any?) -> Unit, onAction3: () -> Unit, onAction4: () -> Unit, onAction5: (Any?, Any?) -> Unit, onAction6: (Any?, Any?) -> Unit, onAction7: (Any?) -> Unit, i: Int, i1: Int, composer: Composer, i2: Int): Unit {
        HomeScreen(ui, string, onAction1, onSelect, onAction2, onSave, onAction3, onAction4, onAction5, onAction6, onAction7, composer, updateChangedFlags(i or 1), updateChangedFlags(i1))
        return Unit
    }

    /**
     * This makes the same call as homeScreenRestart, argument for argument.
     */
    @JvmStatic
    private fun homeScreenRestart2(ui: PosUi, string: String, onAction1: () -> Unit, onSelect: (Any?) -> Unit, onAction2: () -> Unit, onSave: (Any?, Any?, Any?, Any?) -> Unit, onAction3: () -> Unit, onAction4: () -> Unit, onAction5: (Any?, Any?) -> Unit, onAction6: (Any?, Any?) -> Unit, onAction7: (Any?) -> Unit, i: Int, i1: Int, composer: Composer, i2: Int): Unit {
        HomeScreen(ui, string, onAction1, onSelect, onAction2, onSave, onAction3, onAction4, onAction5, onAction6, onAction7, composer, updateChangedFlags(i or 1), updateChangedFlags(i1))
        return Unit
    }

    /**
     * onDecide receives the link and a Boolean. The restart passes it through without calling it.
     */
    @JvmStatic
    private fun linkRequestCardRestart(link: LinkOut, onDecide: (LinkOut, Boolean) -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        LinkRequestCard(link, onDecide, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * As in homeScreenRestart, the first word holds ui, z, s and onAction1 to onAction7. The
     * second word i1 carries onAction8 to onAction11.
     */
    @JvmStatic
    private fun loginScreenRestart(ui: PosUi, z: Boolean, s: String, onAction1: (Any?) -> Unit, onAction2: (Any?) -> Unit, onAction3: (Any?) -> Unit, onAction4: (Any?) -> Unit, onAction5: (Any?) -> Unit, onAction6: (Any?) -> Unit, onAction7: () -> Unit, onAction8: () -> Unit, onAction9: () -> Unit, onAction10: () -> Unit, onAction11: (Any?) -> Unit, i: Int, i1: Int, composer: Composer, i2: Int): Unit {
        LoginScreen(ui, z, s, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, composer, updateChangedFlags(i or 1), updateChangedFlags(i1))
        return Unit
    }

    @JvmStatic
    private fun networkCardRestart(link: LinkOut, onAction: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        NetworkCard(link, onAction, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * The two lists keep their order: NetworksTab always receives list1 first and list2 second.
     */
    @JvmStatic
    private fun networksTabRestart(ui: PosUi, list1: List<LinkOut>, list2: List<LinkOut>, onDecide: (LinkOut, Boolean) -> Unit, onOpen: (LinkOut) -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        NetworksTab(ui, list1, list2, onDecide, onOpen, composer, updateChangedFlags(i or 1))
        return Unit
    }

    @JvmStatic
    private fun newPasswordScreenRestart(ui: PosUi, onSubmit: (String, String) -> Unit, onAction: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        NewPasswordScreen(ui, onSubmit, onAction, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * Four handlers come before the flags: onOtp for text, then onVerify, onResend and onAction.
     * The restart preserves their positions.
     */
    @JvmStatic
    private fun otpScreenRestart(ui: PosUi, onOtp: (String) -> Unit, onVerify: () -> Unit, onResend: () -> Unit, onAction: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        OtpScreen(ui, onOtp, onVerify, onResend, onAction, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * All five words pass through updateChangedFlags, but only i gets or 1, because the force bit
     * lives in bit 0 of the first word alone. Word k covers parameters 10k to 10k+9, so i4 holds
     * onAction37 through onAction39 (positions 40 to 42).
     */
    @JvmStatic
    private fun posAppScreenRestart(z: Boolean, ui: PosUi, z2: Boolean, s: String, onAction1: (Any?) -> Unit, onAction2: (Any?) -> Unit, onAction3: (Any?) -> Unit, onAction4: (Any?) -> Unit, onAction5: (Any?) -> Unit, onAction6: (Any?) -> Unit, onAction7: () -> Unit, onAction8: () -> Unit, onAction9: (Any?) -> Unit, onAction10: () -> Unit, onAction11: () -> Unit, onAction12: () -> Unit, onAction13: () -> Unit, onAction14: () -> Unit, onAction15: () -> Unit, onAction16: () -> Unit, onAction17: () -> Unit, onAction18: (Any?, Any?) -> Unit, onAction19: () -> Unit, onAction20: (Any?) -> Unit, onAction21: () -> Unit, onAction22: () -> Unit, onAction23: () -> Unit, onAction24: (Any?, Any?) -> Unit, onAction25: () -> Unit, onAction26: (Any?, Any?, Any?, Any?) -> Unit, onAction27: () -> Unit, onAction28: () -> Unit, onAction29: () -> Unit, onAction30: (Any?, Any?) -> Unit, onAction31: (Any?, Any?) -> Unit, onAction32: (Any?) -> Unit, onAction33: () -> Unit, onAction34: (Any?) -> Unit, onAction35: (Any?) -> Unit, onAction36: () -> Unit, onAction37: () -> Unit, onAction38: () -> Unit, onAction39: () -> Unit, i: Int, i1: Int, i2: Int, i3: Int, i4: Int, composer: Composer, i5: Int): Unit {
        PosAppScreen(z, ui, z2, s, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, onAction12, onAction13, onAction14, onAction15, onAction16, onAction17, onAction18, onAction19, onAction20, onAction21, onAction22, onAction23, onAction24, onAction25, onAction26, onAction27, onAction28, onAction29, onAction30, onAction31, onAction32, onAction33, onAction34, onAction35, onAction36, onAction37, onAction38, onAction39, composer, updateChangedFlags(i or 1), updateChangedFlags(i1), updateChangedFlags(i2), updateChangedFlags(i3), updateChangedFlags(i4))
        return Unit
    }

    /**
     * qty is an Int while onQty takes a String. The restart passes both as captured and converts
     * nothing.
     */
    @JvmStatic
    private fun qtyBarRestart(qty: Int, onQty: (String) -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        QtyBar(qty, onQty, composer, updateChangedFlags(i or 1))
        return Unit
    }

    @JvmStatic
    private fun shopScreenRestart(ui: PosUi, onAction1: () -> Unit, onAction2: () -> Unit, onAction3: (Any?) -> Unit, onAction4: (Any?) -> Unit, onAction5: () -> Unit, onAction6: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        ShopScreen(ui, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * This makes the same call as shopScreenRestart, argument for argument.
     */
    @JvmStatic
    private fun shopScreenRestart2(ui: PosUi, onAction1: () -> Unit, onAction2: () -> Unit, onAction3: (Any?) -> Unit, onAction4: (Any?) -> Unit, onAction5: () -> Unit, onAction6: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        ShopScreen(ui, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * onCopy is forwarded without being invoked. Whatever it copies is decided by the lambda the
     * caller captured.
     */
    @JvmStatic
    private fun soldCardRestart(card: CardOut, onCopy: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        SoldCard(card, onCopy, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * The label s and the flag z are replayed unchanged, so the button redraws with the state it
     * had when its scope was captured.
     */
    @JvmStatic
    private fun stepButtonRestart(s: String, z: Boolean, onClick: () -> Unit, i: Int, composer: Composer, i1: Int): Unit {
        StepButton(s, z, onClick, composer, updateChangedFlags(i or 1))
        return Unit
    }

    /**
     * Here the first parameter i is Stepper's value, not a flag word. The flags arrive as i1, so
     * the force bit is set with i1 or 1 and i is forwarded as is; mixing the two up would pass
     * flag bits as the stepper value.
     */
    @JvmStatic
    private fun stepperRestart(i: Int, onAction: (String) -> Unit, i1: Int, composer: Composer, i2: Int): Unit {
        Stepper(i, onAction, composer, updateChangedFlags(i1 or 1))
        return Unit
    }

    /**
     * As in accountTabRestart, i is the flag word that gets the force bit. i1 is the default mask
     * and is passed through untouched.
     */
    @JvmStatic
    private fun themeChoicesRestart(s: String, onTheme: (String) -> Unit, modifier: Modifier, i: Int, i1: Int, composer: Composer, i2: Int): Unit {
        ThemeChoices(s, onTheme, modifier, composer, updateChangedFlags(i or 1), i1)
        return Unit
    }
}
