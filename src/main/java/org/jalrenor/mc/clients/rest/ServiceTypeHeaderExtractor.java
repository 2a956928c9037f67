/*
 * Infers which service sent a response from its headers, checking in order a service-ID header, an
 * Artifactory-ID header, and then a case-insensitive substring match on Server; anything else
 * yields UNKNOWN.
 */
package org.jalrenor.mc.clients.rest;

import io.netty.handler.codec.http.HttpHeaders;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;

@Slf4j
class ServiceTypeHeaderExtractor {

  private static final String JFROG_ACCESS_SERVER = "JFrog Access";
  private static final String JFROG_ARTIFACTORY_SERVER = "Artifactory";

  ServiceType extractServiceType(HttpHeaders headers) {
    if (headers.contains("X-JFrog-Service-Id")) {
      // services with a registered ID
      String serviceIdHeader = headers.get("X-JFrog-Service-Id");
      try {
        ServiceId serviceId = ServiceId.of(serviceIdHeader);
        return serviceId.getServiceType();
      } catch (IllegalArgumentException e) { // invalid string
        // A service-ID header that ServiceId.of rejects returns UNKNOWN at once, without trying
        // the other headers.
        log.warn("Illegal {} header detected: {}", "X-JFrog-Service-Id", serviceIdHeader, e);
        return ServiceType.UNKNOWN;
      }
    }
    if(headers.contains("X-Artifactory-Id")) {
      return ServiceType.ARTIFACTORY;
    }
    if (headers.contains("Server")) {
      // fall back to the server name
      String serverHeader = headers.get("Server");
      // Access is tested before Artifactory, so a Server value containing both names maps to
      // ACCESS.
      if (serverHeader.toLowerCase().contains(JFROG_ACCESS_SERVER.toLowerCase())) {
        return ServiceType.ACCESS;
      }
      if (serverHeader.toLowerCase().contains(JFROG_ARTIFACTORY_SERVER.toLowerCase())) {
        return ServiceType.ARTIFACTORY;
      }
    }
    return ServiceType.UNKNOWN;
  }
}
