package com.garreria.probe.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.garreria.probe.core.kb.Note
import org.json.JSONArray
import org.json.JSONObject

class Prefs(context: Context, prefsName: String = PREFS_MAIN) {

    companion object {
        const val PREFS_MAIN = "jev_assistant"

        // 判断模型供应商：openai 走 Chat Completions 通道；其余走各自端点
        const val PROVIDER_OPENAI = "openai"          // 任意 OpenAI 兼容 chat/completions
        const val PROVIDER_OPENROUTER = "openrouter"
        const val PROVIDER_VERCEL = "vercel"
        const val PROVIDER_ZEN = ""
        const val PROVIDER_BOCHA = "bocha"
        const val PROVIDER_TYPESAFE = "typesafe"
        const val PROVIDER_CUSTOM = "custom"          // 旧配置，按 openai 处理

        // 回复生成 / 视觉（OpenAI 兼容 chat/completions）
        const val DEFAULT_REPLY_BASE = "https://openrouter.ai/api/v1"
        const val DEFAULT_REPLY_MODEL = "deepseek/deepseek-chat-v3.1"
        const val DEFAULT_VISION_BASE = "https://openrouter.ai/api/v1"
        const val DEFAULT_VISION_MODEL = "qwen/qwen2.5-vl-72b-instruct"

        // 腾讯 OCR
        const val DEFAULT_OCR_API_URL = "https://ocr.tencentcloudapi.com"
        const val DEFAULT_OCR_API_ACTION = "GeneralAccurateOCR"

        const val DEFAULT_SERVER_BASE = "http://api.server.example"
        const val DEFAULT_STATUS_BAR_HEIGHT = 84

        private const val TAG = "JEVASSIST"
        private const val K_SERVER_BASE = "server_base_url"
        const val K_QUIT_FLAG = "quit_flag"      // 退出标记
        private const val K_DEVICE_ID = "device_id" // 本机 UUID（首次读取时生成）
        private const val K_RPROMPT_AT = "remote_prompts_fetched_at" // 旧：云端提示词拉取时间（迁移用）
        private const val RPROMPT_PREFIX = "rprompt_"                 // 旧：云端提示词前缀（迁移用）
        private const val K_SYNC_MIGRATED = "remote_prompts_migrated_to_sync" // 一次性迁移标记
        const val DEFAULT_REL = "\u5bf9\u65b9\u662f\u6211\u7684\u4f34\u4fa3\uff1bfrom=me \u7684\u662f\u6211\u53d1\u7684\uff0cfrom=other \u7684\u662f\u5bf9\u65b9\u53d1\u7684"

        private const val K_CTX_ENABLED = "context_enabled"
        private const val K_CTX_COUNT = "context_history_count"
        private const val K_AUTO_SUMMARY = "auto_summary"
        private const val K_REL = "relationship"
        private const val K_REL_IDX = ""                 // 后接包名：按 app 记的关系预设下标
        private const val K_REL_IDX_GLOBAL = "rel_idx_global"
        private const val K_ME_NAME_GLOBAL = "me_name_global"
        private const val K_REL_PRESETS = "rel_presets"  // 换行分隔的关系预设（纯文本，旧格式）

        // v2 结构化关系预设 [{title,content}] JSON 数组，标题可留空；保存时同时写回 rel_presets。
        private const val K_REL_PRESETS_V2 = "rel_presets_v2"
        private const val K_ME_NAME = "me_name_"            // 后接包名
        private const val K_ME_NAME_HIST = "me_name_hist"   // StringSet：保存过的昵称候选
        private const val K_CANDIDATES = "candidate_count"
        private const val K_OCR_UNKNOWN = "ocr_unknown_apps"
        private const val K_ENABLED = "enabled"
        private const val K_WHITELIST = "whitelist"         // StringSet：空=全局生效；非空=仅匹配标题
        private const val K_CAL_TITLE_TOP = "cal_title_top"
        private const val K_CAL_CONTENT_TOP = "cal_content_top"
        private const val K_SCREEN_BOTTOM = "screen_bottom"
        private const val K_REPORTED_SEQ = "monitor_reported_seq"   // 已上报的最大监听条目 seq
        private const val K_OCR_FALLBACK = "ocr_fallback"
        private const val K_BUBBLE_Y = "bubble_y"
        private const val K_BUBBLE_X = "bubble_x"
        private const val K_OPACITY = "overlay_opacity"
        private const val K_CARD_X = "card_x_"            // 后接 包名：按 app 记忆卡片位置
        private const val K_CARD_Y = "card_y_"
        private const val K_AUTO = "auto_analyze"
        private const val K_WIZARD_DONE = "wizard_done"
        private const val K_BUBBLE_HINT = "bubble_hint_shown"
        private const val K_PERSONA_IDX = "persona_idx"   // 启用第 N 个人格（-1=全不启用）
        private const val K_PURPOSE_IDX = "purpose_idx"   // 启用第 N 个目的（-1=全不启用）
        private const val K_DEBUG_MODE = "debug_mode"
    }

    private val sp: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    // 云端同步数据存于 SyncStore；主配置文件首次打开时把旧 rprompt_ 前缀的 SP 数据迁入。
    val sync: SyncStore = SyncStore.get(context)

    init {
        if (prefsName == PREFS_MAIN) migrateRemotePromptsToSync()
    }

    private fun migrateRemotePromptsToSync() {
        if (sp.getBoolean(K_SYNC_MIGRATED, false)) return
        val legacy = HashMap<String, String>()
        for ((k, v) in sp.all) {
            if (k.startsWith(RPROMPT_PREFIX) && v is String && v.isNotBlank()) {
                legacy[k.removePrefix(RPROMPT_PREFIX)] = v
            }
        }
        if (legacy.isNotEmpty() && !sync.hasAnyPrompt()) {
            sync.migratePrompts(legacy, sp.getLong(K_RPROMPT_AT, 0L))
            Log.i(TAG, "prefs: migrated ${legacy.size} remote prompts to sync store")
        }
        // 清掉旧 SP 键（无论是否迁移都删）+ 记已迁移
        val e = sp.edit().putBoolean(K_SYNC_MIGRATED, true)
        sp.all.keys.filter { it.startsWith(RPROMPT_PREFIX) || it == K_RPROMPT_AT }.forEach { e.remove(it) }
        e.apply()
    }

    // ---- 云端下发的只读配置：判断/生成/视觉/OCR + 状态栏高度 ----
    // 每次从 sync.config() 读取，不另存本地。
    private fun cfg(route: String, field: String): String = sync.config().optJSONObject(route)?.optString(field) ?: ""

    // 统一状态栏高度：云端 statusBarHeight ≤0 按 84。
    val statusBarHeight: Int
        get() = sync.config().optInt("statusBarHeight", 0).let { if (it > 0) it else DEFAULT_STATUS_BAR_HEIGHT }

    // 判断模型（config.judge）。OpenAI 兼容协议（key+url+model 三要素）。
    val judgeProvider: String get() = cfg("judge", "provider").ifBlank { PROVIDER_OPENAI }.let { if (it == PROVIDER_CUSTOM) PROVIDER_OPENAI else it }
    val judgeBaseUrl: String get() = cfg("judge", "baseUrl")
    val judgeKey: String get() = cfg("judge", "key")
    val judgeModel: String get() = cfg("judge", "model")

    // 生成回复
    val replyBaseUrl: String get() = cfg("reply", "baseUrl").ifBlank { DEFAULT_REPLY_BASE }
    val replyKey: String get() = cfg("reply", "key")
    val replyModel: String get() = cfg("reply", "model").ifBlank { DEFAULT_REPLY_MODEL }

    // 视觉（config.vision）
    val visionBaseUrl: String get() = cfg("vision", "baseUrl")   // 未填=视觉关闭
    fun hasVisionApi() = visionBaseUrl.isNotBlank()
    val visionKey: String get() = cfg("vision", "key")
    val visionModel: String get() = cfg("vision", "model").ifBlank { DEFAULT_VISION_MODEL }

    // 腾讯 OCR
    val ocrApiUrl: String get() = cfg("", "apiUrl").ifBlank { DEFAULT_OCR_API_URL }
    val ocrSecretId: String get() = cfg("", "secretId")
    val ocrSecretKey: String get() = cfg("", "secretKey")
    val ocrApiAction: String get() = cfg("", "action").ifBlank { DEFAULT_OCR_API_ACTION }
    fun hasOcrApi() = ocrSecretId.isNotBlank() && ocrSecretKey.isNotBlank()
    fun hasAnyImageApi() = hasVisionApi() || hasOcrApi()    // 是否可读图内容（仅视觉/OCR，与判断解耦）

    // 「LLM 读图辅助」开关（config.llmReasonEnabled）。未填 false=关。
    val llmReasonEnabled: Boolean
        get() = sync.config().optBoolean("llmReasonEnabled", false)

    // 上下文总开关 + 上下文层数（分析时喂给 LLM 的对话历史条数）
    var contextEnabled: Boolean
        get() = sp.getBoolean(K_CTX_ENABLED, false)
        set(v) = sp.edit().putBoolean(K_CTX_ENABLED, v).apply()
    var contextHistoryCount: Int
        get() = sp.getInt(K_CTX_COUNT, 30)
        set(v) = sp.edit().putInt(K_CTX_COUNT, v).apply()
    var autoSummary: Boolean
        get() = sp.getBoolean(K_AUTO_SUMMARY, true)
        set(v) = sp.edit().putBoolean(K_AUTO_SUMMARY, v).apply()

    // ---- 服务端地址 + 本机标识 + 远程提示词 ----
    var serverBaseUrl: String
        get() = sp.getString(K_SERVER_BASE, DEFAULT_SERVER_BASE) ?: DEFAULT_SERVER_BASE
        set(v) = sp.edit().putString(K_SERVER_BASE, v.trim()).apply()
    fun hasServer() = serverBaseUrl.isNotBlank()
    /** 本机唯一标识：首次访问惰性生成 UUID 并持久化。 */
    val deviceId: String
        get() {
            val cur = sp.getString(K_DEVICE_ID, "") ?: ""
            if (cur.isNotBlank()) return cur
            val id = java.util.UUID.randomUUID().toString()
            sp.edit().putString(K_DEVICE_ID, id).apply()
            return id
        }
    /** 取某条已拉取的远程提示词。 */
    fun remotePrompt(key: String): String = sync.prompt(key)
    /** 存入一批远程提示词（交给 SyncStore）。 */
    fun setRemotePrompts(map: Map<String, String>) = sync.setPrompts(map)
    val remotePromptsFetchedAt: Long get() = sync.promptsFetchedAt()

    /** 同步下来的档案 Note。 */
    fun syncNotes(): List<Note> = sync.notes()
    fun setSyncNotes(notes: List<Note>, version: Int) = sync.setNotes(notes, version)
    val syncNotesFetchedAt: Long get() = sync.notesFetchedAt()
    val syncNotesVersion: Int get() = sync.notesVersion()

    /** 同步下来的配置；读取见 [statusBarHeight] 等 getter。 */
    fun setSyncConfig(config: JSONObject, version: Int) = sync.setConfig(config, version)
    val syncConfigFetchedAt: Long get() = sync.configFetchedAt()
    val syncConfigVersion: Int get() = sync.configVersion()

    // ---- 人格预设（存于 SyncStore）----
    fun personas(): List<Persona> = sync.personas()
    /** 写入人格预设，连同包名→类型映射与分组顺序。 */
    fun setPersonas(
        personas: List<Persona>,
        version: Int,
        pkgTypeMap: Map<String, String> = emptyMap(),
        groupOrder: Map<String, List<String>> = emptyMap(),
    ) = sync.setPersonas(personas, version, pkgTypeMap, groupOrder)
    // 包名 → 类型映射
    fun personaPkgTypeMap(): Map<String, String> = sync.personaPkgTypeMap()
    // 按包名的分组顺序
    fun personaGroupOrder(): Map<String, List<String>> = sync.personaGroupOrder()
    val personasFetchedAt: Long get() = sync.personasFetchedAt()
    val personasVersion: Int get() = sync.personasVersion()

    // 当前启用第 N 个人格（-1=无）
    var personaIndex: Int
        get() = sp.getInt(K_PERSONA_IDX, -1)
        set(v) = sp.edit().putInt(K_PERSONA_IDX, v).apply()

    /** 当前选中人格的正文（未选=""）。 */
    fun activePersonaContent(): String {
        val list = sync.personas()
        val i = personaIndex
        return if (list.isNotEmpty() && i in list.indices) list[i].content else ""
    }
    fun activePersonaName(): String? {
        val list = sync.personas()
        val i = personaIndex
        return if (list.isNotEmpty() && i in list.indices) list[i].name else null
    }

    // ---- 目的预设（形态同人格）----
    fun purposes(): List<Purpose> = sync.purposes()
    fun setPurposes(purposes: List<Purpose>, version: Int) = sync.setPurposes(purposes, version)
    val purposesFetchedAt: Long get() = sync.purposesFetchedAt()
    val purposesVersion: Int get() = sync.purposesVersion()
    var purposeIndex: Int
        get() = sp.getInt(K_PURPOSE_IDX, -1)
        set(v) = sp.edit().putInt(K_PURPOSE_IDX, v).apply()
    fun activePurposeContent(): String {
        val list = sync.purposes()
        val i = purposeIndex
        return if (list.isNotEmpty() && i in list.indices) list[i].content else ""
    }
    fun activePurposeName(): String? {
        val list = sync.purposes()
        val i = purposeIndex
        return if (list.isNotEmpty() && i in list.indices) list[i].name else null
    }

    // 监听条目的增量上报游标：已上报的最大条目 seq。
    var monitorReportedSeq: Long
        get() = sp.getLong(K_REPORTED_SEQ, 0L)
        set(v) = sp.edit().putLong(K_REPORTED_SEQ, v).apply()


    // 手动校准的气泡区坐标。<0 = 未校准。
    fun calibration(): Calibration {
        val t = sp.getInt(K_CAL_TITLE_TOP, -1)
        val c = sp.getInt(K_CAL_CONTENT_TOP, -1)
        return if (t >= 0 && c >= 0 && c > t) Calibration(t, c) else Calibration(-1, -1)
    }
    fun saveCalibration(cal: Calibration) {
        if (cal.titleTop >= 0 && cal.contentTop > cal.titleTop) {
            sp.edit().putInt(K_CAL_TITLE_TOP, cal.titleTop).putInt(K_CAL_CONTENT_TOP, cal.contentTop).apply()
        } else {
            sp.edit().remove(K_CAL_TITLE_TOP).remove(K_CAL_CONTENT_TOP).apply()
        }
    }
    fun hasCalibration() = calibration().titleTop >= 0

    // 校准时记录的屏幕底。<0=未记录。
    var screenBottom: Int
        get() = sp.getInt(K_SCREEN_BOTTOM, -1)
        set(v) = sp.edit().putInt(K_SCREEN_BOTTOM, v).apply()

    // 未命中档案的应用是否走 OCR（默认开）
    var ocrForUnknownApps: Boolean
        get() = sp.getBoolean(K_OCR_UNKNOWN, true)
        set(v) = sp.edit().putBoolean(K_OCR_UNKNOWN, v).apply()

    // OCR 兜底开关。默认开。
    var ocrFallback: Boolean
        get() = sp.getBoolean(K_OCR_FALLBACK, true)
        set(v) = sp.edit().putBoolean(K_OCR_FALLBACK, v).apply()

    // 单条关系描述（旧字段，预设为空时作为兜底）。
    var relationship: String
        get() = sp.getString(K_REL, DEFAULT_REL) ?: DEFAULT_REL
        set(v) = sp.edit().putString(K_REL, v).apply()

    // 关系预设列表（纯文本）；为空时回落为单条 relationship / 默认文案。
    var relPresets: List<String>
        get() {
            val stored = sp.getString(K_REL_PRESETS, null)
                ?.split("\n")?.map { it.trim() }?.filter { it.isNotEmpty() }
            if (!stored.isNullOrEmpty()) return stored
            return listOf(relationship.trim().ifBlank { DEFAULT_REL })
        }
        set(v) {
            val clean = v.map { it.trim() }.filter { it.isNotEmpty() }
            sp.edit().putString(K_REL_PRESETS, clean.joinToString("\n")).apply()
        }

    data class RelPreset(val title: String, val content: String)

    // 当前清单（无 v2 数据时把旧 rel_presets 纯文本转成 v2 写回，旧 key 保留）
    fun relPresetList(): List<RelPreset> {
        sp.getString(K_REL_PRESETS_V2, null)?.let { raw ->
            runCatching {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    RelPreset(o.optString("title").trim(), o.optString("content").trim())
                }.filter { it.content.isNotEmpty() }
            }.getOrNull()?.let { if (it.isNotEmpty()) return it }
            // v2 解析失败或为空：回落为单条无标题预设
            return listOf(RelPreset("", relationship.trim().ifBlank { DEFAULT_REL }))
        }
        // 迁移：旧字符串列表 → v2（标题留空），写回
        val migrated = relPresets.map { RelPreset("", it) }
        saveRelPresetList(migrated)
        return migrated
    }
    fun saveRelPresetList(list: List<RelPreset>) {
        val clean = list.map { RelPreset(it.title.trim(), it.content.trim()) }.filter { it.content.isNotEmpty() }
        val arr = JSONArray().apply {
            clean.forEach { put(JSONObject().put("title", it.title).put("content", it.content)) }
        }
        sp.edit()
            .putString(K_REL_PRESETS_V2, arr.toString())
            .putString(K_REL_PRESETS, clean.joinToString("\n") { it.content })   // 同步写旧 key
            .apply()
    }
    // 按 app 记的预设下标；无 per-app 值时用全局
    fun relIndex(pkg: String?): Int {
        val per = if (pkg == null) -1 else sp.getInt(K_REL_IDX + pkg, -1)
        if (per >= 0) return per
        return sp.getInt(K_REL_IDX_GLOBAL, 0)
    }
    // 存（per-app 与全局都写）
    fun saveRelIndex(pkg: String?, idx: Int) {
        sp.edit().putInt(K_REL_IDX_GLOBAL, idx).apply {
            if (pkg != null) putInt(K_REL_IDX + pkg, idx)
        }.apply()
    }
    // 生效关系内容（提示词注入用）；下标夹到有效范围
    fun effectiveRelationship(pkg: String?): String {
        val list = relPresetList()
        return list[relIndex(pkg).coerceIn(0, list.size - 1)].content
    }
    // 生效预设标题；标题为空时用序号
    fun effectiveRelTitle(pkg: String?): String {
        val list = relPresetList()
        val i = relIndex(pkg).coerceIn(0, list.size - 1)
        return list[i].title.ifBlank { "${i + 1}" }
    }

    // 我的昵称：per-app 优先，全局兜底。保存时非空昵称进历史候选。
    fun myName(pkg: String?): String {
        if (pkg != null) {
            val per = sp.getString(K_ME_NAME + pkg, null)
            if (!per.isNullOrBlank()) return per
        }
        return sp.getString(K_ME_NAME_GLOBAL, "") ?: ""
    }
    fun saveMyName(pkg: String?, name: String) {
        val n = name.trim()
        sp.edit().apply {
            if (pkg != null) putString(K_ME_NAME + pkg, n)
            if (n.isNotBlank()) {
                putString(K_ME_NAME_GLOBAL, n)
                val cur = meNameHistory.toMutableSet()
                cur.add(n)
                putStringSet(K_ME_NAME_HIST, cur)
            }
        }.apply()
    }
    // 清当前 app 的 per-app 覆盖，回落全局
    fun clearMyName(pkg: String?) {
        if (pkg == null) return
        sp.edit().remove(K_ME_NAME + pkg).apply()
    }
    // 保存过的昵称
    var meNameHistory: Set<String>
        get() = sp.getStringSet(K_ME_NAME_HIST, emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet(K_ME_NAME_HIST, v).apply()

    // 总开关。默认开。
    var enabled: Boolean
        get() = sp.getBoolean(K_ENABLED, true)
        set(v) = sp.edit().putBoolean(K_ENABLED, v).apply()

    // 应用范围白名单（按标题包含匹配）。空=全局生效。
    var whitelist: Set<String>
        get() = sp.getStringSet(K_WHITELIST, emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet(K_WHITELIST, v).apply()
    // 悬浮层不透明度（60–100）
    var overlayOpacity: Int
        get() = sp.getInt(K_OPACITY, 92).coerceIn(60, 100)
        set(v) = sp.edit().putInt(K_OPACITY, v.coerceIn(60, 100)).apply()

    var bubbleY: Int
        get() = sp.getInt(K_BUBBLE_Y, -1)
        set(v) = sp.edit().putInt(K_BUBBLE_Y, v).apply()
    var bubbleX: Int
        get() = sp.getInt(K_BUBBLE_X, -1)
        set(v) = sp.edit().putInt(K_BUBBLE_X, v).apply()
    // 候选条数（1-3）
    var candidateCount: Int
        get() = sp.getInt(K_CANDIDATES, 3).coerceIn(1, 3)
        set(v) = sp.edit().putInt(K_CANDIDATES, v.coerceIn(1, 3)).apply()
    // 首次向导是否已完成
    var wizardDone: Boolean
        get() = sp.getBoolean(K_WIZARD_DONE, false)
        set(v) = sp.edit().putBoolean(K_WIZARD_DONE, v).apply()
    var bubbleHintShown: Boolean
        get() = sp.getBoolean(K_BUBBLE_HINT, false)
        set(v) = sp.edit().putBoolean(K_BUBBLE_HINT, v).apply()
    var quitFlag: Boolean
        get() = sp.getBoolean(K_QUIT_FLAG, false)
        // commit（非 apply）：同步落盘
        set(v) { sp.edit().putBoolean(K_QUIT_FLAG, v).commit() }

    /** 某包名下回复卡片上次位置；未记录返回 null。 */
    fun cardPosition(pkg: String): Pair<Int, Int>? {
        val x = sp.getInt(K_CARD_X + pkg, -1)
        val y = sp.getInt(K_CARD_Y + pkg, -1)
        return if (x >= 0 && y >= 0) x to y else null
    }

    fun saveCardPosition(pkg: String, x: Int, y: Int) {
        sp.edit().putInt(K_CARD_X + pkg, x).putInt(K_CARD_Y + pkg, y).apply()
    }

    // 自动分析，默认开
    var autoAnalyze: Boolean
        get() = sp.getBoolean(K_AUTO, true)
        set(v) = sp.edit().putBoolean(K_AUTO, v).apply()

    var debugMode: Boolean
        get() = sp.getBoolean(K_DEBUG_MODE, false)
        set(v) = sp.edit().putBoolean(K_DEBUG_MODE, v).apply()

    /** 回复模型用的 key（未单配回复则用判断 key）。 */
    fun effectiveReplyKey(): String = replyKey.ifBlank { judgeKey }

    /** 视觉 key（未单配视觉则用回复 key / 判断 key）。 */
    fun effectiveVisionKey(): String = visionKey.ifBlank { effectiveReplyKey() }

    /** 判断协议：openai 返回 "openai"，其余返回空。 */
    fun judgeProtocol(): String = if (judgeProvider == PROVIDER_OPENAI) PROVIDER_OPENAI else ""

    /** openai 判断用 baseUrl / key / model（未单配判断则复用回复对应项，再空用默认回复模型）。 */
    fun openaiJudgeBaseUrl() = judgeBaseUrl.trim().ifBlank { replyBaseUrl.trim().ifBlank { DEFAULT_REPLY_BASE } }
    fun openaiJudgeKey() = judgeKey.ifBlank { effectiveReplyKey() }
    fun openaiJudgeModel() = judgeModel.trim().ifBlank { replyModel.ifBlank { DEFAULT_REPLY_MODEL } }

    /** 判断端点：openai=baseUrl + /chat/completions；vercel/typesafe/zen/bocha=baseUrl + /v1/systemone；其余=baseUrl + /alpha/decisions。 */
    fun judgeEndpoint(): String {
        val b = judgeBaseUrl.trim().trimEnd(*charArrayOf())
        return when (judgeProvider) {
            PROVIDER_OPENAI -> {
                val base = openaiJudgeBaseUrl().trim().trimEnd(*charArrayOf())
                if (base.endsWith("/chat/completions")) base else "$base/chat/completions"
            }
            "zen" -> "$b/v1/systemone"
            PROVIDER_VERCEL -> "$b/v1/systemone"
            PROVIDER_BOCHA -> "$b/v1/systemone"
            PROVIDER_TYPESAFE -> "$b/v1/systemone"
            else -> "$b/alpha/decisions"
        }
    }
    fun replyEndpoint() = "${replyBaseUrl.trim().trimEnd(*charArrayOf())}/chat/completions"
    fun visionEndpoint(): String {
        val base = visionBaseUrl.trim().ifBlank { DEFAULT_VISION_BASE }
        return "${base.trimEnd(*charArrayOf())}/chat/completions"
    }

    fun isAllowed(title: String?): Boolean {
        val wl = whitelist
        if (wl.isEmpty()) return true
        if (title == null) return false
        return wl.any { title.contains(it) }
    }

    fun hasKey(): Boolean =
        if (judgeProvider == PROVIDER_OPENAI) judgeKey.isNotBlank() || replyKey.isNotBlank()
        else judgeKey.isNotBlank()

    data class Calibration(val titleTop: Int, val contentTop: Int)
}
