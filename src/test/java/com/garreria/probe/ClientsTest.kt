package com.garreria.probe

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.garreria.probe.capture.ocr.OcrLine
import com.garreria.probe.core.Prefs
import com.garreria.probe.core.ServerClient
import com.garreria.probe.jev.ApiException
import com.garreria.probe.jev.ChatStructClient
import com.garreria.probe.jev.ContactExtractClient
import com.garreria.probe.jev.HttpJson
import com.garreria.probe.jev.TencentOcrClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var prefs: Prefs

    @Before
    fun setUp() {
        Stubs.resetSingletons()
        Stubs.pointAt(app)
        prefs = Prefs(app)
    }

    private fun synced() = prefs.also { ServerClient.ensureConfigFresh(it); ServerClient.ensureFresh(it) }

    @Test
    fun chatStructTurnsOcrLinesIntoMessages() {
        val client = ChatStructClient(synced())
        val msgs = client.structure(listOf(OcrLine("你好呀", Rect(20, 100, 300, 140)), OcrLine("在吗", Rect(500, 180, 700, 220))), 720)
        assertEquals(listOf("你好呀", "在吗"), msgs!!.map { it.text })
        assertNull(client.structure(emptyList(), 720))
        // A blank line is no numbered message, so the stand-in answers with plain text, no array.
        assertNull(client.structure(listOf(OcrLine("  ", Rect(0, 0, 10, 10))), 720))
    }

    @Test
    fun contactExtractGivesAtMostThreeDistinctNames() {
        assertEquals(emptyList<String>(), ContactExtractClient(prefs).extract("张三", "你好"))
        val names = ContactExtractClient(synced()).extract("""["张三","李四","张三","王五","赵六"]""", "对方：在吗")
        assertEquals(listOf("张三", "李四", "王五"), names)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tencentOcrReadsTheLinesOfADrawnImage() {
        val bmp = Bitmap.createBitmap(900, 320, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true }
        canvas.drawText("HELLO PROBE", 40f, 100f, paint)
        canvas.drawText("SECOND LINE", 40f, 240f, paint)
        val lines = TencentOcrClient(synced()).recognize(bmp)
        assertEquals(listOf("HELLO PROBE", "SECOND LINE"), lines.map { it.text })
    }

    @Test
    fun tencentOcrErrorsAndHttpFailuresThrow() {
        val client = TencentOcrClient(synced())
        val bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        val cfg = prefs.sync.config()
        val ocr = cfg.getJSONObject("")
        prefs.setSyncConfig(JSONObject(cfg.toString()).put("", JSONObject(ocr.toString()).put("secretId", "nobody")), 2)
        assertThrows(TencentOcrClient.OcrApiException::class.java) { client.recognize(bmp) }
        prefs.setSyncConfig(JSONObject(cfg.toString()).put("", JSONObject(ocr.toString()).put("apiUrl", "${Stubs.chatBase}/ocr")), 3)
        val e = assertThrows(ApiException::class.java) { client.recognize(bmp) }
        assertEquals(400, e.status)
    }

    @Test
    fun httpJsonThrowsApiExceptionWithTheStatus() {
        val e = assertThrows(ApiException::class.java) {
            HttpJson.post("${Stubs.chatBase}/v1/other", "k", JSONObject(), "route")
        }
        assertEquals(400, e.status)
    }
}
