// Stand-in for the host: the xdcl-enabled Gradle provides this type; only the members generated code uses are declared.
package org.gradle.api.xdcl;

/** The facade of a template body. */
public interface TemplateFacade extends Facade {}
