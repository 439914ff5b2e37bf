/*
 * Checks a TLS host name by passing the host and session to the platform's default HTTPS host name
 * verifier and returning its result.
 */
package com.calritec.vpos_sockets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NameVerifier implements HostnameVerifier {
    private static final String TAG = NameVerifier.class.getSimpleName();
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
