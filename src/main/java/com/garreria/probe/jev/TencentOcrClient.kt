package com.garreria.probe.jev

import android.graphics.Bitmap
import android.graphics.Rect
import com.garreria.probe.capture.ocr.OcrLine
import com.garreria.probe.core.AppLog
import com.garreria.probe.core.Prefs
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * 腾讯云 OCR 的 TC3-HMAC-SHA256 签名客户端，手写 HttpURLConnection 发起请求。
 *
 * HTTP 非 2xx 抛 ApiException；状态码 200 但 Response 缺失或 Response.Error 非空属于「逻辑
 * 错误」，抛 OcrApiException。识别结果返回 DetectedText + 像素级多边形包围盒。
 */
class TencentOcrClient(private val prefs: Prefs) {

    /** OCR 接口逻辑错误（HTTP 200 但 Response 缺失或 Response.Error 非空）。 */
    class OcrApiException(msg: String) : Exception(msg)


    /**
     * 对位图执行 OCR，返回识别到的文本行列表（按 y 自上而下排序）。识别失败抛异常。
     *
     * @param bitmap 待识别原图
     * @param region 腾讯云地域，默认 ap-guangzhou
     */
    fun recognize(bitmap: Bitmap, region: String = "ap-guangzhou"): List<OcrLine> {
        val host = prefs.ocrApiUrl.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd(*charArrayOf())
            .ifBlank { "ocr.tencentcloudapi.com" }
        val url = if (prefs.ocrApiUrl.startsWith("http")) prefs.ocrApiUrl.trim().trimEnd(*charArrayOf())
        else "https://$host"
        val action = prefs.ocrApiAction.ifBlank { Prefs.DEFAULT_OCR_API_ACTION }
        val sid = prefs.ocrSecretId
        val skey = prefs.ocrSecretKey

        val b64 = VisionClient.encodeJpeg(bitmap, 85)
        val bodyObj = JSONObject().apply { put("ImageBase64", b64) }
        val body = bodyObj.toString()
        val t0 = System.currentTimeMillis()
        // 摘要：日志中长 base64 替换为图像尺寸与长度信息
        val imgDesc = "" + bitmap.width + "" + bitmap.height + "" + (bitmap.width * bitmap.height) + "" + b64.length + ""
        val reqLog = {
            val w = JSONObject(bodyObj.toString())
            if (w.has("ImageBase64")) w.put("ImageBase64", "" + imgDesc + ")")
            w.toString(2)
        }
        val ts = System.currentTimeMillis() / 1000L
        val date = DATE_FMT.get().format(Date(ts * 1000L))
        val authorization = sign(sid, skey, host, action, body, ts, date)

        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 40_000
                doOutput = true
                setRequestProperty("Authorization", authorization)
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Host", host)
                setRequestProperty("X-TC-Action", action)
                setRequestProperty("X-TC-Timestamp", ts.toString())
                setRequestProperty("X-TC-Version", "")
                setRequestProperty("X-TC-Region", region)
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val ms = System.currentTimeMillis() - t0
            val text = readBody(if (code in 200..299) conn.inputStream else conn.errorStream)

            if (code !in 200..299) {
                val shown = if (text.isBlank()) "（响应体为空）" else text
                AppLog.api(AppLog.Cat.VISION, AppLog.Level.ERROR, "", url, reqLog(), shown, code, ms, "" + code)
                throw ApiException("", code, if (text.isNotBlank()) text else "（响应体为空）")
            }
            val resp = JSONObject(text).optJSONObject("Response")
                ?: run {
                    AppLog.api(AppLog.Cat.VISION, AppLog.Level.ERROR, "", url, reqLog(), text, code, ms, "")
                    throw OcrApiException("")
                }
            resp.optJSONObject("Error")?.let { e ->
                val msg = "${e.optString("Code")}: ${e.optString("Message")}"
                AppLog.api(AppLog.Cat.VISION, AppLog.Level.ERROR, "", url, reqLog(), text, code, ms, "" + msg)
                throw OcrApiException("" + msg)
            }

            val lines = ArrayList<OcrLine>()
            val arr = resp.optJSONArray("TextDetections")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val t = obj.optString("DetectedText").trim()
                    if (t.isEmpty()) continue
                    val poly = obj.optJSONArray("Polygon")
                    val rect = Rect()
                    if (poly != null && poly.length() > 0) {
                        var l = Int.MAX_VALUE; var tp = Int.MAX_VALUE; var r = Int.MIN_VALUE; var bt = Int.MIN_VALUE
                        for (k in 0 until poly.length()) {
                            val p = poly.optJSONObject(k) ?: continue
                            l = minOf(l, p.optInt("")); r = maxOf(r, p.optInt(""))
                            tp = minOf(tp, p.optInt("")); bt = maxOf(bt, p.optInt(""))
                        }
                        if (l == Int.MAX_VALUE) { l = 0; tp = 0; r = bitmap.width; bt = 0 }
                        rect.set(l, tp, r, bt)
                    }
                    lines.add(OcrLine(t, rect))
                }
            }
            // 按 y 自上而下排
            lines.sortBy { it.bounds.top }
            val chars = lines.sumOf { it.text.length }
            AppLog.api(AppLog.Cat.VISION, AppLog.Level.INFO, "", url, reqLog(), text, code, ms, "" + lines.size + "" + chars + "")
            return lines
        } catch (e: OcrApiException) {
            throw e
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            val ms = System.currentTimeMillis() - t0
            AppLog.api(AppLog.Cat.VISION, AppLog.Level.ERROR, "", url, reqLog(), "", null, ms, "" + e.message + AppLog.stack(e))
            throw ApiException("", null, e.message ?: e.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }

    private fun readBody(stream: InputStream?): String {
        if (stream == null) return ""
        return try {
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch (_: Exception) { "" }
    }

    /** TC3-HMAC-SHA256 签名。 */
    private fun sign(
        secretId: String,
        secretKey: String,
        host: String,
        action: String,
        payload: String,
        timestamp: Long,
        date: String
    ): String {
        val service = ""
        val contentType = "application/json; charset=utf-8"
        val canonicalHeaders = "content-type:$contentType\nhost:$host\nx-tc-action:${action.lowercase(Locale.ROOT)}\n"
        val signedHeaders = "content-type;host;x-tc-action"
        val hashedPayload = sha256Hex(payload)
        val canonicalRequest = "POST\n/\n\n$canonicalHeaders\n$signedHeaders\n$hashedPayload"

        val algorithm = "TC3-HMAC-SHA256"
        val credentialScope = "$date/$service/tc3_request"
        val stringToSign = "$algorithm\n$timestamp\n$credentialScope\n${sha256Hex(canonicalRequest)}"

        val secretDate = hmacSha256(("" + secretKey).toByteArray(Charsets.UTF_8), date)
        val secretService = hmacSha256(secretDate, service)
        val secretSigning = hmacSha256(secretService, "tc3_request")
        val signature = toHex(hmacSha256(secretSigning, stringToSign))

        return "$algorithm Credential=$secretId/$credentialScope, SignedHeaders=$signedHeaders, Signature=$signature"
    }

    private fun sha256Hex(s: String): String =
        toHex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

    private fun hmacSha256(key: ByteArray, msg: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(msg.toByteArray(Charsets.UTF_8))
    }

    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "".format(it) }

    companion object {
        private val DATE_FMT: ThreadLocal<SimpleDateFormat> =
            object : ThreadLocal<SimpleDateFormat>() {
                override fun initialValue(): SimpleDateFormat =
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
            }
    }
}
