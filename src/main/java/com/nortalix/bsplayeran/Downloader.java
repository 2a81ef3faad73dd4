/*
 * Downloads a URL with HTTP GET on its own thread into a file or a memory buffer, reporting to an
 * optional Handler. start spawns the thread that executes run, whose messages carry their kind in
 * arg1: 3 for the start and for the content length, 1 for percent done, and 2 for the end, with
 * arg2 1 on failure or cancel and obj set to this Downloader.
 */
package com.nortalix.bsplayeran;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader implements Runnable {

  private Handler handler;
  /**
   * Volatile since cancel writes it from another thread while run polls it.
   */
  private volatile boolean cancelled = false;
  private File outputFile=null;
  private boolean successful=false, inMemory=false;
  private Thread thread=null;
  private String url, filePath;
  private int maxSize = Integer.MAX_VALUE - 1;
  private boolean finished = false;
  private String result;
  
  public Downloader(Handler handler, String url, File outputFile) 
  {
  this.url = url;
  this.outputFile = outputFile;
  this.handler=handler;
  }
  
  public void start(){  
  thread = new Thread(this);
  thread.start();
  }

  @Override
  public void run(){
  finished = false;
  
  if(handler != null) {
    Message m=handler.obtainMessage(0, 3, 0 /* start message */);
    handler.sendMessage(m);
  }
    
  boolean canceled = false;
  int totalSize=0, fileSize=0;
  try {
    URL urlObj = new URL(url);
    HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

    urlConnection.setReadTimeout(10000);
    urlConnection.setConnectTimeout(15000);
    urlConnection.setRequestMethod("GET");

    OutputStream outStream;
    if(inMemory) {
      outStream = new ByteArrayOutputStream(1024);
    }
    else{
      if(outputFile != null) 
        outStream=new FileOutputStream(outputFile);
      else
        outStream=new FileOutputStream(new File(filePath));
    }

    InputStream is = urlConnection.getInputStream();
    // -1 when the server sends no length, which suppresses the length and percent messages.
    fileSize=urlConnection.getContentLength();
    if(fileSize > 0 && handler != null) {
      Message m=handler.obtainMessage(0, 3, fileSize);
      handler.sendMessage(m);
    }
    
    byte[] buffer = new byte[1024];
    int bufferLength = 0;
    while ((bufferLength = is.read(buffer)) > 0) {
      outStream.write(buffer, 0, bufferLength);
      totalSize += bufferLength;
      if(fileSize > 0 && handler != null) {
        Message m = handler.obtainMessage();
        m.arg1 = 1;
        // E.g. 512 of 2048 bytes gives 25.
        m.arg2 = (int)(((double)totalSize/fileSize)*100.0);
        handler.sendMessage(m);
      }
      // Checked after each write, so a cancel or the size cap stops within one more 1024-byte
      // chunk.
      if(cancelled || totalSize>maxSize){  
        canceled = true;
        break;
      }
    }
    outStream.close();
    if(inMemory && !canceled) result = outStream.toString();
    urlConnection.disconnect();
    // A partial file is deleted only when the size cap ended the download.
    if(canceled && totalSize > maxSize && !inMemory){
      if(outputFile==null)
        new File(filePath).delete();
      else outputFile.delete();
    }  
  } catch(Exception e) {
    e.printStackTrace();
    // Any exception counts as cancelled, so the end message reports arg2 1.
    canceled = true;
  }

  finished = true;
  successful = !canceled;
  
  if(handler != null) {
    Message m = handler.obtainMessage();
    m.arg1 = 2;
    m.arg2 = canceled ? 1 : 0;
    m.obj = this;
    handler.sendMessage(m);
  }
  }

  public void cancel() 
  {
  cancelled = true;
  }
  
  public boolean isSuccessful(){
  return successful;
  }
  
}
