package com.caldalin.networks.pos

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import posstub.PosStubServer

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    val server = PosStubServer(0).start().also { System.setProperty("pos.server.url", it.baseUrl) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opens() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("دخول").fetchSemanticsNodes().isNotEmpty() }
        println(rule.onRoot(useUnmergedTree = false).printToString())
        server.stop()
    }
}
