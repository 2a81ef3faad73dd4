package com.nortalix.bsplayeran;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Keeps one identifier per install in a private file, cached in memory after the first read.
 */
public class InstallIdentifier {
    private static String id;

    /*
     * Single instance method to get the
     * unique identifier for this install
     * which also writes the identifier to
     * a file to remember it between runs
     */
    public synchronized static String getInstallId(Context c)
    {
        // The first call creates the file with a random UUID if missing; any I/O failure falls
        // back to a fixed id, which is cached too.
        if (id == null) {
          File InstallFile = new File(c.getFilesDir(), "BSPINSTALLF");
          try {
              if (!InstallFile.exists())
                  writeRandomId(InstallFile);
              id = readIdFile(InstallFile);
          } catch (Exception e) {
              id = "72893728913912";
          }
        }
        return id;
    }

    public synchronized static String setInstallId(Context c, String newid)
    {
        File InstallFile = new File(c.getFilesDir(), "BSPINSTALLF");
        try {
            writeIdFile(InstallFile, newid);
            // Reading back after writing makes the cache hold exactly what the file holds.
            id = readIdFile(InstallFile);
        } catch(Exception e){
            id = "72893728913912";
        }
        return id;
    }
    
    public synchronized static void clearCache()
    {
        // The next getInstallId rereads the file.
        id = null;
    }
    
    /**
     * Read the id from the specified file
     *
     * @param InstallFile The file from which we will
     * read the identifier
     * @return The identifier from the file
     * @throws IOException From the call to read data from the file
     */
    private static String readIdFile(File InstallFile) throws IOException {
        RandomAccessFile f = new RandomAccessFile(InstallFile, "r");
        // The whole file is read as the id; the cast limits it to int-sized files.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * Writes a random identifier to the specified file
     *
     * @param InstallFile The file to which we will write
     * a unique identifier 
     * @throws IOException From the call to write data to the file
     */
    private static void writeRandomId(File InstallFile) throws IOException 
    {
        FileOutputStream out = new FileOutputStream(InstallFile);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
        
    private static void writeIdFile(File InstallFile, String id) throws IOException 
    {
        FileOutputStream out = new FileOutputStream(InstallFile);
        out.write(id.getBytes());
        out.close();
    }
        
    /**
     * Hashes device id plus Android ID; when both are unavailable the cached install id is hashed
     * instead.
     */
    public static String getDeviceHash(Context c) 
    {
        String deviceHash,androidId;
        TelephonyManager tm=(TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm!=null){
          deviceHash=null;
          try{
            deviceHash=tm.getDeviceId();
          }catch(Exception e){}
        }
        else deviceHash="1111";
        if(deviceHash==null) deviceHash="1111";
        androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // That Android ID value is treated as unusable and replaced like a missing one.
        if (androidId == null || androidId.equals("9774d56d682e549c")) androidId="8364564";
        if(deviceHash.equals("1111") && androidId.equals("8364564")){
          // id is only set after getInstallId or setInstallId has run.
          return BSPMisc.sha1(id);
        }
        return BSPMisc.sha1(deviceHash + androidId);
    }
    
}
