/*
 * Shows a small on-screen option panel with decrease and increase buttons, a seek bar and a value
 * label. Every press or user seek goes to one click listener, which tells them apart by the view
 * it receives. A Handler drives two timed actions: message 1 repeats a held button's click and
 * message 2 dismisses the panel. showOn schedules the first dismissal, each touch cancels it and
 * each release or seek reschedules it, so the panel stays up while in use. setListeners must be
 * called before showOn, and updateProgress keeps the value and label so a dialog built later shows
 * them.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class OsdOptionDialog extends DialogFragment {
    private android.view.View.OnClickListener clickListener = null;
    private android.content.DialogInterface.OnDismissListener dismissListener = null;
    private int progress = 0;
    private int maxProgress = 100;
    private int autoDismissDelay = 0;
    private int textMinEms = 3;
    private String label = null;

    /**
     * Bound to the looper of the thread that creates the fragment, so messages run on that thread.
     * The view travels in message.obj so repeats go to the same button.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
           if (message.what == 1) {
               // repeat the click while the button is held
               clickListener.onClick((View)message.obj);
               // Reposts itself every 100 ms until removed. Holding a button for about one second
               // gives a click at once, the next after 500 ms, then one every 100 ms, about six in
               // all.
               Message msg = handler.obtainMessage(message.what, message.arg1, message.arg2, message.obj);
               handler.sendMessageDelayed(msg, 100L);
           } else
           if (message.what == 2) {
               if ((OsdOptionDialog.this != null) && OsdOptionDialog.this.isAdded()) {
                   if (!OsdOptionDialog.this.isRemoving()) {
                       OsdOptionDialog.this.dismiss();
                   }
               }
           }
        }
    };

    private int titleResId;

    /**
     * The title id is stored and applied when the dialog is built.
     */
    public static OsdOptionDialog newInstance(androidx.fragment.app.FragmentActivity activity, int titleResId) {
        OsdOptionDialog dialog = new OsdOptionDialog();
        dialog.setTitleResId(titleResId);
        return(dialog);
    }

    public void showOn(androidx.fragment.app.FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "BSPOSDOptDialog");
        // The first dismissal comes after 5.5 s, and 3.5 s is kept as the delay used after each
        // release or seek.
        scheduleAutoDismiss(5500,3500);
    }

    private void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    private void scheduleAutoDismiss(int firstDelay, int autoDismissDelay) {
        this.autoDismissDelay = autoDismissDelay;
        Message msg = handler.obtainMessage(2, 0, 0);
        handler.sendMessageDelayed(msg, firstDelay);
    }

    /**
     * Null arguments keep the listeners set earlier.
     */
    public void setListeners(android.view.View.OnClickListener listener, android.content.DialogInterface.OnDismissListener dismissListener) {
        if (listener != null) {
            clickListener = listener;
        }

        if (dismissListener != null) {
            this.dismissListener = dismissListener;
        }
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setTextMinEms(int minEms) {
        this.textMinEms = minEms;
    }

    @Override
    public void onCancel (android.content.DialogInterface dialog) {
        if (autoDismissDelay != 0) {
            handler.removeMessages(2);
        }
        // The listener hears of the close once, from onDismiss, which follows.
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss (android.content.DialogInterface dialog) {
        // Pending auto-dismiss messages are dropped so none fires after the dialog is gone.
        if (autoDismissDelay != 0) {
            handler.removeMessages(2);
        }
        // A button held while the dialog closes stops repeating.
        handler.removeMessages(1);
        dismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A translucent window without a title, wrapping its content and centred; touching outside
        // cancels it.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View theView = inflater.inflate(R.layout.optdlg, null);
        dialog.getWindow().setContentView(theView);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // The click fires at once on touch-down. Returning true for down and up
                        // consumes the events, so the button's own click handling does not add a
                        // second click on release.
                        clickListener.onClick(v);
                        Message msg = handler.obtainMessage(1, v.getId(), 0, v);
                        // Repeating starts only after a 500 ms hold, and the dismiss timer is
                        // paused while the button is down.
                        handler.sendMessageDelayed(msg, 500L);
                        if (autoDismissDelay != 0) handler.removeMessages(2);
                        v.setPressed(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release, a second finger's release or cancel stops the repeats and
                        // restarts the dismiss countdown with autoDismissDelay.
                        handler.removeMessages(1);
                        if (autoDismissDelay != 0) {
                            msg = handler.obtainMessage(2, 0, 0);
                            handler.sendMessageDelayed(msg, autoDismissDelay);
                        }
                        v.setPressed(false);
                        return true;
                }
                return false;
            }
        };

        ImageButton decButton = (ImageButton)theView.findViewById(R.id.odecval);
        decButton.setOnClickListener(clickListener);
        decButton.setOnTouchListener(touchListener);

        ImageButton incButton = (ImageButton)theView.findViewById(R.id.oincval);
        incButton.setOnClickListener(clickListener);
        incButton.setOnTouchListener(touchListener);

        if (titleResId != 0) {
            TextView optTitle = (TextView)theView.findViewById(R.id.otitle);
            optTitle.setText(titleResId);
        }

        SeekBar progressBar = (SeekBar)theView.findViewById(R.id.opgbar);

        if (progressBar != null) {
            progressBar.setMax(maxProgress);
            progressBar.setProgress(progress);

            if (label == null) {
                setLabel(String.valueOf(progress) + "%");
            } else {
                setLabel(label);
            }

            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count, so the setProgress call in updateProgress neither
                    // calls the listener nor resets the timer.
                    if (fromUser) {
                        handler.removeMessages(2);
                        if (autoDismissDelay != 0) {
                            Message msg = handler.obtainMessage(2, 0, 0);
                            handler.sendMessageDelayed(msg, autoDismissDelay);
                        }
                        clickListener.onClick(seekBar);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // With no label set, the value shows as a percentage, e.g. progress 42 gives "42%". The
        // minimum width in ems keeps the text from jumping as the digit count changes.
        TextView valTitle = (TextView)theView.findViewById(R.id.ovaltitle);
        if (label == null) {
            valTitle.setText(String.valueOf(progress) + "%");
        } else {
            valTitle.setText(label);
        }
        valTitle.setMinEms(textMinEms);

        return dialog;
    }

    private void setLabel(String label) {
        Dialog dialog = getDialog();
        if (dialog == null) return;
        TextView labelTextView = (TextView)dialog.findViewById(R.id.ovaltitle);
        if (labelTextView != null) {
            labelTextView.setText(label);
        }
    }

    /**
     * Stores the value and label for a dialog built later, and updates the live seek bar and label
     * when the dialog exists. A null label shows the progress percentage instead.
     */
    public void updateProgress(int progress, String label) {
        this.progress = progress;
        Dialog dialog = getDialog();

        if (dialog != null) {
            SeekBar progressBar = (SeekBar) dialog.findViewById(R.id.opgbar);
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }

        if (label == null) {
            setLabel(String.valueOf(this.progress) + "%");
        } else {
            setLabel(label);
        }

        this.label = label;
     }

}
