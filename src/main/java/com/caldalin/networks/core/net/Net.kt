/*
 * Network helpers: the server base URL from the settings, the device id, and the Arabic message
 * for each failure and server detail.
 */
package com.caldalin.networks.core.net

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.io.IOException

/** Trimmed, `http://` added when no scheme is given, no trailing slash. */
fun String.normalizeBaseUrl(): String {
    val s = trim()
    if (s.isEmpty()) return ""
    val withScheme = if (s.contains("://")) s else "http://$s"
    return withScheme.trimEnd('/')
}

/**
 * The POS server's base URL from the settings: system property `pos.server.url`, else the
 * environment variable `POS_SERVER_URL`; "" when neither is set. No address is built in.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun resolveServerBaseUrl(force: Boolean): String {
    val raw = System.getProperty("pos.server.url")?.takeIf { it.isNotBlank() }
        ?: System.getenv("POS_SERVER_URL")?.takeIf { it.isNotBlank() }
        ?: return ""
    return raw.normalizeBaseUrl()
}

/** This device's ANDROID_ID ("" when the system gives none). */
@SuppressLint("HardwareIds")
fun androidDeviceId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

/** The Arabic message for a `detail` the server sends with an error reply. */
fun describeApiDetail(code: Int, detail: String): String = when {
    detail == "invalid_password" -> "كلمة السر يجب أن تكون 6 أحرف على الأقل"
    detail == "invalid_credentials" -> "رقم الهاتف أو كلمة السر غير صحيحة"
    detail == "invalid_otp" -> "رمز التحقق غير صحيح"
    detail == "otp_expired" -> "انتهت صلاحية رمز التحقق. اطلب رمزًا جديدًا"
    detail == "phone_taken" -> "رقم الهاتف مسجّل مسبقًا"
    detail == "out_of_stock" -> "الكمية المطلوبة غير متوفرة حاليًا"
    detail == "network_inactive" -> "الشبكة غير مفعّلة حاليًا"
    detail == "not_found" -> "العنصر المطلوب غير موجود"
    detail == "invalid_name" -> "أدخل الاسم"
    detail == "invalid_city" -> "اختر المدينة"
    detail == "invalid_qty" -> "الكمية غير صحيحة"
    detail == "not_linked" -> "هذه الشبكة غير مرتبطة بحسابك"
    detail == "already_decided" -> "تم البت في هذا الطلب مسبقًا"
    code == 429 || detail.startsWith("rate_limit") || detail.startsWith("too_many") ->
        "محاولات كثيرة. حاول لاحقًا"
    code == 401 -> "انتهت الجلسة. سجّل الدخول من جديد"
    code >= 500 -> "خطأ في السيرفر. حاول لاحقًا"
    else -> "تعذر إتمام العملية"
}

/** Wall-clock millis until which the server asked to wait; 0 when it did not. */
fun retryUntilMillis(e: Throwable): Long = (e as? ApiException)?.retryAt ?: 0L

/** The message a screen shows for a failure. */
fun Throwable.uiMessage(): String = when (this) {
    is ApiException -> describeApiDetail(code, detail)
    is SessionExpired -> "انتهت الجلسة. سجّل الدخول من جديد"
    is IOException -> "تعذر الاتصال بالسيرفر. تحقق من الاتصال"
    // The repository's `check { "..." }` messages are already written for the screen.
    is IllegalStateException -> message ?: "تعذر إتمام العملية"
    else -> "تعذر إتمام العملية"
}
