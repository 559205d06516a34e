// Stand-in for the host: the xdcl-enabled Gradle provides this type; only the members generated code uses are declared.
package org.gradle.api.xdcl;

/** A generated facade over a configuration node. */
public interface Facade {}
