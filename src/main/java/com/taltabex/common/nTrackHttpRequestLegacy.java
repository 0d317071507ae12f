/*
 * Builds an Apache HTTP client whose connections use a pooling manager with plain http on port 80
 * and https on port 443. The https socket factory uses a keystore made from the certificates that
 * nTrackHttpRequest.LoadCert reads from R.raw.cacert. If LoadCert returns null or any step throws,
 * it falls back to the library's default SSL factory.
 */
package com.taltabex.common;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

/**
 * The Apache HTTP client, trusting the same certificates as nTrackHttpRequest.SetupHttps (those
 * in R.raw.cacert), or the platform's when the bundle can't be loaded.
 */
public class nTrackHttpRequestLegacy extends DefaultHttpClient {
    public nTrackHttpRequestLegacy(Context context) {
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        // Set to the default first, so this factory is still in place if loading fails below.
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        try {
            List<Certificate> ca = nTrackHttpRequest.LoadCert(com.taltabex.studio.R.raw.cacert);
            if (ca != null) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) creates an empty keystore; setCertificateEntry fails on one
                // that is not loaded.
                keyStore.load(null, null);
                int i = 0;
                for (Certificate cert : ca)
                    keyStore.setCertificateEntry("rootcert" + Integer.toString(i++), cert);
                sslFactory = new SSLSocketFactory(keyStore);
            }
        } catch (Exception e) {
            android.util.Log.d("nTrackHttpRequestLegacy", "Using the platform certificates: " + e);
        }
        registry.register(new Scheme("https", sslFactory, 443));
        return new PoolingClientConnectionManager(registry);
    }
}
