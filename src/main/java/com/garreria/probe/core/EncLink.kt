package com.garreria.probe.core

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 与后端之间的报文加密：AES-256-GCM，每条消息新的 12 字节 IV，
 * 文本形式为 Base64(IV ‖ 密文 ‖ 标签)。
 */
object EncLink {
    private const val IV_LEN = 12
    private const val TAG_BITS = 128
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("jev-enc-link-v1".toByteArray(Charsets.UTF_8)), "AES")
    private val random = SecureRandom()

    fun seal(text: String): String {
        val iv = ByteArray(IV_LEN).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + c.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** 密文被改动或不是本方案的文本时抛异常。 */
    fun open(text: String): String {
        val raw = Base64.decode(text.trim(), Base64.NO_WRAP)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, raw, 0, IV_LEN))
        return String(c.doFinal(raw, IV_LEN, raw.size - IV_LEN), Charsets.UTF_8)
    }
}
