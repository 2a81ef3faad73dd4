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

/**
 * Dialog fragment showing a file's properties text and a thumbnail, read from arguments
 * "g_gen_par1" (media path), "g_gen_par2" (text) and "g_gen_par3" (cache key).
 */
public class FilePropertiesDialog extends androidx.fragment.app.b {

    @Override
    public Dialog c(Bundle savedInstanceState) {
    	androidx.appcompat.app.c.a builder = new androidx.appcompat.app.c.a(q());
    	LayoutInflater inflater = q().getLayoutInflater();

        View layout = inflater.inflate(R.layout.file_prop, null);
        builder.b(layout);
        builder.a(R.string.menu_media_prop);
        
        String mpath = l().getString("g_gen_par1");
        String fprop = l().getString("g_gen_par2");
        String cpath = l().getString("g_gen_par3");
        
        String ext = BSPMisc.getFileExtension(mpath);
        ImageView iconv = (ImageView)layout.findViewById(R.id.fpropth);
        TextView propView = (TextView)layout.findViewById(R.id.fpropinfo);
        propView.setText(fprop);
        
        // The cached thumbnail name is built from the cache key, e.g. key "42" gives
        // "<cache>/icache_42.jpg".
        File cfile = new File(BSPMisc.getCachePath() + "/icache_" + cpath + ".jpg");
        
        if (cfile.exists()) {
        	// Decoding runs in a task so the image is filled in after the dialog is built.
        	ThumbnailTask thumbtask = new ThumbnailTask(iconv);
        	thumbtask.execute(cfile.getAbsolutePath());
        } else {
         	// No cached thumbnail: pick a generic icon by file extension
         	if (ext.length() == 0) {
         		iconv.setImageBitmap(BitmapUtils.getIconBitmap(BitmapUtils.unknownIcon));
         	} else
         	if (BSPMisc.extraText.contains(ext)) {
         		iconv.setImageBitmap(BitmapUtils.getIconBitmap(BitmapUtils.videoIcon));
         	} else
         	if (BSPMisc.extraLabel.contains(ext)) {
         		iconv.setImageBitmap(BitmapUtils.getIconBitmap(BitmapUtils.audioIcon));
         	} else
           	if ("srt,sub,ass,ssa,sub,txt".contains(ext)) {
         		iconv.setImageBitmap(BitmapUtils.getIconBitmap(BitmapUtils.subtitleIcon));
         	} else {
         		iconv.setImageBitmap(BitmapUtils.getIconBitmap(BitmapUtils.unknownIcon));
         	}
        }
         
        return builder.b();
    }

    @Override
    public void H() {
    	Window window = d().getWindow();
    	window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	super.H();
     }
}
