package com.garreria.probe.core

import org.json.JSONObject

/** 回复目的：id / 名称 / 内容 / 排序。 */
data class Purpose(val id: String, val name: String, val content: String, val sort: Int) {
    companion object {
        /** id 与 name 皆空时返回 null；name 为空时以 id 代替。 */
        fun from(o: JSONObject): Purpose? {
            val id = o.optString("id")
            val name = o.optString("name")
            // optString returns "" for a missing field, so content defaults to "" and sort
            // defaults to 0.
            if (id.isBlank() && name.isBlank()) return null
            return Purpose(id, name.ifBlank { id }, o.optString("content"), o.optInt("sort", 0))
        }
    }
}
