/*
 * Stand-in for the vendor fork of Flink's JDBC connector, which no registry serves: it holds only the
 * fork's members that 002_jdbc calls and hands everything else on to Apache flink-connector-jdbc.
 */
package org.apache.flink.table.connector.config.lookup;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.flink.configuration.Configuration;

/** The lookup.* settings of a table. */
public class LookupConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> settings = new TreeMap<>();

    public static LookupConfig fromConfiguration(Configuration config) {
        LookupConfig lookupConfig = new LookupConfig();
        config.toMap().forEach((key, value) -> {
            if (key.startsWith("lookup.")) {
                lookupConfig.settings.put(key, value);
            }
        });
        return lookupConfig;
    }
}
