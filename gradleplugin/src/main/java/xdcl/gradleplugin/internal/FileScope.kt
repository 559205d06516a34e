package xdcl.gradleplugin.internal

import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.importParts
import xdcl.schema.ast.packageParts

/**
 *  The package and import scope of a schema file.
 *
 *  @property packageParts the schema's own package parts.
 *  @property imports      the schema's import prefixes
 *      ([xdcl.schema.ast.importParts]).
 */
internal data class FileScope(
    val packageParts: List<String>,
    val imports: List<List<String>>,
) {
    companion object {
        /**
         * Copies the file's package and import parts as they stand; no prefixes are merged or
         * deduplicated here.
         */
        fun of(file: SchemaFile): FileScope =
            FileScope(file.packageParts, file.importParts)
    }

}
