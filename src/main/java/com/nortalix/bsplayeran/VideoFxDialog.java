/*
 * Dialog of video adjustments with four orientation checkboxes, labelled brightness, contrast, hue
 * and saturation seek bars, a Default button and a save checkbox, all reporting to an FxListener.
 * setup, setOrientationFlags and setEffectParams can run before the views exist. They store values
 * in fields, and the sync methods push those values into the widgets only once onCreateDialog has
 * found them. A seek bar move updates effectParams and sends the bar's id with the new value; a
 * checkbox toggle sends the box's id and state; dismissing sends the save checkbox state.
 */
package com.nortalix.bsplayeran;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class VideoFxDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private CheckBox rotate90cwBox;
    private CheckBox rotate90ccwBox;
    private CheckBox flipHorizontalBox;
    private CheckBox flipVerticalBox;
    private CheckBox saveCheckBox;
    private boolean flipVertical;
    private boolean flipHorizontal;
    private boolean rotate90ccw;
    private boolean rotate90cw;
    private SeekBar brightnessBar;
    private SeekBar contrastBar;
    private SeekBar hueBar;
    private SeekBar saturationBar;
    private TextView brightnessLabel;
    private TextView contrastLabel;
    private TextView saturationLabel;
    private TextView hueLabel;
    /**
     * True while syncCheckBoxes sets the boxes, so onCheckedChanged does not report those changes
     * as user toggles.
     */
    private boolean updatingUi = false;
    /**
     * Local copy of the effect values; setEffectParams copies fields into it rather than keeping
     * the caller's object.
     */
    private BPBaseEngine.BPVideoPAI effectParams = new BPBaseEngine.BPVideoPAI();
    private FxListener listener;
    /**
     * Starting state of the save checkbox, supplied by setup.
     */
    private boolean saveChecked;

    public interface FxListener {
        void onEffectChanged(int id, int value);
        void onCheckToggled(int id, boolean state);
        void onSaveChoice(boolean saveInTree);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate the custom dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.bpvideofx, null);
        builder.setView(rootView);
        Dialog dialog = builder.create();

        // Set transparent window background
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Clear dim behind flag
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Initialize Checkboxes
        flipHorizontalBox = rootView.findViewById(R.id.videofx_fliph);
        flipHorizontalBox.setOnCheckedChangeListener(this);

        flipVerticalBox = rootView.findViewById(R.id.videofx_flipv);
        flipVerticalBox.setOnCheckedChangeListener(this);

        rotate90ccwBox = rootView.findViewById(R.id.videofx_rot90ccw);
        rotate90ccwBox.setOnCheckedChangeListener(this);

        rotate90cwBox = rootView.findViewById(R.id.videofx_rot90cw);
        rotate90cwBox.setOnCheckedChangeListener(this);

        // Runs after all four listeners are set; updatingUi keeps these starting states from
        // reaching the listener.
        syncCheckBoxes();

        // Initialize SeekBars
        brightnessBar = rootView.findViewById(R.id.videofx_bri);
        // Brightness is stored as -100 to 100 and shown on a 0 to 200 bar with an offset of 100.
        brightnessBar.setMax(200);
        brightnessBar.setOnSeekBarChangeListener(this);

        contrastBar = rootView.findViewById(R.id.videofx_con);
        // Contrast maps directly to progress; onProgressChanged keeps the stored value at 20 or
        // more.
        contrastBar.setMax(200);
        contrastBar.setOnSeekBarChangeListener(this);

        hueBar = rootView.findViewById(R.id.videofx_hue);
        // Hue is stored as -180 to 180 and shown on a 0 to 360 bar.
        hueBar.setMax(360);
        hueBar.setOnSeekBarChangeListener(this);

        saturationBar = rootView.findViewById(R.id.videofx_sat);
        saturationBar.setMax(200);
        saturationBar.setOnSeekBarChangeListener(this);

        brightnessLabel = rootView.findViewById(R.id.videofx_bril);
        contrastLabel = rootView.findViewById(R.id.videofx_conl);
        hueLabel = rootView.findViewById(R.id.videofx_huel);
        saturationLabel = rootView.findViewById(R.id.videofx_satl);

        saveCheckBox = rootView.findViewById(R.id.video_fx_sav);
        // Uses the value from setup, so setup must run before the dialog is created for the value
        // to show.
        saveCheckBox.setChecked(saveChecked);

        // Set default action for the "Default" button
        Button defaultButton = rootView.findViewById(R.id.video_fx_def);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // syncSeekBars sets the bars without fromUser, so onProgressChanged ignores them;
                // the listener instead gets a single event with id 0 and value 0.
                effectParams.bri = 0;
                effectParams.con = 100;
                effectParams.hue = 0;
                effectParams.sat = 100;
                syncSeekBars();
                updateLabels();
                listener.onEffectChanged(0, 0);
            }
        });

        // Initialize UI with current settings
        syncSeekBars();
        updateLabels();

        return dialog;
    }

    public void setup(boolean savedChecked, FxListener listener) {
        this.listener = listener;
        this.saveChecked = savedChecked;
    }

    /**
     * Can be called before or after the dialog exists; before, syncCheckBoxes does nothing and
     * onCreateDialog applies the flags later.
     */
    public void setOrientationFlags(boolean flipVertical, boolean flipHorizontal, boolean rotate90ccw, boolean rotate90cw) {
        this.flipVertical = flipVertical;
        this.flipHorizontal = flipHorizontal;
        this.rotate90ccw = rotate90ccw;
        this.rotate90cw = rotate90cw;
        syncCheckBoxes();
    }

    private void syncCheckBoxes() {
        // The null check covers calls made before onCreateDialog, and the updatingUi check stops
        // re-entry.
        if (flipHorizontalBox != null && !updatingUi) {
            updatingUi = true;
            flipHorizontalBox.setChecked(flipHorizontal);
            flipVerticalBox.setChecked(flipVertical);
            rotate90ccwBox.setChecked(rotate90ccw);
            rotate90cwBox.setChecked(rotate90cw);
            updatingUi = false;
        }
    }

    /**
     * Only the bars are updated here; the labels change on the next user move or Default press.
     */
    public void setEffectParams(BPBaseEngine.BPVideoPAI params) {
        effectParams.bri = params.bri;
        effectParams.con = params.con;
        effectParams.hue = params.hue;
        effectParams.sat = params.sat;
        syncSeekBars();
    }

    private void syncSeekBars() {
        if (brightnessBar == null) return;

        // Example: bri -30 gives progress 70, and hue 90 gives progress 270.
        brightnessBar.setProgress(effectParams.bri + 100);
        contrastBar.setProgress(effectParams.con);
        hueBar.setProgress(effectParams.hue + 180);
        saturationBar.setProgress(effectParams.sat);
    }

    @SuppressLint("DefaultLocale")
    private void updateLabels() {
        if (brightnessLabel == null) return;

        brightnessLabel.setText(String.valueOf(effectParams.bri));
        // Contrast and saturation show as factors, so 150 becomes 1.50, using the default locale's
        // decimal mark.
        contrastLabel.setText(String.format("%.2f", effectParams.con / 100f));
        hueLabel.setText(String.valueOf(effectParams.hue));
        saturationLabel.setText(String.format("%.2f", effectParams.sat / 100f));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (updatingUi) return;
        // Reports the checkbox's view id, so the listener maps ids to effects.
        listener.onCheckToggled(buttonView.getId(), isChecked);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set in code by syncSeekBars arrives with fromUser false and is not reported.
        if (!fromUser) return;

        int seekBarId = seekBar.getId();
        switch (seekBarId) {
            case R.id.videofx_bri:
                // Example: the brightness bar at 130 stores and reports 30.
                effectParams.bri = progress - 100;
                progress = effectParams.bri;
                break;
            case R.id.videofx_con:
                // Progress below 20 is raised to 20 in the stored and reported value, while the
                // bar itself stays where the user left it.
                effectParams.con = (progress < 20) ? 20 : progress;
                progress = effectParams.con;
                break;
            case R.id.videofx_hue:
                effectParams.hue = progress - 180;
                progress = effectParams.hue;
                break;
            case R.id.videofx_sat:
                // Saturation has no offset, so progress is reported unchanged.
                effectParams.sat = progress;
                break;
        }
        // Sends the seek bar's view id with the converted value, e.g. hue bar at 200 sends 20.
        listener.onEffectChanged(seekBarId, progress);
        updateLabels();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports the save checkbox state each time the dialog is dismissed.
        listener.onSaveChoice(saveCheckBox.isChecked());
        super.onDismiss(dialog);
    }
}
