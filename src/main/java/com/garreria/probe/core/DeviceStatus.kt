/*
 * Builds one JSON snapshot of the device, the running app and its saved settings read through
 * Prefs. Each local helper inside collect reads one value under its own try/catch, logs a warning
 * on failure and returns a fallback of a blank string or null. The outer builder then turns a null
 * into JSONObject.NULL or an empty string. Nothing is cached, so every call rereads everything.
 */
package com.garreria.probe.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject

/**
 * Collects device/app/environment status plus the current app configuration
 * as JSON. All best-effort — every field is wrapped so a missing/denied value
 * never throws and only degrades to blank/null.
 */
object DeviceStatus {

    /**
     * Builds a fresh Prefs from the context and delegates; callers that already hold a Prefs can
     * use the two-argument form instead.
     */
    fun collect(context: Context): JSONObject =
        collect(context, Prefs(context))

    fun collect(context: Context, prefs: Prefs): JSONObject {
        // A null versionName and a failed lookup both come out as an empty string.
        fun appVersion(): String {
            return try {
                val pi = context.packageManager.getPackageInfo(context.packageName, 0)
                pi.versionName ?: ""
            } catch (e: Exception) {
                Log.w(TAG, "collect app version failed: ${e.message}")
                ""
            }
        }
        fun batteryPct(): Int? = try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            // With no BatteryManager the value defaults to -1. The range check below turns that,
            // or any other value outside 0..100, into null, so the JSON holds null rather than an
            // invalid percentage.
            val v = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
            if (v in 0..100) v else null
        } catch (e: Exception) {
            Log.w(TAG, "collect battery failed: ${e.message}")
            null
        }
        fun networkKind(): String? {
            return try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    // A missing ConnectivityManager yields an empty string, which is kept distinct
                    // from the "OFFLINE" label.
                    as? ConnectivityManager ?: return ""
                // Having no active network, or no capabilities for it, counts as OFFLINE.
                val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "OFFLINE"
                // Order matters: Wi-Fi is tested first, so a network that reports both Wi-Fi and
                // cellular is labelled WIFI. Transports not listed here fall through to OFFLINE.
                when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                    else -> "OFFLINE"
                }
            } catch (e: Exception) {
                Log.w(TAG, "collect network failed: ${e.message}")
                return ""
            }
        }
        fun screenInfo(): String? {
            return try {
                // The result is width by height in pixels, for example 1080x2400.
                val dm = context.resources.displayMetrics
                "${dm.widthPixels}x${dm.heightPixels}"
            } catch (e: Exception) {
                Log.w(TAG, "collect screen failed: ${e.message}")
                return ""
            }
        }

        fun appConfig(): JSONObject? {
            return try {
                // A single failing getter drops the whole config to null instead of returning a
                // partial object. "calibrated" is true only when titleTop is zero or more.
                val cal = prefs.calibration()
                val personaName = prefs.activePersonaName()
                JSONObject()
                    .put("enabled", prefs.enabled)
                    .put("auto_analyze", prefs.autoAnalyze)
                    .put("context_enabled", prefs.contextEnabled)
                    .put("context_history_count", prefs.contextHistoryCount)
                    .put("auto_summary", prefs.autoSummary)
                    .put("candidate_count", prefs.candidateCount)
                    .put("ocr_fallback", prefs.ocrFallback)
                    .put("ocr_for_unknown_apps", prefs.ocrForUnknownApps)
                    .put("overlay_opacity", prefs.overlayOpacity)
                    .put("whitelist", prefs.whitelist.joinToString(", "))
                    .put("rel_presets_count", prefs.relPresets.size)
                    .put("persona_name", personaName ?: "")
                    .put("calibrated", cal.titleTop >= 0)
                    .put("wizard_done", prefs.wizardDone)
                    .put("judge_provider", prefs.judgeProvider)
                    .put("judge_model", prefs.judgeModel)
                    .put("reply_model", prefs.replyModel)
                    .put("vision_configured", prefs.hasVisionApi())
                    .put("vision_model", prefs.visionModel)
                    .put("ocr_configured", prefs.hasOcrApi())
                    .put("ocr_action", prefs.ocrApiAction)
                    .put("llm_reason_enabled", prefs.llmReasonEnabled)
                    .put("status_bar_height", prefs.statusBarHeight)
                    .put("sync_config_version", prefs.syncConfigVersion)
                    .put("sync_notes_version", prefs.syncNotesVersion)
                    .put("personas_version", prefs.personasVersion)
            } catch (e: Exception) {
                Log.w(TAG, "collect app config failed: ${e.message}")
                null
            }
        }

        // Uptime is truncated to whole seconds; for example, 3,723,456 ms since boot becomes 3723.
        return JSONObject()
            .put("app_version", appVersion())
            .put("model", Build.MODEL.orEmpty())
            .put("manufacturer", Build.MANUFACTURER.orEmpty())
            .put("os_version", Build.VERSION.RELEASE.orEmpty())
            .put("sdk_int", Build.VERSION.SDK_INT)
            .put("uptime_sec", SystemClock.elapsedRealtime() / 1000L)
            .put("battery", batteryPct() ?: JSONObject.NULL)
            .put("network", networkKind() ?: "")
            .put("screen", screenInfo() ?: "")
            .put("config", appConfig() ?: JSONObject.NULL)
    }

    /**
     * Shared log tag for every collection warning in this object.
     */
    private const val TAG = "JEVASSIST"
}
