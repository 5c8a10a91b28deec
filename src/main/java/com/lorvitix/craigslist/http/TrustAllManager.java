/*
 * Implements X509TrustManager for the SSL context that PageLoader.postRequest installs. Client
 * chains pass without any check, while server chains go to the first X509TrustManager of a freshly
 * initialised default TrustManagerFactory, whose verdict decides.
 */
package com.lorvitix.craigslist.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	final PageLoader page;
	
	TrustAllManager(PageLoader enclosedPage) {
		this.page = enclosedPage;
	}
	
    @Override
    public final void checkClientTrusted(X509Certificate[] cert, String authType) {
    }

    /**
     * The factory is rebuilt on every check. A factory error becomes a CertificateException, and a
     * chain the default manager rejects throws from that manager.
     */
    @Override
    public final void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        // Delegate to the platform's default trust manager
        TrustManagerFactory factory;
        try {
            factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                ((X509TrustManager) manager).checkServerTrusted(cert, authType);
                return;
            }
        }
        // This is reached only when the default factory offers no X509TrustManager.
        throw new CertificateException("No default trust manager");
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // An empty array advertises no acceptable issuers.
        return new X509Certificate[0];
    }
}
