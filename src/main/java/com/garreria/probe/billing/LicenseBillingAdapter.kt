/*
 * Implements BillingAdapter for activation codes with no store connection. Purchasing opens a web
 * page, prices come from the static Skus.ALL list, and restore re-checks the code saved in
 * Entitlement through LicenseVerifier. Every result is posted to a main-looper Handler, so
 * callbacks run asynchronously on the main thread. Only restore does work off that thread.
 */
package com.garreria.probe.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * 激活码买断适配器：**不接任何商店 SDK**。
 *
 * 职责（仅承载上层无感知 [BillingAdapter] 接口）：
 *  - [connect]          ：无连接可建，下一帧直接回调 [BillingAdapter.Listener.onBillingReady]
 *  - [purchase]         ：跳官网购买页，随后回调 Canceled
 *  - [querySkuDetails]  ：直接用 [Skus.ALL] 构造，无 SDK 查价之说
 *  - [restore]          ：从 [Entitlement] 保存的激活码本地重验
 *  - [release]          ：无需释放
 *
 * 所有 `callback` 出口都经 Handler 切回主线程（[main]）。
 */
class LicenseBillingAdapter(
    private val appContext: Context
) : BillingAdapter {

    /**
     * The companion helpers reach this through the adapter instance. Posting here is what moves
     * restore results off the worker thread.
     */
    private val main: Handler = Handler(Looper.getMainLooper())

    /** 官网购买页地址，可在运行时替换。 */
    var purchaseUrl: String = DEFAULT_PURCHASE_URL

    override fun connect(listener: BillingAdapter.Listener) {
        // 本地无连接可建：下一帧回调 onBillingReady。
        main.post { listener.onBillingReady() }
    }

    /**
     * 跳官网购买页让用户完成付款；激活码由用户之后手动粘入核销。
     */
    override fun purchase(activity: Activity, skuId: String, callback: (BillingAdapter.PurchaseResult) -> Unit) {
        // The skuId argument is never consulted, so every tier opens the same purchaseUrl, and the
        // page is opened before the Canceled result is posted.
        openPurchasePage(activity)
        // 跳转后无可见结果，故回调 CANCELED。
        main.post { deliverPurchaseCanceled(callback) }
    }

    fun openPurchasePage(activity: Activity) {
        // runCatching swallows any failure to start the view activity, for example when no app
        // handles the URL, so purchase still posts its result.
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(purchaseUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * 档位展示静态源（本地卡密模式无 SDK 可查 SKU）。回调经 Handler 切回主线程。
     */
    override fun querySkuDetails(callback: (List<BillingAdapter.SkuInfo>) -> Unit) {
        // Mapping runs synchronously on the caller's thread, and only delivery is posted.
        val infos = ArrayList(Skus.ALL.map { BillingAdapter.SkuInfo(it.id, it.priceText, it.title) })
        main.post { deliverSkuInfos(callback, infos) }
    }

    /**
     * 恢复：重验本地保存码的签名 + 过期。
     * 有效码 → [Entitlement.grantLicense] 落库并回调 1 条 [BillingAdapter.PurchaseResult.Success]；
     * 无效 / 无码 → 回调空列表。验签含证书读取，放后台线程避免卡 UI。
     */
    override fun restore(callback: (List<BillingAdapter.PurchaseResult>) -> Unit) {
        val app = appContext
        val ent = Entitlement.get(app)
        val code = ent.savedLicenseCode
        // A blank saved code returns an empty list without starting a thread.
        if (code.isBlank()) { main.post { deliverNoEntitlements(callback) }; return }
        // Verification reads the certificate and checks an RSA signature, so it runs on a fresh
        // thread. The adapter is passed in so the helper can use appContext and main.
        Thread { runRestoreVerification(this, code, ent, callback) }.start()
    }

    /** 无 SDK 连接可断。 */
    override fun release() { /* no-op：无连接可断 */ }

    companion object {
        /** 官网购买页默认地址。 */
        const val DEFAULT_PURCHASE_URL = "https://licensing.example/"

        private fun deliverPurchaseCanceled(cb: (BillingAdapter.PurchaseResult) -> Unit) {
            cb(BillingAdapter.PurchaseResult.Canceled("已前往官网购买激活码")) }
        private fun deliverSkuInfos(cb: (List<BillingAdapter.SkuInfo>) -> Unit, infos: ArrayList<BillingAdapter.SkuInfo>) { cb(infos) }
        private fun deliverNoEntitlements(cb: (List<BillingAdapter.PurchaseResult>) -> Unit) { cb(emptyList()) }
        private fun runRestoreVerification(adapter: LicenseBillingAdapter, code: String, ent: Entitlement, cb: (List<BillingAdapter.PurchaseResult>) -> Unit) {
            val r = LicenseVerifier.verify(adapter.appContext, code)
            // Both validity and a skuId are required. grantLicense runs before purchaseToken is
            // read from ent. The order id prefixes seq with LIC-, so seq 42 gives LIC-42.
            val out = if (r.isValid && r.skuId != null) {
                ent.grantLicense(r, code)
                listOf(BillingAdapter.PurchaseResult.Success(
                    r.skuId!!,
                    "LIC-${r.seq}",
                    ent.purchaseToken,
                    r.expiryMs,
                    false
                ))
            } else emptyList()
            adapter.main.post { deliverRestoreResults(cb, out) }
        }
        private fun deliverRestoreResults(cb: (List<BillingAdapter.PurchaseResult>) -> Unit, out: List<BillingAdapter.PurchaseResult>) { cb(out) }
    }
}
