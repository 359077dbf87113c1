package com.garreria.probe.billing

import android.content.Context
import android.content.SharedPreferences

/**
 * 本机会员权益（进程内单例，存于 SharedPreferences）。
 * 仅在 [grantLicense] 收到验签通过的激活码后生效；永久授权或到期时间未到即为有效。
 */
class Entitlement private constructor(context: Context) {

    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val sku: String get() = sp.getString(K_SKU, "").orEmpty()
    val expireAt: Long get() = sp.getLong(K_EXPIRE_AT, 0L)
    val isLifetime: Boolean get() = sp.getBoolean(K_LIFETIME, false)
    val orderId: String get() = sp.getString(K_ORDER_ID, "").orEmpty()
    val purchaseToken: String get() = sp.getString(K_TOKEN, "").orEmpty()
    /** 一次性授权，不自动续费。 */
    val isAutoRenewing: Boolean get() = false
    val savedLicenseCode: String get() = sp.getString(K_LICENSE, "").orEmpty()

    val isActive: Boolean
        get() = sku.isNotBlank() && (isLifetime || expireAt > System.currentTimeMillis())

    /** 剩余整天数（不足一天记 0）；未激活或已过期为 -1。 */
    fun remainingDays(): Int {
        if (!isActive) return -1
        if (isLifetime) return Int.MAX_VALUE
        return ((expireAt - System.currentTimeMillis()) / DAY_MS).toInt()
    }

    /** 到期的授权清掉，保存的激活码留给启动时重新验签。 */
    fun refreshIfNeeded() {
        if (sku.isNotBlank() && !isActive) {
            sp.edit().remove(K_SKU).remove(K_EXPIRE_AT).remove(K_LIFETIME)
                .remove(K_ORDER_ID).remove(K_TOKEN).apply()
        }
    }

    /** 写入验签通过的激活码；未通过的结果不改变状态。 */
    fun grantLicense(result: LicenseVerifier.Result, code: String) {
        val skuId = result.skuId
        if (!result.isValid || skuId == null) return
        sp.edit()
            .putString(K_SKU, skuId)
            .putLong(K_EXPIRE_AT, result.expiryMs)
            .putBoolean(K_LIFETIME, result.isLifetime)
            .putString(K_ORDER_ID, "LIC-${result.seq}")
            .putString(K_TOKEN, "LIC-${result.seq}-${result.iat}")
            .putString(K_LICENSE, code.trim())
            .apply()
    }

    companion object {
        private const val PREFS = "jev_entitlement"
        private const val K_SKU = "sku"
        private const val K_EXPIRE_AT = "expire_at"
        private const val K_LIFETIME = "lifetime"
        private const val K_ORDER_ID = "order_id"
        private const val K_TOKEN = "purchase_token"
        private const val K_LICENSE = "license_code"
        private const val DAY_MS = 24 * 60 * 60 * 1000L

        @Volatile private var inst: Entitlement? = null
        fun get(context: Context): Entitlement =
            inst ?: synchronized(this) { inst ?: Entitlement(context).also { inst = it } }
    }
}
