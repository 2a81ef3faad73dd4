/*
 * Shows an About screen built entirely in code: the app logo, a heading with the version string,
 * and scrolling HTML text. That text is the about resource plus library credits with clickable
 * links. Text sizes are larger on extra-large screens.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class bsp_about extends Activity {
    LinearLayout rootLayout;
        
    @Override    
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_bplogo);
        logo.setAdjustViewBounds(true);
        logo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        logo.setPadding(0,5,0,5);
        rootLayout.addView(logo);
        
        TextView toptext = new TextView(this);
        
        int screenLayout = 0;
        boolean isTabletScreenLayout = false;
        // SCREENLAYOUT_SIZE_XLARGE exists from API level 9 on; older devices are treated as
        // non-tablet.
        if (Build.VERSION.SDK_INT >= 9) {
        	screenLayout = getResources().getConfiguration().screenLayout;
        	isTabletScreenLayout = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }
        
        // Extra-large screens get a 19 sp heading and 18 sp body text; other screens get 15 and
        // 14.
        toptext.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTabletScreenLayout ? 19 : 15);        
        String mver = BSPMisc.getVersionString();
        toptext.setText(getString(R.string.s_bplayern_doc) + " " + mver);
        toptext.setPadding(0,12,0,15);
        rootLayout.addView(toptext);
        
              
        ScrollView scroll = new ScrollView(this);
        TextView contents = new TextView(this);
        contents.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTabletScreenLayout ? 18 : 14);
        String text = getString(R.string.s_about_doc);
        // The about resource is parsed as HTML together with these lines, so markup in it is
        // rendered.
        text += "<p>External libraries used:<br>";
        text += "<a href=\"http://ffmpeg.org\">FFmpeg</a> licensed under the <a href=\"http://www.gnu.org/licenses/old-licenses/lgpl-2.1.html\">LGPLv2.1</a> and its source can be downloaded <a href=\"http://www.mediaapp.example/android/source/\">here</a>.<br>";
        text += "<a href=\"http://www.surina.net/soundtouch/\">SoundTouch</a> licensed under the <a href=\"http://www.gnu.org/licenses/lgpl-2.1.txt\">LGPLv2.1</a><br>";
        text += "<a href=\"http://jcifs.samba.org\">JCIFS</a> licensed under the <a href=\"http://www.gnu.org/licenses/lgpl-2.1.txt\">LGPLv2.1</a></p>";
                            
        String ccs = text;
        contents.setText(Html.fromHtml(ccs));
        // Without LinkMovementMethod the anchors would be shown but would not respond to taps.
        contents.setMovementMethod(LinkMovementMethod.getInstance());
        contents.setPadding(0,10,0,0);
        scroll.addView(contents);
        // Only this TextView scrolls; the logo and heading stay fixed above it.
        rootLayout.addView(scroll);
        setContentView(rootLayout);        
    }
    

    /**
     * Only delegates, so Back finishes the activity in the default way.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
}
