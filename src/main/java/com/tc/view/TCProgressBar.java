/*
 * Paints a light grey track and fills a blue share of it from the left in proportion to the stored
 * percentage.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat horizontal bar showing a percentage from 0 to 100.
 */
public class TCProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float percent;

	public TCProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(float percent) {
		// Clamped, so 150 draws as 100 and -5 as 0.
		this.percent = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(Color.rgb(0x2e, 0x9c, 0xdf));
		// A width of 200 at 25 percent fills 50 pixels.
		canvas.drawRect(0, 0, getWidth() * percent / 100, getHeight(), paint);
	}
}
