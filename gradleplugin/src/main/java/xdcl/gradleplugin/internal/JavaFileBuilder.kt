package xdcl.gradleplugin.internal

import xdcl.conventions.JavaNames
import xdcl.schema.ast.DocComment

/**
 * Builder for one generated Java file, the Java carrier of a facade. Its type references go through
 * [typeRef]. [typeRef] applies [JavaNames.javaName] and collects the import when the referenced type
 * lives in a different package (same-package references need no import). It emits the bare class name
 * once its import exists, and the fully-qualified name when a second package claims the same simple
 * name.
 */
internal class JavaFileBuilder(private val pkg: String, val references: DocReferences? = null, ownType: String? = null) {
    /**
     * Explicit imports are kept sorted and deduplicated, so repeated calls with the same FQN add
     * one import line.
     */
    private val imports = sortedSetOf<String>()
    /**
     * Maps each simple name to the first package that claimed it; a later claim from another
     * package never overwrites the entry, which keeps the import block free of clashing simple
     * names.
     */
    private val userTypeImports = linkedMapOf<String, String>()  // javaName -> package
    private val leadingDocLines = mutableListOf<String>()
    private val bodyLines = mutableListOf<String>()

    init {
        // The enclosing type owns its simple name, so references to it render bare, with no import.
        if (ownType != null) userTypeImports[JavaNames.javaName(ownType)] = pkg
    }

    /** Explicit import FQNs, for types the generator names by qualified name rather than through [typeRef]. */
    fun imports(vararg fqns: String): JavaFileBuilder { imports.addAll(fqns); return this }

    /** Explicit import FQNs, for types the generator names by qualified name rather than through [typeRef]. */
    fun imports(fqns: Collection<String>): JavaFileBuilder { imports.addAll(fqns); return this }

    /**
     * A type reference in a facade's Java text, from the XDCL simple name [simpleName] of a type
     * declared in package [typePackage] (`""` when the package is not known; the name is then emitted
     * bare). [loc] anchors the [IllegalFacadePackage] error thrown when the package has a segment that
     * is not a legal Java package name.
     */
    fun typeRef(simpleName: String, typePackage: String, loc: Int = -1): String {
        val java = JavaNames.javaName(simpleName)
        // An unknown package gets neither an import nor an entry in the claim map, so it never
        // blocks a later claim on the same name.
        if (typePackage.isEmpty()) return java
        if (typePackage != pkg) {
            // Only foreign packages are validated, because the file's own package appears verbatim
            // in its package statement.
            validatePackage(simpleName, typePackage, loc)
        }
        // The lookup uses the converted Java name, so two XDCL names that convert to the same Java
        // name compete for the same simple name.
        val owner = userTypeImports[java]
        return when {
            owner == null -> { userTypeImports[java] = typePackage; java }     // first user: the import carries it
            owner == typePackage -> java                                        // same package (no import) or same-named import already present
            else -> "$typePackage.$java"                                        // second claim on the simple name: qualify, never collide
        }
    }

    private fun validatePackage(simpleName: String, typePackage: String, loc: Int) {
        typePackage.split('.').forEach { seg ->
            if (!JavaNames.isLegalPackageSegment(seg)) {
                throw IllegalFacadePackage(
                    loc,
                    "type '$simpleName' is declared in package '$typePackage', whose segment '$seg' is not a valid Java " +
                    "package name; facades cannot reference it",
                )
            }
        }
    }

    /**
     * Adds [docs] (with the optional [note] appended as a separate paragraph) to the file's leading doc
     * block as `///` lines. Empty docs without a note add nothing.
     */
    fun docComment(docs: List<DocComment>, note: String? = null): JavaFileBuilder {
        leadingDocLines += docLines(docs, note, references)
        return this
    }

    fun line(s: String): JavaFileBuilder { bodyLines += s; return this }
    fun lines(ls: List<String>): JavaFileBuilder { bodyLines += ls; return this }

    fun build(): String {
        val sb = StringBuilder()
        if (pkg.isNotEmpty()) sb.append("package ").append(pkg).append(";\n\n")
        // Merge explicit imports and collected ones into one sorted block; a user-type import from the
        // file's own package is redundant and left out.
        val all = sortedSetOf<String>()
        all += imports
        // Entries owned by this file's package, including the one seeded for the enclosing type,
        // yield no import line.
        userTypeImports.forEach { (simple, importPkg) -> if (importPkg != pkg) all += "$importPkg.$simple" }
        // With no imports, the blank separator line is omitted too, so the package line is
        // followed directly by the docs or body.
        if (all.isNotEmpty()) {
            all.forEach { sb.append("import ").append(it).append(";\n") }
            sb.append("\n")
        }
        // Leading docs always precede the body whatever the call order, so a file-level doc block
        // sits above the first body line.
        leadingDocLines.forEach { sb.append(it).append("\n") }
        bodyLines.forEach { sb.append(it).append("\n") }
        return sb.toString()
    }
}
