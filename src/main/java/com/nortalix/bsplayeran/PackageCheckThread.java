/*
 * Background check that tells the given handler whether the com.bplayer.android package is
 * installed and its database file exists. run posts a single ACTION_602 message whose arg1 is 1
 * for yes and 0 for no.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class PackageCheckThread extends Thread
{
  private Handler handler;
  private Context context;
  private boolean cancelled;
  
  public PackageCheckThread(Handler h, Context c)
  {
    handler = h;
    context = c;    
    cancelled = false;
  }
  
  public void cancel()
  {
    cancelled = true;
    this.interrupt();
  }
  
  @Override
  public void run()
  {
    Context packageA = null;
    File database = null;
    
    try 
    {
      // NameNotFoundException leaves packageA null, so an absent package reports 0 without the
      // file being checked.
      packageA = BPApplication.getAppContext().createPackageContext("com.bplayer.android", 0);
    } catch (PackageManager.NameNotFoundException e) {
    }    
    
    if( packageA != null )
    {
      database = new File("/data/data/com.bplayer.android/databases/data");
    }
    
    Message message = handler.obtainMessage(AppConstants.ACTION_602);
    message.arg1 = database != null && database.exists() ? 1 : 0;
    handler.sendMessage(message);
  }
  
}
