/*
 * Apache HttpClient socket factory that makes TLS sockets from one lazily built SSLContext backed
 * by DefaultTrustManager. Every socket it returns has HTTPS endpoint identification enabled, so
 * the handshake also checks that the certificate names the host. connectSocket opens a new
 * connection with optional local binding and the timeouts from HttpParams, while the four-argument
 * createSocket layers TLS over an already connected socket.
 */
package com.lorvitix.craigslist.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory 
{
	/**
	 * The context is built on first use and then shared by every socket from this factory.
	 */
	private SSLContext getSslContext() throws IOException 
	{
		if (this.sslContext == null) 
		{
			this.sslContext = createSslContext();
		}
	
		return this.sslContext;
	}
	
	private static SSLContext createSslContext() throws IOException 
	{
		try 
		{
			SSLContext result = SSLContext.getInstance("TLS");
			result.init(null, new TrustManager[] { new DefaultTrustManager() },  null);

			return result;
		} 
		catch (Exception e)
		{
	            // Setup failures surface as IOException carrying only the original message.
	            throw new IOException(e.getMessage());
	    }
	 }
	 
	private SSLContext sslContext = null;
	
	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException 
	{
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
	            
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A socket passed in must be an SSLSocket, such as one from createSocket().
		SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());
		verifyHostname(sslSocket);
	
		// A local bind happens only when an address or a positive port is given; a negative port
		// becomes 0, meaning any free port.
		if ((localAddress != null) || (localPort > 0)) 
		{
			if (localPort < 0)
			{
				localPort = 0;
			}
	
			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			sslSocket.bind(isa);
		}
	
		// A connection timeout of 0 from the params means no limit.
		sslSocket.connect(remoteAddress, connTimeout);        
		sslSocket.setSoTimeout(soTimeout);

		return sslSocket;
	}
	
	@Override
	public Socket createSocket() throws IOException
	{
		return getSslContext().getSocketFactory().createSocket();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// All instances count as equal, and hashCode matches, since the only state is the cached
		// context.
		boolean result = (obj != null) && (obj.getClass().equals(TlsSocketFactory.class));
	
		return result;
	}
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException 
	{
		SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		verifyHostname(sslSocket);
		return sslSocket;
	}

	/** The handshake checks that the certificate names the host connected to. */
	private static void verifyHostname(SSLSocket sslSocket)
	{
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParameters);
	}
	
	@Override
	public int hashCode() 
	{
		int result = TlsSocketFactory.class.hashCode();
		return result;
	}
	
	@Override
	public boolean isSecure(Socket sock)
	{
		return true;
	}
}
