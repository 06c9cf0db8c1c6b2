package com.caldalin.networks.pos

import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import org.junit.Test

/** Sign-in, registration and password reset from MainActivity through the view model, the repository and HTTP to the stub. */
class AuthJobsTest : AppHarness() {
    /** Sign-in: a new device gets the code screen, the right code signs in; after logout the device goes straight in. */
    @Test fun signInWithCode() {
        // Robolectric gives no ANDROID_ID; a real device always has one, and the server remembers devices by it.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        signIn()
        waitText("الشبكات")
        tap("الحساب"); tap("تسجيل الخروج"); tap("خروج")
        type("رقم الجوال", SEED_PHONE)
        type("كلمة السر", SEED_PASSWORD)
        click("دخول")
        waitText("الشبكات") // no code screen this time
    }

    /** Registration: cities from the server, the button off until every field is filled, the code signs the new point in. */
    @Test fun register() {
        click("إنشاء حساب جديد")
        type("اسم النقطة", "بقالة الأمل")
        type("رقم الجوال", "0920000009")
        type("كلمة السر", "pass123")
        node("إنشاء الحساب").assertIsNotEnabled()
        tap("المدينة"); tap("عدن")
        type("الموقع", "شارع المعلا")
        node("إنشاء الحساب").assertIsEnabled()
        click("إنشاء الحساب")
        waitText("رمز التحقق")
        type("رمز التحقق", server.lastCode("0920000009")!!)
        click("تأكيد")
        waitText("الشبكات")
        tap("الحساب")
        waitText("بقالة الأمل")
    }

    /** Password reset: phone -> code -> new password twice -> the sign-in form with the note; the old password fails, the new one works. */
    @Test fun forgotPassword() {
        click("نسيت كلمة السر؟")
        type("رقم الجوال", SEED_PHONE)
        click("إرسال الرمز")
        waitText("رمز التحقق")
        type("رمز التحقق", server.lastCode(SEED_PHONE)!!)
        click("تأكيد")
        type("كلمة السر الجديدة", "fresh99")
        type("أعد كتابة كلمة السر", "fresh99")
        click("حفظ كلمة السر")
        waitText("تم تغيير كلمة السر. سجّل الدخول بها")
        type("كلمة السر", SEED_PASSWORD)
        click("دخول")
        waitText("رقم الهاتف أو كلمة السر غير صحيحة")
        signIn(password = "fresh99")
        waitText("الشبكات")
    }
}
