/*
 * Downloads one file through a Java URL connection on its own thread, either to a local file or
 * appended to the engine's ftpContent string, and can open the file afterwards. run fills in
 * whichever of the remote name, local name and URL are missing, then builds the final URL and
 * streams the data in 1 KB chunks. The engine's ftpToMemory flag selects the memory target and is
 * reset to 0 after every attempt. The phase counter records how far run got, and every error
 * report includes it.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FtpDownloadThread extends Thread
{
  PhoneEngine engine = null;
  String url = "";
  String remotename = "";
  String localname = "";
  /**
   * MODE_OPEN makes run open the downloaded file after a download that received bytes; any other
   * value only downloads.
   */
  int mode = 0;
  public static final int MODE_NONE = 0;
  public static final int MODE_OPEN = 1;

  public FtpDownloadThread(PhoneEngine engine, String url, String remoteName, String localName, int mode )
  {
    this.engine = engine;
    this.url = url;
    this.remotename = remoteName;
    this.localname = localName;
    this.mode = mode;
  }

  /**
   * The URL stays empty here, so run takes engine.ftpUrl, and mode stays MODE_NONE.
   */
  public FtpDownloadThread(String remoteName, String localName)
  {
    this.engine = PhoneEngine.getInstance();
    this.remotename = remoteName;
    this.localname = localName;
  }

  // hides the user:password part of the url in log lines
  private static String hideCredentials(String u)
  {
    if (u == null) return "";
    int start = u.indexOf("://");
    int at = u.indexOf('@');
    if (start < 0 || at < start + 3) return u;
    return u.substring(0, start + 3) + "***" + u.substring(at);
  }
  
  @Override
  public void run()
  {
  int phase = 0;
  
  try
  {
  // Declared outside the inner try so the status step at the end can still see it; any download
  // exception resets it to 0.
  int bytesReceived = 0;
  
    try
    {
      phase = 1;
      engine.registerThread( "FTPDownload");
      engine.trace("ftp8");
      
      phase = 2;
      
      if(remotename.length() < 1)
      {
        if(url.length() > 0 && url.lastIndexOf(engine.pathSeparator) >= 0)
        {
          remotename = url.substring( url.lastIndexOf(engine.pathSeparator) + 1 );
        }
        else remotename = url;
      }
      if(localname.length() < 1)
      {
        if(remotename.length() > 0 && remotename.lastIndexOf(engine.pathSeparator) >= 0)
        {
          localname = remotename.substring( remotename.lastIndexOf(engine.pathSeparator) + 1 );
        }
        else localname = remotename;
      }
      if(url.length() < 1)
      {
        url = engine.ftpUrl;
      }
      
      if(url.length() < 1 && engine.ftpMode >= 2)
      {
        String pass = engine.decrypt( "encrypted__3__FiIQWVgCExRoAw8MVFYA" );
        url = engine.decrypt( "encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==" ) + pass +  "@" + engine.formatAddress(engine.serverDomain, 27) + "/FILENAME";
      }
      
      int placeholderPos = url.indexOf("FILENAME");
      if(placeholderPos > 0)
      {
        phase = 5;
        url = url.substring( 0, placeholderPos ) + remotename + url.substring( placeholderPos + 8 );
      }
      else if(url.length() > 0)
      {
        url += "/" + remotename;
      }
      else
      {
        url = remotename;
      }

      // ";type=i" asks the FTP URL handler for a binary transfer unless a "type=" parameter is
      // already present.
      if(url.indexOf("type=") < 1)
      {
        url += ";type=i";
      }
      
      engine.log(engine.ftpLogLevel, "EVENT, ftp download from: " + hideCredentials(url) + " to file: " + localname);

      phase = 6;
      BufferedInputStream in = null;
      FileOutputStream fout = null;
      try
      {
        phase = 7;
        URL fileurl = new URL(url);

        phase = 8;
        URLConnection con = fileurl.openConnection();

        phase = 9;
        // The 10 second limits keep a silent server from blocking the thread forever.
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        con.setAllowUserInteraction(false);

        phase = 10;
        in = new BufferedInputStream(con.getInputStream());

        phase = 11;
        if(engine.ftpToMemory == 0) fout = new FileOutputStream(localname);

        phase = 12;
        int recv;
        byte[] data = new byte[1024];

        // read returns -1 at end of stream; each chunk goes only to memory or to the file.
        while ((recv = in.read(data)) >= 0)
        {
          if(engine.ftpToMemory != 0)
          {
            engine.ftpContent += PhoneEngine.bytesToChars( data, 0, recv );
          }
          else if(fout != null)
          {
            fout.write(data, 0, recv);
          }
          bytesReceived += recv;
        }
        
        phase = 13;
      }
      catch(Throwable t)
      {
        engine.reportException(2, "ftp dowload error A (" + PhoneEngine.intToString(phase) + ")", t);
        // A partial transfer counts as a failure, so no success is logged and no file is opened.
        bytesReceived = 0;
      }
      
      try
      {
        if(fout != null) fout.close();
        if(in != null) in.close();
      }
      catch(Throwable t){} 
      
      // Memory mode applies to one download only, so the next one writes to a file unless the flag
      // is set again.
      engine.ftpToMemory = 0;
      
      if(bytesReceived > 0) engine.log(engine.ftpLogLevel, "EVENT, ftp download finished successfully " + PhoneEngine.intToString( bytesReceived ) + " bytes from " + hideCredentials(url) + " to file: " + localname);
      else engine.log(2, "WARNING, ftp download failed from " + hideCredentials(url) + " to file: " + localname);
      
      if(bytesReceived > 0 && mode == MODE_OPEN)
      {
        engine.openFile(false, localname);
      }
    }
    catch(Throwable t)
    {
      engine.reportException(2, "ftp dowload error B (" + PhoneEngine.intToString(phase) + ")", t);
    }
    
    try
    {
      // Reset again because an exception before the first reset would skip it.
      engine.ftpToMemory = 0;
      if(bytesReceived < 1)
      {
        engine.showStatus("ERROR: download failed", localname);
      }
    } 
    catch(Throwable t)
    {
      engine.reportException(2, "ftp dowload error BB (" + PhoneEngine.intToString(phase) + ")", t);
    }
  }
  catch(Throwable t)
  {
    PhoneEngine.logFatal( "FATALCATCH: hv99955aadsd" );
  }
  } 
}
