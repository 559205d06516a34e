package xdcl.eval

import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.importParts
import xdcl.schema.ast.packageParts

/**
 * Per-file context: the file's package parts and import paths, plus the
 * declaration currently being documented, if any.
 */
data class DocScope(
    val packageParts: List<String>,
    val imports: List<List<String>>,
    val enclosingDecl: QName? = null,
) {
    companion object {
        /**
         * Builds a scope from the file's own package and import parts; enclosingDecl defaults to
         * null when no declaration is being documented.
         */
        fun of(file: SchemaFile, enclosingDecl: QName? = null): DocScope =
            DocScope(
                packageParts = file.packageParts,
                imports = file.importParts,
                enclosingDecl = enclosingDecl,
            )
    }
}
