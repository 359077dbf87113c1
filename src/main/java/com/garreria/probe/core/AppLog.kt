/*
 * Keeps an in-process, size-bounded log of entries in a concurrent queue, giving each a rising id
 * from an atomic counter. Every info, warn, error and api call builds an Entry and passes it
 * through add, which appends it, mirrors non-INFO entries to android.util.Log, trims the oldest
 * entries past the cap, then fires onApiEntry for any non-SYSTEM category. snapshot reads a
 * filtered copy with the newest first.
 */
package com.garreria.probe.core

import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * 进程内日志；非 INFO 条目同时写入 android.util.Log。
 * API 条目说明为空时以「（无说明）」占位。
 */
object AppLog {

    enum class Level { INFO, WARN, ERROR }

    enum class Cat { JUDGE, REPLY, VISION, SYSTEM }

    data class Entry(
        val id: Long,
        val t: Long,          // 时间戳 ms
        val level: Level,
        val cat: Cat,
        val route: String?,   // 线路标识（API 条目）
        val url: String?,     // 请求 URL（API 条目）
        val req: String?,     // 请求体（API 条目）
        val resp: String?,   // 响应体 / 错误说明（API 条目）
        val code: Int?,       // HTTP 状态码（API 条目）
        val ms: Long?,        // 耗时 ms（API 条目）
        val msg: String,      // 简要说明
    )

    private val seq = AtomicLong(1)
    private val queue = ConcurrentLinkedQueue<Entry>()

    @Volatile
    private var cap = 500

    @Volatile
    var onApiEntry: (() -> Unit)? = null

    /**
     * The value is clamped to 50..5000, so setCapacity(10) gives 50, and trimming runs at once so
     * a lowered cap takes effect immediately.
     */
    fun setCapacity(n: Int) { cap = n.coerceIn(50, 5000); trim() }

    private fun add(e: Entry) {
        queue.add(e)
        if (e.level != Level.INFO) {
            Log.w("JEVLOG", "${e.cat.name}/${e.level.name}: ${e.route ?: ""} ${e.msg}")
        }
        // The queue can briefly hold one entry over cap between the add and this trim.
        trim()
        // This fires for info, warn and error calls too, not only api, whenever the category is
        // not SYSTEM.
        if (e.cat != Cat.SYSTEM) onApiEntry?.invoke()
    }

    fun info(cat: Cat, msg: String) =
        add(Entry(
            seq.getAndIncrement(), System.currentTimeMillis(),
            Level.INFO, cat, null, null, null, null, null, null, msg,
        ))

    fun warn(cat: Cat, msg: String) =
        add(Entry(
            seq.getAndIncrement(), System.currentTimeMillis(),
            Level.WARN, cat, null, null, null, null, null, null, msg,
        ))

    fun error(cat: Cat, msg: String) =
        add(Entry(
            seq.getAndIncrement(), System.currentTimeMillis(),
            Level.ERROR, cat, null, null, null, null, null, null, msg,
        ))

    fun api(
        cat: Cat,
        level: Level,
        route: String,
        url: String,
        req: String,
        resp: String,
        code: Int?,
        ms: Long,
        msg: String,
    ) {
        add(Entry(
            seq.getAndIncrement(),
            System.currentTimeMillis(),
            level,
            cat,
            route,
            url.ifBlank { "—" },
            req.ifBlank { "—" },
            resp.ifBlank { "—" },
            code,
            ms,
            msg.ifBlank { "（无说明）" },
        ))
    }

    fun stack(t: Throwable?): String {
        if (t == null) return ""
        val s = Log.getStackTraceString(t)
        // A leading newline keeps the trimmed trace on its own lines when appended to a message;
        // null or blank gives an empty string.
        return if (s.isBlank()) "" else "\n" + s.trim()
    }

    private fun trim() {
        // poll removes from the head, so the oldest entries go first.
        while (queue.size > cap) queue.poll()
    }

    fun snapshot(level: Level? = null, cat: Cat? = null): List<Entry> {
        val list = ArrayList<Entry>(queue.size)
        for (e in queue) {
            if (level != null && e.level != level) continue
            if (cat != null && e.cat != cat) continue
            list.add(e)
        }
        // Sorting by id descending puts the newest entry first, since ids start at 1 and only
        // grow.
        if (list.size > 1) list.sortByDescending { it.id }
        return list
    }

    fun clear() = queue.clear()

    fun size(): Int = queue.size
}
