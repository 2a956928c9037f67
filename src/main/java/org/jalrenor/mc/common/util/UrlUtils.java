// Stand-in for the platform's common module: only what the REST client calls.
package org.jalrenor.mc.common.util;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.experimental.UtilityClass;

@UtilityClass
public class UrlUtils {

    /**
     * @param host a host name, with or without a scheme ({@code proxy.local} or {@code https://proxy.local}); http where none
     * @return the URL of that host on that port
     */
    public URL convertToUrl(String host, int port) {
        // java.net.URL rejects a host with no scheme, so http is assumed.
        String withScheme = host.contains("://") ? host : "http://" + host;
        try {
            URL url = new URL(withScheme);
            return new URL(url.getProtocol(), url.getHost(), port, "");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid host: " + host, e);
        }
    }
}
