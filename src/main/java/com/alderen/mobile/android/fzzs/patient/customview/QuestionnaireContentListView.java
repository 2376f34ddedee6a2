/*
 * A deprecated ListView that runs just before each size change is applied. If a
 * QuestionnaireItemView child has focus, it copies that child's position, focusPosition and
 * focusSelection into its own public fields. If no child has focus, it resets all three fields to
 * -1.
 */
package com.alderen.mobile.android.fzzs.patient.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

@Deprecated
public class QuestionnaireContentListView extends ListView {

	/**
	 * These hold the focus state from the most recent size change. A value of -1 means no child
	 * had focus at that moment.
	 */
	public int position = -1;
	public int focusPosition = -1;
	public int focusSelection = -1;

	public QuestionnaireContentListView(Context context) {
		super(context);
	}

	public QuestionnaireContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuestionnaireContentListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The focused child is cast to QuestionnaireItemView, so a focused child of any other view
		// type throws ClassCastException here.
		QuestionnaireItemView focusView = ((QuestionnaireItemView) getFocusedChild());
		Log.d("focusView", String.valueOf(focusView));
		if (focusView != null) {
			position = focusView.position;
			focusPosition = focusView.focusPosition;
			focusSelection = focusView.focusSelection;
			Log.d("focusView", "tag: " + focusView.getTag());
			Log.d("focusView", String.valueOf(focusView.focusPosition));
			Log.d("focusView", String.valueOf(focusView.focusSelection));
		} else {
			position = -1;
			focusPosition = -1;
			focusSelection = -1;
		}
		// The saved values are read before super runs, so they reflect the focus as it was before
		// the new size is applied.
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
