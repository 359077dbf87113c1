package com.garreria.probe

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garreria.probe.billing.BillingAdapter
import com.garreria.probe.billing.BillingManager
import com.garreria.probe.billing.LicenseVerifier
import com.garreria.probe.billing.Skus

/** 手动找回：订单号 + 购买手机号向服务端对账。 */
class OrderRestoreActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = UiKit(this)
        val root = uiPage(ui, "手动找回（订单号）")
        val card = ui.card()
        card.addView(ui.label("订单号"))
        val orderEdit = ui.edit("", "支付完成页显示的订单号")
        card.addView(orderEdit)
        card.addView(ui.label("手机号"))
        val phoneEdit = ui.edit("", "购买时填写的手机号")
        card.addView(phoneEdit)
        val status = ui.text("", 12f, ui.sub)
        card.addView(status)
        root.addView(card)
        root.addView(ui.primaryBtn("找回") {
            status.text = "正在查询…"
            BillingManager.get(this).restoreManual(orderEdit.text.toString(), phoneEdit.text.toString()) { results ->
                val found = results.filterIsInstance<BillingAdapter.PurchaseResult.Success>()
                status.text = if (found.isEmpty()) "未找到已支付的有效订单，请核对订单号与手机号。"
                else found.joinToString("\n") {
                    val until = if (it.expireAt >= Long.MAX_VALUE - 1000L) "永久"
                    else LicenseVerifier.formatDate(it.expireAt / 1000L)
                    "已恢复：${Skus.byId(it.skuId)?.title ?: it.skuId} · 到期 $until"
                }
            }
        })
    }
}
