/*
 * Draws a needle meter that follows the recorder's loudness while mState is 1 and a MediaRecorder
 * is set. Each onDraw reads the peak since the previous frame and turns it into an angle. The
 * needle jumps up to that angle but sinks slowly, is painted over an offset shadow, and the next
 * frame is scheduled 70 ms later.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;

/**
 * A level meter: while recording (mState 1) its needle follows the recorder's loudest recent
 * sound, and falls back to rest otherwise.
 */
public class VUMeter extends View {

	private static final float	PIVOT_RADIUS		= 3.5F;
	private static final float	MIN_ANGLE			= (float) Math.PI / 8;
	private static final float	MAX_ANGLE			= (float) Math.PI * 7 / 8;
	private static final long	ANIMATION_INTERVAL	= 70;
	private static final float	MAX_AMPLITUDE		= 32768.0F;

	/** 0 idle, 1 recording, 2 paused or stopped. */
	public int					mState;

	private MediaRecorder		recorder;
	private float				currentAngle		= MIN_ANGLE;
	private final Paint			paint				= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint			shadow				= new Paint(Paint.ANTI_ALIAS_FLAG);

	public VUMeter(Context context) {
		super(context);
		init();
	}

	public VUMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(3);
		shadow.setStrokeWidth(3);
		shadow.setColor(Color.argb(60, 0, 0, 0));
	}

	public void setRecorder(MediaRecorder recorder) {
		this.recorder = recorder;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float angle = MIN_ANGLE;
		if (recorder != null && mState == 1) {
			// getMaxAmplitude gives the peak since its last call, so each frame sees only its own
			// interval; a peak of 16384 gives PI/8 + 6PI/8 * 0.5 = PI/2, which points the needle
			// straight up.
			angle += (MAX_ANGLE - MIN_ANGLE) * recorder.getMaxAmplitude() / MAX_AMPLITUDE;
		}
		// Rises at once, falls slowly, like a needle.
		if (angle > currentAngle) {
			currentAngle = angle;
		} else {
			// The needle sinks at most 0.18 rad per frame, so the full swing of about 2.36 rad
			// takes 14 frames, close to one second.
			currentAngle = Math.max(angle, currentAngle - 0.18F);
		}
		currentAngle = Math.min(MAX_ANGLE, currentAngle);

		float w = getWidth();
		float h = getHeight();
		float pivotX = w / 2;
		float pivotY = h - PIVOT_RADIUS - 10;
		float length = h * 4 / 5;
		float sin = (float) Math.sin(currentAngle);
		float cos = (float) Math.cos(currentAngle);
		// Angles run from the left: at MIN_ANGLE the tip sits low and to the left of the pivot,
		// and at MAX_ANGLE low and to the right.
		float x0 = pivotX - length * cos;
		float y0 = pivotY - length * sin;
		canvas.drawLine(x0 + 2, y0 + 2, pivotX + 2, pivotY + 2, shadow);
		canvas.drawCircle(pivotX + 2, pivotY + 2, PIVOT_RADIUS, shadow);
		canvas.drawLine(x0, y0, pivotX, pivotY, paint);
		canvas.drawCircle(pivotX, pivotY, PIVOT_RADIUS, paint);

		if (recorder != null) {
			postInvalidateDelayed(ANIMATION_INTERVAL);
		}
	}
}
