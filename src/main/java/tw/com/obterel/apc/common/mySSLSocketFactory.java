/*
 * Supplies TLS sockets to Commons HttpClient for HTTPS connections to the APC appliances, all
 * built from one lazily created SSLContext. Each createSocket overload gets that context through
 * getSSLContext and asks its socket factory for a socket, so every connection uses the context's
 * default key and trust managers.
 */
package tw.com.obterel.apc.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/*
 * HTTPS for the APC appliances. They present a self-signed certificate, which is checked against the JVM's
 * trust store (javax.net.ssl.trustStore), where the appliance's certificate is imported once.
 */
public class mySSLSocketFactory implements SecureProtocolSocketFactory
{
	private SSLContext sslcontext = null;

	private SSLContext getSSLContext() throws IOException
	{
		// Null until the first socket is requested; after that the same context is reused by every
		// overload.
		if (sslcontext == null)
		{
			try
			{
				sslcontext = SSLContext.getInstance("TLS");
				// Null arguments select the default key managers, trust managers and random
				// source.
				sslcontext.init(null, null, null);
			}
			catch (Exception e)
			{
				// Any provider or init failure is rethrown as an IOException, so each overload
				// reports it through its declared exception type.
				throw new IOException(e.toString());
			}
		}
		return sslcontext;
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
		throws IOException, UnknownHostException
	{
		return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
		throws IOException, UnknownHostException
	{
		int timeout = params.getConnectionTimeout();
		// A zero timeout takes the plain overload, which connects at once with no connect timeout
		// of its own.
		if (timeout == 0)
			return createSocket(host, port, localAddress, localPort);
		// The socket is created unconnected so it can be bound locally first and then connected
		// with the timeout in milliseconds.
		Socket socket = getSSLContext().getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
		throws IOException, UnknownHostException
	{
		// Layers TLS over an existing connected socket; autoClose decides whether closing the TLS
		// socket also closes the underlying one.
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
