/*
 * Billing adapter that answers every request from Skus and the locally stored Entitlement, without
 * contacting a store. Results go through a main-looper Handler, so callbacks run on the main
 * thread after the calling method returns; the one exception is the unknown-SKU error in purchase,
 * which is delivered at once.
 */
package com.garreria.probe.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.garreria.probe.billing.BillingAdapter.PurchaseResult
import com.garreria.probe.billing.BillingAdapter.SkuInfo

/**
 * Stub 实装：
 *  - 完全离线运行；返回 STUB- 前缀的伪凭证。
 *  - SKU 仍然显示 ¥9.9 等占位价。
 */
class StubBillingAdapter(private val appContext: Context) : BillingAdapter {

    private val main = Handler(Looper.getMainLooper())

    override fun connect(listener: BillingAdapter.Listener) {
        main.post { listener.onBillingReady() }
    }

    override fun querySkuDetails(callback: (List<SkuInfo>) -> Unit) {
        val infos = Skus.ALL.map { SkuInfo(it.id, it.priceText) }
        main.post { callback(infos) }
    }

    override fun purchase(activity: Activity, skuId: String, callback: (PurchaseResult) -> Unit) {
        val sku = Skus.byId(skuId)
        if (sku == null) {
            callback(PurchaseResult.Error("未知商品 $skuId"))
            return
        }
        // 模拟一次延迟支付回调。
        main.postDelayed({
            // Permanent SKUs get Long.MAX_VALUE as expireAt. Others expire periodMs after the
            // delayed callback fires, so a monthly bought at time t ends near t + 600 +
            // 2,592,000,000 ms.
            val expireAt = if (sku.type == Skus.Type.PERMANENT) Long.MAX_VALUE
                           else System.currentTimeMillis() + sku.periodMs
            callback(
                PurchaseResult.Success(
                    skuId = sku.id,
                    orderId = "STUB-${System.currentTimeMillis()}",
                    purchaseToken = "stub-token-${sku.id}",
                    expireAt = expireAt,
                    isAutoRenewing = false,  // 一次性付款，永远关
                )
            )
        }, 600)
    }

    override fun restore(callback: (List<PurchaseResult>) -> Unit) {
        // Stub：从本地 entitlement 还原。
        val ent = Entitlement.get(appContext)
        // Only an active entitlement yields a result, so an expired or absent one restores as an
        // empty list.
        val res = if (!ent.isActive) emptyList()
                  else listOf(PurchaseResult.Success(
                    skuId = ent.sku,
                    orderId = ent.orderId.ifBlank { "STUB-restore" },
                    purchaseToken = ent.purchaseToken,
                    expireAt = ent.expireAt,
                    isAutoRenewing = ent.isAutoRenewing,
                  ))
        main.post { callback(res) }
    }

    override fun release() { /* no-op */ }
}
