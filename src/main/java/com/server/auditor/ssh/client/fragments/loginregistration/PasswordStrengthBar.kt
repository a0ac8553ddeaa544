/*
 * Draws a light gray track first. Once a strength is set, it draws a bar over (score + 1) fifths
 * of the width, coloured by the score's slot in COLORS.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.nulabinc.zxcvbn.Strength

/** A bar filled in proportion to the password's zxcvbn score (0-4), red when weak to green when strong. */
class PasswordStrengthBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint()
    var score = -1
        private set

    fun setStrength(strength: Strength) {
        score = strength.score
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.LTGRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // The start value of -1 leaves only the track.
        if (score < 0) return
        paint.color = COLORS[score]
        // Score 2 on a view 500 px wide fills 500 × 3 / 5 = 300 px.
        canvas.drawRect(0f, 0f, width * (score + 1) / 5f, height.toFloat(), paint)
    }

    companion object {
        private val COLORS = intArrayOf(0xFFD32F2F.toInt(), 0xFFF57C00.toInt(), 0xFFFBC02D.toInt(), 0xFF7CB342.toInt(), 0xFF2E7D32.toInt())
    }
}
