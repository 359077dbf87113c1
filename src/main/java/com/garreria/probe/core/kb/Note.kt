package com.garreria.probe.core.kb

/** 知识库笔记（云端同步）。 */
data class Note(
    val id: String,
    val title: String,
    val content: String,
    val tags: List<String> = emptyList(),
    val alwaysOn: Boolean = false,
    val enabled: Boolean = true,
    val updatedAt: Long = 0L,
)
