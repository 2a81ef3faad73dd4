package com.nortalix.bsplayeran;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number picker: + button, the value, - button (layout npicker). A tap steps the value by one,
 * a long press repeats until NPickerButton reports the release; past either end of the range the
 * value wraps around to the other end.
 */
public class NPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
	private final Handler handler = new Handler();
	private final EditText text;
	private int start = 0;
	private int end = 0;
	private int current = 0;
	private boolean increment;
	private boolean decrement;

	/**
	 * Steps every 300 ms while a button is held. Once stopIncrement or stopDecrement clears the
	 * flag, the next run returns without posting again.
	 */
	private final Runnable repeater = new Runnable() {
		public void run() {
			if (increment) {
				changeCurrent(getCurrent() + 1);
			} else if (decrement) {
				changeCurrent(getCurrent() - 1);
			} else {
				return;
			}
			handler.postDelayed(this, 300);
		}
	};

	public NPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.npicker, this, true);
		text = (EditText) findViewById(R.id.npinput);
		for (int id : new int[] { R.id.increment, R.id.decrement }) {
			NPickerButton button = (NPickerButton) findViewById(id);
			button.setOnClickListener(this);
			button.setOnLongClickListener(this);
			button.setNumberPicker(this);
		}
		updateView();
	}

	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
		// A new range always resets the value to its start.
		current = start;
		updateView();
	}

	public void setCurrent(int current) {
		// The value is not clamped here; getCurrent clamps what the field shows on its next read.
		this.current = current;
		updateView();
	}

	/**
	 * A typed value counts once it parses, kept inside the range.
	 */
	public int getCurrent() {
		try {
			// Text that does not parse keeps the last value. In range 1-10, a typed 42 reads as 10
			// and -3 reads as 1.
			current = Math.max(start, Math.min(end, Integer.parseInt(text.getText().toString())));
		} catch (NumberFormatException e) {
		}
		return current;
	}

	public void stopIncrement() {
		increment = false;
	}

	public void stopDecrement() {
		decrement = false;
	}

	public void onClick(View v) {
		changeCurrent(getCurrent() + (v.getId() == R.id.increment ? 1 : -1));
	}

	public boolean onLongClick(View v) {
		increment = v.getId() == R.id.increment;
		// A long press on the decrement button is the only other case.
		decrement = !increment;
		handler.post(repeater);
		return true;
	}

	private void changeCurrent(int value) {
		// Wraps instead of stopping: in range 1-10, stepping up from 10 gives 1 and stepping down
		// from 1 gives 10.
		if (value > end) {
			value = start;
		} else if (value < start) {
			value = end;
		}
		current = value;
		updateView();
	}

	private void updateView() {
		text.setText(String.valueOf(current));
	}
}
