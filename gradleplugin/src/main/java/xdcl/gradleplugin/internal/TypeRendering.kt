package xdcl.gradleplugin.internal

import java.util.IdentityHashMap
import xdcl.conventions.JavaNames
import xdcl.eval.QName
import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageParts

/**
 * Maps a schema [TypeExpr] to the generated Java types and the expressions that turn a
 * `ConfigurationNode` into a typed Java value.
 *
 * An accessor of a named type is that type itself (`Optional<T>` when the field is optional);
 * every other accessor type is `Provider<T>`.
 */
internal object TypeRendering {

    /** Cross-schema name resolution. */
    class Context internal constructor(
        val entries: Map<QName, Entry>,
        private val declared: Set<QName>,
        private val scopes: Map<ParsedSchema, FileScope>,
    ) {
        /**
         * Resolve [name], written in [file], against the declared names: a qualified name as-is,
         * a simple name in the file's own package, then in each of its imports. `null` means the
         * name is not declared in the schemas.
         */
        fun resolve(name: QualifiedName, file: FileScope): QName? {
            val parts = name.parts
            // A qualified name is never combined with the file's package or its imports. It
            // resolves only if exactly that name is declared.
            return if (parts.size > 1) {
                val qname = QName(parts.map { it.name })
                if (qname in declared) qname else null
            } else {
                // A simple name is looked up in the file's own package first, then in each import
                // in order. The first declared match wins, so an import never shadows a same-named
                // type in the file's own package.
                val simple = parts[0].name
                val own = QName(file.packageParts + simple)
                if (own in declared) return own
                for (imported in file.imports) {
                    val candidate = QName(imported + simple)
                    if (candidate in declared) return candidate
                }
                null
            }
        }

        /** A [Scope] for types declared in [origin]. */
        fun scopeOf(origin: ParsedSchema): Scope =
            Scope(this, scopes[origin] ?: FileScope.of(origin.file))

        /**
         * Builds the index once per universe. Each declaration's scope is the one computed here
         * for its own file, so names inside an alias resolve against that file's package and
         * imports.
         */
        companion object {
            /** Index [universe]: what may be named, and the scope each declaration feeds. */
            fun forUniverse(universe: SchemaUniverse): Context {
                // Keyed by instance identity, not equals(), so two schemas that compare equal
                // still get separate scopes. A schema missing from this map falls back to a
                // freshly built FileScope in fileScope and scopeOf.
                val scopes = IdentityHashMap<ParsedSchema, FileScope>()
                for (file in universe.files) scopes[file] = FileScope.of(file.file)

                val entries = HashMap<QName, Entry>()
                fun fileScope(origin: ParsedSchema) = scopes[origin] ?: FileScope.of(origin.file)
                fun qname(entry: DeclEntry<*>) = QName(entry.origin.file.packageParts + entry.decl.name.name)

                // Aliases, records and traits share one map, so a later loop replaces an earlier
                // entry with the same QName: a trait wins over a record, and a record wins over an
                // alias.
                for (entry in universe.typeAliases) {
                    entries[qname(entry)] = AliasEntry(entry.decl, entry.origin.javaPackage, fileScope(entry.origin))
                }
                for (entry in universe.records) {
                    entries[qname(entry)] = RecordEntry(entry.decl, entry.origin.javaPackage, fileScope(entry.origin))
                }
                for (entry in universe.traits) {
                    entries[qname(entry)] = TraitEntry(entry.decl, entry.origin.javaPackage, fileScope(entry.origin))
                }

                // Templates can be named, so resolve accepts them, but they have no Entry in
                // entries.
                val declared = HashSet<QName>(entries.keys)
                for (entry in universe.templates) declared += qname(entry)
                return Context(entries, declared, scopes)
            }
        }
    }

    /** A declaration's destination package and the scope of the file it is declared in. */
    sealed interface Entry {
        val javaPackage: String
        val scope: FileScope
    }

    internal data class AliasEntry(
        val decl: TypeAliasDecl,
        override val javaPackage: String,
        override val scope: FileScope,
    ) : Entry

    internal data class RecordEntry(
        val decl: RecordDecl,
        override val javaPackage: String,
        override val scope: FileScope,
    ) : Entry

    internal data class TraitEntry(
        val decl: TraitDecl,
        override val javaPackage: String,
        override val scope: FileScope,
    ) : Entry

    /** A Java type expression plus the imports it needs. */
    data class JavaType(val expression: String, val imports: Set<String>)

    private const val PROVIDER: String = "org.gradle.api.provider.Provider"
    private const val LIST: String = "java.util.List"
    private const val MAP: String = "java.util.Map"
    private const val OPTIONAL: String = "java.util.Optional"

    /**
     * The accessor type written for [type]. A named type is written bare, wrapped in `Optional<T>`
     * when [optional]; any other type is `Provider<T>` over its [element] type.
     */
    fun accessor(
        type: TypeExpr,
        scope: Scope,
        builder: JavaFileBuilder,
        optional: Boolean = false,
        loc: Int = -1,
    ): JavaType {
        val site = Site(scope, builder, loc)
        return if (type is TypeRef) {
            when (val c = classify(type, site)) {
                // A named type is its own class: no Provider.
                is Classified.Named -> optionalIf(optional, JavaType(c.ref, emptySet()))
                else -> provider(classified(c, site))
            }
        } else {
            // A non-reference type is never named, so it always becomes a Provider of its element
            // type.
            provider(element(type, site))
        }
    }

    /** The element type of a leaf and the expression that extracts its value from a node. */
    data class LeafValue(val type: JavaType, val extract: String)

    /** The element type of [type] and the expression converting `node` into that value. */
    fun leafValue(
        type: TypeExpr,
        scope: Scope,
        builder: JavaFileBuilder,
        loc: Int = -1,
    ): LeafValue {
        val site = Site(scope, builder, loc)
        /**
         * Depth 0 here because "node" is not a lambda variable, so the first element lambda may
         * use "n".
         */
        return LeafValue(element(type, site), convert(type, "node", 0, site))
    }

    /** How a facade initialises one field. */
    sealed interface FieldInit {
        /** A provided leaf value of [innerType], read with [extract]. */
        data class ProviderLeaf(val innerType: String, val extract: String) : FieldInit

        /** A field built directly by [expr]. */
        data class Direct(val expr: String) : FieldInit
    }

    /**
     * How a facade builds the field [xdclName]: a named type is built [FieldInit.Direct]ly through
     * its `from(…)`; anything else is a [FieldInit.ProviderLeaf] of its element type and the
     * expression extracting it. An optional field is read through `findField`.
     */
    fun fieldInit(
        xdclName: String,
        type: TypeExpr,
        optional: Boolean,
        scope: Scope,
        builder: JavaFileBuilder,
        loc: Int = -1,
    ): FieldInit {
        val site = Site(scope, builder, loc)
        val q = "\"$xdclName\""
        // Only a named type is built through its own facade; everything else is a leaf value.
        val subFacadeRef = (type as? TypeRef)?.let { classify(it, site) as? Classified.Named }?.ref
        return when {
            // A named type builds through its own from(...). An optional one yields an Optional of
            // the sub-facade, matching the Optional<T> accessor type.
            subFacadeRef != null -> if (optional) {
                FieldInit.Direct(
                    "node.findField($q).map(n -> $subFacadeRef.from(n, providers))",
                )
            } else {
                FieldInit.Direct("$subFacadeRef.from(node.field($q), providers)")
            }
            else -> {
                // An absent optional field extracts to `null`.
                val inner = element(type, site).expression
                // The Provider's value is null when the field is absent. A present field converts
                // exactly like a required one.
                if (optional) {
                    FieldInit.ProviderLeaf(
                        inner,
                        "node.findField($q).map(n -> ${convert(type, "n", 1, site)}).orElse(null)",
                    )
                } else {
                    FieldInit.ProviderLeaf(inner, convert(type, "node.field($q)", 0, site))
                }
            }
        }
    }

    /** The element Java type of [type], primitives boxed. */
    private fun element(type: TypeExpr, site: Site): JavaType = when (type) {
        is PrimitiveType -> JavaType(boxed(type.kind), emptySet())
        is ListType -> listType(element(type.element, site))
        is MapType -> mapType(element(type.key, site), element(type.value, site))
        is TypeRef -> classified(classify(type, site), site)
        is UnionType, is RefinedType -> error("union/refinement types are alias-only")
    }

    /** The element Java type of a classified reference; an inlined alias is read in its own scope. */
    private fun classified(c: Classified, site: Site): JavaType = when (c) {
        is Classified.Scalar -> JavaType(boxed(c.kind), emptySet())
        is Classified.Named -> JavaType(c.ref, emptySet())
        is Classified.ListOf -> listType(element(c.element, site.inScope(c.scope)))
        is Classified.MapOf -> {
            // The key and value of an inlined map alias are resolved in the alias's file scope,
            // not at the use site.
            val inner = site.inScope(c.scope)
            mapType(element(c.key, inner), element(c.value, inner))
        }
    }

    /**
     * A [TypeRef] resolved to either a scalar, a named Java type, or a composite alias to be
     * inlined. Both [element] and [convert] dispatch on this.
     */
    private sealed interface Classified {
        data class Scalar(val kind: PrimitiveKind) : Classified

        /** A resolved Java type reference. */
        data class Named(val ref: String) : Classified

        /** An inlined composite alias; [scope] is the alias's own file scope. */
        data class ListOf(val element: TypeExpr, val scope: FileScope) : Classified

        data class MapOf(val key: TypeExpr, val value: TypeExpr, val scope: FileScope) : Classified
    }

    /**
     * Classify [ref] through the site's scope. A name with no schema entry is external: a simple
     * name becomes its Java name, a qualified one a type reference in its package. An alias is
     * classified by [classifyAlias]; any other entry is a named type in its package.
     */
    private fun classify(ref: TypeRef, site: Site): Classified {
        val simple = ref.name.parts.last().name
        return when (val entry = site.scope.entry(ref.name)) {
            // An unresolved name is treated as external. A simple name maps through JavaNames, and
            // a qualified one becomes a reference in the package its qualifier names.
            null -> if (ref.name.parts.size == 1) Classified.Named(JavaNames.javaName(simple)) else Classified.Named(site.typeRef(simple, packagePath(ref.name)))
            is AliasEntry -> classifyAlias(entry, site)
            else -> Classified.Named(site.typeRef(simple, entry.javaPackage))
        }
    }

    /**
     * An alias's shape: a union or refinement alias is a named class; a primitive alias its scalar,
     * a composite alias inlined with its own file scope, and a reference alias classified in that
     * scope.
     */
    private fun classifyAlias(alias: AliasEntry, site: Site): Classified = when (val t = alias.decl.type) {
        is UnionType, is RefinedType -> Classified.Named(site.typeRef(alias.decl.name.name, alias.javaPackage))
        is PrimitiveType -> Classified.Scalar(t.kind)
        is ListType -> Classified.ListOf(t.element, alias.scope)
        is MapType -> Classified.MapOf(t.key, t.value, alias.scope)
        is TypeRef -> classify(t, site.inScope(alias.scope))
    }

    /**
     * The result's imports are the element's imports plus java.util.List, so nested types keep
     * every import they need.
     */
    private fun listType(element: JavaType) =
        JavaType("List<${element.expression}>", element.imports + LIST)

    private fun mapType(key: JavaType, value: JavaType) =
        JavaType("Map<${key.expression}, ${value.expression}>", key.imports + value.imports + MAP)

    private fun provider(inner: JavaType) =
        JavaType("Provider<${inner.expression}>", inner.imports + PROVIDER)

    private fun optionalIf(optional: Boolean, inner: JavaType) =
        if (optional) JavaType("Optional<${inner.expression}>", inner.imports + OPTIONAL) else inner

    /**
     * Float is boxed as Double even though its accessor is asFloat, so that accessor must return a
     * value that fits a Double field.
     */
    fun boxed(kind: PrimitiveKind): String = when (kind) {
        PrimitiveKind.Int -> "Integer"
        PrimitiveKind.Float -> "Double"
        PrimitiveKind.Bool -> "Boolean"
        // Symbol shares String's Java type and accessor, so symbols are not distinguished from
        // strings in generated code.
        PrimitiveKind.String, PrimitiveKind.Symbol -> "String"
    }

    /**
     * The expression converting the node [nodeExpr] into the value of [type]; [depth] numbers the
     * lambda variables of nested collection elements.
     */
    private fun convert(type: TypeExpr, nodeExpr: String, depth: Int, site: Site): String = when (type) {
        is PrimitiveType -> "$nodeExpr.${asAccessor(type.kind)}()"
        is ListType -> "$nodeExpr.asList(${extractor(type.element, depth, site)})"
        is MapType -> "$nodeExpr.asMap(${extractor(type.key, depth, site)}, ${extractor(type.value, depth, site)})"
        is TypeRef -> when (val c = classify(type, site)) {
            is Classified.Scalar -> "$nodeExpr.${asAccessor(c.kind)}()"
            // A named type loads through its own facade.
            is Classified.Named -> "${c.ref}.from($nodeExpr, providers)"
            is Classified.ListOf -> "$nodeExpr.asList(${extractor(c.element, depth, site.inScope(c.scope))})"
            is Classified.MapOf -> {
                // Uses the same scope switch as classified, so element and convert agree on the
                // types they name.
                val inner = site.inScope(c.scope)
                "$nodeExpr.asMap(${extractor(c.key, depth, inner)}, ${extractor(c.value, depth, inner)})"
            }
        }
        is UnionType, is RefinedType -> error("union/refinement types are alias-only")
    }

    /** The projector for a collection element: a method reference for a scalar, else a lambda. */
    private fun extractor(type: TypeExpr, depth: Int, site: Site): String = when (type) {
        is PrimitiveType -> "ConfigurationNode::${asAccessor(type.kind)}"
        is ListType, is MapType -> "${lambdaVar(depth)} -> ${convert(type, lambdaVar(depth), depth + 1, site)}"
        is TypeRef -> when (val c = classify(type, site)) {
            is Classified.Scalar -> "ConfigurationNode::${asAccessor(c.kind)}"
            is Classified.Named -> "${lambdaVar(depth)} -> ${c.ref}.from(${lambdaVar(depth)}, providers)"
            // A nested collection alias is an inline projection, not a bare name → lambda.
            is Classified.ListOf, is Classified.MapOf -> "${lambdaVar(depth)} -> ${convert(type, lambdaVar(depth), depth + 1, site)}"
        }
        is UnionType, is RefinedType -> error("union/refinement types are alias-only")
    }

    /**
     * Depth 0 gives "n", then "n1", "n2", and so on. Java rejects a lambda parameter that
     * redeclares a variable already in scope, so each nesting level needs a distinct name.
     */
    private fun lambdaVar(depth: Int): String = if (depth == 0) "n" else "n$depth"

    fun asAccessor(kind: PrimitiveKind): String = when (kind) {
        PrimitiveKind.Int -> "asInt"
        PrimitiveKind.Float -> "asFloat"
        PrimitiveKind.Bool -> "asBool"
        PrimitiveKind.String, PrimitiveKind.Symbol -> "asString"
    }
}
