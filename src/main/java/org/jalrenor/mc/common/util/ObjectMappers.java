// Stand-in for the platform's common module: only what the REST client calls.
package org.jalrenor.mc.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ObjectMappers {

    private final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /** The shared mapper; configure no call-specific settings on it. */
    public ObjectMapper objectMapper() {
        return OBJECT_MAPPER;
    }
}
