package com.garreria.probe.jev

import com.garreria.probe.capture.ocr.OcrLine
import com.garreria.probe.core.Msg
import com.garreria.probe.core.Prefs
import com.garreria.probe.core.PromptTemplates
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通过 reply 端点的 OpenAI 兼容 chat 接口，把 OCR 行结构化为消息列表。
 */
class ChatStructClient(private val prefs: Prefs) {

    /**
     * OCR 行 → 结构化消息。每行按其坐标相对屏宽的位置加上标记后交给模型。
     * 返回 null 表示失败。
     *
     * @throws InterruptedException 调用被中断
     */
    @Throws(InterruptedException::class)
    fun structure(lines: List<OcrLine>, width: Int): List<Msg>? {
        if (lines.isEmpty()) return null
        val w = if (width > 0) width.toFloat() else 1f
        val sb = StringBuilder()
        for ((i, l) in lines.withIndex()) {
            val side = when {
                l.bounds.right <= 0 -> ""
                l.bounds.left > 0.55f * w -> ""
                l.bounds.right < 0.45f * w -> ""
                else -> ""
            }
            sb.append(i + 1).append(".").append(side).append(" ").append(l.text).append('\n')
        }
        val sys = PromptTemplates.effective(prefs, PromptTemplates.STRUCT_SYSTEM)
        val user = sb.toString() +
                "\n补充要求：输出 JSON 数组，每个元素为 {\"from\":\"me\"或\"other\",\"sender\":\"说话人名字\",\"text\":\"消息正文\"}。" +
                "若某行是独立的发送者昵称短行（位于消息气泡上方、本身不是消息内容），不要把它当成消息，" +
                "而是作为它下方连续消息的 sender；无法确定说话人时 sender 输出空串。"

        val content = try {
            chat(sys, user)
        } catch (e: InterruptedException) {
            throw InterruptedException("cancelled")
        } catch (e: Exception) {
            return null
        }
        return parse(content)
    }

    private fun chat(system: String, user: String): String {
        val url = prefs.replyEndpoint()
        val messages = JSONArray()
            .put(JSONObject().put("role", "system").put("content", system))
            .put(JSONObject().put("role", "user").put("content", user))
        val body = JSONObject()
            .put("model", prefs.replyModel)
            .put("messages", messages)
            .put("temperature", 0.0)   // 纯确定性 JSON 结构化提取
            .put("stream", false)
        val res = HttpJson.post(url, prefs.effectiveReplyKey(), body, "",
            HttpJson.headersFor(url), 120000, 1,
            LlmReason.extFor(prefs))
        return res.optJSONArray("choices")?.optJSONObject(0)
            ?.optJSONObject("message")?.optString("content") ?: ""
    }

    /** 解析模型返回内容中的 JSON 数组；失败或为空返回 null。 */
    private fun parse(content: String): List<Msg>? {
        val s = content.indexOf('[')
        val e = content.lastIndexOf(']')
        if (s < 0 || e <= s) return null
        return try {
            val arr = JSONArray(content.substring(s, e + 1))
            val out = ArrayList<Msg>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val text = o.optString("text").trim()
                if (text.isEmpty()) continue
                val side = if (o.optString("from").trim().equals("", ignoreCase = true)) ""
                else "other"
                val sender = if (side == "") "" else o.optString("sender").trim()
                out.add(Msg(side, text, sender))
            }
            if (out.isEmpty()) null else out
        } catch (e: Exception) {
            null
        }
    }
}
