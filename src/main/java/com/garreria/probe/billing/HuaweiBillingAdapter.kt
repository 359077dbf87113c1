/*
 * Implements BillingAdapter without any store connection: connect reports a billing error,
 * purchase returns an Error result, both queries return empty lists, and release does nothing.
 * Each callback runs at once on the caller's thread.
 */
package com.garreria.probe.billing

import android.app.Activity
import android.content.Context

/**
 * 华为 IAP 适配器。
 * 当前版本仅作为 Stub 占位。
 */
class HuaweiBillingAdapter(private val appContext: Context) : BillingAdapter {

    override fun connect(listener: BillingAdapter.Listener) {
        listener.onBillingError("华为 IAP 尚未接入，请使用 Stub 构建")
    }

    override fun querySkuDetails(callback: (List<BillingAdapter.SkuInfo>) -> Unit) {
        callback(emptyList())
    }

    override fun purchase(activity: Activity, skuId: String, callback: (BillingAdapter.PurchaseResult) -> Unit) {
        callback(BillingAdapter.PurchaseResult.Error("华为 IAP 尚未接入"))
    }

    override fun restore(callback: (List<BillingAdapter.PurchaseResult>) -> Unit) {
        callback(emptyList())
    }

    override fun release() { }
}
