/*
 * Full-screen translucent dialog that shows doc_layout and closes on a tap on that view, on a
 * touch outside it or on back. show adds it to the activity's support fragment manager under the
 * tag BPTutDlg.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class TutorialDialog extends DialogFragment {

    public static void show(FragmentActivity activity) {
        TutorialDialog f = new TutorialDialog();
        f.show(activity.getSupportFragmentManager(),"BPTutDlg");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme gives a translucent window with no title bar, so the layout is shown without
        // dialog chrome.
        final Dialog dialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View preferencesView = inflater.inflate(R.layout.doc_layout,null);
        dialog.getWindow().setContentView(preferencesView);

        // The whole content view is the click target, so any tap inside it dismisses the dialog.
        preferencesView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();        }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
