// Stand-in for the platform's common module: only what the REST client calls.
package org.jalrenor.mc.common.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StringUtils {

    public boolean isNotBlank(String value) {
        return value != null && !value.isBlank();
    }
}
