/*
 * Draws the built-in default banner into a new opaque bitmap of the requested size. The layers go
 * down in order: a radial-gradient background, an accent dot with three arcs above it, a centered
 * bold title shrunk until it fits, a spaced-out tagline under it, and a thin accent rule along the
 * bottom edge. Every size and position is a fraction of width or height, so the same layout scales
 * to any output size.
 */
package com.selrario.app.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface

/**
 * Procedurally renders the built-in "Stream Audio Cast" default banner.
 */
object DefaultBanner {

    /**
     * The colors are stored as 24-bit RGB with no alpha. Each use ORs in 0xFF shl 24 to make it
     * fully opaque, and without that the drawing would be transparent.
     */
    private const val BG_CENTER = 0x241B3A                // #241B3A
    private const val BG_EDGE = 0x0F1117                  // #0F1117
    private const val ACCENT = 0x9146FF                   // #9146FF
    private const val TEXT = 0xECEEF2                     // #ECEEF2
    private const val SUBTEXT = 0x9BA1AD                  // #9BA1AD

    fun render(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Radial gradient background.
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The center sits a little above the middle, at 42% of the height, with a radius of
            // 75% of the longer edge. CLAMP keeps the edge color past that radius, so the corners
            // stay filled.
            shader = RadialGradient(
                width / 2f,
                height * 0.42f,
                maxOf(width, height).toFloat() * 0.75f,
                BG_CENTER or (0xFF shl 24),
                BG_EDGE or (0xFF shl 24),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        // Abstract broadcast glyph: soft concentric arcs above the wordmark.
        val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT or (0xFF shl 24)
            style = Paint.Style.STROKE
            // The stroke grows with width but never drops below 3px, so the arcs stay visible on
            // small outputs.
            strokeWidth = maxOf(3f, width / 160f)
            strokeCap = Paint.Cap.ROUND
        }
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT or (0xFF shl 24)
            style = Paint.Style.FILL
        }
        val cx = width / 2f
        val cy = height * 0.30f
        canvas.drawCircle(cx, cy, width / 60f, dotPaint)
        for (i in 1..3) {
            // At a width of 1280 the dot radius is about 21.3 and each step is about 42.7, giving
            // arc radii of about 64, 107 and 149.
            val radius = (width / 60f) + i * (width / 30f)
            // Canvas angles run clockwise from 3 o'clock, so a 70-degree sweep from 235 is
            // centered on 270, straight up, and draws arcs that fan out above the dot.
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 235f, 70f, false, arcPaint)
        }

        // Wordmark.
        val title = "Stream Audio Cast"
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT or (0xFF shl 24)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        var textSize = width / 7f
        titlePaint.textSize = textSize
        // The text shrinks by 8% each pass until it fits within 86% of the width; the stop at 8
        // keeps a very narrow bitmap from looping on forever.
        while (titlePaint.measureText(title) > width * 0.86f && textSize > 8f) {
            textSize *= 0.92f
            titlePaint.textSize = textSize
        }
        val titleY = height * 0.47f
        canvas.drawText(title, cx, titleY, titlePaint)

        val taglinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = SUBTEXT or (0xFF shl 24)
            // The tagline size comes from the title size after shrinking, so the two stay in
            // proportion.
            this.textSize = textSize * 0.32f
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.18f
        }
        canvas.drawText("LIVE AUDIO ON TWITCH", cx, titleY + textSize * 0.75f, taglinePaint)

        // Thin accent rule at the bottom edge.
        val rulePaint = Paint().apply { color = ACCENT or (0xFF shl 24) }
        // The rule is height/90 tall, so a height of 720 gives an 8px band along the bottom.
        canvas.drawRect(0f, height - height / 90f, width.toFloat(), height.toFloat(), rulePaint)

        return bitmap
    }
}
