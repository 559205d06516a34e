package xdcl.gradleplugin.internal

import xdcl.eval.QName
import xdcl.schema.ast.QualifiedName

/**
 * Where a reference resolves from: the cross-file [TypeRendering.Context] plus the file whose scope the
 * reference appears in. A name may not resolve to a [TypeRendering.Entry], hence the nullable accessors below.
 */
internal class Scope(
    val ctx: TypeRendering.Context,
    val file: FileScope,
) {
    fun resolve(name: QualifiedName): QName? = ctx.resolve(name, file)
    /**
     * Null both when the name does not resolve and when the resolved QName has no entry in the
     * context.
     */
    fun entry(name: QualifiedName): TypeRendering.Entry? = resolve(name)?.let(ctx.entries::get)
    /**
     * Null too when the entry exists but is not a trait.
     */
    fun trait(name: QualifiedName): TypeRendering.TraitEntry? = entry(name) as? TypeRendering.TraitEntry

    /**
     * Keeps the same cross-file context and switches only the file that names resolve from.
     */
    fun at(other: FileScope) = Scope(ctx, other)

    fun site(builder: JavaFileBuilder, loc: Int) = Site(this, builder, loc)
}
