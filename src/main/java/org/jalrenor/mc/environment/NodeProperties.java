// Stand-in for the platform's environment module: only what the REST client calls.
package org.jalrenor.mc.environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

/**
 * The settings of this node. A key's value is the system property of that name, else the environment variable of its
 * upper-case form ({@code mc.transformNoProxyHosts} is read from {@code MC_TRANSFORM_NO_PROXY_HOSTS}), else the value
 * in {@value #DEFAULTS_RESOURCE}.
 */
public class NodeProperties {
    private static final String DEFAULTS_RESOURCE = "/mc-node-defaults.properties";

    private final Properties defaults = new Properties();

    NodeProperties() {
        try (InputStream in = NodeProperties.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
            defaults.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + DEFAULTS_RESOURCE, e);
        }
    }

    /** @return the value of the key, null where it has none */
    public String getValue(String key) {
        return Optional.ofNullable(System.getProperty(key))
                .or(() -> getEnvironmentalProperty(toEnvironmentVariableName(key)))
                .orElseGet(() -> defaults.getProperty(key));
    }

    public boolean contains(String key) {
        return getValue(key) != null;
    }

    public Optional<String> getEnvironmentalProperty(String name) {
        return Optional.ofNullable(System.getenv(name));
    }

    private static String toEnvironmentVariableName(String key) {
        return key.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replace('.', '_').toUpperCase(Locale.ROOT);
    }
}
