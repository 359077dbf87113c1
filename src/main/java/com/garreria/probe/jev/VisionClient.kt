package com.garreria.probe.jev

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/** 截图编码（视觉与 OCR 接口共用）。 */
object VisionClient {
    /** 位图转 JPEG，再转不换行的 Base64。 */
    fun encodeJpeg(bitmap: Bitmap, quality: Int): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
