/*
 * Keeps one smbj connection, session and disk share open, reusing them while requests name the
 * same user, host and share, and replacing them otherwise. connect records its outcome in failed
 * and status, which getShare, openFile and findFiles check before touching diskShare. A helper
 * built around a share supplied by the caller never connects in openFile or findFiles, and its
 * close does nothing. openFile leaves the opened file's length in oFLen for getOFLen.
 */
package com.nortalix.bsplayeran;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SMBHelper
{
  static
  {
      // Runs once when the class loads, before any client is built: registers the Bouncy Castle
      // provider and loads the native kerberosapp library.
      Security.addProvider(new BouncyCastleProvider());
      System.loadLibrary("kerberosapp");
  }
        
  private Connection connection;
  private Session session;
  private DiskShare diskShare;
  
  /**
   * These identify the share diskShare was opened for; connect compares them to decide whether to
   * reuse it.
   */
  private String lastShareName = "";
  private String lastUser;
  private String lastHost;

  private boolean failed = true;
  private NtStatus status = NtStatus.STATUS_OTHER;
  private String errorMessage ="";
  
  private long oFLen = 0;
  private boolean external = false;
  
  
  private boolean sameUrl(String sUser)
  {
    // Two null users count as equal, so repeated anonymous requests can reuse the share.
    if( lastUser == null && sUser == null ) return true; 
    return lastUser != null && sUser != null && lastUser.equals(sUser);    
  }

  
  public DiskShare getShare(BSPMisc.SmbUrl smbUrl)
  {
    connect( smbUrl );
    if( failed || status != NtStatus.STATUS_SUCCESS ) return null;
    return diskShare;
  }
  
  NtStatus connect(BSPMisc.SmbUrl smbUrl)
  {
    String host = smbUrl.getHost();
    String user = smbUrl.getUser();
    String pass = smbUrl.getPassword();    
    String sPath = smbUrl.getShare();

    // With no share name there is nothing to open, so the current connection is released and
    // STATUS_OTHER returned.
    if( sPath == null )
    {
      failed = true;
      status = NtStatus.STATUS_OTHER;
      close();
      return status;      
    }
    
    if( sameUrl(user) && host.equals(lastHost) && lastShareName != null && sPath != null && lastShareName.equals(sPath) )
    {
      // Reuse also needs the share to still be connected; a dropped share falls through to a full
      // reconnect.
      if( diskShare != null && diskShare.isConnected() )
      {
        failed = false;
        status = NtStatus.STATUS_SUCCESS;
        return status;        
      }
    }
    
    if( diskShare != null && diskShare.isConnected() )
    {
      try { diskShare.close(); } catch (IOException e) {}
      diskShare = null;
    }
    // The previous session and connection go before a new client replaces them.
    close();

    // The preference holds seconds as text; 30 is both its default and the fallback given to
    // parseIntOrDefault. The same value limits both request waits and socket reads.
    int iTOSec = BSPMisc.parseIntOrDefault(BSPMisc.getStringPref(BPApplication.getAppContext(), "psmbtmout", "30"), 30);
    
    SmbConfig.Builder bCfg = SmbConfig.builder();
    bCfg.withSigningRequired( false );
    bCfg.withTimeout(iTOSec, TimeUnit.SECONDS);
    bCfg.withSoTimeout(iTOSec, TimeUnit.SECONDS);
    bCfg.withBufferSize(128*1024);
    
    SMBClient client = new SMBClient( bCfg.build() );
    
    try
    {
      connection = client.connect( host );
      AuthenticationContext auth;
      
      // A non-empty user needs a non-null password; an empty or null user logs in anonymously.
      if( user != null && !user.isEmpty() )
        auth = new AuthenticationContext( user, pass.toCharArray(), "");
      else 
        auth = AuthenticationContext.anonymous();
      session = connection.authenticate( auth );

      if( !sPath.isEmpty() )
        diskShare = (DiskShare)session.connectShare( sPath );
      else
        diskShare = null;
      
      // These are recorded only after success; a failed attempt leaves diskShare null, so the next
      // call reconnects.
      lastUser = user;
      lastHost = host;
      lastShareName = sPath;

      failed = false;
      status = NtStatus.STATUS_SUCCESS;
      
      return status;
    } catch ( Exception e )
    {
      // The server's NT status is kept when smbj reports one; any other exception becomes
      // STATUS_OTHER.
      if( e instanceof SMBApiException )
        status = ((SMBApiException)e).getStatus();
      else
        status = NtStatus.STATUS_OTHER;
      errorMessage = e.getMessage();
      failed = true;
      return status;
    }  
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }
  
  public Session getSession()
  {
    return session;
  }

  public void close()
  {
    // A share supplied by the caller belongs to the caller, so nothing is closed.
    if( external ) return;
    
    // Share, then session, then connection, each in its own try so that one failure does not keep
    // the others open; the fields are cleared either way.
    try
    {
      if( diskShare != null )
        diskShare.close();
    } catch( IOException e )
    {
      
    }
        
    try
    {
      if( session != null )
        session.close();
    } catch( IOException e1 )
    {
    }
    
    if( connection != null )
    {
      try
      {
        connection.close();
      } catch( Exception e )
      {
      }
    }

    diskShare = null;
    session = null;
    connection = null;
  }
  
  public boolean isFailed()
  {
    return failed; 
  }

  public com.hierynomus.smbj.share.File openFile(String sUrl)
  {
    BSPMisc.SmbUrl smbUrl = new BSPMisc.SmbUrl(sUrl);
    
    if( !smbUrl.isValid() )
      return null;
    
    if( !external )
      connect( smbUrl );
    
    if( failed || status != NtStatus.STATUS_SUCCESS )
      return null;
      
    String sPath = smbUrl.getPath();
    oFLen = 0;
    // Opened read-only with shared read and random access; an error opening the path is not caught
    // here.
    com.hierynomus.smbj.share.File smbFile = diskShare.openFile(
        sPath, 
        EnumSet.of(AccessMask.GENERIC_READ), 
        EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), 
        EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), 
        SMB2CreateDisposition.FILE_OPEN, 
        EnumSet.of(SMB2CreateOptions.FILE_RANDOM_ACCESS)
    );

    try { oFLen = smbFile.getFileInformation().getStandardInformation().getEndOfFile(); } catch( SMBApiException e ) {}

    // An unreadable length or an empty file closes the handle and returns null, so callers never
    // receive a zero-length file.
    if( oFLen <= 0 )
    {
      smbFile.close();
      return null;
    }

    return smbFile;
  }
  
  public long getOFLen()
  {
    return oFLen;
  }
  
  SMBHelper() {}
  
  /**
   * Uses a share the caller already holds: the status is success from the start, and close leaves
   * the share open.
   */
  SMBHelper(DiskShare s)
  {
    external = true;
    diskShare = s;
    failed = false;
    status = NtStatus.STATUS_SUCCESS;
  }
  
  public String[] findFiles(String sUrl, String[] sFileTypes)
  {
    sUrl = BSPMisc.decodeSmbUrl(sUrl);
    BSPMisc.SmbUrl smbUrl = new BSPMisc.SmbUrl(sUrl);
    
    if( !smbUrl.isValid() )
      return null;
    
    if( !external )
      connect( smbUrl );
    
    if( failed || status != NtStatus.STATUS_SUCCESS )
      return null;
      
    List<String> mFiles = new ArrayList<String>();

    String sPath = smbUrl.getPath();
    boolean bExists = true;
    try
    {
      // A query error and a missing folder both return null, unlike a failing extension below,
      // which is only skipped.
      bExists = diskShare.folderExists(sPath);
    } catch( SMBApiException e )
    {
      return null;
    }

    if( !bExists ) return null;
    
    for( String ft : sFileTypes )
    {
      String sFilter = "*." + ft;
      
      try
      {
        for( FileIdBothDirectoryInformation e : diskShare.list(sPath, sFilter) )
          mFiles.add(sUrl + e.getFileName());
      } catch( SMBApiException e )
      {
      }
    }

    String[] sListFiles = new String[mFiles.size()];
    mFiles.toArray(sListFiles);

    return sListFiles;
  }
  
}
