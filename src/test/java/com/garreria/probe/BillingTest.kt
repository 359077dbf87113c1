package com.garreria.probe

import android.app.Activity
import android.util.Base64
import com.garreria.probe.billing.BillingAdapter.PurchaseResult
import com.garreria.probe.billing.BillingManager
import com.garreria.probe.billing.DeviceIdentity
import com.garreria.probe.billing.Entitlement
import com.garreria.probe.billing.HupijiaoBillingAdapter
import com.garreria.probe.billing.LicenseVerifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Stubs.resetSingletons()
        Stubs.pointAt(app)
    }

    @Test
    fun licenceVerifierRefusesEmptyMalformedAndUnsignedCodes() {
        fun reason(code: String) = LicenseVerifier.verify(app, code).also { assertFalse(it.isValid) }.errorReason
        assertEquals("请输入激活码", reason(" \n "))
        assertEquals("激活码格式错误，应为两段用点号连接的字符串", reason("abc"))
        assertEquals("激活码格式错误，应为两段用点号连接的字符串", reason("a.b.c"))
        val payload = Base64.encodeToString("""{"plan":"lifetime"}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val forged = Base64.encodeToString(ByteArray(256) { 7 }, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals("激活码无效（签名不匹配），请核对是否输入正确", reason("$payload.$forged"))
    }

    @Test
    fun appStartRegistersTheDeviceAndTheEntitlementStaysInactive() {
        val ent = Entitlement.get(app)
        assertFalse(ent.isActive)
        assertEquals("", ent.sku)
        app.onCreate()
        val id = DeviceIdentity.installId(app)
        Stubs.waitFor { Stubs.log.readText().contains("registered $id") }
        Thread.sleep(500)
        assertFalse(Entitlement.get(app).isActive)
    }

    @Test
    fun hupijiaoPurchaseCreatesAnOrderPollsItAndCancelEndsIt() {
        val adapter = BillingManager.get(app) as HupijiaoBillingAdapter
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var unknown: PurchaseResult? = null
        adapter.purchase(activity, "jev_none") { unknown = it }
        Stubs.waitFor { unknown != null }
        assertTrue(unknown is PurchaseResult.Error)

        val before = Stubs.log.readText().length
        var result: PurchaseResult? = null
        adapter.purchase(activity, "jev_yearly") { result = it }
        Stubs.waitFor { Stubs.log.readText().drop(before).contains(Regex("query ORD\\d+ -> WP")) }
        adapter.cancelPolling()
        Stubs.waitFor(10_000) { result != null }
        assertTrue(result is PurchaseResult.Canceled)
        assertFalse(Entitlement.get(app).isActive)
    }

    @Test
    fun restoreAgainstTheStandInGivesNoSuccess() {
        var results: List<PurchaseResult>? = null
        BillingManager.get(app).restore { results = it }
        Stubs.waitFor { results != null }
        assertTrue(results!!.none { it is PurchaseResult.Success })
    }
}
