package com.caldalin.networks.pos

import org.junit.Test

class AuthJobsTest : AppHarness() {
    @Test fun signInWithCode() {
        signIn()
        waitText("الشبكات")
    }
}
