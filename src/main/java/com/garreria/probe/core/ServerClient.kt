/*
 * Syncs app data with a backend server: it downloads prompts, personas, reply purposes,
 * knowledge-base notes and service config, and uploads batches of log entries. Each ensure*Fresh
 * call checks a fetch timestamp held in Prefs against a five-minute TTL, then calls the matching
 * fetch* method. It catches any failure, logs it, and still reports success if an earlier fetch
 * had succeeded. Every fetch* goes through get, which builds the URL from Prefs, throws on
 * non-2xx, and runs the body through EncLink.open before JSON parsing. Results go back into Prefs
 * through its setters, and reportLogs sends its data the other way with EncLink.seal.
 */
package com.garreria.probe.core

import android.util.Log
import com.garreria.probe.core.kb.Note
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 从后端服务拉取提示词、人格预设、回话目的、知识库笔记与服务配置。
 *
 * 各 ensure*Fresh() 按对应 TTL 判断是否需要刷新；
 * 失败不抛给调用方——由 ensure*Fresh() 吞掉，若曾成功拉取过则继续使用旧缓存。
 */
object ServerClient {
    private const val TAG = "JEVASSIST"
    /**
     * All five TTLs are 300,000 ms. For example, with a fetch at 1,000,000 and now at 1,200,000
     * the gap is 200,000, so the cache is reused; at 1,300,000 the gap equals the TTL and a fetch
     * runs.
     */
    const val PROMPTS_TTL_MS = 5 * 60_000L   // 提示词拉取间隔（5 分钟内复用缓存）
    const val PERSONAS_TTL_MS = 5 * 60_000L // 人格预设拉取间隔
    const val PURPOSES_TTL_MS = 5 * 60_000L // 回话目的拉取间隔
    const val NOTES_TTL_MS = 5 * 60_000L    // 云端知识库笔记拉取间隔
    const val CONFIG_TTL_MS = 5 * 60_000L   // 服务配置拉取间隔
    /**
     * Both timeouts apply to every GET and to the POST in reportLogs: 10 s to connect, 15 s per
     * read.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    /**
     * 若距上次成功拉取已超过 [PROMPTS_TTL_MS]（或从未拉取）才触发一次拉取。
     * @param force true=无视 TTL 强制拉取一次。
     * @return 是否拿到了可用的云端提示词（含"未超 TTL 复用缓存"返回 true）。
     */
    fun ensureFresh(prefs: Prefs, force: Boolean = false): Boolean {
        // Without a configured server, no request is made and false is returned, even if old
        // cached prompts exist.
        if (!prefs.hasServer()) {
            return false
        }
        val now = System.currentTimeMillis()
        // A timestamp of 0 counts as "never fetched", so the TTL shortcut is skipped. This object
        // only reads remotePromptsFetchedAt and never writes it.
        if (!force && prefs.remotePromptsFetchedAt > 0L &&
            now - prefs.remotePromptsFetchedAt < PROMPTS_TTL_MS
        ) {
            return true   // 距上次拉取仍在 TTL 内，复用缓存
        }
        // Any exception from the network, HTTP status, EncLink.open or JSON parsing is caught
        // here, so callers never see it.
        return try {
            fetchPrompts(prefs)
            true
        } catch (e: Exception) {
            Log.w(TAG, "prompts fetch failed: ${e.message}")
            AppLog.warn(AppLog.Cat.SYSTEM, "提示词拉取失败：${e.message}")
            prefs.remotePromptsFetchedAt > 0L   // 拉取失败时若曾成功过，仍可用旧缓存
        }
    }

    /**
     * 若距上次成功拉取已超过 [NOTES_TTL_MS]（或从未拉取）才触发一次知识库笔记刷新。
     * force=true 无视 TTL 强拉。
     * @return 是否拿到（含旧缓存）知识库笔记数据。
     */
    fun ensureNotesFresh(prefs: Prefs, force: Boolean = false): Boolean {
        // Same gate-and-fallback pattern as ensureFresh, keyed on syncNotesFetchedAt instead.
        if (!prefs.hasServer()) return false
        val now = System.currentTimeMillis()
        if (!force && prefs.syncNotesFetchedAt > 0L &&
            now - prefs.syncNotesFetchedAt < NOTES_TTL_MS
        ) {
            return true
        }
        return try {
            fetchNotes(prefs)
            true
        } catch (e: Exception) {
            Log.w(TAG, "kb notes fetch failed: ${e.message}")
            AppLog.warn(AppLog.Cat.SYSTEM, "云端笔记拉取失败：${e.message}")
            prefs.syncNotesFetchedAt > 0L
        }
    }

    /** 从 GET /api/v1/config 拉取服务配置并写入缓存。 */
    fun fetchConfig(prefs: Prefs) {
        // Exceptions from get or from JSONObject parsing propagate to the caller; only
        // ensureConfigFresh catches them.
        val body = get(prefs, "/api/v1/config")
        val root = JSONObject(body)
        // A missing "config" object is stored as an empty one, and a missing "version" as 0.
        val cfg = root.optJSONObject("config") ?: JSONObject()
        val ver = root.optInt("version", 0)
        prefs.setSyncConfig(cfg, ver)
        // 日志标"模型服务已配"（不暴露 key）：judge 或 reply 任一有 key 即算已配
        val hasModel = cfg.optJSONObject("judge")?.optString("key").let { !it.isNullOrBlank() } ||
                cfg.optJSONObject("reply")?.optString("key").let { !it.isNullOrBlank() }
        val modelStatus = if (hasModel) "已配" else "未配"
        AppLog.info(AppLog.Cat.SYSTEM, "服务配置已从后端拉取（v${ver}，模型服务${modelStatus}）")
    }

    /** 若距上次成功拉取已超过 [CONFIG_TTL_MS]（或从未拉取）才拉取服务配置。force=true 强拉。 */
    fun ensureConfigFresh(prefs: Prefs, force: Boolean = false): Boolean {
        // Uses the config timestamp, so it can go stale independently of prompts, notes, personas
        // and purposes.
        if (!prefs.hasServer()) return false
        val now = System.currentTimeMillis()
        if (!force && prefs.syncConfigFetchedAt > 0L &&
            now - prefs.syncConfigFetchedAt < CONFIG_TTL_MS) return true
        return try { fetchConfig(prefs); true } catch (e: Exception) {
            Log.w(TAG, "service config fetch failed: ${e.message}")
            AppLog.warn(AppLog.Cat.SYSTEM, "服务配置拉取失败：${e.message}")
            prefs.syncConfigFetchedAt > 0L
        }
    }

    /** 若距上次成功拉取已超过 [PERSONAS_TTL_MS]（或从未拉取）才拉取人格预设。force=true 强拉。 */
    fun ensurePersonasFresh(prefs: Prefs, force: Boolean = false): Boolean {
        // If fetchPersonas fails after a past success, the previously stored personas, maps and
        // order stay in place and true is returned.
        if (!prefs.hasServer()) return false
        val now = System.currentTimeMillis()
        if (!force && prefs.personasFetchedAt > 0L &&
            now - prefs.personasFetchedAt < PERSONAS_TTL_MS) return true
        return try { fetchPersonas(prefs); true } catch (e: Exception) {
            Log.w(TAG, "personas fetch failed: ${e.message}")
            AppLog.warn(AppLog.Cat.SYSTEM, "人格预设拉取失败：${e.message}")
            prefs.personasFetchedAt > 0L
        }
    }

    /** 若距上次成功拉取已超过 [PURPOSES_TTL_MS]（或从未拉取）才拉取回话目的。force=true 强拉。 */
    fun ensurePurposesFresh(prefs: Prefs, force: Boolean = false): Boolean {
        // Same fallback rule as the other ensure methods, keyed on purposesFetchedAt.
        if (!prefs.hasServer()) return false
        val now = System.currentTimeMillis()
        if (!force && prefs.purposesFetchedAt > 0L &&
            now - prefs.purposesFetchedAt < PURPOSES_TTL_MS) return true
        return try { fetchPurposes(prefs); true } catch (e: Exception) {
            Log.w(TAG, "purposes fetch failed: ${e.message}")
            AppLog.warn(AppLog.Cat.SYSTEM, "回话目的拉取失败：${e.message}")
            prefs.purposesFetchedAt > 0L
        }
    }

    /**
     * 从 GET /api/v1/kb/notes 拉取知识库笔记（title/content/tags/alwaysOn/enabled），
     * 通过 Prefs.setSyncNotes 写入。协议：
     *   响应 {version, notes:[{id,title,content,tags:[..],alwaysOn,enabled,updatedAt}]}。
     * 字段缺省按宽松处理（缺 tags→空表、缺 enabled→开、缺 alwaysOn→否）。
     */
    fun fetchNotes(prefs: Prefs) {
        val body = get(prefs, "/api/v1/kb/notes")
        val root = JSONObject(body)
        val arr = root.optJSONArray("notes") ?: JSONArray()
        val list = ArrayList<Note>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries in the array are skipped silently, not treated as errors.
            val n = arr.optJSONObject(i) ?: continue
            val tags = ArrayList<String>()
            n.optJSONArray("tags")?.let { ta ->
                for (k in 0 until ta.length()) {
                    val t = ta.optString(k)
                    // Blank or empty tag strings are dropped, so a tags array of ["a", "", " "]
                    // becomes ["a"].
                    if (!t.isNullOrBlank()) tags.add(t)
                }
            }
            // optString returns an empty string for a missing id, title or content, and a missing
            // updatedAt becomes 0.
            list.add(Note(
                id = n.optString("id"),
                title = n.optString("title"),
                content = n.optString("content"),
                tags = tags,
                alwaysOn = n.optBoolean("alwaysOn", false),
                enabled = n.optBoolean("enabled", true),
                updatedAt = n.optLong("updatedAt", 0L),
            ))
        }
        val ver = root.optInt("version", 0)
        // The whole list is handed to Prefs in one call; an absent "notes" array stores an empty
        // list.
        prefs.setSyncNotes(list, ver)
        AppLog.info(AppLog.Cat.SYSTEM, "知识库笔记已从后端拉取（${list.size} 条，v${ver}）")
    }

    /**
     * 从 GET /api/v1/personas 拉取人格预设列表，通过 Prefs.setPersonas 写入。
     * 期望响应形如 {"personas":[...], "version":N, "pkg_type_map":{...}, "group_order":{...}}。
     */
    fun fetchPersonas(prefs: Prefs) {
        val body = get(prefs, "/api/v1/personas")
        val root = JSONObject(body)
        val arr = root.optJSONArray("personas") ?: JSONArray()
        val list = ArrayList<Persona>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries that Persona.from rejects by returning null are left out of the list.
            Persona.from(o)?.let { list.add(it) }
        }
        val ver = root.optInt("version", 0)
        // 多包名映射 / 分组默认排序：解析后持久化到 Prefs。
        val pkgTypeMap = HashMap<String, String>()
        root.optJSONObject("pkg_type_map")?.let { mp ->
            mp.keys().forEach { pkg -> pkgTypeMap[pkg] = mp.optString(pkg) }
        }
        val groupOrder = HashMap<String, List<String>>()
        root.optJSONObject("group_order")?.let { go ->
            go.keys().forEach { g ->
                go.optJSONArray(g)?.let { a -> groupOrder[g] = List(a.length()) { a.optString(it) } }
            }
        }
        // The list, version, package map and group order are stored together, so a partial parse
        // never overwrites only some of them.
        prefs.setPersonas(list, ver, pkgTypeMap, groupOrder)
        AppLog.info(AppLog.Cat.SYSTEM, "人格预设已从后端拉取（${list.size} 个，v${ver}）")
    }

    /**
     * 从 GET /api/v1/purposes 拉取回话目的列表，通过 Prefs.setPurposes 写入。
     * 期望响应形如 {"purposes":[...], "version":N}。
     */
    fun fetchPurposes(prefs: Prefs) {
        val body = get(prefs, "/api/v1/purposes")
        val root = JSONObject(body)
        val arr = root.optJSONArray("purposes") ?: JSONArray()
        val list = ArrayList<Purpose>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            Purpose.from(o)?.let { list.add(it) }
        }
        val ver = root.optInt("version", 0)
        prefs.setPurposes(list, ver)
        AppLog.info(AppLog.Cat.SYSTEM, "回话目的已从后端拉取（${list.size} 个，v${ver}）")
    }

    /** 批量上报运行日志到后端监控（POST /api/v1/monitor/batch，带 X-Device-ID）。
     *  [status] 可附带状态快照。 */
    fun reportLogs(prefs: Prefs, entries: List<AppLog.Entry>, status: JSONObject? = null): Boolean {
        // With nothing to send, it returns true without opening a connection.
        if (entries.isEmpty() && status == null) return true
        val logs = JSONArray()
        for (e in entries) {
            // Null optional fields become "" or JSON null, so every log object carries the same
            // set of keys.
            logs.put(JSONObject()
                .put("t", e.t).put("level", e.level.name).put("cat", e.cat.name)
                .put("route", e.route ?: "").put("url", e.url ?: "")
                .put("req", e.req ?: "").put("resp", e.resp ?: "")
                .put("code", e.code ?: JSONObject.NULL)
                .put("ms", e.ms ?: JSONObject.NULL)
                .put("msg", e.msg))
        }
        val body = JSONObject()
            .put("device_id", prefs.deviceId)
            .put("logs", logs)
            .put("status", status ?: JSONObject.NULL)
        // Trimming whitespace and the trailing '/' keeps a base like "…/server/" from producing a
        // double slash before "/api".
        val base = prefs.serverBaseUrl.trim().trimEnd('/')
        val url = "$base/api/v1/monitor/batch"
        val sealed = EncLink.seal(body.toString())
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-Device-ID", prefs.deviceId)
        conn.setRequestProperty("X-Enc", "1")
        // The length must be counted in UTF-8 bytes, not characters. For example, "提示" is 2
        // characters but 6 bytes, so a character count would cut the stream short.
        val size = sealed.toByteArray(Charsets.UTF_8).size
        conn.setFixedLengthStreamingMode(size)
        try {
            conn.outputStream.use { it.write(sealed.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request. A non-2xx status throws after reading the
            // error body, so callers see true only on success.
            val code = conn.responseCode
            val resp = readBody(if (code in 200..299) conn.inputStream else conn.errorStream)
            if (code !in 200..299) throw IllegalStateException("HTTP $code：$resp")
        } finally { conn.disconnect() }
        return true
    }

    /**
     * Builds a map from prompt key to content and replaces the stored prompts with it; entries
     * with a blank key are skipped. If a key repeats, the later content wins.
     */
    fun fetchPrompts(prefs: Prefs) {
        val body = get(prefs, "/api/v1/prompts")
        val root = JSONObject(body)
        val arr = root.optJSONArray("prompts") ?: JSONArray()
        val map = HashMap<String, String>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val key = o.optString("key")
            if (key.isNullOrBlank()) continue
            map[key] = o.optString("content")
        }
        prefs.setRemotePrompts(map)
        AppLog.info(AppLog.Cat.SYSTEM, "提示词已从后端拉取（${arr.length()} 个场景）")
    }

    /**
     * Shared GET helper for all fetch* methods. It returns the body only for status codes 200 to
     * 299, after EncLink.open; otherwise it throws IllegalStateException with the raw error body.
     */
    private fun get(prefs: Prefs, path: String): String {
        val base = prefs.serverBaseUrl.trim().trimEnd('/')
        val conn = URL("$base$path").openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.requestMethod = "GET"
        conn.setRequestProperty("X-Device-ID", prefs.deviceId)
        conn.setRequestProperty("X-Enc", "1")
        try {
            val code = conn.responseCode
            val body = readBody(if (code in 200..299) conn.inputStream else conn.errorStream)
            if (code !in 200..299) throw IllegalStateException("HTTP $code：$body")
            return EncLink.open(body)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * getErrorStream can return null, so a null stream gives an empty string. Read errors are also
     * swallowed as "", so the HTTP status alone decides the outcome.
     */
    private fun readBody(stream: InputStream?): String {
        if (stream == null) return ""
        return try {
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch (_: Exception) {
            ""
        }
    }
}
