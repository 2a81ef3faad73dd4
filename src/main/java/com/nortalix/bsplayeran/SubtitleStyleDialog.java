/*
 * Dialog for picking a subtitle text size and colour, with a sample text that follows the choices;
 * pressing OK hands both to a TextStyleListener. onCreate reads the starting values from the
 * arg_color and arg_size arguments, so those must be set before the dialog is shown. setListener
 * must be called before OK is pressed. The colour picker and the seek bar write textColor and
 * textSize directly, and Cancel closes the dialog without calling the listener.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SubtitleStyleDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    private TextStyleListener listener;
    /**
     * The current choices; they start from the arguments and change with the picker and the seek
     * bar.
     */
    private int textColor, textSize;
    private TextView previewText;

    // Callback interface
    public interface TextStyleListener {
        void onStyleChosen(int newSize, int newColor);
    }

    public void setListener(TextStyleListener listener) {
        this.listener = listener;
        // Kept across a rotation, since the listener is not saved with the state.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used unchecked, so the fragment needs an arguments bundle; a missing key
        // reads as 0.
        textColor = getArguments().getInt("arg_color");
        textSize = getArguments().getInt("arg_size");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate preferences
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View preferencesView = inflater.inflate(R.layout.subprefl, null);
        BPColorPicker1 colorPicker = preferencesView.findViewById(R.id.subclrpick);
        colorPicker.setColorChangeListener(new BPColorPicker1.ColorChangeListener() {
            @Override
            public void onColorSelected(int selectedColor) {
                // Display selected color to the TextView
                textColor = selectedColor;
                previewText.setTextColor(textColor);
            }
        });
        previewText = preferencesView.findViewById(R.id.subsamtext);
        // Hidden, so the size override in its click handler below runs only if its visibility is
        // changed.
        CheckBox system = preferencesView.findViewById(R.id.subprefcb);
        system.setVisibility(View.GONE);
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        system.setVisibility(View.GONE);
        previewText.setText(getString(R.string.s_text_size) + " " + String.valueOf(textSize));
        previewText.setBackgroundColor(0xFFAAAAAA);
        system.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                if (cb.isChecked()) {
                    // Checked sets size 0 and unchecked sets 18; neither updates the seek bar or
                    // the preview.
                    textSize = 0;
                } else {
                    textSize = 18;
                }
            }
        });
        previewText.setTextColor(textColor);
        SeekBar seekBar = preferencesView.findViewById(R.id.subseekb);
        // The bar covers 0 to 64, which maps to sizes 8 to 72 through the offset of 8 used here
        // and in onProgressChanged; size 18, for example, sets progress 10.
        seekBar.setMax(64);
        seekBar.setProgress(textSize-8);
        seekBar.setOnSeekBarChangeListener(this);
        builder.setView(preferencesView)
                // Add action buttons
                .setMessage(R.string.s_choose_tsc)
                .setPositiveButton(R.string.s_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes the size and colour last written by the bar, the picker or the
                        // checkbox.
                        listener.onStyleChosen(textSize, textColor);
                    }
                })
                .setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SubtitleStyleDialog.this.getDialog().cancel();
                    }
                });
        seekBar.setEnabled(true);
        return builder.create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Inverse of the setProgress offset: progress 10 gives size 18, and the full 64 gives 72.
        textSize = progress + 8;
        previewText.setText(getString(R.string.s_text_size) + " " + String.valueOf(textSize));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
