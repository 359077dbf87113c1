/*
 * Shows a scrolling About screen with a privacy note and a version line, and tapping the version
 * line ten times in quick succession toggles the debug flag stored in Prefs. onCreate builds the
 * whole view tree once. Each tap goes through onVersionClicked, which shares the tap count and the
 * pending reset runnable with earlier taps through the main-thread handler.
 */
package com.garreria.probe

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.garreria.probe.core.Prefs

/** 关于：隐私说明 + 版本（10 连击切换调试模式）。 */
class AboutActivity : AppCompatActivity() {
    private lateinit var ui: UiKit
    private lateinit var prefs: Prefs
    /**
     * Taps seen since the last reset, set back to 0 either when the flag is toggled or after 1200
     * ms with no tap.
     */
    private var versionClickCount = 0
    /**
     * Reset task currently posted to the handler; each tap removes it, so only the newest timer
     * can fire.
     */
    private var versionClickReset: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = UiKit(this)
        prefs = Prefs(this)
        window.decorView.setBackgroundColor(Color.parseColor("#F2F3F5"))

        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(18), ui.dp(22), ui.dp(18), ui.dp(28))
        }
        root.padForSystemBars()
        scroll.addView(root)

        root.addView(ui.header("关于"))
        root.addView(ui.section("隐私说明"))
        val body = ui.card()
        body.addView(ui.text(
            "这个 App 会读取你当前聊天窗口的文字，发给后端管理台统一配置的模型接口做判断和起草回复。" +
                "通信全程加密。",
            12f, ui.sub,
        ))
        root.addView(body)

        root.addView(ui.section("版本"))
        val vcard = ui.card()
        val versionLabel = ui.text(versionLabel(), 12f, ui.sub).apply {
            // 上下留白，方便连击
            setPadding(0, ui.dp(8), 0, ui.dp(8))
            setOnClickListener { onVersionClicked() }
        }
        vcard.addView(versionLabel)
        root.addView(vcard)

        setContentView(scroll)
    }

    private fun onVersionClicked() {
        // Cancelling first lets taps up to 1200 ms apart keep counting, so ten taps each 1 s apart
        // still toggle the flag.
        versionClickReset?.let { handler.removeCallbacks(it) }
        versionClickCount++
        if (versionClickCount >= 10) {
            versionClickCount = 0
            // Reads and then writes the stored flag to invert it, and the toast reports the new
            // state.
            val on = !prefs.debugMode
            prefs.debugMode = on
            Toast.makeText(
                this,
                if (on) "调试模式已开启" else "调试模式已关闭",
                Toast.LENGTH_SHORT,
            ).show()
            // Returns without scheduling a reset, since the count is already 0.
            return
        }
        // 1.2 秒内没有下一次点击就重新计数
        versionClickReset = Runnable { versionClickCount = 0 }
        handler.postDelayed(versionClickReset!!, 1200)
    }

    private fun versionLabel(): String {
        return try {
            // Flags of 0 request no extra data; any exception here gives the dash label instead.
            val info = packageManager.getPackageInfo(packageName, 0)
            "版本 v${info.versionName}（${info.longVersionCode}）"
        } catch (e: Exception) {
            "版本 —"
        }
    }
}
