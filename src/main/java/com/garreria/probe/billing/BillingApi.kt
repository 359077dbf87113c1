/*
 * Sends JSON requests to the payment server at the base address from PaymentConfig. get and post
 * follow one flow: open the connection, pick the input or error stream by status, parse the body,
 * disconnect. Null comes back only when an exception is thrown. The public calls post
 * deviceFields, sometimes with extra keys, to fixed paths.
 */
package com.garreria.probe.billing

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * 支付适配层调用的 HTTP 工具。向支付服务器发送请求，返回 JSON；失败时返回 null。
 */
object BillingApi {

    /**
     * Trailing slashes are trimmed so that paths starting with "/" join cleanly: a base ending
     * "api/" plus "/register" gives "api/register".
     */
    private fun base(ctx: Context): String = PaymentConfig.resolveBase(ctx).trimEnd('/')

    /**
     * A null stream or a failed read yields "{}", which parses to an empty object instead of
     * throwing.
     */
    private fun readBody(stream: InputStream?): String {
        if (stream == null) return "{}"
        return try {
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch (_: Exception) { "{}" }
    }

    /** 设备指纹字段：install_id、android_id、fingerprint、model。 */
    fun deviceFields(ctx: Context): JSONObject = JSONObject()
        .put("install_id", DeviceIdentity.installId(ctx))
        .put("android_id", DeviceIdentity.androidId(ctx))
        .put("fingerprint", DeviceIdentity.fingerprint(ctx))
        .put("model", DeviceIdentity.model(ctx))

    internal fun get(ctx: Context, path: String): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(base(ctx) + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12000
                readTimeout = 20000
            }
            val code = conn.responseCode
            // Non-2xx replies are still parsed and returned. A 500 with a JSON body yields that
            // body, so callers must check fields such as errcode.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            JSONObject(readBody(stream))
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    internal fun post(ctx: Context, path: String, body: JSONObject): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(base(ctx) + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            // The body is written before responseCode is read, because reading the status is what
            // completes the request.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            JSONObject(readBody(stream))
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** 向服务端注册本机。 */
    fun register(ctx: Context): JSONObject? = post(ctx, "/register", deviceFields(ctx))

    /** 恢复/自愈：按本机指纹找回已购。 */
    fun restoreAuto(ctx: Context): JSONObject? = post(ctx, "/restore", deviceFields(ctx))

    /** 救援恢复：手动补单找回（用订单号或购买手机号）。 */
    fun restoreManual(ctx: Context, orderNo: String?, phone: String?): JSONObject? {
        // Order number and phone are added only when non-blank, and they are trimmed. If both are
        // blank, the body matches restoreAuto's.
        val body = deviceFields(ctx)
        if (!orderNo.isNullOrBlank()) body.put("order_no", orderNo.trim())
        if (!phone.isNullOrBlank()) body.put("phone", phone.trim())
        return post(ctx, "/restore", body)
    }

    /** 查询服务端权益。 */
    fun entitlement(ctx: Context): JSONObject? = post(ctx, "/entitlement", deviceFields(ctx))
}
