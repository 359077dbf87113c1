package com.garreria.probe.core

/** 一屏对话：消息列表、是否群聊、在对我说的消息下标。 */
data class ChatSnapshot(
    val messages: List<Msg>,
    val isGroup: Boolean = false,
    val addressedIdx: Set<Int> = emptySet(),
)
