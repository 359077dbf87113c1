package com.garreria.probe.billing

import android.content.Context
import org.json.JSONObject

/** 邮箱登录/绑定 服务端 API。 */
object EmailAuthApi {
    /** 发送验证码。*/
    fun sendCode(ctx: Context, email: String): JSONObject? =
        BillingApi.post(ctx, "/email/send", BillingApi.deviceFields(ctx).put("email", EmailSession.normalize(email)))

    /** 用邮箱 + 验证码登录。*/
    fun login(ctx: Context, email: String, code: String): JSONObject? =
        BillingApi.post(ctx, "/email/login", BillingApi.deviceFields(ctx).put("email", EmailSession.normalize(email)).put("code", code.trim()))

    /** 解绑邮箱（本机解除该邮箱的绑定）。*/
    fun unbind(ctx: Context, email: String): JSONObject? =
        BillingApi.post(ctx, "/email/unbind", BillingApi.deviceFields(ctx).put("email", EmailSession.normalize(email)))

    /** 邮箱直查：按邮箱拉有效授权，不带本机指纹字段。 */
    fun entitlementByEmail(ctx: Context, email: String): JSONObject? =
        BillingApi.post(ctx, "/entitlement/byemail", JSONObject().put("email", EmailSession.normalize(email)))
}
