/*
 * Base list fragment holding an integer mode, default 1, plus empty hooks for results, flag
 * changes and resets that subclasses may override.
 */
package com.nortalix.bsplayeran;

import android.os.Bundle;

public class BaseFragment extends androidx.fragment.app.ListFragment {
	
	protected int mode = 1; 
	
	public int getMode() {
		return mode;		
	}

	public int getModeFor(int m) {
		return mode;		
	}
	
	public void setMode(int newMode) {
		mode = newMode;
	}

	public void onResultReceived(int id, Bundle bundle) {
		
	}

	public void onFlagChanged(String name, boolean flag) {
		
	}
	
	public void onReset() {	
		
	}	
}
