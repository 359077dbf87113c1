/*
 * Builds a settings screen in code with UiKit, filling each control from Prefs when the activity
 * is created, and writes everything back to Prefs only when the save button calls save(). Nothing
 * is persisted while the user edits. save() reads state back from the views themselves: EditTexts
 * found by tag inside relation rows, Boolean tags on toggle rows, the pills selection captured in
 * pickedCount, and the history field's text. So the view structure that UiKit produces must match
 * what save() expects.
 */
package com.garreria.probe

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.garreria.probe.core.Prefs

class AnalysisSettingsActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var ui: UiKit
    private lateinit var relList: LinearLayout
    private lateinit var ctxRow: LinearLayout
    private lateinit var ocrFallbackRow: LinearLayout
    private lateinit var ctxCountEdit: EditText
    /**
     * One-based candidate count. It is loaded from Prefs in onCreate and updated by the pills
     * callback, so save() never has to query the pills view.
     */
    private var pickedCount = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        ui = UiKit(this)
        window.decorView.setBackgroundColor(Color.parseColor("#F2F3F5"))

        val sv = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(18), ui.dp(22), ui.dp(18), ui.dp(28))
        }
        root.padForSystemBars(); sv.addView(root)

        root.addView(ui.header("分析"))
        root.addView(ui.section("关系与开关"))
        val c1 = ui.card()

        c1.addView(ui.label("关系说明（每条独立编辑，悬浮卡里可切换）"))
        relList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(2) } }
        prefs.relPresetList().forEach { p -> relList.addView(ui.relRow(relList, p.title, p.content)) }
        c1.addView(relList)
        // New rows go into the same relList container as the loaded ones, so save() reads saved
        // and newly added rows in one pass and in on-screen order.
        c1.addView(ui.cardBtn("＋ 添加一条关系") { relList.addView(ui.relRow(relList, "", "")) })
        c1.addView(ui.text("每条单独编辑、单独删除；在聊天应用的悬浮卡里点「关系 ▾」即可切换，切换按应用记忆。", 11f, ui.sub))

        ctxRow = ui.toggleRow("记录聊天历史（只存本机，用于关联上下文）", prefs.contextEnabled)
        c1.addView(ctxRow)
        c1.addView(ui.text("关闭时不写任何聊天内容到磁盘；笔记与联系人匹配仍然照常工作。", 11f, ui.sub))
        root.addView(c1)

        root.addView(ui.section("分析细节"))
        val c2 = ui.card()

        c2.addView(ui.label("候选回复条数"))
        pickedCount = prefs.candidateCount
        // Pills are zero-based, so the count is shifted both ways. A stored 3 selects index 2, and
        // tapping index 0 stores 1.
        c2.addView(ui.pills(listOf("1 条", "2 条", "3 条"), pickedCount - 1) { pickedCount = it + 1 })
        c2.addView(ui.text("只要 1 条时不做排序，出得更快；不满意可以在卡片里点「换一组」。", 11f, ui.sub))

        c2.addView(ui.label("注入最近历史条数（0–100）"))
        // Non-digit characters are blocked by the input type, but an empty or oversized field
        // still has to be handled in save().
        ctxCountEdit = ui.edit(prefs.contextHistoryCount.toString(), "30")
            .apply { inputType = InputType.TYPE_CLASS_NUMBER }
        c2.addView(ctxCountEdit)

        ocrFallbackRow = ui.toggleRow("树读不到正文时截图识别", prefs.ocrFallback)
        c2.addView(ocrFallbackRow)
        c2.addView(ui.text("云端看图优先；管理台两项都没配置时保持不截图。", 11f, ui.sub))
        root.addView(c2)

        root.addView(ui.primaryBtn("保存") { save() })
        setContentView(sv)
    }

    private fun save() {
        // Each relation row keeps its title/content fields in its first child group
        val items = (0 until relList.childCount).mapNotNull { i ->
            val row = relList.getChildAt(i) as? ViewGroup ?: return@mapNotNull null
            val et = row.getChildAt(0) as? ViewGroup ?: return@mapNotNull null
            val t = et.findViewWithTag<EditText>("title")?.text?.toString()?.trim() ?: ""
            val c = et.findViewWithTag<EditText>("content")?.text?.toString()?.trim() ?: ""
            // A row with blank content is dropped even if its title is filled.
            if (c.isEmpty()) null else Prefs.RelPreset(t, c)
        }
        // If every row was dropped, a single untitled default preset is stored instead of an empty
        // list.
        prefs.saveRelPresetList(items.ifEmpty { listOf(Prefs.RelPreset("", "对方是我的伴侣；from=me 的是我发的，from=other 的是对方发的")) })
        // The relationship value follows the first kept row. It becomes an empty string when no
        // row was kept, even though the default preset is saved.
        prefs.relationship = items.firstOrNull()?.content ?: ""
        // Toggle rows store their current state as a Boolean tag
        prefs.contextEnabled = ctxRow.tag as? Boolean ?: false
        prefs.candidateCount = pickedCount
        // The field text is trimmed, parsed and clamped. For example, "250" becomes 100, and empty
        // or unparsable text becomes 30.
        prefs.contextHistoryCount = ctxCountEdit.text.toString().trim().toIntOrNull()?.coerceIn(0, 100) ?: 30
        prefs.ocrFallback = ocrFallbackRow.tag as? Boolean ?: true
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
    }
}
