@file:JvmName("AppShellOpeningKt")

package com.privitec.racevibe.app

import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

// Layout constants for the opening cover.
private const val MarkZ = 9_000f
private const val BrandPaddingDp = 4
private const val BrandCornerDp = 10
private const val CoverZDp = 2

/**
 * ANIMATED opening: a full-window cover under the chrome and the 76dp mark above everything. After
 * the closed hold the mark shrinks into the header's 36dp mark while the chrome slides in; then the
 * cover fades out over the body and tab labels fading in. At the end the cover is removed, leaving
 * the IMMEDIATE state: no cover, alpha 1, translation 0.
 */
internal fun FrameLayout.playAppShellOpening(
    topChrome: View,
    bottomChrome: View,
    body: View,
    tabs: RaceVibeBottomNavigationView,
) {
    val density = resources.displayMetrics.density
    val cover = View(context).apply {
        setBackgroundColor(context.getColor(R.color.rv_background))
        translationZ = CoverZDp * density
    }
    val badge = GradientDrawable().apply {
        setColor(context.getColor(R.color.rv_surface))
        cornerRadius = BrandCornerDp * density
    }
    val mark = ImageView(context).apply {
        setImageResource(R.drawable.ic_app_mark)
        background = badge
        clipToOutline = true
        translationZ = MarkZ
        val padding = (BrandPaddingDp * density).toInt()
        setPadding(padding, padding, padding, padding)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    addView(cover, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    val openingPx = (AppShellOpeningPolicy.openingMarkDp * density).toInt()
    addView(mark, FrameLayout.LayoutParams(openingPx, openingPx, Gravity.CENTER))
    // Sizes are not known before the first layout, so the chrome waits a full screen away.
    val away = resources.displayMetrics.heightPixels.toFloat()
    topChrome.translationY = -away
    bottomChrome.translationY = away
    body.alpha = 0f
    tabs.setOpeningContentAlpha(0f)

    postDelayed({
        val translations = AppShellOpeningTranslations(top = -topChrome.height.toFloat(), bottom = bottomChrome.height.toFloat())
        topChrome.translationY = translations.top
        bottomChrome.translationY = translations.bottom
        val moveMs = AppShellOpeningPolicy.bodyRevealDelayMs
        val ease = DecelerateInterpolator()
        topChrome.animate().translationY(0f).setDuration(moveMs).setInterpolator(ease)
        bottomChrome.animate().translationY(0f).setDuration(moveMs).setInterpolator(ease)
        // The header's mark: 16dp in from its start, centred in the 56dp row below the top padding.
        val dx = topChrome.left + 34 * density - (mark.left + mark.width / 2f)
        val dy = topChrome.top + topChrome.paddingTop + 28 * density - (mark.top + mark.height / 2f)
        val settled = AppShellOpeningPolicy.settledMarkDp.toFloat() / AppShellOpeningPolicy.openingMarkDp
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = moveMs
            interpolator = ease
            addUpdateListener {
                val f = it.animatedValue as Float
                val scale = 1f + f * (settled - 1f)
                mark.scaleX = scale
                mark.scaleY = scale
                mark.translationX = f * dx
                mark.translationY = f * dy
                // Padding and corner grow against the scale, so they land at 4dp and 10dp on screen.
                val padding = (BrandPaddingDp * density / scale).toInt()
                mark.setPadding(padding, padding, padding, padding)
                badge.cornerRadius = BrandCornerDp * density / scale
            }
        }.start()
        val revealDelay = AppShellOpeningPolicy.bodyRevealDelayMs
        val revealMs = AppShellOpeningPolicy.bodyRevealDurationMs
        body.animate().alpha(1f).setStartDelay(revealDelay).setDuration(revealMs)
        ValueAnimator.ofFloat(0f, 1f).apply {
            startDelay = revealDelay
            duration = revealMs
            addUpdateListener { tabs.setOpeningContentAlpha(it.animatedValue as Float) }
        }.start()
        cover.animate().alpha(0f).setStartDelay(revealDelay).setDuration(revealMs).withEndAction {
            removeView(cover)
            removeView(mark)
            topChrome.translationY = 0f
            bottomChrome.translationY = 0f
            body.alpha = 1f
            tabs.setOpeningContentAlpha(1f)
        }
    }, AppShellOpeningPolicy.closedHoldMs)
}
