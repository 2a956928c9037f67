// Stand-in for the platform's primitives module: only what the REST client calls.
package org.jalrenor.primitives;

import java.util.Arrays;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The id of one service, in the form {@code <code>@<id>} of the {@code X-JFrog-Service-Id} header, e.g.
 * {@code jfrt@01c7e2b5s0m5xy1g0ty1t50x3b}.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class ServiceId {
    private static final String SEPARATOR = "@";

    @Getter
    private final ServiceType serviceType;
    private final String id;

    /**
     * @throws IllegalArgumentException where the string is not of the form {@code <code>@<id>} or the code is unknown
     */
    public static ServiceId of(String formattedString) {
        int separator = formattedString == null ? -1 : formattedString.indexOf(SEPARATOR);
        if (separator <= 0 || separator == formattedString.length() - 1) {
            throw new IllegalArgumentException("Malformed service id: " + formattedString);
        }
        String code = formattedString.substring(0, separator);
        ServiceType serviceType = Arrays.stream(ServiceType.values())
                .filter(type -> Objects.equals(type.getCode(), code))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown service type in service id: " + formattedString));
        return new ServiceId(serviceType, formattedString.substring(separator + 1));
    }

    public String getFormattedString() {
        return serviceType.getCode() + SEPARATOR + id;
    }
}
