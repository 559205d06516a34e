/*
 * Extension properties turn a schema file's package and import names into part lists or dot-joined
 * strings.
 */
package xdcl.schema.ast

val SchemaFile.packageParts: List<String>
    get() = pkg?.name?.parts?.map { it.name } ?: emptyList()

val SchemaFile.importParts: List<List<String>>
    get() = imports.map { imp -> imp.name.parts.map { it.name } }

val SchemaFile.packageName: String
    get() = packageParts.joinToString(".")

/**
 * Gives null when the package or its name is absent, unlike packageName.
 */
val SchemaFile.packageNameOrNull: String?
    get() = pkg?.name?.parts?.joinToString(".") { it.name }
