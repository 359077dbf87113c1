package com.garreria.probe

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garreria.probe.billing.EmailAuthApi
import com.garreria.probe.billing.EmailSession
import com.garreria.probe.billing.Entitlement
import com.garreria.probe.billing.LicenseVerifier
import org.json.JSONObject

/** 邮箱登录：验证码登录后按邮箱恢复 Pro；已登录时可解绑。 */
class EmailLoginActivity : AppCompatActivity() {
    private lateinit var ui: UiKit
    private lateinit var root: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = UiKit(this)
        root = uiPage(ui, "邮箱登录 / 换设备恢复 Pro")
        status = ui.text("", 12f, ui.sub)
        build()
    }

    private fun build() {
        while (root.childCount > 1) root.removeViewAt(1)
        val card = ui.card()
        if (EmailSession.isLoggedIn(this)) {
            card.addView(ui.label("已登录：${EmailSession.masked(this)}"))
            card.addView(ui.cardBtn("解绑邮箱") {
                val email = EmailSession.getEmail(this)
                call({ EmailAuthApi.unbind(this, email) }) {
                    EmailSession.clear(this)
                    build()
                    "已解绑"
                }
            })
        } else {
            card.addView(ui.label("邮箱"))
            val emailEdit = ui.edit("", "name@example.com")
            card.addView(emailEdit)
            card.addView(ui.cardBtn("发送验证码") {
                val email = emailEdit.text.toString().trim()
                if (email.isEmpty()) status.text = "请输入邮箱"
                else call({ EmailAuthApi.sendCode(this, email) }) { "验证码已发送，请查收邮件" }
            })
            card.addView(ui.label("验证码"))
            val codeEdit = ui.edit("", "邮件中的验证码")
            card.addView(codeEdit)
            card.addView(ui.cardBtn("登录") {
                val email = emailEdit.text.toString().trim()
                val code = codeEdit.text.toString().trim()
                if (email.isEmpty() || code.isEmpty()) status.text = "请输入邮箱和验证码"
                else call({ EmailAuthApi.login(this, email, code) }) { r -> loggedIn(email, r) }
            })
        }
        (status.parent as? LinearLayout)?.removeView(status)
        card.addView(status)
        root.addView(card)
    }

    /** 登录成功：记下邮箱；回复里带激活码时验签并写入权益。 */
    private fun loggedIn(email: String, r: JSONObject): String {
        EmailSession.setEmail(this, email)
        val license = r.optString("license", "")
        val restored = if (license.isNotBlank()) {
            val v = LicenseVerifier.verify(this, license)
            if (v.isValid) Entitlement.get(this).grantLicense(v, license)
            v.isValid
        } else false
        build()
        return if (restored) "登录成功，Pro 已恢复" else "登录成功"
    }

    /** 后台发请求；errcode 为 0 时在主线程执行 [onOk] 并显示其文字，否则显示 errmsg。 */
    private fun call(request: () -> JSONObject?, onOk: (JSONObject) -> String) {
        status.text = "请稍候…"
        Thread {
            val r = request()
            runOnUiThread {
                status.text = when {
                    r == null -> "网络异常，请稍后重试"
                    r.optInt("errcode", -1) == 0 -> onOk(r)
                    else -> r.optString("errmsg").ifBlank { "操作失败" }
                }
            }
        }.start()
    }
}
