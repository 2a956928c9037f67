// Stand-in for the platform's primitives module: only what the REST client calls.
package org.jalrenor.primitives;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The kinds of service of the platform, each with the code that its service ids start with.
 */
@AllArgsConstructor
@Getter
public enum ServiceType {
    ACCESS("jfac"),
    ARTIFACTORY("jfrt"),
    MISSION_CONTROL("jfmc"),
    INSIGHT_SERVER("jfis"),
    DISTRIBUTION("jfds"),
    XRAY("jfxr"),
    ROUTER("jfrou"),
    REPLICATOR("jfrep"),
    JFCONNECT("jfcon"),
    OBSERVABILITY("jfob"),
    INTEGRATION("jfint"),
    TRACKER("jftrk"),
    UNKNOWN(null);

    @Nullable
    private final String code;
}
