package xdcl.gradle

import xdcl.eval.NamedSchema

/** The schemas every pack sees: the `plugin { … }` template that plugin configs fill. */
object BootstrapSchemas {
    private const val DOCUMENT = "xdcl-bootstrap.xdsl"

    fun all(): List<NamedSchema> {
        // The schema is read from this class's own resources. `!!` makes a missing resource fail
        // at once rather than yield an empty bootstrap.
        val source = BootstrapSchemas::class.java.getResource("/xdcl/gradle/$DOCUMENT")!!.readText()
        return listOf(NamedSchema(DOCUMENT, source))
    }
}
