// Stand-in for the host: the xdcl-enabled Gradle provides this type; only the members generated code uses are declared.
package org.gradle.api.xdcl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** One evaluated value of a config, as the generated from-factories read it. */
public interface ConfigurationNode {
    ConfigurationNode field(String name);

    Optional<ConfigurationNode> findField(String name);

    Integer asInt();

    Double asFloat();

    Boolean asBool();

    String asString();

    <T> List<T> asList(Function<ConfigurationNode, T> element);

    <K, V> Map<K, V> asMap(Function<ConfigurationNode, K> key, Function<ConfigurationNode, V> value);

    /** The union branch the value selected: a primitive kind name, "[]", "[:]" or a record name. */
    String resolvedBranch();
}
