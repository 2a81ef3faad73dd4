package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.net.URI;
import java.net.URISyntaxException;

public class AddHostDialogFragment extends DialogFragment {
	
	
	/**
	 * Stores the caller's bundle as the arguments; onCreateDialog and the save handler read smb_uri,
	 * smb_name, username, password and hostpos from it.
	 */
	public static AddHostDialogFragment newInstance(Bundle args) {
		AddHostDialogFragment frag = new AddHostDialogFragment();		
		frag.setArguments(args);
		return frag;
	}	
	
	

		
	/**
	 * Save casts getTargetFragment() to SmbBrowserFragment, so one must be set before showing; any
	 * bundle key that is missing shows as an empty field.
	 */
	@Override
	public Dialog onCreateDialog(Bundle iState) {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // On pre-Honeycomb devices with the light theme, the builder is asked for the inverted
	    // dialog background.
	    if (ThemeConfig.lightTheme == true && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		builder.setInverseBackgroundForced(true);	    
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View layout = inflater.inflate(R.layout.add_host,
	                                   (ViewGroup) getActivity().findViewById(R.id.layout_root));
	    builder.setView(layout);
	    
	    final TextView uriView = (TextView) layout.findViewById(R.id.servern);
	    final TextView nameView = (TextView) layout.findViewById(R.id.serverdn);
	    final TextView userView = (TextView) layout.findViewById(R.id.usern);
	    final TextView passView = (TextView) layout.findViewById(R.id.passwd);
	        
	    String pstr_smb_uri = getArguments().getString("smb_uri");
	    String pstr_smb_name = getArguments().getString("smb_name");
	    String pstr_username = getArguments().getString("username");
	    String pstr_password = getArguments().getString("password");
	    // Stored usernames use ";" between domain and user, and the field shows "/" instead, e.g.
	    // "dom;bob" is shown as "dom/bob".
	    if (pstr_username != null) pstr_username = pstr_username.replace(";", "/");
	    
	    uriView.setText(pstr_smb_uri != null ? pstr_smb_uri : "");
	    nameView.setText(pstr_smb_name != null ? pstr_smb_name : "");
	    userView.setText(pstr_username != null ? pstr_username : "");
	    passView.setText(pstr_password != null ? pstr_password: "");	    
	    
	    builder.setPositiveButton(R.string.s_save, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        
	        	String hn = uriView.getText().toString().replaceAll("(?i)smb://", ""); 
 	        	boolean hndok = false;
	        	
	        	try {
					URI u = new URI("http://" + hn);
					hndok = u.getHost() != null ? true : false;
				} catch (URISyntaxException e) { hndok = false; }
	        	
	        	if (hndok == false) { 	        		
	        		Toast.makeText(getActivity(), R.string.s_invalid_host, Toast.LENGTH_SHORT).show();
	        		return;
	        	}	        	
	        		        	
	        	String passwd = passView.getText().toString();
	        	String username = userView.getText().toString();
	        	if (username != null) username = username.replace("/", ";");
	        	String servname = nameView.getText().toString();
	        	
	        	
	        	// build smb uri
	        	// login info + host  	        	
	        	String _mpath = username + ":";
	        	_mpath += passwd;
	        	_mpath += "@";
	        	_mpath += uriView.getText();
	        	if (_mpath.endsWith("/") == false) _mpath += "/";
	        	_mpath = _mpath.replaceAll("(?i)smb://", ""); // strip smb:// if exists
	        	_mpath = "smb://" + _mpath; // re-add smb://
	        	
	        	// verify
	        	BSPMisc.SmbUrl urspecs = new BSPMisc.SmbUrl(_mpath);
	        	// The URI is round-tripped through BSPMisc.SmbUrl, so the saved string is whatever
	        	// toUrl rebuilds from the parsed parts.
	        	_mpath = urspecs.toUrl();
	        	boolean f_invhor = false;
	        	// An empty address field is rejected here, after the URI has already been built.
	        	if (uriView.getText().length() > 0) f_invhor = true;
	        	if (f_invhor == false) {
	        		Toast.makeText(AddHostDialogFragment.this.getActivity(), R.string.s_invalid_host, Toast.LENGTH_SHORT).show(); return;
	        	}
	        	
	        	Bundle args = new Bundle();
				args.putString("smb_uri", _mpath != null ? _mpath : "");
				args.putString("smb_name", servname != null ? servname : "");
				// hostpos is passed through unchanged, and is -1 when the caller supplied none.
				args.putInt("hostpos", getArguments().getInt("hostpos", -1));
				((SmbBrowserFragment)getTargetFragment()).applyHostEdit(args);						
	        }
	    });
	        	    
	    return builder.create();
    }
	
}
