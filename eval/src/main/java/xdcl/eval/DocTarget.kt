package xdcl.eval

/** What a doc comment targets: a declaration, a property or a union branch. */
sealed interface DocTarget {
    data class Decl(val qname: QName, val kind: DocDeclKind) : DocTarget

    /**
     * declaringTrait is null when the property is declared directly on the owner.
     */
    data class Property(
        val ownerQName: QName,
        val ownerKind: DocDeclKind,
        val name: String,
        val declaringTrait: QName?,
        val type: ResolvedType,
    ) : DocTarget

    /**
     * Branches are identified by position in the union, so index must match the union's branch
     * order.
     */
    data class Branch(
        val unionQName: QName,
        val index: Int,
        val branchType: ResolvedType,
    ) : DocTarget
}
