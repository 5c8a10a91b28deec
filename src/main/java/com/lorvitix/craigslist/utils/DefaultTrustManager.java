/*
 * Delegates every X.509 trust decision to the platform's default trust manager, taken from a
 * TrustManagerFactory initialised with a null KeyStore, which uses the system's installed CA
 * certificates. TlsSocketFactory installs it into its SSLContext.
 */
package com.lorvitix.craigslist.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class DefaultTrustManager implements X509TrustManager
{
	static boolean leafCheckOnly = true;
	private X509TrustManager defaultTrustManager = null;
	  
	  public DefaultTrustManager() throws KeyStoreException, NoSuchAlgorithmException 
	  {
	    // Only the first manager the factory returns is used, and it is cast to X509TrustManager.
	    TrustManagerFactory instance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    instance.init((KeyStore)null);
	    
	    TrustManager[] trustManagers = instance.getTrustManagers();
	    
	    // An empty result fails construction, so the delegate is never left null.
	    if (trustManagers.length == 0)
	    {
	      throw new NoSuchAlgorithmException("no trust manager found");
	    }
	    else
	    {
	    	this.defaultTrustManager = ((X509TrustManager)trustManagers[0]);
	    }
	  }
	  
	  @Override
	  public final void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException 
	  {
		  defaultTrustManager.checkClientTrusted(certificates, authType);
	  }
	  
	  @Override
	  public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
	  {
		  // always validate the chain against the system trust store
		  this.defaultTrustManager.checkServerTrusted(certificates, authType);
	  }
	  
	  @Override
	  public final X509Certificate[] getAcceptedIssuers()
	  {
		  return this.defaultTrustManager.getAcceptedIssuers();
	  }
}
