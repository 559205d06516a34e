// Stand-in for the host: the xdcl-enabled Gradle provides this type; only the members generated code uses are declared.
package org.gradle.api.xdcl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Carries a plugin's defaults and prefabs as config source text. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginDefaults {
    String pluginId();

    String defaults();

    String prefabs();

    String[] dependsOn() default {};
}
