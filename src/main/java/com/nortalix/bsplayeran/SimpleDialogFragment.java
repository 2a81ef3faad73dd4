package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.os.Bundle;

public class SimpleDialogFragment extends androidx.fragment.app.b_2
{
	private BSPMisc.SortListener listener = null;
	
	public void setListener(BSPMisc.SortListener listener)	
	{
		this.listener = listener;
	}
	
	@Override
	public Dialog c(Bundle savedInstanceState)
	{
		Bundle args = l();
		return BSPMisc.showSortDialog(q(), listener, args.getInt("sdlgmt", 0));
	}
}
