/*
 * Builds a dialog that shows a media file's property text beside a thumbnail. The file path,
 * property text and cache key arrive as fragment arguments. If a cached JPEG named from the key
 * exists, a thumbnail task loads it into the image view; otherwise a generic icon is chosen from
 * the file's extension. On resume the window is stretched to the full screen width.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class FilePropertiesDialog extends androidx.fragment.app.DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
    	LayoutInflater inflater = getActivity().getLayoutInflater();

        View layout = inflater.inflate(R.layout.file_prop, null);
        builder.setView(layout);
        builder.setTitle(R.string.menu_media_prop);
        
        // The caller supplies all three keys; a cache key such as "abc" maps to icache_abc.jpg in
        // the cache directory.
        String mpath = getArguments().getString("g_gen_par1");
        String fprop = getArguments().getString("g_gen_par2");
        String cpath = getArguments().getString("g_gen_par3");
        
        String ext = BSPMisc.getFileExtension(mpath);
        ImageView iconv = (ImageView)layout.findViewById(R.id.fpropth);
        TextView propView = (TextView)layout.findViewById(R.id.fpropinfo);
        propView.setText(fprop);
        
        File cfile = new File(BSPMisc.getCachePath() + "/icache_" + cpath + ".jpg");
        
        if (cfile.exists()) {
        	// The task gets the image view and the cache file's absolute path, so the view is
        	// filled by the task rather than in this method.
        	ThumbnailTask thumbtask = new ThumbnailTask(iconv);
        	thumbtask.execute(cfile.getAbsolutePath());
        } else {
         	// No cached thumbnail: pick a generic icon by file extension
         	if (ext.length() == 0) {
         		iconv.setImageBitmap(BitmapUtils.fitWithBorder(BitmapUtils.unknownIcon));
         	} else
         	if (BSPMisc.videoExtensions.contains(ext)) {
         		iconv.setImageBitmap(BitmapUtils.fitWithBorder(BitmapUtils.videoIcon));
         	} else
         	if (BSPMisc.audioExtensions.contains(ext)) {
         		iconv.setImageBitmap(BitmapUtils.fitWithBorder(BitmapUtils.audioIcon));
         	} else
           	if ("srt,sub,ass,ssa,sub,txt".contains(ext)) {
         		iconv.setImageBitmap(BitmapUtils.fitWithBorder(BitmapUtils.subtitleIcon));
         	} else {
         		iconv.setImageBitmap(BitmapUtils.fitWithBorder(BitmapUtils.unknownIcon));
         	}
        }
         
        return builder.create();
    }

    @Override
    public void onResume() {
    	// Full width and content height replace the default dialog width, so long property text
    	// wraps less.
    	Window window = getDialog().getWindow();
    	window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	super.onResume();
     }
}
