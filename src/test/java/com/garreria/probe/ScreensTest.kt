/*
 * Robolectric tests that drive each screen through its real view tree: views are found by text,
 * hint or tag, then clicked or filled, and the results are checked in Prefs, toasts or the texts
 * shown. setUp first clears the process-wide singletons and then starts the local stub servers and
 * writes their base URLs into prefs. Network flows post their results back to the main looper, so
 * those tests wait with Stubs.waitFor.
 */
package com.garreria.probe

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garreria.probe.billing.EmailSession
import com.garreria.probe.billing.Skus
import com.garreria.probe.core.Prefs
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Singletons outlive Robolectric's per-test application, so they are cleared before the
        // new application is pointed at the stubs.
        Stubs.resetSingletons()
        Stubs.pointAt(app)
    }

    private fun views(v: View) = Stubs.views(v)

    /**
     * Results come in layout order, so index 0 is the first relation row on screen.
     */
    private fun edits(root: View, tag: String) = views(root).filterIsInstance<EditText>().filter { it.tag == tag }
    /**
     * first throws if no field has this hint, which fails the test at the lookup.
     */
    private fun editWithHint(root: View, hint: String) =
        views(root).filterIsInstance<EditText>().first { it.hint?.toString() == hint }
    private fun label(root: View, text: String) =
        views(root).filterIsInstance<TextView>().first { it.text.toString() == text }

    @Test
    fun settingsSaveKeepsFilledRelationsClampsHistoryAndStoresToggles() {
        // setup() runs the activity through create, start and resume, so its views exist before
        // any lookup.
        val a = Robolectric.buildActivity(AnalysisSettingsActivity::class.java).setup().get()
        val root = a.window.decorView
        Stubs.clickText(root, "＋ 添加一条关系")
        Stubs.clickText(root, "＋ 添加一条关系")
        // After two adds there are three content fields, so the screen starts with one row.
        assertEquals(3, edits(root, "content").size)
        (label(root, "删除").parent as View).let { Stubs.clickText(it, "删除") }
        // The first delete label belongs to the first row, so that row is removed and two remain.
        assertEquals(2, edits(root, "content").size)
        edits(root, "title")[1].setText("同事")
        edits(root, "content")[1].setText("对方是我的同事")
        // A content of only spaces makes that row drop out on save, so only the colleague row is
        // expected.
        edits(root, "content")[0].setText("  ")
        // The history field starts at 30; entering 250 is saved as 100, as checked below.
        views(root).filterIsInstance<EditText>().first { it.text.toString() == "30" }.setText("250")
        (label(root, "记录聊天历史（只存本机，用于关联上下文）").parent as View).performClick()
        (label(root, "树读不到正文时截图识别").parent as View).performClick()
        Stubs.clickText(root, "2 条")
        Stubs.clickText(root, "保存")

        val p = Prefs(a)
        assertEquals(listOf(Prefs.RelPreset("同事", "对方是我的同事")), p.relPresetList())
        assertEquals(100, p.contextHistoryCount)
        assertTrue(p.contextEnabled)
        assertFalse(p.ocrFallback)
        assertEquals(2, p.candidateCount)
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutTenQuickTapsToggleDebugModeAndAPauseResetsTheCount() {
        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val version = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("版本 v1.0.0") }
        // Five taps, then a 1300 ms pause that resets the count.
        repeat(5) { version.performClick() }
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS)
        // Nine taps after the reset are one short of ten, so debug mode stays off until the next
        // tap.
        repeat(9) { version.performClick() }
        assertFalse(Prefs(a).debugMode)
        version.performClick()
        assertTrue(Prefs(a).debugMode)
        assertEquals("调试模式已开启", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun paywallTierTapMovesPriceAndRestoreFindsNothing() {
        val a = Robolectric.buildActivity(PaywallActivity::class.java).setup().get()
        val root = a.window.decorView
        assertTrue(Stubs.texts(root).contains("立即支付 ${Skus.byId("jev_yearly")!!.priceText}"))
        // Another tier with a different price is chosen, so the pay button text visibly changes.
        val other = Skus.ALL.first { it.id != "jev_yearly" && it.priceText != Skus.byId("jev_yearly")!!.priceText }
        (label(root, other.title).parent.parent as View).performClick()
        assertTrue(Stubs.texts(root).contains("立即支付 ${other.priceText}"))

        Stubs.clickText(root, "恢复购买（按本机自动找回）")
        // The restore result arrives from a worker thread; the stub has no paid order for this
        // device.
        Stubs.waitFor { ShadowToast.getTextOfLatestToast() == "未找到已支付的有效订单。如已付款，请联系客服核对。" }
    }

    @Test
    fun licenceEntryShowsWhyACodeIsRefused() {
        val a = Robolectric.buildActivity(LicenseEntryActivity::class.java).setup().get()
        val root = a.window.decorView
        // An empty code is refused with a prompt and not a format error.
        Stubs.clickText(root, "激活")
        assertTrue(Stubs.texts(root).contains("请输入激活码"))
        editWithHint(root, "粘贴收到的激活码").setText("not-a-code")
        Stubs.clickText(root, "激活")
        assertTrue(Stubs.texts(root).contains("激活码格式错误，应为两段用点号连接的字符串"))
        // A refused code leaves the activity open.
        assertFalse(a.isFinishing)
    }

    @Test
    fun emailLoginWithTheMailedCodeThenUnbind() {
        val a = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
        val root = a.window.decorView
        Stubs.clickText(root, "发送验证码")
        assertTrue(Stubs.texts(root).contains("请输入邮箱"))

        // The nanoTime suffix keeps this address unique, so the regex below finds this run's code
        // in the shared stub log.
        val email = "tester${System.nanoTime()}@example.com"
        editWithHint(root, "name@example.com").setText(email)
        Stubs.clickText(root, "发送验证码")
        Stubs.waitFor { Stubs.texts(root).contains("验证码已发送，请查收邮件") }
        // The code is read from the email stub's log output.
        val code = Regex("email code for $email: (\\d+)").find(Stubs.log.readText())!!.groupValues[1]

        // The wrong code is chosen so that it can never equal the real one.
        editWithHint(root, "邮件中的验证码").setText("000000".takeIf { it != code } ?: "111111")
        Stubs.clickText(root, "登录")
        Stubs.waitFor { Stubs.texts(root).contains("验证码错误或已过期") }
        editWithHint(root, "邮件中的验证码").setText(code)
        Stubs.clickText(root, "登录")
        Stubs.waitFor { Stubs.texts(root).contains("登录成功") }
        assertEquals(email, EmailSession.getEmail(a))
        // The address is masked to its first letter before the domain.
        assertTrue(Stubs.texts(root).contains("已登录：t***@example.com"))

        Stubs.clickText(root, "解绑邮箱")
        Stubs.waitFor { Stubs.texts(root).contains("已解绑") }
        assertFalse(EmailSession.isLoggedIn(a))
    }

    @Test
    fun eachAgreementKeyOpensItsOwnTitle() {
        for ((key, title) in listOf("membership" to "《会员服务协议》", "renewal" to "《续费及自动续费说明》", "privacy" to "《隐私政策》")) {
            val intent = Intent(app, AgreementActivity::class.java).putExtra("agreement_key", key)
            val a = Robolectric.buildActivity(AgreementActivity::class.java, intent).setup().get()
            // The title is the first TextView in layout order.
            assertEquals(title, Stubs.texts(a.window.decorView).first())
        }
    }
}
