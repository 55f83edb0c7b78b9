/*
 * Draws small rune glyphs on a Compose canvas, each as a few line segments in local coordinates of
 * about ±5 units, scaled by s and centred on (cx, cy).
 */
package com.fenrivio.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

object StageDrawer {

    // Draws one of 8 rune glyphs (chosen by kind % 8) as round-capped strokes around (cx, cy), scaled by s.
    private fun DrawScope.drawRuneGlyph(kind: Int, cx: Float, cy: Float, s: Float, color: Color) {
        // Only the circle in case 5 uses this stroke; the segments pass the same width and cap
        // directly.
        val stroke = Stroke(s * 1.7f, cap = StrokeCap.Round)
        // Maps local points to canvas points, e.g. with s = 2 and centre (100, 100), (0, -5) lands
        // at (100, 90).
        fun seg(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(color, Offset(cx + x1 * s, cy + y1 * s), Offset(cx + x2 * s, cy + y2 * s), s * 1.7f, StrokeCap.Round)
        // A negative kind gives a negative remainder, e.g. -3 % 8 = -3, which falls to the else
        // glyph.
        when (kind % 8) {
            0 -> { seg(0f,-5f,0f,5f); seg(-3.4f,-2.4f,0f,-5f); seg(3.4f,-2.4f,0f,-5f) }
            1 -> { seg(-3.4f,4.4f,0f,-4.4f); seg(0f,-4.4f,3.4f,4.4f); seg(-3.4f,0.6f,3.4f,0.6f) }
            2 -> { seg(0f,-4.6f,0f,4.6f); seg(0f,-1f,3.6f,-4f); seg(0f,2f,-3.6f,4.6f) }
            3 -> { seg(-3.6f,-4.4f,3.6f,-4.4f); seg(3.6f,-4.4f,-3.6f,4.4f); seg(-3.6f,4.4f,3.6f,4.4f) }
            4 -> { seg(0f,-4.6f,3.8f,3.4f); seg(3.8f,3.4f,-3.8f,3.4f); seg(-3.8f,3.4f,0f,-4.6f) }
            5 -> { seg(-3.4f,-3.4f,3.4f,3.4f); seg(3.4f,-3.4f,-3.4f,3.4f)
                   drawCircle(color, s * 4.2f, Offset(cx, cy), style = stroke) }
            6 -> { seg(0f,-4.8f,0f,4.8f); seg(-3.4f,0f,3.4f,0f) }
            else -> { seg(-3.8f,4.4f,0f,-4.4f); seg(0f,-4.4f,3.8f,4.4f) }
        }
    }
}
