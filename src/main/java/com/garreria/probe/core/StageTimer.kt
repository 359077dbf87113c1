/*
 * Measures elapsedRealtime durations of named stages and adds them into per-name totals under one
 * lock, then formats them for display. A stage is recorded either by wrapping a block with stage,
 * or the nullable timed helper, or by pairing beginStage with endStage. Both routes add into the
 * same map, so a name timed both ways shows one combined total. The summaries print the totals in
 * the order names first completed, and elapsedMs measures from construction.
 */
package com.garreria.probe.core

import android.os.SystemClock
import java.util.Locale

/**
 * 分阶段耗时埋点：按阶段名记录耗时，同名阶段累加。
 *
 * 内部加锁，可跨线程调用。
 */
class StageTimer {
    private val lock = Any()
    /**
     * LinkedHashMap keeps the order in which each name was first recorded, which is the order both
     * summaries print.
     */
    private val stages = LinkedHashMap<String, Long>()
    /**
     * Holds one start time per name, so calling beginStage twice for a name before endStage
     * overwrites the earlier start.
     */
    private val pending = HashMap<String, Long>()
    /** 计时器创建时刻（elapsedRealtime），作为总耗时的起点 */
    private val startedAt = SystemClock.elapsedRealtime()

    /** 包一段同步阶段逻辑，自动计时 */
    fun <T> stage(name: String, block: () -> T): T {
        val t0 = SystemClock.elapsedRealtime()
        try {
            // The finally block records the cost even when block throws, and the exception still
            // propagates to the caller.
            return block()
        } finally {
            val cost = SystemClock.elapsedRealtime() - t0
            synchronized(lock) { stages[name] = (stages[name] ?: 0L) + cost }
        }
    }

    /** 非嵌入式：开始阶段（结束时配对 endStage） */
    fun beginStage(name: String) {
        synchronized(lock) { pending[name] = SystemClock.elapsedRealtime() }
    }

    /** 非嵌入式：结束阶段 */
    fun endStage(name: String) {
        synchronized(lock) {
            // An endStage with no matching beginStage returns without recording anything.
            val t0 = pending.remove(name) ?: return
            stages[name] = (stages[name] ?: 0L) + (SystemClock.elapsedRealtime() - t0)
        }
    }

    /** 展示用汇总：`OCR 120ms · 转写 600ms · 判断 450ms` */
    fun summary(): String = synchronized(lock) {
        if (stages.isEmpty()) "（无阶段记录）"
        else stages.entries.joinToString(" · ") { "${it.key} ${it.value}ms" }
    }

    /** 展示用汇总（秒进制）：`OCR 2.0s · 转写 15.6s · 判断 9.8s` —— 不满 1s 保留 ms */
    fun summarySeconds(): String = synchronized(lock) {
        if (stages.isEmpty()) "（无阶段记录）"
        else stages.entries.joinToString(" · ") { "${it.key} ${fmtSeconds(it.value)}" }
    }

    /** 创建至今的总耗时（ms，elapsedRealtime 差） */
    fun elapsedMs(): Long = SystemClock.elapsedRealtime() - startedAt

    /** 总耗时（秒进制，如 `15.6s`；<1s 保留 ms） */
    fun elapsedSeconds(): String = fmtSeconds(elapsedMs())

    /**
     * 999 gives "999ms", 1000 gives "1.0s" and 15649 gives "15.6s". Locale.US keeps the decimal
     * separator a dot on every device.
     */
    private fun fmtSeconds(ms: Long): String =
        if (ms >= 1000) String.format(Locale.US, "%.1fs", ms / 1000.0)
        else "${ms}ms"
}

/** 可空埋点的便捷包装：timer 为 null 时直接运行 block，不计时 */
fun <T> StageTimer?.timed(name: String, block: () -> T): T {
    // A null receiver still runs block exactly once, but nothing is recorded.
    return if (this != null) stage(name, block) else block()
}
