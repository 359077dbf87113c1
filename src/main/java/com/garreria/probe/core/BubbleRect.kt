package com.garreria.probe.core

import android.graphics.Rect

/**
 * 气泡：矩形坐标 + 方位
 */
data class BubbleRect(
    val rect: Rect,
    val side: String,
)
