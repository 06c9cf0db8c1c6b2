package com.caldalin.networks.pos

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import posstub.PosStubServer

/** Seeded account of the POS server stand-in (stubs/seed.json). */
const val SEED_PHONE = "0910000001"
const val SEED_PASSWORD = "secret1"

/** Starts the POS server stand-in on this machine and points the app's server setting at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: PosStubServer
    override fun before() {
        // Robolectric keeps statics between tests, and AndroidViewModelFactory caches the first test's
        // Application (so its repository and server): drop it before MainActivity starts.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
        server = PosStubServer(0).start()
        System.setProperty("pos.server.url", server.baseUrl)
    }
    override fun after() {
        server.stop()
        System.clearProperty("pos.server.url")
    }
}

/** MainActivity under Robolectric against a fresh stub server for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    val stub = StubServerRule()
    val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    val server get() = stub.server

    /** The view model MainActivity runs on. */
    val vm get() = ViewModelProvider(rule.activity)[PosViewModel::class.java]

    fun until(ok: (PosUi) -> Boolean) = rule.waitUntil(10_000) { ok(vm.ui.value) }

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitText(text, substring)
        return rule.onAllNodesWithText(text, substring).let { it[0] }
    }

    fun click(text: String) = node(text).performScrollTo().performClick()

    /** Clicks, scrolling first when the node sits in a scrolling column (tab bar and dialog rows do not). */
    fun tap(text: String) = node(text).apply { runCatching { performScrollTo() } }.performClick()

    fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /** Types into the field whose label is [label]. */
    fun type(label: String, value: String) {
        waitText(label)
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(value)
    }

    fun fieldText(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
        .fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** Signs in through the form; a new device answers the code the stub "sent by SMS". */
    fun signIn(phone: String = SEED_PHONE, password: String = SEED_PASSWORD) {
        type("رقم الجوال", phone)
        type("كلمة السر", password)
        click("دخول")
        waitText("رمز التحقق")
        type("رمز التحقق", server.lastCode(phone)!!)
        click("تأكيد")
        waitGone("تأكيد")
    }
}
