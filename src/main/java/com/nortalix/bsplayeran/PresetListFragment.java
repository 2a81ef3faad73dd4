/*
 * Lists the ratio presets stored in preference "prfcasprc" as a multiple-choice list, adds a new
 * "a:b" ratio through a dialog, and deletes the checked entries. Each change writes the
 * preference, reloads presets with loadPresets and rebuilds the adapter with refreshList. The add
 * and remove buttons are found by id in the host activity's layout.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresetListFragment extends ListFragment {
	/**
	 * Kept up to date by item clicks and reset after a removal; it enables the remove button.
	 */
	private int checkedCount = 0;
	private String[] presets = null;
	
	/**
	 * Returns null when the preference is missing or empty; otherwise entries are split on '*' or
	 * '#', so "4:3#21:9" gives ["4:3", "21:9"].
	 */
	public final static String[] loadPresets(Context context) {
		String fl = PreferenceManager.getDefaultSharedPreferences(context).getString("prfcasprc", null);
		if ( (fl == null) || fl.equals("") )
			return null;
		return fl.split("\\*|#");
	}
	
	private void refreshList() {
		int slen = (presets != null ? presets.length : 0);
		
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		
		for (int i = 0; i < slen; ++i) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("title", BSPMisc.getDisplayName(presets[i]));
			data.add(m);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_multiple_choice, new String[] {"title"}, new int[] {android.R.id.text1});
		setListAdapter(adapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		presets = loadPresets(getActivity());
		
		refreshList();

		final ListView listView = getListView();
		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click toggles the row's check, so the count follows the new state.
				if (listView.isItemChecked(position)) ++checkedCount;
				else --checkedCount;
			
				Button removeBtn = (Button) getActivity().findViewById(R.id.rmbtn);
				removeBtn.setEnabled(checkedCount > 0);
			}
		});
		
		Button btn = (Button) getActivity().findViewById(R.id.addbtn);

		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) { 
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

				dialog.setTitle(R.string.s_custom_ar);
				dialog.setMessage(R.string.s_ar_addt);
				
				final EditText text = new EditText(getActivity());
				dialog.setView(text);

				dialog.setPositiveButton(R.string.s_ok, new DialogInterface.OnClickListener() {

				    public void onClick(DialogInterface dlg, int btn) {
				    	String x = text.getText().toString();
				    	// Input needs exactly one colon and a ratio strictly between 0.1 and 16:
				    	// "16:9" gives 1.78 and is saved, "32:1" gives 32 and "1:20" gives 0.05
				    	// and both are rejected. Non-numeric parts are caught and dropped.
				    	String[] parts = x.split(":");
				    	if (parts.length != 2) return;
				    	boolean ok = false;
				    	try {
				    		Float p1 = Float.parseFloat(parts[0]);
				    		Float p2 = Float.parseFloat(parts[1]);
				    		if ( (p1 != 0.0f) && (p2 != 0.0f) && (p1 / p2) < 16.0f && (p1 / p2) > 0.1 ) {
				    			ok = true;
				    		}
				    	} catch ( NumberFormatException ex) { }
				    	
				        if (ok) {
				        	String fl = BSPMisc.getStringPref(getActivity(), "prfcasprc", "");
				        	// A '#' separator is added only when the stored string is longer than
				        	// one character.
				        	if ( fl.length() > 1 )
				        		fl += "#";
				        	fl += x;
				        	BSPMisc.setStringPref(getActivity(), "prfcasprc", fl);
				        	presets = loadPresets(getActivity());
				        	refreshList();
				        }
				    }
				});

				dialog.setNegativeButton(R.string.s_cancel,	new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dlg, int btn) { }
				});
				
				dialog.show();
			}
		});

		btn = (Button) getActivity().findViewById(R.id.rmbtn);
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				int len = listView.getAdapter().getCount();
				// Checked entries are blanked in place, then the remaining list is joined, saved
				// and loaded again.
				for(--len; len >= 0; --len) {
					// Walks from the last row down to 0; checked presets become empty strings
					// before joining.
					if (listView.isItemChecked(len)) presets[len] = "";
				}
				
				String fl = MediaFoldersFragment.joinFolders(presets);

				BSPMisc.setStringPref(getActivity(), "prfcasprc", fl);

				presets = loadPresets(getActivity());

				listView.setAdapter(null);
				refreshList();
				// Rows are rebuilt, so earlier check positions no longer apply and the count
				// restarts at zero.
				checkedCount = 0;
				updateRemoveButton();
			}
		});
		// Remove starts disabled until an item is checked.
		btn.setEnabled(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateRemoveButton();
	}
	
	/**
	 * Counts checked rows from the list itself instead of checkedCount; called on resume and after
	 * a removal.
	 */
	private void updateRemoveButton() {
		final ListView listView = getListView();
		int len = listView.getAdapter().getCount();
		
		int cnt = 0;
		
		for(--len; len >= 0; --len) {
			if (listView.isItemChecked(len)) ++cnt;
		}

		Button btn = (Button) getActivity().findViewById(R.id.rmbtn);
		btn.setEnabled(cnt > 0 && listView.getAdapter().getCount() > 0);
	}
}
