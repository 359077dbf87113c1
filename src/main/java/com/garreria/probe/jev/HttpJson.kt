package com.garreria.probe.jev

import com.garreria.probe.core.AppLog
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 模型接口的 JSON POST：Bearer key，连接失败按次数重试，每次调用记入 [AppLog]。 */
object HttpJson {

    /** 供应商要求的额外请求头。 */
    fun headersFor(url: String): Map<String, String> =
        if (url.contains("openrouter.ai")) mapOf("X-Title" to "probe") else emptyMap()

    /**
     * @param llmReason 非空时其字段并入请求体
     * @throws ApiException 非 2xx 响应，或重试后仍连不上
     */
    fun post(
        url: String,
        key: String,
        body: JSONObject,
        route: String,
        headers: Map<String, String> = emptyMap(),
        timeoutMs: Int = 60_000,
        retries: Int = 0,
        llmReason: JSONObject? = null,
    ): JSONObject {
        llmReason?.let { ext -> ext.keys().forEach { body.put(it, ext.get(it)) } }
        val req = body.toString()
        var attempt = 0
        while (true) {
            val t0 = System.currentTimeMillis()
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (key.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $key")
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                conn.outputStream.use { it.write(req.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val text = read(if (code in 200..299) conn.inputStream else conn.errorStream)
                val ms = System.currentTimeMillis() - t0
                if (code !in 200..299) {
                    AppLog.api(AppLog.Cat.REPLY, AppLog.Level.ERROR, route, url, req, text, code, ms, "HTTP $code")
                    throw ApiException(route, code, text)
                }
                AppLog.api(AppLog.Cat.REPLY, AppLog.Level.INFO, route, url, req, text, code, ms, "")
                return JSONObject(text)
            } catch (e: IOException) {
                val ms = System.currentTimeMillis() - t0
                AppLog.api(AppLog.Cat.REPLY, AppLog.Level.ERROR, route, url, req, "", null, ms, e.message ?: e.javaClass.simpleName)
                if (attempt++ >= retries) throw ApiException(route, null, e.message ?: e.javaClass.simpleName)
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun read(stream: InputStream?): String =
        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
}
