package xdcl.gradleplugin.internal

import xdcl.conventions.JavaNames
import xdcl.eval.DocScope
import xdcl.eval.QName
import xdcl.eval.SchemaRegistry
import xdcl.eval.XdslDocResolver
import xdcl.gradleplugin.CodegenException
import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageName
import xdcl.schema.ast.packageParts
import xdcl.text.DocReferenceSite

/** The package name of the schema's file. */
internal val ParsedSchema.javaPackage: String
    get() = file.packageName

/** The package of [name] — its leading dotted segments as `.`-joined text, or "" for an unqualified name. */
internal fun packagePath(name: QualifiedName): String =
    if (name.parts.size > 1) name.parts.dropLast(1).joinToString(".") { it.name } else ""

/** [docs] (with the optional [note] appended as a separate paragraph) as `///` lines — see [formatDocComment]. */
internal fun docLines(docs: List<DocComment>, note: String? = null, references: DocReferences? = null): List<String> {
    // Blank docs are dropped before the note is joined, so a note alone yields no empty leading
    // paragraph. For example, docs "a" with note "b" give "a\n\nb".
    val text = listOfNotNull(docs.joinToString("\n") { it.text }.trim().takeIf { it.isNotEmpty() }, note)
        .joinToString("\n\n")
    // Without this check, an empty text would still produce one bare `///` line, because an empty
    // string has one line.
    return if (text.isEmpty()) emptyList() else formatDocComment(text, references)
}

// Escapes the text for the `///` markdown doc form, translating references through [references] when
// given, and prefixes every line with `///`.
internal fun formatDocComment(text: String, references: DocReferences? = null): List<String> {
    val escaped = DocMarkdownEscaper.escape(text) { site: DocReferenceSite -> references?.translationOf(site, text) }
    return neutralizeLexicalHazards(escaped).lines().map { if (it.isEmpty()) "///" else "/// $it" }
}

// javac translates `\uXXXX` escapes before it tokenizes comments, so such a sequence in a `///` line
// would still be decoded. A backslash that would open one is written as `\u005c`; the backslash it
// yields cannot start another escape, so the text renders unchanged but is no longer decoded.
private const val ESCAPED_BACKSLASH = "\\u005c"
internal fun neutralizeLexicalHazards(text: String): String {
    var t = text
    // Carriage returns are removed first, so neither a CRLF nor a lone CR splits the output lines.
    if (t.contains('\r')) t = t.replace("\r", "")      // carriage returns are dropped
    if (!t.contains("\\u")) return t
    val sb = StringBuilder(t.length)
    // A `\u` opens an escape only when preceded by an even number of backslashes.
    var trailingBackslash = 0
    for (i in t.indices) {
        val c = t[i]
        val opensScalar = c == '\\' && trailingBackslash % 2 == 0 &&
            i + 1 < t.length && t[i + 1] == 'u'
        when {
            opensScalar -> { sb.append(ESCAPED_BACKSLASH); trailingBackslash = 0 }
            // Runs of backslashes are counted so the parity test knows whether the next one is
            // escaped.
            c == '\\' -> { sb.append(c); trailingBackslash++ }
            else -> { sb.append(c); trailingBackslash = 0 }
        }
    }
    return sb.toString()
}

/**
 * Generates the Java facade interfaces for the declarations of a [SchemaUniverse], one source file
 * per declaration.
 *
 * Emitted per shape:
 * - trait → an interface of property accessors extending `Facade`.
 * - template → extends `TemplateFacade` + its traits, with a from-factory and an implementing class.
 * - extension → extends `ExtensionFacade` + its traits, with a from-factory and an implementing class.
 * - record → extends its traits and the unions it belongs to (or `Facade` when there are none),
 *   with a from-factory and an implementing class.
 * - union → `sealed extends Facade permits`; a named alternative is referenced by its own interface,
 *   a primitive/list/map alternative gets a nested `<T>Value` / `ListValue` / `MapValue` wrapper
 *   (with `from`); refinement → an interface with `value()` and value-based `equals`.
 * Other aliases get no facade. Codegen context is carried by [Scope] (see [TypeRendering]).
 */
internal object JavaGenerator {

    private const val MEMBER_INDENT = "    " // members of an outer type
    private const val NESTED_MEMBER_INDENT = "        " // members of a nested (sealed-variant) type

    // The from-factory's `node` parameter type.
    private const val CONFIG_NODE = "org.gradle.api.xdcl.ConfigurationNode"

    // The from-factory's `providers` parameter type.
    private const val PROVIDER_FACTORY = "org.gradle.api.provider.ProviderFactory"

    // Bootstrap host traits; they are never emitted as facade supertypes.
    private val BOOTSTRAP_HOST_TRAITS =
        setOf("Defaults", "Prefabs")
            .mapTo(mutableSetOf()) { QName(listOf("xdcl", "gradle", "bootstrap", it)) }

    data class Output(val files: Map<String, String>) {
        val facadeCount: Int get() = files.size
    }

    fun generate(
        universe: SchemaUniverse,
        lookupUniverse: SchemaUniverse,
        registry: SchemaRegistry,
    ): Output {
        validateSourcePackages(universe)
        // Types are resolved against `lookupUniverse`, which can name declarations that get no
        // file in this output.
        val ctx = TypeRendering.Context.forUniverse(lookupUniverse)
        // Union membership: each named alternative → the unions it belongs to (so its interface
        // extends them). Computed once over the whole universe.
        val unionSupers = buildUnionSupers(universe, ctx)
        // Shared by every facade.
        val docs = DocReferenceFactory(XdslDocResolver(registry))
        val files = mutableMapOf<String, String>()

        for (entry in universe.traits) {
            // Files are keyed by path, so two declarations with the same Java name in one package
            // overwrite each other. The later loop wins.
            files[fileOf(entry)] =
                invalidSourcePackage(entry) {
                    renderTrait(
                        entry.origin.javaPackage,
                        entry.decl,
                        ctx.scopeOf(entry.origin),
                        docs.of(entry),
                    )
                }
        }
        for (entry in universe.records) {
            files[fileOf(entry)] =
                invalidSourcePackage(entry) {
                    renderRecord(
                        entry.origin.javaPackage,
                        entry.decl,
                        ctx.scopeOf(entry.origin),
                        unionSupers,
                        docs.of(entry),
                    )
                }
        }
        for (entry in universe.templates) {
            files[fileOf(entry)] =
                invalidSourcePackage(entry) {
                    renderTemplate(
                        entry.origin.javaPackage,
                        entry.decl,
                        ctx.scopeOf(entry.origin),
                        docs.of(entry),
                    )
                }
        }
        for (entry in universe.extensions) {
            files[fileOf(entry)] =
                invalidSourcePackage(entry) {
                    renderExtension(
                        entry.origin.javaPackage,
                        entry.decl,
                        ctx.scopeOf(entry.origin),
                        docs.of(entry),
                    )
                }
        }
        // Aliases: union → a sealed facade; refinement → an interface exposing `value()` plus a
        // from-factory. Any other alias gets no facade.
        for (entry in universe.typeAliases) {
            val pkg = entry.origin.javaPackage
            val scope = ctx.scopeOf(entry.origin)
            val refs = docs.of(entry)
            when (entry.decl.type) {
                is UnionType ->
                    files[fileOf(entry)] =
                        invalidSourcePackage(entry) {
                            renderUnion(pkg, entry.decl, scope, unionSupers, refs)
                        }
                is RefinedType ->
                    files[fileOf(entry)] =
                        invalidSourcePackage(entry) {
                            renderRefinement(pkg, entry.decl, scope, unionSupers, refs)
                        }
                else -> {} // no facade
            }
        }
        return Output(files)
    }

    private fun fileOf(entry: DeclEntry<*>): String =
        pathFor(entry.origin.javaPackage, JavaNames.javaName(entry.decl.name.name) + ".java")

    // Reports an illegal facade package as a codegen error, located at the declaration's name when
    // the failure carries no location of its own.
    private inline fun invalidSourcePackage(
        entry: DeclEntry<*>,
        render: () -> String,
    ): String =
        try {
            render()
        } catch (e: IllegalFacadePackage) {
            throw CodegenException(
                entry.origin.documentName,
                if (e.loc >= 0) e.loc else entry.decl.name.loc,
                entry.origin.sourceMap,
                e.message!!,
            )
        }

    private fun validateSourcePackages(universe: SchemaUniverse) {
        for (origin in universe.files) {
            // A file without a package declaration is skipped, and its facades go in the default
            // package.
            val pkg = origin.file.pkg ?: continue
            // Every segment is checked before anything is rendered, so a bad package fails the
            // whole run at the offending segment instead of leaving a partial output.
            for (segment in pkg.name.parts) {
                if (!JavaNames.isLegalPackageSegment(segment.name)) {
                    throw CodegenException(
                        origin.documentName,
                        segment.loc,
                        origin.sourceMap,
                        "package segment '${segment.name}' is not a valid Java package name; facades cannot be generated under it",
                    )
                }
            }
        }
    }

    // ───────────────────────────── renderers ─────────────────────────────

    /** A trait → an interface of its property accessors extending `Facade`. */
    private fun renderTrait(
        pkg: String,
        decl: TraitDecl,
        scope: Scope,
        refs: DocReferences,
    ): String {
        val b = JavaFileBuilder(pkg, refs, decl.name.name)
        b.imports("org.gradle.api.xdcl.Facade")
        val iface = JavaNames.javaName(decl.name.name)
        val members = renderAccessors(decl.properties, scope, b)
        b.docComment(decl.docs, escapeNote(decl.name.name))
            .line("public interface $iface extends Facade {")
        if (members.isNotEmpty()) b.lines(members.indent(MEMBER_INDENT))
        b.line("}")
        return b.build()
    }

    /** A template → an interface extending its traits + the `TemplateFacade` capability. */
    private fun renderTemplate(
        pkg: String,
        decl: TemplateDecl,
        scope: Scope,
        refs: DocReferences,
    ): String {
        val b = JavaFileBuilder(pkg, refs, decl.name.name)
        b.imports("org.gradle.api.xdcl.TemplateFacade")
        b.imports(CONFIG_NODE)
        b.imports(PROVIDER_FACTORY)
        val supers = listOf("TemplateFacade") + traitSupers(decl.traits, scope, b)
        return renderConstructible(b, decl.name.name, decl.docs, "public interface", supers, decl.root.properties, decl.traits, scope)
    }

    /**
     * An extension → an interface extending its traits' facade supertypes + the `ExtensionFacade`
     * capability, with its accessors, a from-factory and an implementing class.
     */
    private fun renderExtension(
        pkg: String,
        decl: ExtensionDecl,
        scope: Scope,
        refs: DocReferences,
    ): String {
        val b = JavaFileBuilder(pkg, refs, decl.name.name)
        b.imports("org.gradle.api.xdcl.ExtensionFacade")
        b.imports(CONFIG_NODE)
        b.imports(PROVIDER_FACTORY)
        val supers = listOf("ExtensionFacade") + traitSupers(decl.traits, scope, b)
        return renderConstructible(b, decl.name.name, decl.docs, "public interface", supers, decl.root.properties, decl.traits, scope)
    }

    /**
     * A record → an interface extending its traits and the unions it belongs to, plus a private
     * implementing class; a union alternative is `non-sealed` so it can extend the union's sealed
     * interface. A record with no such supertype extends `Facade` directly.
     */
    private fun renderRecord(
        pkg: String,
        decl: RecordDecl,
        scope: Scope,
        unionSupers: Map<QName, List<UnionMember>>,
        refs: DocReferences,
    ): String {
        val b = JavaFileBuilder(pkg, refs, decl.name.name)
        b.imports(CONFIG_NODE)
        b.imports(PROVIDER_FACTORY)
        val qname = qnameOf(pkg, decl.name.name)
        val unions = unionRefs(qname, unionSupers, b)
        val traits = traitSupers(decl.traits, scope, b)
        val rawSupers = traits + unions
        // Only a record with neither traits nor unions needs `Facade` directly. Otherwise it
        // inherits `Facade` through its supertypes, and `Facade` is not imported.
        val supers = if (rawSupers.isEmpty()) {
            b.imports("org.gradle.api.xdcl.Facade")
            listOf("Facade")
        } else rawSupers
        return renderConstructible(
            b,
            decl.name.name,
            decl.docs,
            interfaceKeyword(unions),
            supers,
            decl.properties,
            decl.traits,
            scope,
        )
    }

    private fun renderConstructible(
        b: JavaFileBuilder,
        xdclName: String,
        docs: List<DocComment>,
        keyword: String,
        supers: List<String>,
        ownProps: List<PropertyDecl>,
        traits: List<TypeRef>,
        scope: Scope,
    ): String {
        val iface = JavaNames.javaName(xdclName)
        // Accessors cover only the record's own properties, since trait accessors are inherited
        // from the trait interfaces. The `Impl` below still needs fields for the merged set.
        val members = renderAccessors(ownProps, scope, b)
        val impl = implLines(iface, mergedProps(ownProps, traits, scope), b)
        b.docComment(docs, escapeNote(xdclName))
            .line("$keyword $iface extends ${supers.joinToString(", ")} {")
        if (members.isNotEmpty()) b.lines(members.indent(MEMBER_INDENT)).line("")
        b.lines(fromFactory(iface).indent(MEMBER_INDENT)).line("")
        b.lines(impl.indent(MEMBER_INDENT))
        b.line("}")
        return b.build()
    }

    /** A declarative refinement → an interface extending its `Refined<T>` marker (and any unions it
     *  belongs to), exposing `value()`, a from-factory and value-based `equals`. */
    private fun renderRefinement(
        pkg: String,
        decl: TypeAliasDecl,
        scope: Scope,
        unionSupers: Map<QName, List<UnionMember>>,
        refs: DocReferences,
    ): String {
        val refined = decl.type as RefinedType
        val kind = baseKindOf(refined.base, scope)
        val wrapper = refinedMarker(kind)
        val b = JavaFileBuilder(pkg, refs, decl.name.name)
        b.imports("org.gradle.api.xdcl.$wrapper")
        b.imports("org.gradle.api.provider.Provider")
        b.imports(CONFIG_NODE)
        b.imports(PROVIDER_FACTORY)
        val iface = JavaNames.javaName(decl.name.name)
        val unions = unionRefs(qnameOf(pkg, decl.name.name), unionSupers, b)
        val supers = listOf(wrapper) + unions
        b.docComment(decl.docs, escapeNote(decl.name.name))
            .line("${interfaceKeyword(unions)} $iface extends ${supers.joinToString(", ")} {")
            .line("${MEMBER_INDENT}Provider<${TypeRendering.boxed(kind)}> value();").line("")
            .lines(fromFactory(iface).indent(MEMBER_INDENT)).line("")
            .lines(
                wrapperImplLines(
                    iface,
                    TypeRendering.boxed(kind),
                    "node.${TypeRendering.asAccessor(kind)}()",
                    valueSemantics = true,
                ).indent(MEMBER_INDENT),
            )
            .line("}")
        return b.build()
    }

    private fun interfaceKeyword(unions: List<String>): String =
        if (unions.isEmpty()) "public interface" else "public non-sealed interface"

    /**
     * A union aggregate → a `sealed` facade (extending any unions it is a branch of); each alternative
     * is a named interface, or a nested wrapper interface for a primitive/list/map alternative.
     */
    private fun renderUnion(
        pkg: String,
        decl: TypeAliasDecl,
        scope: Scope,
        unionSupers: Map<QName, List<UnionMember>>,
        refs: DocReferences,
    ): String {
        val b = JavaFileBuilder(pkg, refs, decl.name.name)
        b.imports("org.gradle.api.xdcl.Facade")
        b.imports(CONFIG_NODE)
        b.imports(PROVIDER_FACTORY)
        val iface = JavaNames.javaName(decl.name.name)
        val union = decl.type as UnionType
        val branches = union.branches.map { it to branchOf(it.type, scope) }
        // The permits list and the switch below are built from the same `branches`, so their
        // orders match. An alias that expands to the same shape twice gives a duplicate wrapper
        // name.
        val permits = branches.map { (_, resolved) ->
            when (resolved) {
                is Branch.Wrapped -> "$iface.${resolved.wrapperName}"
                is Branch.Named -> b.typeRef(resolved.simpleName, resolved.pkg)
            }
        }
        val supers = listOf("Facade") + unionRefs(qnameOf(pkg, decl.name.name), unionSupers, b)
        b.docComment(decl.docs, escapeNote(decl.name.name))
            .line("public sealed interface $iface extends ${supers.joinToString(", ")} permits ${permits.joinToString(", ")} {")
        // The primitive/list/map alternatives as a `Provider`-holding wrapper interface + from-factory.
        val wrappers = branches.mapNotNull { (branch, resolved) -> (resolved as? Branch.Wrapped)?.let { branch to it } }
        wrappers.forEachIndexed { index, (branch, wrapped) ->
            if (index > 0) b.line("")
            b.lines(docLines(branch.docs, references = b.references).indent(MEMBER_INDENT))
            b.imports("org.gradle.api.provider.Provider")
            val value = wrapperValue(wrapped, b)
            // The wrapper must be `non-sealed`, because a permitted subtype of a sealed interface
            // has to be sealed, non-sealed or final.
            b.line("${MEMBER_INDENT}non-sealed interface ${wrapped.wrapperName} extends $iface {")
                .line("${NESTED_MEMBER_INDENT}Provider<${value.type.expression}> value();")
                .lines(fromFactory(wrapped.wrapperName).indent(NESTED_MEMBER_INDENT)).line("")
                .lines(
                    wrapperImplLines(
                        wrapped.wrapperName,
                        value.type.expression,
                        value.extract,
                        valueSemantics = wrapped is Branch.Prim,
                    ).indent(NESTED_MEMBER_INDENT),
                )
                .line("${MEMBER_INDENT}}")
        }
        b.line("").line("${MEMBER_INDENT}static $iface from(ConfigurationNode node, ProviderFactory providers) {")
            .line("${MEMBER_INDENT}${MEMBER_INDENT}return switch (node.resolvedBranch()) {")
        for ((_, resolved) in branches) {
            val (label, ctor) = when (resolved) {
                is Branch.Wrapped -> resolved.label to "${resolved.wrapperName}.from"
                is Branch.Named -> resolved.simpleName to "${b.typeRef(resolved.simpleName, resolved.pkg)}.from"
            }
            // Case labels must equal the node's `resolvedBranch()` strings: the primitive kind
            // name, "[]" for a list, "[:]" for a map, or a named alternative's simple name. Two
            // named alternatives sharing a simple name would produce duplicate labels.
            b.line("${MEMBER_INDENT}${MEMBER_INDENT}${MEMBER_INDENT}case \"$label\" -> $ctor(node, providers);")
        }
        // The `default` arm covers a branch label that has no matching case, so the switch fails
        // loudly instead of returning null.
        b.line(
            "${MEMBER_INDENT}${MEMBER_INDENT}${MEMBER_INDENT}default -> " +
                "throw new IllegalStateException(\"unexpected $iface branch: \" + node.resolvedBranch());",
        )
        b.line("${MEMBER_INDENT}${MEMBER_INDENT}};")
        b.line("${MEMBER_INDENT}}")
        b.line("}")
        return b.build()
    }

    // ───────────────────────────── shared pieces ─────────────────────────────

    /** The accessor interface members: one typed getter per property (the defaults slot excluded),
     * doc-commented and separated by blank lines. */
    private fun renderAccessors(
        properties: List<PropertyDecl>,
        scope: Scope,
        b: JavaFileBuilder,
    ): List<String> {
        val out = mutableListOf<String>()
        for (p in properties.filterNot { it.isDefaultsSlot() }) {
            // Blank separators go only between accessors, so an empty property list yields no
            // lines and the interface body stays empty.
            if (out.isNotEmpty()) out.add("")
            out.addAll(
                docLines(p.docs, escapeNote(p.name.name, kind = "property"), b.references),
            )
            val a = TypeRendering.accessor(p.type, scope, b, p.optional, p.name.loc)
            b.imports(a.imports)
            out.add("${a.expression} ${JavaNames.javaName(p.name.name)}();")
        }
        return out
    }

    private fun escapeNote(xdclName: String, kind: String = "type"): String? =
        if (JavaNames.javaName(xdclName) == xdclName) null
        else "xdcl $kind `$xdclName`."

    /** Resolve each trait reference and render it as a facade supertype. Bootstrap host traits are
     *  skipped; a name that doesn't resolve to a trait is referenced by its written package path. */
    private fun traitSupers(
        traits: List<TypeRef>,
        scope: Scope,
        b: JavaFileBuilder,
    ): List<String> {
        return traits.mapNotNull { tr ->
            val qname = scope.resolve(tr.name)
            // Bootstrap host traits are dropped only when they resolve. An unresolved `Defaults`
            // ref is still emitted by its written path.
            if (qname != null && isBootstrapHostTrait(qname)) return@mapNotNull null
            val simple = tr.name.parts.last().name
            // The package comes from the trait entry when the name resolves to a trait. Otherwise
            // the written path is used, so a name that resolves to a non-trait is also rendered by
            // path.
            scope.site(b, tr.loc).typeRef(simple, (qname?.let { scope.ctx.entries[it] } as? TypeRendering.TraitEntry)?.javaPackage ?: packagePath(tr.name))
        }
    }

    private fun isBootstrapHostTrait(qname: QName): Boolean =
        qname in BOOTSTRAP_HOST_TRAITS

    /** The unions (rendered simple names) a record `qname` is a member of, for its supertypes. */
    private fun unionRefs(
        qname: QName,
        unionSupers: Map<QName, List<UnionMember>>,
        b: JavaFileBuilder,
    ): List<String> =
        unionSupers[qname].orEmpty().map { b.typeRef(it.simpleName, it.pkg) }

    /** The implementing class for records, templates and extensions. Every property becomes a final
     * field initialised in the constructor from the `node`/`providers` pair passed to the
     * from-factory, and exposed through an overriding accessor.
     */
    private fun implLines(
        iface: String,
        props: List<ScopedProperty>,
        b: JavaFileBuilder,
    ): List<String> {
        val fields = mutableListOf<String>()
        val ctorLines = mutableListOf<String>()
        val methods = mutableListOf<String>()
        for (scoped in props) {
            val p = scoped.decl
            val atSite = scoped.scope
            val xdclName = p.name.name
            val jName = JavaNames.javaName(xdclName)
            val type = TypeRendering.accessor(p.type, atSite, b, p.optional, p.name.loc)
            b.imports(type.imports)
            fields.add("${MEMBER_INDENT}private final ${type.expression} $jName;")
            when (val init = TypeRendering.fieldInit(xdclName, p.type, p.optional, atSite, b, p.name.loc)) {
                is TypeRendering.FieldInit.ProviderLeaf -> {
                    // Resolve the value eagerly at construction (`node` is in scope only here), and
                    // store a `Provider` of it.
                    ctorLines.add("${NESTED_MEMBER_INDENT}${init.innerType} ${jName}Value = ${init.extract};")
                    // The local copy is captured by the lambda, so the `Provider` never reads
                    // `node` after the constructor returns.
                    ctorLines.add("${NESTED_MEMBER_INDENT}this.$jName = providers.provider(() -> ${jName}Value);")
                }
                is TypeRendering.FieldInit.Direct -> ctorLines.add("${NESTED_MEMBER_INDENT}this.$jName = ${init.expr};")
            }
            methods.add("${MEMBER_INDENT}@Override public ${type.expression} $jName() { return $jName; }")
        }

        val out = mutableListOf<String>()
        out.add("final class Impl implements $iface {")
        out.addAll(fields)
        if (fields.isNotEmpty()) out.add("")
        out.add("${MEMBER_INDENT}private Impl(ConfigurationNode node, ProviderFactory providers) {")
        out.addAll(ctorLines)
        out.add("${MEMBER_INDENT}}")
        if (methods.isNotEmpty()) out.add("")
        out.addAll(methods)
        out.add("}")
        return out
    }

    /** The single-`Provider`-field implementation shared by the `<T>Value` wrapper and the
     * refinement: the value is extracted from `node` once at construction and `value()` returns a
     * `Provider` of it. [valueSemantics] adds `equals`/`hashCode`/`toString` over the interface,
     * `get()`-ing both sides.
     */
    private fun wrapperImplLines(
        iface: String,
        valueType: String,
        extract: String,
        valueSemantics: Boolean,
    ): List<String> {
        val lines = mutableListOf(
            "final class Impl implements $iface {",
            "${MEMBER_INDENT}private final Provider<$valueType> value;",
            "",
            "${MEMBER_INDENT}private Impl(ConfigurationNode node, ProviderFactory providers) {",
            "${NESTED_MEMBER_INDENT}$valueType v = $extract;",
            "${NESTED_MEMBER_INDENT}this.value = providers.provider(() -> v);",
            "${MEMBER_INDENT}}",
            "",
            "${MEMBER_INDENT}@Override public Provider<$valueType> value() { return value; }",
        )
        if (valueSemantics) {
            lines.addAll(
                listOf(
                    "",
                    "${MEMBER_INDENT}// Value semantics: `equals` is defined over the INTERFACE, comparing the values read",
                    "${MEMBER_INDENT}// through get() on both sides, so any $iface with an equal value() compares equal — in",
                    "${MEMBER_INDENT}// both directions. A facade's value is always present, so get() is the right read.",
                    "${MEMBER_INDENT}@Override public boolean equals(Object o) {",
                    "${NESTED_MEMBER_INDENT}return o instanceof $iface other && value.get().equals(other.value().get());",
                    "${MEMBER_INDENT}}",
                    "",
                    "${MEMBER_INDENT}@Override public int hashCode() { return value.get().hashCode(); }",
                    "",
                    "${MEMBER_INDENT}@Override public String toString() { return \"$iface[value=\" + value.get() + \"]\"; }",
                ),
            )
        }
        lines.add("}")
        return lines
    }

    /** A wrapper alternative's `Provider<T>.value()` type + its from-factory extractor. A primitive
     * alternative reads its canonical `asX()` of the node; a list/map uses the leaf-value rendering. */
    private fun wrapperValue(branch: Branch.Wrapped, b: JavaFileBuilder): TypeRendering.LeafValue =
        when (branch) {
            is Branch.Prim -> TypeRendering.LeafValue(
                TypeRendering.JavaType(TypeRendering.boxed(branch.kind), emptySet()),
                "node.${TypeRendering.asAccessor(branch.kind)}()",
            )
            is Branch.Structural -> TypeRendering.leafValue(branch.type, branch.scope, b).also { b.imports(it.type.imports) }
        }

    private fun List<String>.indent(prefix: String): List<String> =
        map { if (it.isEmpty()) it else prefix + it }

    private fun fromFactory(name: String): List<String> =
        listOf(
            "static $name from(ConfigurationNode node, ProviderFactory providers) {",
            "    return new Impl(node, providers);",
            "}",
        )

    private fun mergedProps(
        own: List<PropertyDecl>,
        traits: List<TypeRef>,
        scope: Scope,
    ): List<ScopedProperty> {
        val merged = mutableListOf<ScopedProperty>()
        // Own properties come first, then each trait's in declaration order. A name defined in
        // both would produce a duplicate field and accessor in `Impl`, because nothing here
        // deduplicates.
        for (p in own) merged.add(ScopedProperty(p, scope)) // own first
        for (tr in traits) {
            // An unresolved trait contributes no fields, although `traitSupers` still names it as
            // a supertype.
            val trait = scope.trait(tr.name) ?: continue // unresolved traits are skipped
            // Trait properties are rendered at the trait's own scope, because their type refs
            // resolve through that file's imports.
            val traitScope = scope.at(trait.scope)
            for (p in trait.decl.properties) merged.add(ScopedProperty(p, traitScope)) // then each trait's — the site Scope travels with each (the trait may live in another file)
        }
        // The defaults slot is not a generated facade accessor.
        return merged.filterNot { it.decl.isDefaultsSlot() }
    }

    /** True for the defaults slot — a `list`/`map` whose element is a `default` member ref. */
    private fun PropertyDecl.isDefaultsSlot(): Boolean {
        // Only list and map properties can be the defaults slot; every other type returns false
        // before the element is inspected.
        val element = when (val t = type) {
            is ListType -> t.element
            is MapType -> t.value
            else -> return false
        }
        // Only a single-segment ref named `default` counts, so a qualified name ending in
        // `default` is an ordinary property and still gets an accessor.
        return element is TypeRef && element.name.parts.size == 1 && element.name.parts[0].name == "default"
    }

    // ───────────────────────────── branch resolution ─────────────────────────────

    private sealed interface Branch {
        /** A primitive alternative → a `<T>Value` wrapper interface. */
        data class Prim(val kind: PrimitiveKind) : Wrapped {
            /**
             * Maps a primitive alternative to its wrapper name and branch label; for example, a
             * `String` alternative becomes the nested interface `StringValue` and matches the
             * switch label "String".
             */
            override val wrapperName get() = primitiveWrapperName(kind.name)
            override val label get() = kind.name
        }

        /** A list/map alternative → a `ListValue`/`MapValue` wrapper interface. */
        class Structural(val shape: Shape, val type: TypeExpr, val scope: Scope) : Wrapped {
            override val wrapperName get() = shape.wrapperName
            override val label get() = shape.label
        }

        /** A named alternative → an interface referenced by its (importable) name. */
        data class Named(val simpleName: String, val pkg: String) : Branch

        sealed interface Wrapped : Branch {
            val wrapperName: String
            val label: String
        }
    }

    // ───────────────────────────── union / refinement maps ─────────────────────────────

    /** A union (by simple name and package) that a named alternative belongs to. */
    private data class UnionMember(val simpleName: String, val pkg: String)

    /** Named alternative (by qualified name) → the unions it is a member of, so its interface
     *  extends those unions. Primitive/list/map branches become wrapper interfaces, not members. */
    private fun buildUnionSupers(universe: SchemaUniverse, ctx: TypeRendering.Context): MutableMap<QName, MutableList<UnionMember>> {
        val supers = mutableMapOf<QName, MutableList<UnionMember>>()
        for (entry in universe.typeAliases) {
            val decl = entry.decl
            // Aliases that are not unions add no membership. A refinement alias can still appear
            // as a named alternative of some union.
            val union = decl.type as? UnionType ?: continue
            val unionMember = UnionMember(decl.name.name, entry.origin.javaPackage)
            val scope = ctx.scopeOf(entry.origin)
            for (branch in union.branches) {
                val b = branchOf(branch.type, scope)
                // Only named branches are recorded. A record reachable from two unions gets both,
                // in the order the aliases are iterated, so its interface extends both sealed
                // interfaces.
                if (b is Branch.Named) supers.getOrPut(qnameOf(b.pkg, b.simpleName)) { mutableListOf() }.add(unionMember)
            }
        }
        return supers
    }

    /** Resolve an alias body to a union [Branch].
     *  A ref to another union/refinement alias is referenced by name; any other alias is expanded
     *  at its own scope. An inline union/refinement is an error. */
    private fun branchOf(type: TypeExpr, scope: Scope): Branch =
        when (type) {
            is PrimitiveType -> Branch.Prim(type.kind)
            is ListType -> Branch.Structural(Shape.List, type, scope)
            is MapType -> Branch.Structural(Shape.Map, type, scope)
            is TypeRef -> {
                val simple = type.name.parts.last().name
                val entry = scope.entry(type.name)
                when {
                    // An unresolved name still yields a permitted type whose package comes from
                    // the written path. The Java compile step then reports it if it does not
                    // exist.
                    entry == null -> Branch.Named(simple, packagePath(type.name)) // unresolved → import by path
                    // A union or refinement alias already has its own facade, so it is referenced
                    // by name and not expanded. Expanding it would need an inline union or
                    // refinement, which fails below.
                    entry is TypeRendering.AliasEntry && (entry.decl.type is UnionType || entry.decl.type is RefinedType) ->
                        Branch.Named(simple, entry.javaPackage)
                    // A plain alias is expanded at the scope of its own file, so refs inside its
                    // body resolve against that file's imports rather than the union's. A chain of
                    // plain aliases recurses until it reaches a non-alias.
                    entry is TypeRendering.AliasEntry -> branchOf(entry.decl.type, scope.at(entry.scope))
                    else -> Branch.Named(simple, entry.javaPackage)
                }
            }
            is UnionType, is RefinedType -> error("union/refinement types are alias-only")
        }

    private fun baseKindOf(type: TypeExpr, scope: Scope): PrimitiveKind =
        when (type) {
            is PrimitiveType -> type.kind
            is RefinedType -> baseKindOf(type.base, scope)
            is TypeRef -> (scope.entry(type.name) as? TypeRendering.AliasEntry)
                ?.let { baseKindOf(it.decl.type, scope.at(it.scope)) }
                ?: error("refinement base must resolve to a primitive")
            else -> error("refinement base must resolve to a primitive")
        }

    /**
     * The `when` has no else branch, so adding a `PrimitiveKind` forces a new marker here at
     * compile time.
     */
    private fun refinedMarker(kind: PrimitiveKind): String = when (kind) {
        PrimitiveKind.Int -> "RefinedInt"
        PrimitiveKind.Float -> "RefinedFloat"
        PrimitiveKind.Bool -> "RefinedBool"
        // A symbol refinement shares the string marker, because both read the node as text.
        PrimitiveKind.String, PrimitiveKind.Symbol -> "RefinedString"
    }

    // Wrapper-interface names and branch labels for list and map alternatives.
    enum class Shape(val wrapperName: String, val label: String) { List("ListValue", "[]"), Map("MapValue", "[:]") }

    internal fun primitiveWrapperName(kindName: String): String = "${kindName}Value"

    private fun qnameOf(pkg: String, simpleName: String): QName =
        QName(if (pkg.isEmpty()) listOf(simpleName) else pkg.split('.') + simpleName)

    private fun pathFor(pkg: String, fileName: String): String =
        if (pkg.isEmpty()) fileName else pkg.replace('.', '/') + "/" + fileName

    private class DocReferenceFactory(val resolver: XdslDocResolver) {
        // Doc references resolve in the declaration's own document, under its qualified name, and
        // render against the declaration's package.
        fun of(entry: DeclEntry<*>): DocReferences {
            val file = entry.origin.file
            return DocReferences(
                resolver,
                DocScope.of(file, QName(file.packageParts + entry.decl.name.name)),
                entry.origin.javaPackage,
            )
        }
    }

    /** A declaration's property paired with the site scope it was written in; its TypeRefs are
     *  resolved at THIS scope, not against a different file's imports. */
    private class ScopedProperty(val decl: PropertyDecl, val scope: Scope)
}
