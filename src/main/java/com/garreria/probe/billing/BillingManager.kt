/*
 * Holds one lazily created adapter and, at startup, tries in background threads to reactivate
 * entitlement from a stored license, a server lookup by device fields, and a lookup by logged-in
 * email. Each path verifies the license before granting it and notifying heal listeners, and each
 * swallows all errors.
 */
package com.garreria.probe.billing

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 单例协调器：
 *  - 持有支付适配器引用；
 *  - [onAppStart]：注册本机 + 自愈恢复 + 用已存证书恢复 + 刷新权益。
 */
object BillingManager {

    /**
     * Volatile plus the second null check inside synchronized ensures only one adapter is created
     * across threads.
     */
    @Volatile
    private var adapter: BillingAdapter? = null

    /** 懒加载的支付适配器。 */
    fun get(context: Context): BillingAdapter = adapter ?: synchronized(this) {
        adapter ?: HupijiaoBillingAdapter(context.applicationContext).also { adapter = it }
    }

    /** 应用启动时调：注册 + 自愈恢复 + 刷新。联网与验签放到后台线程。 */
    fun onAppStart(context: Context) {
        val app = context.applicationContext
        val ent = Entitlement.get(app)
        ent.refreshIfNeeded()
        // 本地未激活但存有证书：后台验签恢复
        if (!ent.isActive && ent.savedLicenseCode.isNotBlank()) {
            // This thread and the server thread run concurrently, so grantLicense and notifyHealed
            // may run twice, on either thread.
            Thread {
                val verify = LicenseVerifier.verify(app, ent.savedLicenseCode)
                if (verify.isValid) {
                    ent.grantLicense(verify, ent.savedLicenseCode)
                    notifyHealed()
                }
            }.start()
        }
        // 注册本机并向服务端自愈；已登录邮箱时再按邮箱静默找回
        Thread {
            // A failed registration is ignored so that self-heal still runs.
            try { BillingApi.register(app) } catch (_: Throwable) {}
            selfHealFromServer(app, ent)
            if (EmailSession.isLoggedIn(app)) emailRestore(app, ent)
        }.start()
    }

    /** 自愈恢复监听：激活状态恢复后回调。 */
    private val healListeners = CopyOnWriteArraySet<() -> Unit>()

    /**
     * Adding the same lambda instance twice stores it once; removal needs that same instance.
     */
    fun addHealListener(l: () -> Unit) { healListeners.add(l) }
    fun removeHealListener(l: () -> Unit) { healListeners.remove(l) }

    /** 静默找回：按已登录邮箱联网拉取授权并恢复。 */
    private fun emailRestore(app: Context, ent: Entitlement) {
        try {
            val r = EmailAuthApi.entitlementByEmail(app, EmailSession.getEmail(app)) ?: return
            // A "{}" reply from readBody fails here, because the missing errcode defaults to -1.
            if (r.optInt("errcode", -1) != 0) return
            if (!r.optBoolean("active", false)) return
            val license = r.optString("license", "")
            if (license.isBlank()) return
            val v = LicenseVerifier.verify(app, license)
            if (v.isValid) { ent.grantLicense(v, license); notifyHealed() }
        } catch (_: Throwable) { /* ignore */ }
    }

    /** 按本机指纹向服务端查有效授权，验签通过则恢复。 */
    private fun selfHealFromServer(app: Context, ent: Entitlement) {
        try {
            val r = BillingApi.entitlement(app) ?: return
            if (r.optInt("errcode", -1) != 0) return
            if (!r.optBoolean("active", false)) return
            val license = r.optString("license", "")
            if (license.isNotBlank()) {
                val v = LicenseVerifier.verify(app, license)
                if (v.isValid) { ent.grantLicense(v, license); notifyHealed() }
            }
        } catch (_: Throwable) { /* ignore */ }
    }

    private fun notifyHealed() {
        // Each listener's exception is caught so the others still run, on the background thread.
        for (l in healListeners) try { l() } catch (_: Throwable) {}
    }
}
