/*
 * Fixed catalogue of four SKUs, three with a set duration and one permanent; byId and isPermanent
 * search ALL by id, so each id constant must match one entry there.
 */
package com.garreria.probe.billing

import java.util.concurrent.TimeUnit

/**
 * SKU 定义的静态清单。
 *
 *  - 4 个 SKU：weekly / monthly / yearly 为固定期限，lifetime 为永久。
 */
object Skus {

    const val WEEKLY = "jev_weekly"
    const val MONTHLY = "jev_monthly"
    const val YEARLY = "jev_yearly"
    const val LIFETIME = "jev_lifetime"

    /** SKU 定义。 */
    data class SkuDef(
        val id: String,
        val type: Type,
        val priceYuan: Double,
        val priceText: String,
        val title: String,
        val subtitle: String,
        val periodMs: Long,   // 0 = 永久
    )

    enum class Type { ONE_TIME_PERIOD, PERMANENT }

    /**
     * Callers get the entries in this order; periodMs comes from TimeUnit, e.g. 7 days is
     * 604,800,000 ms.
     */
    val ALL: List<SkuDef> = listOf(
        SkuDef(WEEKLY, Type.ONE_TIME_PERIOD, 9.9, "¥9.9 / 周", "周卡", "固定 7 天授权，一次性付款，不自动续费",
            TimeUnit.DAYS.toMillis(7)),
        SkuDef(MONTHLY, Type.ONE_TIME_PERIOD, 19.9, "¥19.9 / 月", "月卡", "固定 30 天授权，一次性付款，不自动续费",
            TimeUnit.DAYS.toMillis(30)),
        SkuDef(YEARLY, Type.ONE_TIME_PERIOD, 99.9, "¥99.9 / 年", "年卡", "固定 365 天授权，折合 ¥8.3/月，最划算",
            TimeUnit.DAYS.toMillis(365)),
        SkuDef(LIFETIME, Type.PERMANENT, 299.0, "¥299 永久", "永久版", "一次购买，永久授权，不自动续费",
            0L),
    )

    fun byId(id: String): SkuDef? = ALL.firstOrNull { it.id == id }

    /**
     * An unknown id gives null from byId, so this returns false.
     */
    fun isPermanent(id: String): Boolean = byId(id)?.type == Type.PERMANENT
}
