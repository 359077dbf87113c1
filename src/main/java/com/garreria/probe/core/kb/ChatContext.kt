package com.garreria.probe.core.kb

/** 一次分析的背景：关系说明 + 适用于本次对话的知识库笔记。 */
class ChatContext(private val notes: List<Note>) {

    /** 关系与启用的笔记拼成文本；都没有时为空串。 */
    fun background(relationship: String): String = buildString {
        if (relationship.isNotBlank()) append("关系：").append(relationship.trim()).append('\n')
        for (n in notes) {
            if (!n.enabled || n.content.isBlank()) continue
            if (n.title.isNotBlank()) append("【").append(n.title.trim()).append("】")
            append(n.content.trim()).append('\n')
        }
    }.trimEnd()
}
