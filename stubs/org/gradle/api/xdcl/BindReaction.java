// Stand-in for the host: the xdcl-enabled Gradle provides this type; only the members generated code uses are declared.
package org.gradle.api.xdcl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Binds a reaction class to a plugin carrier. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(BindReaction.List.class)
public @interface BindReaction {
    Class<?> value();

    /** The container of repeated reactions. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface List {
        BindReaction[] value();
    }
}
