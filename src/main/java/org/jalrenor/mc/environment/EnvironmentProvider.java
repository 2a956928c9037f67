// Stand-in for the platform's environment module: only what the REST client calls.
package org.jalrenor.mc.environment;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The environment of this node, one for the JVM.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public final class EnvironmentProvider {
    private static final EnvironmentProvider INSTANCE = new EnvironmentProvider();

    private final NodeProperties nodeProperties = new NodeProperties();

    public static EnvironmentProvider getInstance() {
        return INSTANCE;
    }
}
