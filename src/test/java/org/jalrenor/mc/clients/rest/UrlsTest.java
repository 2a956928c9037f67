/*
 * Checks how Urls.restServiceUrl and Urls.restLegacyServiceUrl join a base URL, a service type's
 * prefix and a path, and that the legacy form throws for XRAY.
 */
package org.jalrenor.mc.clients.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;

import org.jalrenor.primitives.ServiceType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class UrlsTest {

    @ParameterizedTest
    @CsvSource({
            "http://host:8082/base,  ARTIFACTORY,     api/system/ping,  http://host:8082/base/artifactory/api/system/ping",
            "http://host:8082/base/, MISSION_CONTROL, /api/v1/sites,    http://host:8082/base/mc/api/v1/sites",
            "http://host:8082,       ACCESS,          api/v1/tokens,    http://host:8082/access/api/v1/tokens",
            "http://host:8082/base,  UNKNOWN,         /api/v1/x,        http://host:8082/base/api/v1/x",
            "http://host:8082/base,  XRAY,            '',               http://host:8082/base/xray/"
    })
    void restServiceUrlPutsTheServicePrefixBetweenBaseAndPath(URL base, ServiceType type, String path, URL expected) {
        assertEquals(expected, Urls.restServiceUrl(base, type, path));
    }

    /**
     * For ACCESS the legacy prefix is api/access under the base, while ARTIFACTORY adds nothing.
     */
    @ParameterizedTest
    @CsvSource({
            "http://host:8081/artifactory,  ACCESS,      api/v1/tokens,      http://host:8081/artifactory/api/access/api/v1/tokens",
            "http://host:8081/artifactory/, ARTIFACTORY, /api/system/ping,   http://host:8081/artifactory/api/system/ping"
    })
    void restLegacyServiceUrlUsesTheLegacyPrefixes(URL base, ServiceType type, String path, URL expected) {
        assertEquals(expected, Urls.restLegacyServiceUrl(base, type, path));
    }

    @Test
    void restLegacyServiceUrlRejectsOtherServiceTypes() {
        assertThrows(IllegalArgumentException.class,
                () -> Urls.restLegacyServiceUrl(Urls.newUrl("http://host:8081"), ServiceType.XRAY, "api"));
    }
}
