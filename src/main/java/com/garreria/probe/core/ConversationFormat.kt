package com.garreria.probe.core

/** Conversation-formatting helpers: how a chat is rendered to text. */
object ConversationFormat {

    /** Human label for a speaker: 我 / the sender's name / a group placeholder
     *  / 对方. */
    fun speaker(msg: Msg, isGroup: Boolean): String = when {
        // The "me" check runs first, so my own messages read 我 even when a sender name is set.
        msg.side == "me" -> "我"
        msg.sender.isNotEmpty() -> msg.sender
        isGroup -> "群成员"
        else -> "对方"
    }

    /** Group-chat framing. Only non-empty in groups. When some messages are
     *  flagged as addressing me, the note focuses on exactly the LAST such
     *  message; otherwise it says only @我 or clearly addressed messages need
     *  a response. Empty for 1:1. */
    fun groupNote(isGroup: Boolean, hasAddressed: Boolean): String = buildString {
        if (!isGroup) return@buildString
        append("【群聊】这是群聊，每行开头是说话人名字；")
        if (hasAddressed) {
            append("标注「在对你说」的消息是在对我说，分析和回复只针对最后一条这样的消息。")
        } else {
            append("只有 @我 或明确对我说的消息才需要回应，其余是别人之间的对话。")
        }
        append('\n')
    }

    /**
     * Render messages to a dialog text, one line per message.
     * @param addressedIdx indices (in the ORIGINAL snapshot) flagged as directly
     * addressing me; tagged （在对你说）.
     * @param baseIndex added to the list-local index to map it to the original index.
     */
    fun render(
        messages: List<Msg>, isGroup: Boolean,
        addressedIdx: Set<Int> = emptySet(), baseIndex: Int = 0,
    ): String = buildString {
        // The note is picked from the whole flag set, not only from the rendered messages.
        append(groupNote(isGroup, addressedIdx.isNotEmpty()))
        for ((i, m) in messages.withIndex()) {
            // baseIndex maps the list-local index back to the snapshot index, so flags refer to
            // the same message in any window.
            val mark = if (baseIndex + i in addressedIdx) "（在对你说）" else ""
            append(speaker(m, isGroup)).append(mark).append("：").append(m.text).append('\n')
        }
    }.trimEnd()

    /** Convenience: render only the latest [lastN] messages of a snapshot. */
    fun renderSnapshot(snapshot: ChatSnapshot, lastN: Int = 10): String {
        // takeLast returns the whole list when lastN exceeds its size. Example: 25 messages with
        // lastN 10 give baseIndex 15, so tail item 0 is checked as index 15.
        val tail = snapshot.messages.takeLast(lastN)
        return render(tail, snapshot.isGroup, snapshot.addressedIdx,
            baseIndex = snapshot.messages.size - tail.size)
    }
}
