package com.garreria.probe

import com.garreria.probe.core.AppLog
import com.garreria.probe.core.ChatSnapshot
import com.garreria.probe.core.ConversationFormat
import com.garreria.probe.core.DeviceStatus
import com.garreria.probe.core.Msg
import com.garreria.probe.core.Prefs
import com.garreria.probe.core.ServerClient
import com.garreria.probe.core.kb.ChatContext
import com.garreria.probe.core.kb.Note
import com.garreria.probe.jev.LlmJudgePrompt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Stubs.resetSingletons()
        Stubs.pointAt(app)
    }

    private fun sync(prefs: Prefs) = listOf(
        ServerClient.ensureConfigFresh(prefs), ServerClient.ensureFresh(prefs),
        ServerClient.ensurePersonasFresh(prefs), ServerClient.ensurePurposesFresh(prefs),
        ServerClient.ensureNotesFresh(prefs),
    )

    @Test
    fun syncFillsEachKindAndPrefsReadsItBack() {
        val prefs = Prefs(app)
        assertEquals(List(5) { true }, sync(prefs))
        assertEquals("温柔体贴", prefs.personas().first().name)
        assertEquals(mapOf("com.tencent.mm" to "chat"), prefs.personaPkgTypeMap())
        assertEquals("拉近关系", prefs.purposes().single().name)
        assertEquals(listOf("生日"), prefs.syncNotes().single().tags)
        assertEquals("把截图识别出的行整理成对话消息。", prefs.remotePrompt("struct_system"))
        assertEquals("${Stubs.chatBase}/chat/completions", prefs.replyEndpoint())
        assertTrue(prefs.hasOcrApi())
    }

    @Test
    fun withinTtlNothingIsFetchedAndAFailedFetchKeepsTheCache() {
        val prefs = Prefs(app)
        sync(prefs)
        prefs.serverBaseUrl = "http://127.0.0.1:${Stubs.firstPort + 9}"
        AppLog.clear()
        assertEquals(List(5) { true }, sync(prefs))
        assertTrue(AppLog.snapshot(AppLog.Level.WARN).isEmpty())

        assertTrue(ServerClient.ensurePersonasFresh(prefs, force = true))
        assertEquals(1, AppLog.snapshot(AppLog.Level.WARN).size)
        assertEquals(2, prefs.personas().size)
    }

    @Test
    fun reportLogsReachesTheStandIn() {
        val prefs = Prefs(app)
        AppLog.info(AppLog.Cat.SYSTEM, "report-${System.nanoTime()}")
        val entries = AppLog.snapshot()
        assertTrue(ServerClient.reportLogs(prefs, entries, DeviceStatus.collect(app)))
        val last = JSONObject(Stubs.monitorLog.readLines().last())
        assertEquals(prefs.deviceId, last.getString("device_id"))
        assertEquals(entries.first().msg, last.getJSONArray("logs").getJSONObject(0).getString("msg"))
        assertTrue(last.has("status") && !last.isNull("status"))
    }

    @Test
    fun conversationFormatMarksMeAddressedLinesAndTheWindowBase() {
        assertEquals("我：在吗\n小王：在\n对方：好",
            ConversationFormat.render(listOf(Msg("me", "在吗", "我自己"), Msg("other", "在", "小王"), Msg("other", "好", "")), false))
        val msgs = List(12) { Msg("other", "m$it", "") }
        val text = ConversationFormat.renderSnapshot(ChatSnapshot(msgs, true, setOf(11)), lastN = 10)
        val lines = text.lines()
        assertTrue(lines[0].startsWith("【群聊】") && lines[0].contains("在对你说"))
        assertEquals("群成员：m2", lines[1])
        assertEquals("群成员（在对你说）：m11", lines.last())
        val outside = ConversationFormat.renderSnapshot(ChatSnapshot(msgs, true, setOf(1)), lastN = 10)
        assertFalse(outside.contains("（在对你说）："))
    }

    @Test
    fun judgePromptHasABackgroundBlockOnlyWhenChatContextGivesText() {
        val prefs = Prefs(app)
        prefs.setRemotePrompts(mapOf("judge_user" to "{{context}}最新：{{latest_side}}\n{{conversation}}"))
        val snap = ChatSnapshot(listOf(Msg("other", "生日快乐", "")))
        val off = Note("n2", "旧事", "不要提", enabled = false)
        val plain = LlmJudgePrompt.judgePrompt(prefs, snap, "", ChatContext(listOf(off)))
        assertEquals("最新：对方\n对方：生日快乐", plain)
        val withNote = LlmJudgePrompt.judgePrompt(prefs, snap, "同事", ChatContext(listOf(Note("n1", "生日", "五月二十日"), off)))
        assertTrue(withNote.startsWith("背景（关系/知识库，仅供参考，不是对方说的原话）：\n关系：同事\n【生日】五月二十日\n\n"))
        assertFalse(withNote.contains("不要提"))
    }
}
