/*
 * Lets the user pick an hour, minute and second within the media length, and sends the chosen
 * position in milliseconds to the JumpListener. onCreate reads the current position and duration
 * from the arguments "milisecpos" and "milisecdur". onCreateDialog splits the position into picker
 * values. The layout's own OK button rebuilds the milliseconds and dismisses the dialog.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class JumpToDialog extends DialogFragment {
    private int positionMs;
    private int durationMs;
    private JumpListener listener;

    public interface JumpListener {
        public void onJump(int positionMs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument defaults to 0, and a duration of 0 limits the hour picker to 0
        // through 0.
        positionMs = getArguments().getInt("milisecpos", 0);
        durationMs = getArguments().getInt("milisecdur", 0);
    }

    public void setListener(JumpListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.jumpto, null);
        builder.setView(view);
        builder.setTitle(R.string.s_jump_to);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                dialog.dismiss();
            }
        });

        // Example: positionMs 3725000 gives secs 3725 and hours 1, which leaves 125 seconds, so
        // minutes is 2 and secs is 5.
        int secs = positionMs / 1000;
        int hours = secs / 3600;
        secs = secs - hours * 3600;
        int minutes = secs / 60;
        secs = secs % 60;
        // Only whole hours of the duration bound the hour picker, so 7199000 ms allows hours 0 to
        // 1.
        int dhours = ((durationMs / 1000) / 3600);

        NPicker nph = (NPicker) view.findViewById(R.id.nph);
        nph.setRange(0, dhours);
        nph.setCurrent(hours);
        NPicker npm = (NPicker) view.findViewById(R.id.npm);
        npm.setRange(0, 59);
        npm.setCurrent(minutes);
        NPicker nps = (NPicker) view.findViewById(R.id.nps);
        nps.setRange(0, 59);
        nps.setCurrent(secs);

        Button btnOK = (Button) view.findViewById(R.id.okbtn);
        btnOK.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                NPicker nph = (NPicker) view.findViewById(R.id.nph);
                NPicker npm = (NPicker) view.findViewById(R.id.npm);
                NPicker nps = (NPicker) view.findViewById(R.id.nps);
                // Rebuilds the position from the pickers, so 1:02:05 gives 3725 and then 3725000
                // ms. Any fraction of a second in the original position is lost.
                double secpos = nph.getCurrent() * 60 * 60 + npm.getCurrent() * 60 + nps.getCurrent();
                int milisecpos = ((int) secpos) * 1000;

                listener.onJump(milisecpos);
                // The OK button is a view inside the custom layout and not an alert button, so the
                // dialog has to be dismissed here.
                getDialog().dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
