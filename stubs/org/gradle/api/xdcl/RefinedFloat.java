// Stand-in for the host: the xdcl-enabled Gradle provides this type; only the members generated code uses are declared.
package org.gradle.api.xdcl;

/** Marks the facade of a refined Float. */
public interface RefinedFloat extends Facade {}
