/*
 * Asks for a stream URL in a single-line field and passes the entered text, unchecked, to a
 * listener. If the clipboard's primary clip is plain text containing "://", that text is filled in
 * first. Cancel only closes the dialog.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AddUrlDialogFragment extends DialogFragment {

	
	/**
	 * Set through setListener before showing; when it is null, OK closes the dialog without
	 * reporting anything.
	 */
	private OnUrlEnteredListener listener;
		
    public void setListener(OnUrlEnteredListener listener) {
    	this.listener = listener;
    }    
	
	@Override
	public Dialog onCreateDialog(Bundle iState) {		 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.s_addurl);
		
		final EditText urlInput = new EditText(getActivity());
		urlInput.setSingleLine(true);															
		
		   ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		   if (null != clipboard) {
		       ClipDescription primaryClipDescription = clipboard.getPrimaryClipDescription();
		       if (null != primaryClipDescription) {
		    	   // Only plain-text clips are considered; any other MIME type leaves the field
		    	   // empty.
		    	   String mimeType = primaryClipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) 
		                   ? ClipDescription.MIMETYPE_TEXT_PLAIN
		                           : null;
		    	   if (mimeType != null) {
		    		               		            
		              ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);		             
		              CharSequence cs = item.getText();
		              if (cs != null) {
		            	  String csv = cs.toString();
		            	  if (csv.contains("://")) urlInput.setText(csv);
		              }		            
		           }		           		        	
		        }
		   }
		   
		builder.setView(urlInput);			
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				// The text is passed on as typed, which can be an empty string.
				String url = urlInput.getText().toString();				
				if (listener != null)
					listener.onUrlEntered(url);
			}
		});		
		builder.setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { ; }
		});				
		return builder.create();
	}
	
	public interface OnUrlEnteredListener {
    	void onUrlEntered(String url);
    }

	
}
