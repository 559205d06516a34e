package xdcl.gradleplugin.internal

/**
 * One Java reference site: the [Scope] it resolves against plus the [JavaFileBuilder] and source
 * [loc] used to pick a concrete Java spelling of a type reference.
 */
internal class Site(val scope: Scope, val builder: JavaFileBuilder, val loc: Int) {
    fun typeRef(simpleName: String, typePackage: String): String =
        builder.typeRef(simpleName, typePackage, loc)

    /**
     * Only the resolving file changes; the builder and loc stay, so the Java spelling is still
     * chosen for the original reference site.
     */
    fun inScope(other: FileScope) = Site(scope.at(other), builder, loc)
}
