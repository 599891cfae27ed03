/*
 * Checks certificates against the platform's system trust store by forwarding every call to the
 * default X509 trust manager, which is looked up once when each instance is created. Because these
 * overrides declare no checked exception, a rejected chain comes back as an unchecked
 * IllegalArgumentException wrapping the CertificateException.
 */
package com.jalnolia.llxprofessional.special.wxapi;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 使用系统默认信任库校验证书的类
 */
public class SystemTrustManager implements X509TrustManager {
    private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

    /**
     * A null KeyStore makes the factory load the system's default trust store. The first
     * X509TrustManager it offers is used; a failed algorithm lookup or an empty result throws
     * IllegalStateException, so construction fails rather than leaving the delegate null.
     */
    private static X509TrustManager findDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) {
        try {
            defaultTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            // Callers that expect a CertificateException from this trust manager must catch
            // IllegalArgumentException instead and read its cause.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
