package com.garreria.probe

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.garreria.probe.billing.Entitlement
import com.garreria.probe.billing.LicenseVerifier

/** 输入 / 更换激活码：本地验签，通过即写入权益。 */
class LicenseEntryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = UiKit(this)
        val ent = Entitlement.get(this)
        val root = uiPage(ui, if (ent.isActive) "更换激活码" else "输入激活码")
        val card = ui.card()
        card.addView(ui.label("激活码"))
        val codeEdit = ui.edit("", "粘贴收到的激活码")
        card.addView(codeEdit)
        val status = ui.text("", 12f, ui.sub)
        card.addView(status)
        root.addView(card)
        root.addView(ui.primaryBtn("激活") {
            val code = codeEdit.text.toString()
            val result = LicenseVerifier.verify(this, code)
            if (result.isValid) {
                ent.grantLicense(result, code)
                Toast.makeText(this, "激活成功", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                status.text = result.errorReason
            }
        })
    }
}
