/*
 * Holds the payment server base address and the polling timings, with a shared-preferences
 * override that is read at each call.
 */
package com.garreria.probe.billing

import android.content.Context

/**
 * 支付接入配置。
 *
 * 偏好 `pay_base_url`（`jev_assistant`）非空时覆盖 [baseUrl]。
 */
object PaymentConfig {
    /** APP 内置签发基址。 */
    const val DEFAULT_BASE = "https://licensing.example/api/jev"

    /** 运行时签发基址（默认为 [DEFAULT_BASE]）。 */
    @Volatile
    var baseUrl: String = DEFAULT_BASE

    /** /status 轮询间隔（毫秒）。 */
    const val POLL_INTERVAL_MS = 3_000L

    /** 轮询总超时（毫秒）。 */
    const val POLL_TIMEOUT_MS = 5 * 60 * 1000L

    /** 解析签发基址：偏好里有非空值则取之（去首尾空白），否则或读取失败时用 [baseUrl]。 */
    fun resolveBase(ctx: Context): String {
        return try {
            val saved = ctx.applicationContext.getSharedPreferences("jev_assistant", Context.MODE_PRIVATE)
                .getString("pay_base_url", null)
            // A blank saved value is ignored, and any exception from reading preferences falls
            // back to baseUrl, so the result is never null.
            if (saved != null && !saved.isBlank()) saved.trim() else baseUrl
        } catch (e: Throwable) {
            baseUrl
        }
    }
}
