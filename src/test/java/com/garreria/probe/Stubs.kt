package com.garreria.probe

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.Socket
import org.robolectric.Shadows.shadowOf

/** Starts stubs/run-all.js once per test JVM and points the app at it. */
object Stubs {
    val firstPort = (System.getProperty("stub.port") ?: "18680").toInt()
    val payBase = "http://127.0.0.1:$firstPort"
    val backendBase = "http://127.0.0.1:${firstPort + 1}"
    val chatBase = "http://127.0.0.1:${firstPort + 2}"
    val ocrBase = "http://127.0.0.1:${firstPort + 3}"
    val log = File("target/stubs.log")
    val monitorLog = File("target/stub-monitor.jsonl")

    private val started: Boolean by lazy {
        val pb = ProcessBuilder("node", "stubs/run-all.js")
            .redirectErrorStream(true).redirectOutput(log)
        pb.environment()["STUB_PORT"] = firstPort.toString()
        pb.environment()["MONITOR_LOG"] = monitorLog.absolutePath
        val proc = pb.start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        while (!(0..3).all { open(firstPort + it) }) {
            check(System.currentTimeMillis() < deadline) { "stand-ins did not start: ${log.readText()}" }
            Thread.sleep(100)
        }
        true
    }

    private fun open(port: Int) = try { Socket("127.0.0.1", port).close(); true } catch (_: Exception) { false }

    /** Starts the stand-ins and writes the two base URLs into the app's prefs. */
    fun pointAt(ctx: Context) {
        check(started)
        ctx.getSharedPreferences("jev_assistant", Context.MODE_PRIVATE).edit()
            .putString("server_base_url", backendBase).putString("pay_base_url", payBase).commit()
    }

    /** Runs the main looper until [cond] holds, so results posted from worker threads arrive. */
    fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** Every view of a tree, in layout order. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Every text shown in a view tree, in layout order. */
    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    fun clickText(root: View, text: String) {
        val view = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
        checkNotNull(view) { "no view with text $text" }.performClick()
    }

    /** Clears the process-wide singletons, which outlive Robolectric's per-test application. */
    fun resetSingletons() {
        for ((cls, field) in listOf(
            "com.garreria.probe.core.SyncStore" to "inst",
            "com.garreria.probe.billing.Entitlement" to "inst",
            "com.garreria.probe.billing.BillingManager" to "adapter",
        )) {
            val f = Class.forName(cls).getDeclaredField(field)
            f.isAccessible = true
            f.set(null, null)
        }
    }
}
