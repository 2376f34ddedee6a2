/*
 * Stand-in for com.jauker.widget.BadgeView (a badge widget library), used because that library is
 * not served by Maven Central. A TextView showing small white text, centred, on a rounded badge
 * background set by setBackground(radius, colour).
 */
package com.jauker.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Arrays;

public class BadgeView extends TextView {

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(0xFFFFFFFF);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		int padding = dipToPixels(4);
		setPadding(padding, 0, padding, 0);
	}

	/**
	 * Rounded badge background.
	 *
	 * @param dipRadius corner radius in dip
	 * @param badgeColor fill colour
	 */
	public void setBackground(int dipRadius, int badgeColor) {
		float[] radii = new float[8];
		Arrays.fill(radii, dipToPixels(dipRadius));
		ShapeDrawable badge = new ShapeDrawable(new RoundRectShape(radii, null, null));
		badge.getPaint().setColor(badgeColor);
		setBackground(badge);
	}

	private int dipToPixels(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}
}
