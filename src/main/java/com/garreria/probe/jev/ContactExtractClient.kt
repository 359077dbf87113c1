package com.garreria.probe.jev

import android.util.Log
import com.garreria.probe.core.Prefs
import com.garreria.probe.core.PromptTemplates
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通过 judge 端点的 chat 接口，从标题栏文本和对话中抽取候选联系人姓名。
 */
class ContactExtractClient(private val prefs: Prefs) {

    /**
     * 返回至多 3 个候选联系人姓名。失败 / 空抽出均返回空列表。
     */
    fun extract(titleArea: String, conversation: String): List<String> {
        return try {
            val sys = PromptTemplates.effective(prefs, PromptTemplates.CONTACT_EXTRACT_SYSTEM)
            val titleSlot = titleArea.ifBlank { "（标题栏未识别到联系人姓名）" }
            val user = PromptTemplates.effective(
                prefs,
                PromptTemplates.CONTACT_EXTRACT_USER,
                mapOf(
                    "title_area" to titleSlot,
                    "conversation" to conversation
                )
            )
            if (sys.isBlank() && user.isBlank()) {
                Log.w(TAG, "contact extract prompts not configured")
                return emptyList()
            }
            val content = chat(sys, user)
            parseNames(content)
        } catch (e: Exception) {
            Log.w(TAG, "contact extract failed: ${e.message}", e)
            emptyList()
        }
    }

    private fun chat(system: String, user: String): String {
        val url = prefs.judgeEndpoint()
        val messages = JSONArray().apply {
            if (system.isNotBlank()) put(JSONObject().put("role", "system").put("content", system))
            put(JSONObject().put("role", "user").put("content", user))
        }
        val body = JSONObject()
            .put("model", prefs.openaiJudgeModel())
            .put("messages", messages)
            .put("temperature", 0.0)
            .put("stream", false)
        val res = HttpJson.post(url, prefs.openaiJudgeKey(), body, "",
            HttpJson.headersFor(url), llmReason = LlmReason.extFor(prefs))
        return res.optJSONArray("choices")?.optJSONObject(0)
            ?.optJSONObject("message")?.optString("content") ?: ""
    }

    /** 依次尝试按 JSON 对象、JSON 数组、纯文本解析姓名。 */
    private fun parseNames(content: String): List<String> {
        val raw = content.trim()
        if (raw.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        try {
            val obj = JSONObject(raw)
            val arr = obj.optJSONArray("names")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val n = arr.optString(i).trim()
                    if (n.isNotEmpty()) out.add(n)
                }
            } else {
                val single = (obj.optString("name").ifBlank { obj.optString("contact").ifBlank { obj.optString("") } }).trim()
                if (single.isNotEmpty()) out.add(single)
            }
        } catch (_: Exception) {
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val n = arr.optString(i).trim()
                    if (n.isNotEmpty()) out.add(n)
                }
            } catch (_: Exception) {
                if (raw.isNotEmpty()) out.add(raw)
            }
        }
        return out.filter { it.isNotBlank() }.distinct().take(3)
    }

    companion object {
        private const val TAG = "JEVASSIST"
    }
}
