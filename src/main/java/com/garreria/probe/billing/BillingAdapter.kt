/*
 * Defines the contract each payment channel implements: connect reports readiness or an error
 * through a Listener, while item lookup, purchase and restore return their results through
 * callbacks rather than return values. Purchase outcomes are a sealed PurchaseResult of Success,
 * Canceled or Error, so callers can match every case.
 */
package com.garreria.probe.billing

import android.app.Activity

/**
 * 支付适配层。各支付通道实现同一接口，由 [BillingManager] 提供给上层使用。
 */
interface BillingAdapter {

    interface Listener {
        fun onBillingReady()
        fun onBillingError(message: String)
    }

    /** 连接/准备支付通道。 */
    fun connect(listener: Listener)

    /** 拉取可售商品及价格。 */
    fun querySkuDetails(callback: (List<SkuInfo>) -> Unit)

    /** 发起购买，结果经回调返回。 */
    fun purchase(activity: Activity, skuId: String, callback: (PurchaseResult) -> Unit)

    /** 查询历史购买（恢复购买）。 */
    fun restore(callback: (List<PurchaseResult>) -> Unit)

    /** 手动补单找回：用订单号 + 购买手机号向服务端对账。默认直接回调空结果。 */
    fun restoreManual(orderNo: String, phone: String, callback: (List<PurchaseResult>) -> Unit) {
        // Default body calls back immediately with an empty list, so a channel that doesn't
        // override it reports "nothing found" rather than an error.
        callback(emptyList())
    }

    fun release()

    data class SkuInfo(
        val skuId: String,
        val priceText: String,
        val title: String = "",
        val description: String = ""
    )

    sealed class PurchaseResult {
        data class Success(
            val skuId: String,
            val orderId: String,
            val purchaseToken: String,
            val expireAt: Long,
            val isAutoRenewing: Boolean
        ) : PurchaseResult()
        // The default reason is a Chinese "user canceled" text.
        data class Canceled(val reason: String = "用户取消") : PurchaseResult()
        data class Error(val message: String) : PurchaseResult()
    }
}
