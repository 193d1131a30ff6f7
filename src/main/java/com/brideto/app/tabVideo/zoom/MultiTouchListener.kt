/*
 * Turns touch events on one view into pinch-scale, rotation and drag of that same view, and passes
 * taps to a GestureDetector. Each event is copied into parent coordinates. On every move, the
 * fingers' centre, distance and angle are compared with those stored by the previous move, and the
 * differences change the view's scale, rotation and translation. A change in the number of fingers
 * only resets that stored baseline.
 */
package com.brideto.app.tabVideo.zoom

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Touch listener that pinch-scales the view with two fingers (turning it too when rotation is on)
 * and, when translation is on, moves it with the fingers' centre. Taps go to the OnGestureControl;
 * a view without one is also dragged by a single finger (the players read single-finger drags
 * themselves, as seek, brightness and volume).
 */
class MultiTouchListener(
    private val view: View,
    private val isRotateEnabled: Boolean,
    private val isTranslateEnabled: Boolean
) : View.OnTouchListener {

    interface OnGestureControl {
        fun onCustomViewLongClick(event: MotionEvent, customView: View)
        fun onCustomViewSingleClick(event: MotionEvent, customView: View)
        fun onCustomViewDoubleTap(event: MotionEvent?, customView: View)
    }

    private var gestureControl: OnGestureControl? = null
    private var percentListener: MyPercentListener? = null
    private var lastX = 0f
    private var lastY = 0f
    private var lastSpan = 0f
    private var lastAngle = 0f
    /**
     * True when the set of fingers has changed, so the next move only records a baseline and moves
     * nothing; this keeps the view from jumping when a finger lands or lifts.
     */
    private var pointersChanged = true

    private val detector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            gestureControl?.onCustomViewSingleClick(e, view)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            gestureControl?.onCustomViewDoubleTap(e, view)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            gestureControl?.onCustomViewLongClick(e, view)
        }
    })

    fun setOnGestureControl(onGestureControl: OnGestureControl?) {
        gestureControl = onGestureControl
    }

    fun setMyPercentListener(myPercentListener: MyPercentListener?) {
        percentListener = myPercentListener
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) return false
        // The detector gets the raw event before the copy is transformed, and it sees every event
        // because onTouch returns true for all of them.
        detector.onTouchEvent(event)
        // In the parent's coordinates the fingers do not move when the view itself moves or scales.
        val e = MotionEvent.obtain(event)
        e.transform(view.matrix)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP ->
                pointersChanged = true
            MotionEvent.ACTION_MOVE -> {
                var x = 0f
                var y = 0f
                for (i in 0 until e.pointerCount) {
                    x += e.getX(i) / e.pointerCount
                    y += e.getY(i) / e.pointerCount
                }
                // With one finger, index 1 is clamped to 0, so dx, dy and span are all 0 and no
                // scaling happens. Example: fingers at (100,100) and (200,100) give centre
                // (150,100), span 100 and angle 0. Moving them to (80,100) and (220,100) gives
                // span 140, so a scale of 1.0 becomes 1.4 while the centre stays put.
                val dx = e.getX(1.coerceAtMost(e.pointerCount - 1)) - e.getX(0)
                val dy = e.getY(1.coerceAtMost(e.pointerCount - 1)) - e.getY(0)
                val span = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                val angle = Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toFloat()
                if (!pointersChanged) {
                    // The lastSpan > 0 check avoids dividing by zero when the previous two fingers
                    // shared one point.
                    if (e.pointerCount > 1 && lastSpan > 0f) {
                        // The new scale is clamped to 0.5..10, and the clamped value is the one
                        // the percent listener receives.
                        val scale = (view.scaleX * span / lastSpan).coerceIn(MIN_SCALE, MAX_SCALE)
                        view.scaleX = scale
                        view.scaleY = scale
                        percentListener?.onScale(scale)
                        if (isRotateEnabled) view.rotation += angle - lastAngle
                    }
                    if (isTranslateEnabled && (e.pointerCount > 1 || gestureControl == null)) {
                        view.translationX += x - lastX
                        view.translationY += y - lastY
                    }
                }
                pointersChanged = false
                lastX = x
                lastY = y
                lastSpan = span
                lastAngle = angle
            }
        }
        e.recycle()
        return true
    }

    companion object {
        private const val MIN_SCALE = 0.5f
        private const val MAX_SCALE = 10f
    }
}
