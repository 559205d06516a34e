package xdcl.gradleplugin.internal

import xdcl.conventions.JavaNames
import xdcl.eval.DocDeclKind
import xdcl.eval.DocTarget
import xdcl.eval.QName
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement

/**
 *  Map a resolved [DocTarget] to its generated Javadoc reference, or `null` when
 *  the target has no Java binding (a transparent alias, or a package with an
 *  illegal segment), so the enclosing Javadoc span is emitted unlinked.
 *
 *  A declaration is referenced by its facade class; a property is
 *  `<facade>#<javaName>()`; a union branch is the union's wrapper
 *  ([JavaGenerator.primitiveWrapperName] over the primitive *kind*, the list/map
 *  wrappers) or the branch's record/refinement facade. A target in the using
 *  file's package (or in no package) is referenced by its simple name, others are
 *  package-qualified. Names are [JavaNames.javaName]-escaped.
 */
object DocJavaReference {
    /**
     *  @param target          the resolved doc target.
     *  @param filePackage     the *using* file's package; a same-package target is
     *  referenced bare, others fully qualified.
     *  @param enclosingDecl   the schema declaration whose docs are being rendered: a
     *  property owned by this decl resolves member-only (`#member()`).
     */
    fun of(target: DocTarget, filePackage: String, enclosingDecl: QName?): String? = when (target) {
        is DocTarget.Decl -> facadeOf(target.qname, target.kind, filePackage)
        is DocTarget.Property -> {
            // a member of the enclosing decl resolves bare: `#member()`
            val owner = if (target.ownerQName == enclosingDecl) "" else facadeOf(target.ownerQName, target.ownerKind, filePackage)
            // A null owner, meaning no Java binding, makes the whole property reference null
            // rather than a dangling member link.
            owner?.let { "$it#${JavaNames.javaName(target.name)}()" }
        }

        is DocTarget.Branch -> {
            // A branch is referenced through its union, so an unbound union also leaves a list,
            // map or primitive branch unlinked.
            val union = target.unionQName
            when (val t = target.branchType) {
                is ResolvedPrimitive -> wrapper(
                    union,
                    filePackage,
                    JavaGenerator.primitiveWrapperName(t.kind.name)
                )

                is ResolvedList -> wrapper(union, filePackage, JavaGenerator.Shape.List.wrapperName)
                is ResolvedMap -> wrapper(union, filePackage, JavaGenerator.Shape.Map.wrapperName)
                is ResolvedRecord -> facadeOf(t.qname, DocDeclKind.Record, filePackage)
                is ResolvedRefinement -> facadeOf(t.aliasName, DocDeclKind.Refinement, filePackage)
                else -> null
            }
        }
    }

    /** The union's wrapper target: `<unionFacade>.<Wrapper>`, or null if the
     *  union has no Java binding. */
    private fun wrapper(union: QName, filePackage: String, name: String): String? =
        facadeOf(union, DocDeclKind.Union, filePackage)?.let { "$it.$name" }

    /**
     *  The Javadoc reference to decl [qname]. A transparent alias has *no* generated
     *  Java class, so null is returned and the span is emitted *unlinked*; likewise
     *  when a package segment is not a legal Java package segment.
     */
    private fun facadeOf(qname: QName, kind: DocDeclKind, filePackage: String): String? {
        if (kind == DocDeclKind.TransparentAlias) return null
        val simple = JavaNames.javaName(qname.last)
        val pkg = qname.parts.dropLast(1).joinToString(".")
        // A same-package or package-less target is referenced by its simple name, so the Javadoc
        // resolves it without qualification.
        return if (pkg.isEmpty() || pkg == filePackage) {
            simple
        } else if (pkg.split('.').all { JavaNames.isLegalPackageSegment(it) }) {
            "$pkg.$simple"
        } else {
            // One illegal segment drops the link entirely, since a partially valid package name
            // could not be resolved.
            null
        }
    }
}
