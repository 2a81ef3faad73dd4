/*
 * Shows the sort dialog built by BSPMisc.showSortDialog, using the listener set beforehand and the
 * sdlgmt argument (default 0); arguments must be supplied before showing.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.os.Bundle;

public class SimpleDialogFragment extends androidx.fragment.app.DialogFragment
{
	private BSPMisc.SortListener listener = null;
	
	public void setListener(BSPMisc.SortListener listener)	
	{
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		return BSPMisc.showSortDialog(getActivity(), listener, args.getInt("sdlgmt", 0));
	}
}
