/*
 * Builds a membership paywall screen entirely in code, inside a vertical container wrapped in a
 * ScrollView, and redraws all of it through rebuildContent whenever state may have changed: on
 * create, on resume, when a tier row is tapped, after a restore result, and when BillingManager
 * fires the heal listener registered between onStart and onStop. The entitlement and billing
 * adapter are fetched once in onCreate and read on every rebuild to choose the status line, the
 * expiry warning and the owned marker. The selected tier lives in selectedSkuId and drives both the
 * highlighted row and the pay button, which hands the chosen id to the adapter's purchase. The
 * other buttons open activation, order-recovery, email-login and agreement screens, or start a
 * restore whose results come back through showRestoreResult.
 */
package com.garreria.probe

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.garreria.probe.billing.BillingAdapter
import com.garreria.probe.billing.BillingManager
import com.garreria.probe.billing.Entitlement
import com.garreria.probe.billing.HupijiaoBillingAdapter
import com.garreria.probe.billing.LicenseVerifier
import com.garreria.probe.billing.Skus
import kotlin.math.roundToInt

/**
 * 会员付费页：当前权益状态、权益对比、档位选择、购买、激活码与恢复入口、协议链接。
 */
class PaywallActivity : AppCompatActivity() {

    /**
     * Root of all page content. rebuildContent clears and refills it, so it must be set in
     * onCreate before the first rebuild.
     */
    private lateinit var container: LinearLayout

    private val accentColor = Color.parseColor("#3A7AFE")
    private val accentSoftColor = Color.parseColor("#E8EFFF")
    private val successColor = Color.parseColor("#16A34A")
    private val dangerColor = Color.parseColor("#DC2626")
    private val textPrimaryColor = Color.parseColor("#111827")
    private val textSecondaryColor = Color.parseColor("#6B7280")

    /** 当前选中的档位（默认年付，点选其他档位后更新） */
    private var selectedSkuId = Skus.YEARLY

    /**
     * Read on every rebuild, never reassigned after onCreate, so each redraw shows its current
     * isActive, isLifetime, sku and expireAt values.
     */
    private lateinit var entitlement: Entitlement

    /** 按构建风味选定的计费适配器 */
    private lateinit var billingAdapter: BillingAdapter

    private var titleView: TextView? = null

    /** BillingManager 回调：投到主线程重建页面内容。 */
    private val healListener: () -> Unit = { mainHandler.post { rebuildContent() } }
    /**
     * The heal listener above reads this handler only when it is invoked, so declaring it after
     * the lambda does not leave the lambda holding null.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both objects must be set before rebuildContent runs, because the rebuild reads the
        // entitlement and the buttons call the adapter.
        entitlement = Entitlement.get(this)
        billingAdapter = BillingManager.get(this)
        window.decorView.setBackgroundColor(Color.parseColor("#F2F3F5"))
        val scrollView = ScrollView(this)
        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dpToPx(18),
                dpToPx(22),
                dpToPx(18),
                dpToPx(28)
            )
        }
        // Insets go on the inner container, so its content rather than the scroll view receives
        // the extra padding.
        container.padForSystemBars()
        // 内容容器作为 ScrollView 的唯一子项，再作为页面根视图。
        scrollView.addView(container)
        setContentView(scrollView)
        // Draws the page once; onResume then draws it again on top of the same container.
        rebuildContent()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here shows changes made while another screen, such as the activation or
        // email-login screen this page opens, was in front; the check skips the rebuild if
        // onCreate has not yet set the container.
        if (::container.isInitialized) rebuildContent()
    }

    override fun onStart() {
        super.onStart()
        // The same stored lambda instance is passed to add here and to remove in onStop, so heal
        // callbacks reach the page only while it is started.
        BillingManager.addHealListener(healListener)
    }

    override fun onStop() {
        super.onStop()
        BillingManager.removeHealListener(healListener)
    }

    /**
     * 退出时若为 [HupijiaoBillingAdapter] 则调 [HupijiaoBillingAdapter.cancelPolling] 停止轮询。
     */
    override fun onDestroy() {
        super.onDestroy()
        // A safe cast yields null for any other adapter type, so cancelPolling is called only on
        // the Hupijiao adapter.
        (billingAdapter as? HupijiaoBillingAdapter)?.cancelPolling()
    }

    /**
     * 清空并重建整页内容。
     */
    private fun rebuildContent() {
        // Clearing first lets this method be called any number of times without stacking duplicate
        // views.
        container.removeAllViews()
        container.addView(createTextView("解锁老司机 Pro", 22f, textPrimaryColor, true))

        val statusText = when {
            // Lifetime is tested before isActive, so a lifetime entitlement shows the permanent
            // text even when isActive is also true.
            entitlement.isLifetime -> {
                "当前：永久版 Pro 已解锁"
            }
            entitlement.isActive -> {
                // expireAt is divided by 1000 before formatting, e.g. 1_700_000_000_000 becomes
                // 1_700_000_000.
                val endDate = LicenseVerifier.formatDate(entitlement.expireAt / 1000L)
                // 缺 SKU 定义时回退原 id
                val skuName = Skus.byId(entitlement.sku)?.title ?: entitlement.sku
                "当前：${skuName} Pro · 到期 $endDate"
            }
            else -> "当前：免费版（每日 10 次）"
        }
        // Green only while the entitlement is active; the free or expired state uses the secondary
        // grey.
        val color = if (entitlement.isActive) successColor else textSecondaryColor
        container.addView(createTextView(statusText, 13f, color, true).apply {
            setPadding(0, dpToPx(6), 0, 0)
        })

        // 到期临期提醒（剩 0~3 天；永久授权不显示）。
        if (entitlement.isActive && !entitlement.isLifetime) {
            val days = entitlement.remainingDays()
            // Example: remainingDays 2 gives the "expires in 2 days" text, 0 gives the "already
            // expired" text, and 4 or a negative value shows no banner.
            if (days in 0..3) {
                val left = entitlement.remainingDays()
                val remindText = if (left <= 0) "权益已到期，请重新购买续费"
                else "Pro 将于 $left 天后到期，到期前请重新购买续费（不自动扣款）"
                container.addView(
                    createTextView("⚠ $remindText", 12.5f, Color.WHITE, true).apply {
                        setBackgroundColor(dangerColor)
                        setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
                        // Layout params are replaced here so the banner spans the full width with
                        // an 8dp top gap.
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { topMargin = dpToPx(8) }
                    }
                )
            }
        }

        container.addView(
            createTextView(
                "免费版每日可生成 10 次；Pro 版不限次数、全部人设、完整记忆。",
                12.5f,
                textSecondaryColor,
                false
            ).apply {
                setPadding(0, dpToPx(6), 0, dpToPx(14))
            }
        )

        // 权益对比卡片
        container.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Fill only, no stroke, since stroke defaults to false.
                setBackground(createCardBackground(radius = dpToPx(14), color = Color.WHITE))
                setPadding(dpToPx(14), dpToPx(13), dpToPx(14), dpToPx(13))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dpToPx(10) }

                addView(createTextView("权益对比", 14f, textPrimaryColor, true))
                addQuotaRow(this, "每日 AI 生成次数", "免费 10 次 / 天", "Pro 不限次数")
                addQuotaRow(this, "人设/话术风格", "仅默认 1 个", "全部人设风格")
                addQuotaRow(this, "对话记忆", "近 5 条", "完整长期记忆")
                addQuotaRow(this, "情绪分析", "基础", "高级情绪分析")
                addQuotaRow(this, "更新与支持", "基础", "优先更新")
            }
        )

        // One row per SKU, in the order of Skus.ALL; the selected row gets the soft fill and
        // accent border, the others a plain white card.
        Skus.ALL.forEach { sku ->
            val isSelected = sku.id == selectedSkuId
            // Marks a row as owned only when the entitlement names this SKU and is still active,
            // so an expired purchase shows no tick.
            val isOwned = entitlement.sku == sku.id && entitlement.isActive
            container.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setBackground(
                        createCardBackground(
                            radius = dpToPx(14),
                            color = if (isSelected) accentSoftColor else Color.WHITE,
                            stroke = isSelected,
                            strokeWidth = dpToPx(2)
                        )
                    )
                    setPadding(dpToPx(14), dpToPx(13), dpToPx(14), dpToPx(13))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dpToPx(10) }
                    // 整行可点：选中该档位并重建页面
                    setOnClickListener {
                        // Only the selection changes here; the full rebuild redraws every row's
                        // highlight and the pay button's price to match.
                        selectedSkuId = sku.id
                        rebuildContent()
                    }
                }.let { row ->
                    // 单选圆圈
                    val dotSize = dpToPx(20)
                    val dotStroke = dpToPx(2)
                    // Ring outline for the radio circle: accent-colored on the selected row, a
                    // neutral grey on the others.
                    val ring = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.WHITE)
                        setStroke(dotStroke, if (isSelected) accentColor else Color.parseColor("#CBD5E1"))
                    }
                    // 圆圈内居中的实心点，仅选中档位可见
                    val dotView = View(row.context).apply {
                        setBackgroundColor(accentColor)
                        // INVISIBLE, not GONE, keeps the dot's space so every ring lays out the
                        // same.
                        visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
                    }
                    row.addView(
                        FrameLayout(row.context).apply {
                            background = ring
                            // 10dp dot centered inside the 20dp ring from dotSize.
                            addView(dotView, FrameLayout.LayoutParams(dpToPx(10), dpToPx(10), Gravity.CENTER))
                            layoutParams = LinearLayout.LayoutParams(dotSize, dotSize).apply {
                                rightMargin = dpToPx(12)
                            }
                        }
                    )
                    row.addView(
                        LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            // Zero width with weight 1 lets this column take all the spare width,
                            // pushing the price text to the right edge.
                            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                            addView(createTextView(sku.title, 15f, textPrimaryColor, true))
                            addView(
                                createTextView(sku.subtitle, 11.5f, textSecondaryColor, false).apply {
                                    setPadding(0, dpToPx(2), 0, 0)
                                }
                            )
                            if (isOwned) {
                                addView(createTextView("✓ 当前已开通", 11.5f, successColor, true))
                            }
                        }
                    )
                    row.addView(
                        createTextView(sku.priceText, 15f, if (isSelected) accentColor else textPrimaryColor, true)
                    )
                    row
                }
            )
        }

            // 购买按钮文案跟随选中档位
            val selectedSku = Skus.byId(selectedSkuId) ?: Skus.byId(Skus.YEARLY)!!
            // Example: if the selected SKU's priceText is "¥X", the button reads "立即支付 ¥X".
            val payBtnText = "立即支付 ${selectedSku.priceText}"
            container.addView(
                TextView(this).apply {
                    text = payBtnText
                    textSize = 15f
                    gravity = Gravity.CENTER
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(Color.WHITE)
                    setBackground(createCardBackground(dpToPx(12), accentColor))
                    setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dpToPx(16)
                    }
                    setOnClickListener {
                        // selectedSku is captured when the page is built; because a tier tap
                        // always rebuilds, the captured tier matches the current selection.
                        billingAdapter.purchase(this@PaywallActivity, selectedSku.id) { result ->
                            val msg = when (result) {
                                is BillingAdapter.PurchaseResult.Success -> { rebuildContent(); "支付成功，Pro 已开通" }
                                is BillingAdapter.PurchaseResult.Canceled -> result.reason
                                is BillingAdapter.PurchaseResult.Error -> result.message
                            }
                            Toast.makeText(this@PaywallActivity, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            )

            container.addView(
                createActionButton(
                    text = if (entitlement.isActive) "更换激活码" else "输入激活码",
                    color = textSecondaryColor,
                    action = {
                        startActivity(Intent(this@PaywallActivity, LicenseEntryActivity::class.java))
                    }
                )
            )

            // The restore callback is posted to the main looper, so the Toast and the view rebuild
            // in showRestoreResult run on the UI thread whichever thread the adapter calls back
            // on.
            val restoreBtn = createActionButton(
                text = "恢复购买（按本机自动找回）",
                color = textSecondaryColor,
                action = {
                    billingAdapter.restore { results ->
                        mainHandler.post { showRestoreResult(this@PaywallActivity, results) }
                    }
                }
            )
            container.addView(restoreBtn)

            container.addView(
                createActionButton(
                    text = "手动找回（订单号）",
                    color = textSecondaryColor,
                    action = {
                        startActivity(Intent(this@PaywallActivity, OrderRestoreActivity::class.java))
                    }
                )
            )

            container.addView(
                createActionButton(
                    text = "📧 邮箱登录 / 换设备恢复 Pro",
                    color = accentColor,
                    action = {
                        startActivity(Intent(this@PaywallActivity, EmailLoginActivity::class.java))
                    }
                )
            )

            container.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    // Left padding of 4dp indents the footer links slightly from the buttons
                    // above.
                    setPadding(dpToPx(4), dpToPx(18), 0, 0)

                    // 三条协议链接，各自打开 AgreementActivity 的对应页
                    addView(
                        createLinkView("《会员服务协议》") { openAgreement(this@PaywallActivity, "membership") }
                    )
                    addView(
                        createLinkView("《续费及自动续费说明》") { openAgreement(this@PaywallActivity, "renewal") }
                    )
                    addView(
                        createLinkView("《隐私政策》") { openAgreement(this@PaywallActivity, "privacy") }
                    )

                    addView(
                        createTextView(
                            "说明：本产品为固定时长一次性授权，不自动续费、不自动扣款，到期请手动续费。",
                            10.5f,
                            textSecondaryColor,
                            false
                        ).apply {
                            setPadding(0, dpToPx(8), 0, 0)
                        }
                    )
                }
            )
    }

    /** 权益对比项：免费版 vs Pro（绿色高亮 Pro 侧） */
    private fun addQuotaRow(parent: LinearLayout, label: String, freeText: String, proText: String) {
        // The label gets zero width with weight 1, so the free and Pro texts keep their natural
        // width and line up against the right side of each row.
        parent.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dpToPx(8), 0, 0)
                addView(
                    createTextView(label, 12.5f, textPrimaryColor, false).apply {
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    }
                )
                addView(createTextView("免费:$freeText", 11.5f, textSecondaryColor, false))
                // The two leading spaces separate the Pro text from the free text, since the row
                // adds no margin between them.
                addView(createTextView("  Pro:$proText", 11.5f, successColor, true))
            }
        )
    }

    /**
     * Shared style for the secondary buttons: centered bold 14sp text on a white card with the
     * default 1dp accent stroke, a 12dp top margin and full width.
     */
    private fun createActionButton(text: String, color: Int, action: () -> Unit): TextView {
        return createTextView(text, 14f, color, true).apply {
            gravity = Gravity.CENTER
            setBackground(createCardBackground(radius = dpToPx(12), color = Color.WHITE, stroke = true))
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(12)
            }
            // The lambda runs on each tap; these buttons start activities or a restore.
            setOnClickListener { action() }
        }
    }

    /**
     * 页脚蓝字链接。
     */
    private fun createLinkView(text: String, action: () -> Unit): TextView {
        return createTextView(text, 12.5f, accentColor, false).apply {
            setPadding(0, dpToPx(10), 0, dpToPx(10))
            setOnClickListener { action() }
        }
    }

    private fun createTextView(text: String?, size: Float, color: Int, bold: Boolean): TextView {
        return TextView(this).apply {
            setText(text)
            // The one-argument setTextSize takes scaled pixels, so sizes such as 12.5f follow the
            // user's font-scale setting.
            setTextSize(size)
            setTextColor(color)
            if (bold) {
                // Keeps the view's current typeface family and only adds bold.
                setTypeface(typeface, Typeface.BOLD)
            }
        }
    }

    /**
     * 圆角卡片背景。
     *
     * [color]：填充色；[stroke]=true 时加主题色描边，宽度 [strokeWidth]。
     */
    private fun createCardBackground(
        radius: Int,
        color: Int,
        stroke: Boolean = false,
        strokeWidth: Int = dpToPx(1)
    ): GradientDrawable {
        // The stroke color is always accentColor, whatever fill color is passed; the default
        // strokeWidth is worked out on each call through dpToPx(1).
        return GradientDrawable().apply {
            cornerRadius = radius.toFloat()
            setColor(color)
            if (stroke) setStroke(strokeWidth, accentColor)
        }
    }

    private fun dpToPx(value: Int): Int {
        // Multiplies by the screen density and rounds, e.g. 18dp at density 2.75 gives 49.5, and
        // roundToInt turns that into 50.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics)
            .roundToInt()
    }

    companion object {

        fun openAgreement(activity: PaywallActivity, key: String?) {
            val intent = Intent(activity, AgreementActivity::class.java)
            // The key chosen by the footer links is "membership", "renewal" or "privacy", passed
            // under the extra name "agreement_key".
            intent.putExtra("agreement_key", key)
            activity.startActivity(intent)
        }

        /** 恢复结果提示：无成功结果时明确告知；否则展示到期最晚的一条并刷新页面。 */
        fun showRestoreResult(
            activity: PaywallActivity,
            results: List<BillingAdapter.PurchaseResult?>
        ) {
            // Keeps only Success entries; nulls and every other result type are dropped.
            val successful = mutableListOf<BillingAdapter.PurchaseResult.Success>()
            val size = results.size
            var index = 0
            while (index < size) {
                val raw = results[index]
                if (raw is BillingAdapter.PurchaseResult.Success) {
                    successful.add(raw)
                }
                index = index + 1
            }
            // With no Success entry, only the "not found" Toast is shown and the page is not
            // rebuilt.
            if (successful.isEmpty()) {
                Toast.makeText(
                    activity,
                    "未找到已支付的有效订单。如已付款，请联系客服核对。",
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            var latest = successful[0]
            index = 1
            val successSize = successful.size
            // A linear scan for the largest expireAt; the strict < comparison keeps the earliest
            // of tied entries, e.g. expireAt 100, 300, 300 selects the entry at index 1.
            while (index < successSize) {
                val next = successful[index]
                if (latest.expireAt < next.expireAt) {
                    latest = next
                }
                index = index + 1
            }
            val def = Skus.byId(latest.skuId)
            // Falls back to the raw skuId when Skus has no definition for it.
            val title = def?.title ?: latest.skuId
            // 到期时间接近 Long.MAX_VALUE 视为永久授权
            val expire = if (latest.expireAt >= Long.MAX_VALUE - 1000L) "永久"
            else LicenseVerifier.formatDate(latest.expireAt / 1000L)
            // Reports how many Success entries were found, even though only the one with the
            // latest expiry is described.
            val more = if (successful.size > 1) "（共 ${successful.size} 条）" else ""
            Toast.makeText(
                activity,
                "已恢复：$title$more · 到期 $expire",
                Toast.LENGTH_LONG
            ).show()
            // The companion object may call this private method because it belongs to the same
            // class; the rebuild reads the entitlement again.
            activity.rebuildContent()
        }
    }
}
