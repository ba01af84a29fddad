/*
 * Hostname verifier set on HTTPS log uploads that adds no policy of its own and returns the
 * platform default verifier's decision.
 */
package com.yy.mobile.perf.loggable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class TrustHostnameVerifier implements HostnameVerifier
{
    public boolean verify(String hostname, SSLSession session)
    {
        // delegate to the platform's default hostname check
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
