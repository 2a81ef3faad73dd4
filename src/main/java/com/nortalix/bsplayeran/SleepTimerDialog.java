/*
 * Shows a time picker for a sleep timer and forwards the chosen time, or a cancel, to the
 * listeners passed to setCallbacks. setCallbacks must run before the dialog is created:
 * onCreateDialog reads hour and minute, and the listeners are called without null checks. On API
 * 16 to 20 the picker gets no callback; TrackingTimePickerDialog records each change and a custom
 * OK button reports the recorded values.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

public class SleepTimerDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	private TimePickerDialog.OnTimeSetListener timeSetListener;
	private DialogInterface.OnCancelListener cancelListener;
	/**
	 * Start values from setCallbacks, then overwritten with each picker change.
	 */
	private int hour;
	private int minute;
	
	public void setCallbacks(int hour, int minute, TimePickerDialog.OnTimeSetListener timeSetListener, DialogInterface.OnCancelListener cancelListener) {
		this.hour = hour;
		this.minute = minute;
		this.timeSetListener = timeSetListener;
		this.cancelListener = cancelListener;
	}
	
	@Override public Dialog onCreateDialog(Bundle arg0) {
		Context ctx = getActivity();
		TimePickerDialog dialog = new TrackingTimePickerDialog(
				ctx, isLegacyPicker() ? null : this, hour, minute, DateFormat.is24HourFormat(ctx));
		
		// On API 16 to 20 the OK button supplies the result, and the negative button has an empty
		// handler.
		if (isLegacyPicker()) {
			dialog.setButton(TimePickerDialog.BUTTON_POSITIVE, ctx.getString(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reports the last values recorded by onTimeChanged, with a null view.
						onTimeSet(null, hour, minute);
					}
				});
			
			dialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
				});
		}
		
		dialog.setMessage(getString(R.string.s_sleept));
		return dialog;
	}
	
	/**
	 * True only for SDK 16 through 20.
	 */
	private static boolean isLegacyPicker() {
		return Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21;
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		timeSetListener.onTimeSet(view, hour, minute);
	}
	
	@Override 
	public void onCancel(DialogInterface dialog) {
		cancelListener.onCancel(dialog);
	}
	
	private class TrackingTimePickerDialog extends TimePickerDialog {
		TrackingTimePickerDialog(Context context, OnTimeSetListener callBack,
				int hourOfDay, int minute, boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView);
		}
		
		/**
		 * Records every change so the OK button on API 16 to 20 can report the shown time.
		 */
		@Override public void onTimeChanged(TimePicker view, int hour, int minute) {
			SleepTimerDialog.this.hour = hour;
			SleepTimerDialog.this.minute = minute;
		}
	}
}
