/*
 * Image button that tells its NPicker to stop a repeating increment or decrement when the user
 * lets go of it by touch, by trackball, or with the center or Enter key. The view id picks which
 * one stops, so the button must carry the increment or decrement id. setNumberPicker must be
 * called before any release arrives.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class NPickerButton extends ImageButton {

	private NPicker picker;

	public NPickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NPickerButton(Context context) {
		super(context);
	}

	public void setNumberPicker(NPicker newPicker) {
		NPickerButton.this.picker = newPicker;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		checkRelease(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		checkRelease(event);
		return super.onTrackballEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Both key codes reach the same call; other keys go straight to the superclass.
			notifyPicker();
		}
		return super.onKeyUp(keyCode, event);
	}

	private void notifyPicker() {
		if (R.id.increment == getId()) {
			picker.stopIncrement();
		} else if (R.id.decrement == getId()) {
			picker.stopDecrement();
		}
	}

	private void checkRelease(MotionEvent event) {
		final int action = event.getAction();
		// CANCEL counts as a release so that an aborted gesture still stops the repeat.
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			notifyPicker();
		}
	}
}
