/*
 * Checks activation codes offline. A code is split into a payload part and a signature part, and
 * the signature is checked with SHA256withRSA against the key of a bundled X.509 certificate. Only
 * after that is the payload decoded as JSON and mapped to a plan, sku id and expiry. The key is
 * loaded once behind a synchronized accessor and cached. Failures return a Result with isValid
 * false and a readable reason instead of throwing, and the first failing check decides the reason.
 */
package com.garreria.probe.billing

import android.content.Context
import android.util.Base64

import com.garreria.probe.R

import org.json.JSONObject

import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory

/**
 * 激活码的本地**离线验签**。
 *
 * **激活码格式**：`<payloadB64url>.<sigB64url>`
 *  - **payload** JSON，含 `plan`、`exp`、`seq`、`iat` 等字段
 *  - **sigB64url**：对 payloadB64url **原文字节**的 SHA256withRSA 签名，URL_SAFE + NO_WRAP + NO_PADDING
 *  - lifetime 永久，其它档过 `exp` 即作废
 *
 * **公钥**：取自 res/raw 中打包的 X.509 证书。
 */
object LicenseVerifier {

    /** 验签结果；无效时带可读原因。 */
    data class Result(
        val isValid: Boolean,
        /** false 时的人类可读原因。 */
        val errorReason: String? = null,
        /** 验签过后的 plan 名称（如 `monthly` 等）。 */
        val plan: String? = null,
        /** plan 映射后的 APP 内 skuId（jev_*）。 */
        val skuId: String? = null,
        /** 毫秒过期的时间戳（lifetime 为 Long.MAX_VALUE）。 */
        val expiryMs: Long = 0L,
        /** 是否永久。 */
        val isLifetime: Boolean = false,
        /** 签发序号。 */
        val seq: Long = 0L,
        /** 签发的秒时间。 */
        val iat: Long = 0L
    )

    private const val TAG = "JEVASSIST"

    /** 公钥缓存，懒加载（首验时从 res/raw 读证书）。 */
    @Volatile private var publicKey: PublicKey? = null

    /** 读取证书失败时异常向外冒。 */
    @Synchronized
    private fun publicKey(ctx: Context): PublicKey {
        // This is the fast path once the key is cached. A failed load stores nothing, so the next
        // verify retries the read. Exceptions escape to verify, which turns them into the
        // certificate-read failure result.
        publicKey?.let { return it }
        ctx.resources.openRawResource(R.raw.jev_pubkey).use { stream ->
            val f = CertificateFactory.getInstance("X.509")
            val cert = f.generateCertificate(stream)
            val pub = cert.publicKey
            publicKey = pub
            return pub
        }
    }

    /**
     * Renders epoch seconds as year-month-day in the device's default time zone. Calendar months
     * start at 0, hence the +1. Zero or negative input gives a dash.
     */
    fun formatDate(unixSec: Long): String {
        if (unixSec <= 0L) return "-"
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = unixSec * 1000L }
        return String.format("%04d-%02d-%02d", cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.DAY_OF_MONTH))
    }

    /**
     * 验签激活码并解析档位 / 过期。本地离线，不访问服务端。
     *
     * @param ctx 用于读 raw 公钥证书；
     * @param codeRaw 用户粘贴的激活码原串（可能带前后空白 / 换行）。
     */
    fun verify(ctx: Context, codeRaw: String): Result {
        // Spaces and newlines are stripped anywhere in the pasted text, not only at the ends, so a
        // code wrapped across lines still verifies.
        val code = codeRaw.trim().replace(" ", "").replace("\n", "")
        if (code.isEmpty()) return Result(false, "请输入激活码")

        // Exactly two non-empty parts are required. a.b.c gives three parts and "a." gives an
        // empty second part, so both are rejected.
        val parts = code.split(".")
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return Result(false, "激活码格式错误，应为两段用点号连接的字符串")
        }
        val payloadB64 = parts[0]
        val sigB64 = parts[1]

        // 被签内容为 payloadB64url 的 UTF-8 字节；签名按 URL_SAFE + NO_WRAP + NO_PADDING 解码
        val payloadBytes = try {
            // The signed data is the base64url text itself, not its decoded bytes, so the JSON is
            // decoded only after the signature passes.
            payloadB64.toByteArray(Charsets.UTF_8)
        } catch (e: Exception) { return Result(false, "激活码编码无法识别，请核对后重试") }
        val sigBytes = try {
            Base64.decode(sigB64, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        } catch (e: Exception) { return Result(false, "激活码编码无法识别，请核对后重试") }

        // This catch covers both key loading and a malformed signature. A plain false from verify
        // means the signature did not match.
        val ok = try {
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(publicKey(ctx))
            sig.update(payloadBytes)
            sig.verify(sigBytes)
        } catch (e: Exception) {
            return Result(false, "激活码签名校验失败（证书读取异常）")
        }
        if (!ok) return Result(false, "激活码无效（签名不匹配），请核对是否输入正确")

        // 解读 payload JSON
        val payload = try {
            val jsonBytes = Base64.decode(payloadB64, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            JSONObject(String(jsonBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            return Result(false, "激活码内容损坏，无法解析")
        }

        val plan = payload.optString("plan", "")
        // A missing plan becomes an empty string via optString and, like any unknown name, returns
        // early from the whole function.
        val skuId = when (plan) {
            "weekly" -> "jev_weekly"
            "yearly" -> "jev_yearly"
            "lifetime" -> "jev_lifetime"
            "monthly" -> "jev_monthly"
            else -> return Result(false, "激活码档位未知（plan=$plan）")
        }

        // 过期判定：lifetime 或 `exp:null` 永不过期；其它档 `exp <= now` 即过期
        val isLifetime = plan == "lifetime"
        val nowSec = System.currentTimeMillis() / 1000L
        // Lifetime, and an exp that is JSON null or absent, both map to Long.MAX_VALUE. A numeric
        // exp is in seconds: 0, negative or non-numeric (optLong falls back to 0) is rejected, and
        // exp at or before now is expired. Otherwise seconds become milliseconds, so exp
        // 2000000000 gives 2000000000000.
        val expiryMs = if (isLifetime) Long.MAX_VALUE else {
            if (payload.isNull("exp")) Long.MAX_VALUE
            else {
                val exp = payload.optLong("exp", 0L)
                if (exp <= 0L) return Result(false, "激活码到期时间缺失")
                if (exp <= nowSec) return Result(
                    false,
                    "激活码已过期（到期时间 ${formatDate(exp)}）"
                )
                exp * 1000L
            }
        }

        // seq and iat default to 0 when absent, and neither affects validity.
        return Result(
            isValid = true,
            plan = plan,
            skuId = skuId,
            expiryMs = expiryMs,
            isLifetime = isLifetime,
            seq = payload.optLong("seq", 0L),
            iat = payload.optLong("iat", 0L)
        )
    }
}
