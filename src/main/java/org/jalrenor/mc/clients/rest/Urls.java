/*
 * Builds REST URLs by placing a per-service path prefix and an endpoint under a base URL. Both
 * service methods force a trailing slash on the base, force a leading slash on the path, and
 * resolve "prefix/path" against the base with java.net.URL relative resolution. The legacy form
 * knows only Access and Artifactory and rejects other types. Malformed URLs are turned into
 * IllegalArgumentException.
 */
package org.jalrenor.mc.clients.rest;

import static org.jalrenor.primitives.ServiceType.*;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import lombok.experimental.UtilityClass;

import org.jalrenor.primitives.ServiceType;

/** Some reusable utilities to work on URLs. */
@UtilityClass
public class Urls {

  /**
   * UNKNOWN maps to ".", so "./path" resolves to the path directly under the base.
   */
  private final static EnumMap<ServiceType, String> SERVICE_TYPE_PREFIXES = new EnumMap<>(Map.ofEntries(
      Map.entry(ACCESS, "access"),
      Map.entry(ARTIFACTORY, "artifactory"),
      Map.entry(MISSION_CONTROL, "mc"),
      Map.entry(INSIGHT_SERVER, "insight"),
      Map.entry(DISTRIBUTION, "distribution"),
      Map.entry(XRAY, "xray"),
      Map.entry(ROUTER, "router"),
      Map.entry(REPLICATOR, "replicator"),
      Map.entry(JFCONNECT, "jfconnect"),
      Map.entry(OBSERVABILITY, "observability"),
      Map.entry(INTEGRATION, "integration"),
      Map.entry(TRACKER, "tracker"),
      Map.entry(UNKNOWN, ".")
  ));

  /**
   * Artifactory's "." prefix puts legacy Artifactory paths directly under the base, while Access
   * keeps an api/access segment.
   */
  private final static EnumMap<ServiceType, String> LEGACY_SERVICE_TYPE_PREFIXES = new EnumMap<>(Map.of(
      ACCESS, "api/access",
      ARTIFACTORY, "."
  ));
  
  public URL restServiceUrl(URL baseUrl, ServiceType serviceType, String path) {
    // The trailing slash matters: resolving "artifactory/api/x" against a base ending in /root
    // gives /root/artifactory/api/x, but without the slash the root segment would be replaced.
    return newUrl(withTrailingSlash(baseUrl), SERVICE_TYPE_PREFIXES.get(serviceType) + prependSlashIfNecessary(path));
  }

  public URL restServiceUrl(URL baseUrl, ServiceType serviceType) {
    // The empty path becomes "/", so the result is the prefix followed by a slash.
    return restServiceUrl(baseUrl, serviceType, "");
  }

  public URL restLegacyServiceUrl(URL baseUrl, ServiceType serviceType, String path) {
    String servicePrefix = Optional.ofNullable(LEGACY_SERVICE_TYPE_PREFIXES.get(serviceType))
                                   .orElseThrow(() -> new IllegalArgumentException(MessageFormat.format("Unknown legacy service type: {0}", serviceType)));
    return newUrl(withTrailingSlash(baseUrl), servicePrefix + prependSlashIfNecessary(path));
  }

  public URL newUrl(URL url, String spec) {
    try {
      return new URL(url, spec);
    } catch (MalformedURLException e) {
      // The message is the base and spec joined, and the original cause is not attached.
      throw new IllegalArgumentException(url + spec);
    }
  }

  public URL newUrl(String spec) {
    try {
      return new URL(spec);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private String prependSlashIfNecessary(String endpoint) {
    if (!endpoint.startsWith("/")) {
      return "/" + endpoint;
    }
    return endpoint;
  }

  private URL withTrailingSlash(URL baseUrl) {
    if (!baseUrl.toString().endsWith("/")) {
      try {
        // Adds the slash by string concatenation on the full URL text.
        return new URL(baseUrl + "/");
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(e);
      }
    }
    return baseUrl;
  }
}
