package com.garreria.probe.core

import org.json.JSONObject

/** 人格预设：id / 名称 / 分组 / 内容 / 排序。 */
data class Persona(val id: String, val name: String, val group: String, val content: String, val sort: Int) {
    companion object {
        /** id 与 name 皆空时返回 null；name 为空时以 id 代替。 */
        fun from(o: JSONObject): Persona? {
            val id = o.optString("id")
            val name = o.optString("name")
            if (id.isBlank() && name.isBlank()) return null
            return Persona(id, name.ifBlank { id }, o.optString("group"), o.optString("content"), o.optInt("sort", 0))
        }
    }
}
