/*
 * Sells the local product list through a web payment page: purchase creates an order on the
 * backend, opens its payment URL and polls the order from a worker thread until it is paid,
 * cancelled, stopped or timed out. Paid license codes are checked with LicenseVerifier and handed
 * to Entitlement.grantLicense before success is reported, and the restore paths do the same for
 * backend items or the saved code. The volatile polling flag is shared with release and
 * cancelPolling.
 */
package com.garreria.probe.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 虎皮椒支付适配器：调后端下单，拉起支付页并轮询支付结果。
 */
class HupijiaoBillingAdapter(private val appContext: Context) : BillingAdapter {

    private companion object {
        /** 默认支付渠道：支付宝。 */
        const val DEFAULT_CHANNEL = "alipay"
    }

    /**
     * Every callback in this class is posted here, so listeners run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read by the worker's polling loop and cleared from the main thread; false stops the loop.
     */
    @Volatile private var polling = false

    override fun connect(listener: BillingAdapter.Listener) {
        // 无需真连接；直接回调 ready
        main.post { listener.onBillingReady() }
    }

    override fun querySkuDetails(callback: (List<BillingAdapter.SkuInfo>) -> Unit) {
        val list = Skus.ALL.map { sku ->
            BillingAdapter.SkuInfo(
                skuId = sku.id,
                priceText = sku.priceText,
                title = sku.title,
            )
        }
        main.post { callback(list) }
    }

    override fun purchase(
        activity: Activity,
        skuId: String,
        callback: (BillingAdapter.PurchaseResult) -> Unit
    ) {
        if (Skus.byId(skuId) == null) {
            main.post { callback(BillingAdapter.PurchaseResult.Error("未知商品 $skuId")) }
            return
        }
        // Set before the worker starts, so a cancelPolling made right after this call still stops
        // the loop.
        polling = true
        Thread {
            try {
                val req = BillingApi.deviceFields(appContext)
                    .put("sku_id", skuId)
                    .put("channel", DEFAULT_CHANNEL)

                val resp = BillingApi.post(appContext, "/create", req)
                // A missing errcode counts as -1. The message is the server's errmsg, a generic
                // order-failed text when errmsg is blank, or a check-network text when there was
                // no response at all.
                if (resp == null || resp.optInt("errcode", -1) != 0) {
                    val msg = resp?.optString("errmsg", "")?.ifBlank { "下单失败，请稍后重试" }
                        ?: "下单失败，请检查网络后重试"
                    main.post { polling = false; callback(BillingAdapter.PurchaseResult.Error(msg)) }
                    return@Thread
                }

                // If either field is missing, getString throws, and the outer catch turns that
                // into an Error result.
                val orderId = resp.getString("order_id")
                val payUrl = resp.getString("pay_url")

                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                } catch (_: Throwable) { /* 拉起失败也继续轮询 */ }

                val startMs = System.currentTimeMillis()
                var licenseCode: String? = null
                var skuIdPaid: String? = null
                // A 3000 ms sleep before each query within a 300 000 ms limit gives about 100
                // queries. The flag is tested only before each sleep, so a cancel can still allow
                // one more query.
                while (polling && System.currentTimeMillis() - startMs < 5 * 60_000L) {
                    Thread.sleep(3000)
                    val qresp = BillingApi.get(appContext, "/query?order_id=${java.net.URLEncoder.encode(orderId, "UTF-8")}")
                    if (qresp == null || qresp.optInt("errcode", -1) != 0) continue
                    // Only OD and CD end the loop; any other or missing status keeps polling.
                    val status = qresp.optString("status", "WP")
                    if (status == "OD") {
                        val lic = qresp.optString("license", "")
                        if (lic.isNotBlank()) licenseCode = lic
                        skuIdPaid = qresp.optString("sku_id", skuId)
                        break
                    } else if (status == "CD") {
                        main.post { polling = false; callback(BillingAdapter.PurchaseResult.Canceled("订单已取消")) }
                        return@Thread
                    }
                }
                // A false flag here means release or cancelPolling stopped the loop, so the result
                // is Canceled and the flag needs no reset.
                if (!polling) {
                    main.post { callback(BillingAdapter.PurchaseResult.Canceled("已取消支付")) }
                    return@Thread
                }
                // Null means either the time limit passed or the OD response carried a blank
                // license.
                if (licenseCode == null) {
                    main.post {
                        polling = false
                        callback(BillingAdapter.PurchaseResult.Error("支付结果查询超时。若已扣款，请稍后点「恢复购买」"))
                    }
                    return@Thread
                }

                val lic = licenseCode
                val entitlement = Entitlement.get(appContext)
                val verify = LicenseVerifier.verify(appContext, lic)
                if (!verify.isValid) {
                    main.post {
                        polling = false
                        callback(BillingAdapter.PurchaseResult.Error("付款成功，但激活码校验失败：${verify.errorReason}"))
                    }
                    return@Thread
                }
                // The license is granted on the worker before posting, so grantLicense has
                // returned by the time listeners hear of success.
                entitlement.grantLicense(verify, lic)
                val expiryMs = verify.expiryMs
                main.post {
                    polling = false
                    // The product id prefers the sku inside the verified license, then the query's
                    // sku_id, then the requested id. The token for order 123 is HPJ-123.
                    val sid = verify.skuId ?: skuIdPaid ?: skuId
                    callback(
                        BillingAdapter.PurchaseResult.Success(
                            skuId = sid,
                            orderId = orderId,
                            purchaseToken = "HPJ-$orderId",
                            expireAt = expiryMs,
                            isAutoRenewing = false
                        )
                    )
                }
            } catch (e: Exception) {
                // Any exception, such as a missing JSON field or an interrupted sleep, ends as an
                // Error and clears the flag.
                main.post { polling = false; callback(BillingAdapter.PurchaseResult.Error("支付请求失败：${e.message ?: "网络异常"}")) }
            }
        }.start()
    }

    /**
     * 自动恢复：先查询后端，再用本地缓存 License 兜底。
     */
    override fun restore(callback: (List<BillingAdapter.PurchaseResult>) -> Unit) {
        Thread {
            // Backend exceptions are swallowed so the local fallback still runs. The list is empty
            // when neither step yields a valid license.
            val out = arrayListOf<BillingAdapter.PurchaseResult>()

            // 1) 走后端自动恢复
            try {
                val resp = BillingApi.restoreAuto(appContext)
                if (resp != null && resp.optInt("errcode", -1) == 0) {
                    collectValidItems(resp, out)
                }
            } catch (_: Exception) { /* ignore */ }

            // 2) 本地缓存兜底
            fallbackLocalLicense(out)

            main.post { callback(out) }
        }.start()
    }

    override fun restoreManual(orderNo: String, phone: String, callback: (List<BillingAdapter.PurchaseResult>) -> Unit) {
        Thread {
            val out = arrayListOf<BillingAdapter.PurchaseResult>()
            try {
                // Inputs are trimmed. Unlike restore there is no local fallback, so a failed
                // request yields an empty list.
                val resp = BillingApi.restoreManual(appContext, orderNo.trim(), phone.trim())
                if (resp != null && resp.optInt("errcode", -1) == 0) {
                    collectValidItems(resp, out)
                }
            } catch (_: Exception) { /* ignore */ }
            main.post { callback(out) }
        }.start()
    }

    /** 把 resp["items"] 里 OD + 激活码校验通过的项转为 PurchaseResult 并写入 Entitlement */
    private fun collectValidItems(resp: JSONObject, out: MutableList<BillingAdapter.PurchaseResult>) {
        val entitlement = Entitlement.get(appContext)
        // With no items array, nothing is added. Entries that are not objects, are not OD, have a
        // blank license or fail verification are skipped.
        val items: JSONArray = resp.optJSONArray("items") ?: return
        for (i in 0 until items.length()) {
            val obj = items.optJSONObject(i) ?: continue
            if (obj.optString("status") != "OD") continue
            val lic = obj.optString("license", "")
            if (lic.isBlank()) continue
            val v = LicenseVerifier.verify(appContext, lic)
            if (!v.isValid) continue
            entitlement.grantLicense(v, lic)
            out.add(
                BillingAdapter.PurchaseResult.Success(
                    skuId = v.skuId ?: obj.optString("sku_id"),
                    orderId = obj.optString("order_id"),
                    purchaseToken = "HPJ-" + obj.optString("order_id"),
                    expireAt = v.expiryMs,
                    isAutoRenewing = false
                )
            )
        }
    }

    /** 本地缓存 License 兜底校验 */
    private fun fallbackLocalLicense(out: MutableList<BillingAdapter.PurchaseResult>) {
        val entitlement = Entitlement.get(appContext)
        // Runs only when the backend added nothing and a code is saved, so the same license is
        // never reported twice.
        if (out.isEmpty() && entitlement.savedLicenseCode.isNotBlank()) {
            val v = LicenseVerifier.verify(appContext, entitlement.savedLicenseCode)
            // A valid license without a skuId is dropped. The order id comes from the license
            // sequence, for example LIC-7 for seq 7.
            if (v.isValid && v.skuId != null) {
                entitlement.grantLicense(v, entitlement.savedLicenseCode)
                out.add(
                    BillingAdapter.PurchaseResult.Success(
                        skuId = v.skuId,
                        orderId = "LIC-${v.seq}",
                        purchaseToken = entitlement.purchaseToken,
                        expireAt = v.expiryMs,
                        isAutoRenewing = false
                    )
                )
            }
        }
    }

    /**
     * Clearing the flag makes a running purchase end as Canceled at its next check.
     */
    override fun release() { polling = false }

    fun cancelPolling() { polling = false }
}
