package com.garreria.probe.core

/** 一条聊天消息：side 为 "me" 表示我发的；sender 为说话人名字（可空串）。 */
data class Msg(val side: String, val text: String, val sender: String = "")
