/*
 * Pairs one line of text with its bounding rectangle.
 */
package com.garreria.probe.capture.ocr

import android.graphics.Rect

/**
 * Equality compares the text and Rect coordinates, but the Rect stays mutable.
 */
data class OcrLine(
    val text: String,
    val bounds: Rect
)
