/*
 * Lists the files in an SMB folder by extension using the jcifs client. findFiles returns null
 * when the URL is malformed, is not a directory or cannot be queried. Otherwise it returns the
 * canonical paths of the matches, grouped by extension in the order given.
 */
package com.nortalix.bsplayeran;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.Config;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SMB1Helper
{
    
  SMB1Helper()
  {
    
  }
  
  public void close()
  {
  }
  
  public String[] findFiles(String sUrl, String[] sFileTypes)
  {
    sUrl = BSPMisc.decodeSmbUrl(sUrl);
    
    List<String> mFiles = new ArrayList<String>();
    // A process-wide jcifs setting, applied on every call before the SmbFile is created.
    Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
    SmbFile mFile;
    
    boolean bOk = true;
    try
    {
      mFile = new SmbFile(sUrl);
      bOk = mFile.isDirectory();
    }
    catch( MalformedURLException e )
    {
      return null;
    }
    catch( SmbException e )
    {
      return null;
    }

    if( !bOk ) return null;

    for( String ft : sFileTypes )
    {
      String sFilter = "*." + ft;
      SmbFile[] mList;

      try
      {
        mList = mFile.listFiles(sFilter);
      }
      catch( SmbException e )
      {
        // A failing extension is skipped, so matches for the other extensions are still returned.
        continue;
      }

      if( mList == null ) continue;

      for( SmbFile bf : mList )
        mFiles.add(bf.getCanonicalPath());
    }

    String[] sListFiles = new String[mFiles.size()];
    mFiles.toArray(sListFiles);

    return sListFiles;
  }
  
}
