package com.garreria.probe

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** 协议页：按 extra "agreement_key" 显示会员服务协议、续费说明或隐私政策。 */
class AgreementActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = UiKit(this)
        val (title, body) = when (intent.getStringExtra("agreement_key")) {
            "renewal" -> "《续费及自动续费说明》" to
                "本产品为固定时长一次性授权，不自动续费、不自动扣款。到期后如需继续使用 Pro，请手动重新购买续费。"
            "privacy" -> "《隐私政策》" to
                "这个 App 会读取你当前聊天窗口的文字，发给后端管理台统一配置的模型接口做判断和起草回复。通信全程加密。"
            else -> "《会员服务协议》" to
                "Pro 会员为固定时长的一次性授权（永久版不限时长），在有效期内解锁全部 Pro 权益。不自动续费、不自动扣款，到期请手动续费。"
        }
        val root = uiPage(ui, title)
        root.addView(ui.card().apply { addView(ui.text(body, 13f, ui.primary)) })
    }
}
