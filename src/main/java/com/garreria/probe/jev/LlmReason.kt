/*
 * Builds the request `ext` object that turns model reasoning off, based on the llmReasonEnabled
 * preference.
 */
package com.garreria.probe.jev

import com.garreria.probe.core.Prefs
import org.json.JSONObject

object LlmReason {
    /** 推理关闭时返回请求 body 的 `ext`（thinking.type=disabled），开启时返回 null */
    fun extFor(prefs: Prefs): JSONObject? {
        return if (prefs.llmReasonEnabled) {
            null
        } else JSONObject()
            .put("thinking", JSONObject().put("type", "disabled"))
            .put("enable_thinking", false)
    }

}
