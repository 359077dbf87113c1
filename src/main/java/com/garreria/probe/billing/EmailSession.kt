package com.garreria.probe.billing

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

object EmailSession {

    private const val PREFS = "jev_assistant"
    private const val K_EMAIL = "logged_email"

    private fun sp(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun normalize(raw: String): String = raw.trim().lowercase(Locale.ROOT)

    fun getEmail(ctx: Context): String = normalize(sp(ctx).getString(K_EMAIL, "").orEmpty())

    fun isLoggedIn(ctx: Context): Boolean = getEmail(ctx).isNotBlank()

    fun setEmail(ctx: Context, email: String) {
        sp(ctx).edit().putString(K_EMAIL, normalize(email)).apply()
    }

    fun clear(ctx: Context) {
        sp(ctx).edit().remove(K_EMAIL).apply()
    }

    fun masked(ctx: Context): String {
        val email = getEmail(ctx)
        val atIndex = email.indexOf('@')
        if (atIndex <= 0) return email
        val local = email.substring(0, atIndex)
        val domain = email.substring(atIndex)
        val visibleLocal = if (local.length <= 1) local else "${local.take(1)}***"
        return "$visibleLocal$domain"
    }
}
