package com.eltetro.snaptube;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Gives the ads settings file's https host an address on this machine: every https URL opened
 * with java.net.URL goes to the plain http server set last, any other https host is refused.
 */
public class LocalHttps {

    public static final String ADS_HOST = "ia801406.us.archive.org";

    public static void routeTo(String hostAndPort) {
        System.setProperty("snaptube.ads.server", hostAndPort);
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!ADS_HOST.equals(u.getHost())) throw new IOException("no route off this machine: " + u);
                    return new URL("http://" + System.getProperty("snaptube.ads.server") + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM; it reads the server from the property
        }
    }
}
