package com.garreria.probe.billing

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/** 支付服务器用来识别本机的字段。 */
object DeviceIdentity {

    private const val PREFS = "jev_device"
    private const val K_INSTALL_ID = "install_id"

    /** 首次调用时生成并保存的安装 id。 */
    @Synchronized
    fun installId(ctx: Context): String {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.getString(K_INSTALL_ID, null)?.let { if (it.isNotBlank()) return it }
        val id = UUID.randomUUID().toString()
        sp.edit().putString(K_INSTALL_ID, id).apply()
        return id
    }

    fun androidId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /** 稳定设备字段的 SHA-256。 */
    fun fingerprint(ctx: Context): String {
        val raw = listOf(androidId(ctx), Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.BOARD)
            .joinToString("|") { it.orEmpty() }
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun model(ctx: Context): String = Build.MODEL.orEmpty()
}
