/*
 * Defaults a Javadoc task's source encoding to UTF-8 when none is configured.
 */
package xdcl.gradleplugin

import org.gradle.api.Action
import org.gradle.api.tasks.javadoc.Javadoc

internal object JavadocEncodingAction : Action<Javadoc> {

    override fun execute(javadoc: Javadoc) {
        // An encoding already set by the build is kept.
        if (javadoc.options.encoding == null) {
            javadoc.options.encoding = "UTF-8"
        }
    }
}
