package tw.com.obterel.bladeserver.ssh;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.SocketFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * cc2kproxy implements the JSch Proxy interface<BR>
 * SAMPLE USAGE:<BR>
 * cc2kproxy p=new cc2kproxy("myproxy", 8001);<BR>
 * session.setProxy(p);
 */
public class cc2kproxy implements Proxy 
{
  private static int DEFAULTPORT=8002;
  private String proxy_host;
  private int proxy_port;
  private InputStream in;
  private OutputStream out;
  private Socket socket;

  String INTRNL_PRTCL_RQST;
  int LEN_INTRNL_PRTCL_RQST;

  /**
   * Creates a new proxy client, connection is not established.
   * @param proxy_host
   * @param proxy_port
   */
  public cc2kproxy(String proxy_host, int proxy_port)
  {
    this.proxy_host=proxy_host;
    this.proxy_port=proxy_port;
	
  }

  /**
   * Accepts "host" or "host:port". For example, "gw:9000" gives host gw and port 9000. With no
   * colon, the port is DEFAULTPORT (8002). If the text after the colon is not a number, the host
   * is still cut at the colon and the port stays 8002.
   */
  public cc2kproxy(String proxy_host)
  {
	String host=proxy_host;
	int port=DEFAULTPORT;
    if(proxy_host.indexOf(':')!=-1)
    {
      try
      {
        host=proxy_host.substring(0, proxy_host.indexOf(':'));
        port=Integer.parseInt(proxy_host.substring(proxy_host.indexOf(':')+1));
      }
      catch(Exception e)
      {
      }
    }
    this.proxy_host=host;
    this.proxy_port=port;
  }
  /**
   * creates tcp connection to the proxy and sends it the destination request
   * @param destination host the proxy should connect to
   * @param timeout chances to connect futile, returns if timeout milliseconds exceeded
   */
  public void connect(SocketFactory socket_factory, String destination, int port, int timeout) throws JSchException
  {
	  String proxy_destination="VCT=1;DIP="+destination+";DPT="+port+";";
	  INTRNL_PRTCL_RQST=proxy_destination;
	  LEN_INTRNL_PRTCL_RQST=proxy_destination.length();
    try
    {
      if(socket_factory==null)
      {
        socket=createSocket(proxy_host, proxy_port, timeout);
        in=socket.getInputStream();
        out=socket.getOutputStream();
      }
      else
      {
        socket=socket_factory.createSocket(proxy_host, proxy_port);
        in=socket_factory.getInputStream(socket);
        out=socket_factory.getOutputStream(socket);
      }
      // A timeout of 0 leaves the read timeout unset, so reads block.
      if(timeout>0)
      {
        socket.setSoTimeout(timeout);
      }
      socket.setTcpNoDelay(true);
		// Send the request string to the proxy server
		byte temp[] = new byte[LEN_INTRNL_PRTCL_RQST];
		// Each char is cast to one byte, which keeps only its low 8 bits. ASCII host names go out
		// unchanged.
		for(int i = 0; i < LEN_INTRNL_PRTCL_RQST; i++)
			temp[i] = (byte)proxy_destination.charAt(i);
		
        out.write(temp, 0, LEN_INTRNL_PRTCL_RQST);
	    out.flush();
    }
    catch(RuntimeException e)
    { 
      // Runtime exceptions pass through unchanged. Checked ones close the socket and are wrapped
      // in JSchException.
      throw e;
    }
    catch(Exception e)
    {
      try
      {
        if(socket!=null)
          socket.close();
      }
      catch(Exception ee)
      {
      }
      String message=e.getMessage();
      throw new JSchException(message, e);
    }
  }

  /**
   * Returns the proxy inputstream, the one caller of connect() has writed to
   * @return InputStream
   */
  public InputStream getInputStream()
  {
    return in;
  }

  /**
   * Returns the proxy outputstream, the one caller of connect() can read from
   * @return OutputStream 
   */
  public OutputStream getOutputStream()
  {
    return out;
  }

  /**
   * returns the corresponding socket
   * @return Socket
   */
  public Socket getSocket()
  {
    return socket;
  }

  /**
   * Disconnects from the proxy host
   */
  public void close()
  {
    try
    {
      if(in!=null)
        in.close();
      if(out!=null)
        out.close();
      if(socket!=null)
        socket.close();
    }
    catch(Exception e)
    {
    }
    // After close, the getters return null until connect runs again.
    in=null;
    out=null;
    socket=null;
  }

  public static int getDefaultPort()
  {
    return DEFAULTPORT;
  }

  /**
   * A timeout of 0 connects on the calling thread. Otherwise the connection is opened on a helper
   * thread, and the caller waits at most timeout milliseconds for it.
   */
  static Socket createSocket(String host, int port, int timeout) 
      throws JSchException 
  {  
    Socket socket=null;
    if(timeout==0)
    {
      try
      {
        socket=new Socket(host, port);
        return socket;
      }
      catch(Exception e)
      {
        String message=e.toString();
        throw new JSchException(message, e);
      }
    }

    final String _host=host;
    final int _port=port;
    // One-element arrays let the anonymous thread hand its socket or error back to this method.
    final Socket[] sockp=new Socket[1];
    final Exception[] ee=new Exception[1];
    String message="";

    Thread tmp=new Thread(new Runnable()
    {
      public void run()
      {
        sockp[0]=null;
        try
        {
          sockp[0]=new Socket(_host, _port);
        }
        catch(Exception e)
        {
          ee[0]=e;
          if(sockp[0]!=null&&sockp[0].isConnected())
            try
            {
              sockp[0].close();
            }
            catch(Exception eee)
            {
            }
          sockp[0]=null;
        }
      }
    });
    tmp.setName("Opening Socket "+host);
    tmp.start();
    try
    {
      tmp.join(timeout);
      message="timeout: ";
    }
    catch(InterruptedException eee)
    {
    }
    if(sockp[0]!=null&&sockp[0].isConnected())
    {
      socket=sockp[0];
    }
    else
    {
      message+="socket is not established";
      if(ee[0]!=null)
      {
        // A connect error seen by the helper thread replaces the "timeout: socket is not
        // established" text.
        message=ee[0].toString();
      }
      tmp.interrupt();
      throw new JSchException(message);
    }
    return socket;
  }

}
