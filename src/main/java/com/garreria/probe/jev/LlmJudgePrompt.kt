/*
 * Builds the judge system prompt and the judge and rank user prompts by filling PromptTemplates
 * placeholders through PromptTemplates.effective with the given prefs. Both user prompts render
 * the snapshot the same way and prepend an optional background block taken from the chat context.
 */
package com.garreria.probe.jev

import com.garreria.probe.core.ChatSnapshot
import com.garreria.probe.core.ConversationFormat
import com.garreria.probe.core.Prefs
import com.garreria.probe.core.PromptTemplates
import com.garreria.probe.core.kb.ChatContext

object LlmJudgePrompt {
    fun system(prefs: Prefs): String = PromptTemplates.effective(prefs, PromptTemplates.JUDGE_SYSTEM)

    fun judgePrompt(prefs: Prefs, snapshot: ChatSnapshot, relationship: String, ctx: ChatContext?): String {
        val convo = ConversationFormat.renderSnapshot(snapshot)
        // A null ctx or a blank background becomes an empty string, so the template drops the
        // header too.
        val background = ctx?.background(relationship)
        val backgroundBlock = background
            ?.takeIf { it.isNotBlank() }
            ?.let { "背景（关系/知识库，仅供参考，不是对方说的原话）：\n$it\n\n" }
            .orEmpty()
        // An empty snapshot also yields "对方".
        val latestSide = if (snapshot.messages.lastOrNull()?.side == "me") "我" else "对方"
        return PromptTemplates.effective(
            prefs, PromptTemplates.JUDGE_USER,
            mapOf(
                "context" to backgroundBlock,
                "relationship" to relationship,
                "latest_side" to latestSide,
                "conversation" to convo
            )
        )
    }

    fun rankPrompt(
        prefs: Prefs,
        snapshot: ChatSnapshot,
        relationship: String,
        candidates: List<String>,
        ctx: ChatContext?,
    ): String {
        val convo = ConversationFormat.renderSnapshot(snapshot)
        val bg = ctx?.background(relationship)?.takeIf { it.isNotBlank() }
            ?.let { "背景（仅供参考）：\n$it\n\n" }.orEmpty()
        // Candidates are numbered from one, so ["a", "b"] becomes "1. a\n2. b", with count "2".
        val cand = candidates.mapIndexed { i, c -> "${i + 1}. $c" }.joinToString("\n")
        return PromptTemplates.effective(
            prefs, PromptTemplates.RANK_USER,
            mapOf(
                "context" to bg,
                "relationship" to relationship,
                "conversation" to convo,
                "count" to candidates.size.toString(),
                "candidates" to "$cand\n"
            )
        )
    }
}
