/*
 * Shows the privacy policy from an HTML string resource in a scrollable view built in code, with
 * its links made tappable.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class bp_priv_pol extends Activity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
  super.onCreate(savedInstanceState);
  
  LinearLayout ll=new LinearLayout(this);
  ll.setOrientation(LinearLayout.VERTICAL);
  ll.setGravity(Gravity.CENTER_HORIZONTAL);
  
  int screenLayout = getResources().getConfiguration().screenLayout;
  // XLARGE screens get 18sp text, all others 14sp.
  boolean isTablet = ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                 == Configuration.SCREENLAYOUT_SIZE_XLARGE);

  ScrollView sv=new ScrollView(this);
  TextView tv=new TextView(this);
  tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (isTablet? 18 : 14));
  tv.setText(Html.fromHtml(getString(R.string.s_privpoltxt)));
  // Without LinkMovementMethod the links from Html.fromHtml would display but not respond to taps.
  tv.setMovementMethod(LinkMovementMethod.getInstance());
  tv.setPadding(4,10,4,2);
  sv.addView(tv);
  ll.addView(sv);
  
  setContentView(ll);
  }
}
