/*
 * Puts the one certificate from res/raw/room_server into a new in-memory key store, builds trust
 * managers from it and makes the resulting TLS socket factory the process default, so
 * HttpsURLConnections opened afterwards with the default factory, RoomClient's included, trust
 * that certificate instead of the system roots.
 */
package com.belbenor.voicechat.app_rtc_sample.web_rtc;

import android.content.Context;

import com.belbenor.voicechat.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Makes HTTPS connections trust the room server's certificate, shipped in res/raw. */
public class Certification {

    public static void setCertificates(Context context) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null makes the store empty and usable; entries can't be set before it.
        keyStore.load(null, null);
        try (InputStream in = context.getResources().openRawResource(R.raw.room_server)) {
            keyStore.setCertificateEntry("room_server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trust.getTrustManagers(), null);
        // Connections already open keep their old factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
