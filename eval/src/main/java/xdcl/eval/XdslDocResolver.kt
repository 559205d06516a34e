package xdcl.eval

import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TopLevelDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageParts
import xdcl.text.DocKindPrefix
import xdcl.text.DocReferenceScanner
import xdcl.text.DocReferenceSite
import xdcl.text.DocSegment
import xdcl.text.DocTextMap
import xdcl.text.SourceMap

/**
 * Resolves the references inside schema doc comments to declarations, properties and union branches
 * in the [SchemaRegistry].
 *
 * A doc site is a dot-separated path (one or more segments), optionally carrying a [DocKindPrefix]:
 *
 *  - **1 segment** is a member of the enclosing declaration, else a declaration in scope.
 *  - **2+ segments** name a declaration as a whole, or else every segment but the last names a
 *    declaration and the last segment is one of its members (a property, or a branch of a union).
 *  - **kind-prefixed** references name a declaration of that kind only.
 */
class XdslDocResolver(private val registry: SchemaRegistry) {

    /** Resolves one doc reference [site] at [scope]. */
    fun resolve(site: DocReferenceSite, scope: DocScope): DocResolution =
        resolve(site, scope, ScopeNames(scope))

    private fun resolve(site: DocReferenceSite, scope: DocScope, names: ScopeNames): DocResolution {
        val parts = site.segments.map { it.text }
        // A kind-prefixed reference names a declaration of that kind; there is no member form.
        site.kindPrefix?.let { return resolvePrefixed(site, parts, it, scope, names) }
        return if (parts.size == 1) resolveBare(site, parts, scope, names)
        else resolveDotted(site, parts, scope, names)
    }

    /** One segment is a bare name: a member of the enclosing declaration first, then a declaration in scope. */
    private fun resolveBare(
        site: DocReferenceSite,
        segments: List<String>,
        scope: DocScope,
        names: ScopeNames,
    ): DocResolution {
        // A property of the declaration this comment sits in wins a collision with a declaration name.
        memberIn(scope.enclosingDecl, segments[0]).resolution(site)?.let { return it }
        // A single segment reaches lookupDeclPath as a bare name, so it searches the scope's
        // package and then its imports.
        lookupDeclPath(segments, scope).resolution(site)?.let { return it }
        // Suggestions mix declaration names in scope with the enclosing declaration's members,
        // matching the two places a bare name is tried.
        return unresolved(site, names.declNames + memberNames(scope.enclosingDecl))
    }

    private fun resolveDotted(
        site: DocReferenceSite,
        segments: List<String>,
        scope: DocScope,
        names: ScopeNames,
    ): DocResolution {
        // The whole path names a declaration.
        lookupDeclPath(segments, scope).resolution(site)?.let { return it }
        // Otherwise every segment but the last names a declaration and the last resolves as that
        // declaration's one member.
        val member = segments.last()
        val head = lookupDeclPath(segments.dropLast(1), scope)
        if (head is Lookup.Found) {
            // Once the head resolves, a miss on the member is final: did-you-mean draws only on
            // the head's member names, and the shorter-prefix scan below is never reached.
            return memberIn(head.value, member).resolution(site)
                ?: unresolved(site, memberNames(head.value.qname), member)
        }
        // An ambiguous head reports ambiguity here; only a head that is not found at all falls
        // through to the prefix scan.
        head.resolution(site)?.let { return it }
        // A strictly shorter prefix names a declaration: the reference goes more than one member deep.
        for (k in segments.size - 2 downTo 1) {
            // Only reached when the direct head found nothing; a shorter prefix that does resolve
            // means a path such as A.b.c, which is rejected with its own message and no
            // suggestions.
            if (lookupDeclPath(segments.take(k), scope) is Lookup.Found) {
                return DocResolution.Unresolved(
                    "unresolved doc reference '${site.name}'; a doc reference names at most one " +
                        "member after the declaration — name the property's type instead",
                    emptyList(),
                )
            }
        }
        return unresolved(site, names.declNames)
    }

    /**
     * A kind-prefixed reference. Resolved like any other path, accepting only the prefixed kind. On a
     * miss the did-you-mean candidates are narrowed to that kind.
     */
    private fun resolvePrefixed(
        site: DocReferenceSite,
        segments: List<String>,
        prefix: DocKindPrefix,
        scope: DocScope,
        names: ScopeNames,
    ): DocResolution {
        val kind = when (prefix) {
            DocKindPrefix.Template -> DocDeclKind.Template
            DocKindPrefix.Extension -> DocDeclKind.Extension
        }
        // The kind filter is applied inside the lookup, so a declaration of another kind at the
        // same path counts as no match and does not hide a root-name match.
        lookupDeclPath(segments, scope) { it.kind == kind }.resolution(site)?.let { return it }
        // A single segment may also be a root name; more than one extension declaring it is ambiguous.
        if (segments.size == 1) {
            val name = segments[0]
            if (kind == DocDeclKind.Template) {
                registry.resolveTemplate(name)?.let {
                    return DocResolution.Resolved(DocTarget.Decl(it.qname, DocDeclKind.Template))
                }
            } else {
                // Root-name lookup ignores scope and imports: every extension in the registry with
                // this root name is a match.
                val matches = registry.findExtensionsByRootName(name)
                if (matches.size == 1) return DocResolution.Resolved(
                    DocTarget.Decl(matches[0].qname, DocDeclKind.Extension),
                )
                if (matches.size > 1) {
                    // Sorting by the qualified name's text keeps the candidate order and the
                    // message stable across runs.
                    val sorted = matches.map { it.qname }.sortedBy { it.toString() }
                    return DocResolution.Ambiguous(
                        sorted,
                        "ambiguous doc reference '${site.name}'; the root name is declared by " +
                            sorted.joinToString(", ") { "'$it'" },
                    )
                }
            }
        }
        // Suggestions are drawn from last names in scope and every root name; the pairs'
        // declarations are dropped here.
        val candidates = prefixedCandidates(kind, scope).map { (suggestion, _) -> suggestion }
        // The unknown text is the full path, so suggestions are measured against the whole path
        // rather than just the name.
        return unresolved(site, candidates, site.path)
    }

    /** Resolves every doc reference in [file]. */
    fun resolveDocument(documentName: String, file: SchemaFile, sourceMap: SourceMap): List<ResolvedDocReference> {
        val out = ArrayList<ResolvedDocReference>()
        // One scope for the file, so the names are built once for all comments; declNames depend
        // only on the package and imports, not on which declaration a comment is in.
        val names = ScopeNames(DocScope.of(file)) // declNames ignore the scope's decl
        for ((doc, scope) in docPositions(file)) resolveRun(documentName, sourceMap.text, doc, scope, names, out)
        return out
    }

    /** The resolved references of the doc comment in [file] that covers [cursor]; empty when none does. */
    fun resolveAt(documentName: String, file: SchemaFile, sourceMap: SourceMap, cursor: Int): List<ResolvedDocReference> {
        // The range is inclusive at both ends, so a cursor sitting exactly on endLoc still selects
        // that comment; the first comment in declaration order wins.
        val (doc, scope) = docPositions(file).firstOrNull { cursor in it.first.loc..it.first.endLoc }
            ?: return emptyList()
        val out = ArrayList<ResolvedDocReference>()
        resolveRun(documentName, sourceMap.text, doc, scope, ScopeNames(scope), out)
        return out
    }

    private fun resolveRun(
        documentName: String,
        source: String,
        doc: DocComment,
        scope: DocScope,
        names: ScopeNames,
        out: MutableList<ResolvedDocReference>,
    ) {
        val sites = DocReferenceScanner.scan(doc.text)
        // Comments with no references skip building the text map.
        if (sites.isEmpty()) return
        val map = DocTextMap.of(source, doc.loc)
        for (site in sites) {
            out += ResolvedDocReference(
                site = site,
                resolution = resolve(site, scope, names),
                documentName = documentName,
                loc = map.sourceOffset(site.start),
                endLoc = map.sourceOffset(site.end),
                segments = sourceSegments(site, map),
            )
        }
    }

    /** The warnings for the doc references of one document. */
    fun warningsFor(documentName: String, file: SchemaFile, sourceMap: SourceMap): List<RegistryWarning> =
        warnings(resolveDocument(documentName, file, sourceMap))

    /** The warnings among resolved [references] — those whose resolution is a problem. */
    fun warnings(references: List<ResolvedDocReference>): List<RegistryWarning> =
        references.mapNotNull { ref ->
            val problem = ref.resolution as? DocResolution.Problem ?: return@mapNotNull null
            RegistryWarning(
                ref.loc,
                ref.documentName,
                problem.message,
                ref.endLoc,
                problem.code,
            )
        }

    // ---- resolution engine -----------------------------------------------

    /** The result of a declaration or member lookup. */
    private sealed interface Lookup<out T : DocTarget> {
        data class Found<T : DocTarget>(val value: T) : Lookup<T>
        data class Ambiguous(val candidates: List<QName>) : Lookup<Nothing>
        data object None : Lookup<Nothing>
    }

    /** Maps a [Lookup] to a resolution; [Lookup.None] yields null so the caller falls through. */
    private fun Lookup<DocTarget>.resolution(site: DocReferenceSite): DocResolution? = when (this) {
        is Lookup.Found -> DocResolution.Resolved(value)
        is Lookup.Ambiguous -> ambiguous(site, candidates)
        Lookup.None -> null
    }

    /**
     * The declaration [segments] names, or none. A multi-segment path is a qualified name; a single name
     * is looked up in the scope's package, then in its imports. [accept] narrows the result, e.g. by kind.
     */
    private fun lookupDeclPath(
        segments: List<String>,
        scope: DocScope,
        accept: (DocTarget.Decl) -> Boolean = { true },
    ): Lookup<DocTarget.Decl> {
        if (segments.isEmpty()) return Lookup.None
        if (segments.size > 1) {
            val qname = QName(segments)
            val decl = declAt(qname) ?: return Lookup.None
            return if (accept(decl)) Lookup.Found(decl) else Lookup.None
        }
        val name = segments[0]
        // The scope's own package shadows imports: a match here returns before any import is
        // consulted, so no ambiguity can arise with an imported declaration of the same name.
        declAt(QName(scope.packageParts + name))?.takeIf(accept)?.let { return Lookup.Found(it) }
        val matches = scope.imports.mapNotNull { pkg ->
            declAt(QName(pkg + name))?.takeIf(accept)
        }.distinct()
        return when (matches.size) {
            0 -> Lookup.None
            1 -> Lookup.Found(matches[0])
            else -> Lookup.Ambiguous(matches.map { it.qname })
        }
    }

    /** The [DocTarget.Decl] for a declaration addressed at [qname], across every declaration space. */
    private fun declAt(qname: QName): DocTarget.Decl? = when {
        // The checks run in a fixed order, so a qualified name registered in more than one
        // declaration space always reports the first kind: template, record, extension, trait,
        // then type alias.
        registry.resolveTemplateByQName(qname) != null -> DocTarget.Decl(qname, DocDeclKind.Template)
        registry.resolveRecord(qname) != null -> DocTarget.Decl(qname, DocDeclKind.Record)
        registry.resolveExtensionByQName(qname) != null -> DocTarget.Decl(qname, DocDeclKind.Extension)
        registry.resolveTrait(qname) != null -> DocTarget.Decl(qname, DocDeclKind.Trait)
        else -> registry.typeAliases()[qname]?.let { DocTarget.Decl(qname, aliasKind(it, qname)) }
    }

    /**
     * The kind of the type alias [qname]: a union or refinement when [type] is that aliased type itself,
     * otherwise a transparent alias.
     */
    private fun aliasKind(type: ResolvedType, qname: QName): DocDeclKind = when {
        // The union kind applies only when the aliased type carries this very alias name; an alias
        // of another named union or refinement is reported as a transparent alias instead.
        type is ResolvedUnion && type.aliasName == qname -> DocDeclKind.Union
        type is ResolvedRefinement && type.aliasName == qname -> DocDeclKind.Refinement
        else -> DocDeclKind.TransparentAlias
    }

    /** A member of [owner] by [name], or none. */
    private fun memberIn(owner: QName?, name: String): Lookup<DocTarget> {
        // A null owner, as for a comment outside any declaration, or an owner that no longer
        // resolves, yields no member.
        val decl = owner?.let(::declAt) ?: return Lookup.None
        return memberIn(decl, name)
    }

    private fun memberIn(owner: DocTarget.Decl, name: String): Lookup<DocTarget> {
        if (owner.kind == DocDeclKind.Union) return branchIn(owner.qname, name)
        // Union, refinement and transparent alias owners have no properties, so a member lookup on
        // them finds nothing.
        val props = propertiesOf(owner) ?: return Lookup.None
        val prop = props.firstOrNull { it.name == name } ?: return Lookup.None
        return Lookup.Found(
            DocTarget.Property(
                ownerQName = owner.qname,
                ownerKind = owner.kind,
                name = prop.name,
                declaringTrait = declaringTraitOf(owner, prop),
                type = prop.type,
            ),
        )
    }

    /** The branch of a union whose branch name is [name]. */
    private fun branchIn(union: QName, name: String): Lookup<DocTarget> {
        val u = registry.typeAliases()[union] as? ResolvedUnion ?: return Lookup.None
        val branches = u.branches ?: return Lookup.None
        // Several branches can share a name, e.g. two records with the same last name from
        // different packages; those become ambiguous and list only the branches that carry a
        // qualified name.
        val matches = branches.withIndex().filter { (_, b) -> branchName(b) == name }
        return when (matches.size) {
            0 -> Lookup.None
            1 -> Lookup.Found(DocTarget.Branch(union, matches[0].index, matches[0].value))
            else -> Lookup.Ambiguous(matches.mapNotNull { (_, b) -> branchQName(b) })
        }
    }

    private fun propertiesOf(owner: DocTarget.Decl): List<ResolvedProperty>? = when (owner.kind) {
        DocDeclKind.Template -> registry.resolveTemplateByQName(owner.qname)?.rootProperties
        DocDeclKind.Record -> registry.resolveRecord(owner.qname)?.properties
        DocDeclKind.Extension -> registry.resolveExtensionByQName(owner.qname)?.rootProperties
        DocDeclKind.Trait -> registry.resolveTrait(owner.qname)?.properties
        DocDeclKind.Union, DocDeclKind.Refinement, DocDeclKind.TransparentAlias -> null
    }

    /** The trait of [owner] that declares [property], or null when no trait does. */
    private fun declaringTraitOf(owner: DocTarget.Decl, property: ResolvedProperty): QName? {
        val traits = when (owner.kind) {
            DocDeclKind.Template -> registry.resolveTemplateByQName(owner.qname)?.traits
            DocDeclKind.Record -> registry.resolveRecord(owner.qname)?.traits
            DocDeclKind.Extension -> registry.resolveExtensionByQName(owner.qname)?.traits
            else -> null
        } ?: return null
        // Identity comparison, not equality: a trait is credited only when it holds this exact
        // property object, so an equal property declared separately does not match.
        return traits.firstOrNull { t -> t.properties.any { it === property } }?.qname
    }

    // ---- diagnostics -----------------------------------------------------

    private fun ambiguous(site: DocReferenceSite, candidates: List<QName>): DocResolution {
        // Candidates are described by package only, e.g. 'a.b' for a.b.Name; packages are
        // deduplicated and sorted for the message.
        val packages = candidates.map { qn -> qn.parts.dropLast(1).joinToString(".") }
        val where = packages.distinct().sorted().joinToString(", ") { "'$it'" }
        return DocResolution.Ambiguous(candidates, "ambiguous doc reference '${site.name}'; defined in $where")
    }

    private fun unresolved(
        site: DocReferenceSite,
        candidates: List<String>,
        unknown: String = site.name,
    ): DocResolution {
        // Duplicates are removed because a name can come from several declaration spaces or from
        // both scope and members.
        val suggestions = DidYouMean.suggestNames(unknown, candidates.distinct())
        val hint = DidYouMean.formatSuffix(suggestions).orEmpty()
        return DocResolution.Unresolved("unresolved doc reference '${site.name}'$hint", suggestions)
    }

    /**
     * Maps [site]'s segments to source offsets. Returns empty when a segment does not map to a source
     * span of its own length.
     */
    private fun sourceSegments(site: DocReferenceSite, map: DocTextMap): List<DocSegment> {
        val out = ArrayList<DocSegment>(site.segments.size)
        for (seg in site.segments) {
            val start = map.sourceOffset(seg.start)
            val end = map.sourceOffset(seg.end)
            // A segment whose mapped span differs from its text length, e.g. one broken across
            // comment lines, makes the whole list empty rather than yielding offsets that point at
            // the wrong text.
            if (end - start != seg.text.length) return emptyList()
            out += DocSegment(seg.index, seg.text, start, end)
        }
        return out
    }

    // ---- scope and member queries ----------------------------------------

    /** The declarations whose names bind bare at [scope]. */
    fun declsInScope(scope: DocScope): List<DocTarget.Decl> =
        ScopeNames(scope).declNames.distinct().mapNotNull { declFor(listOf(it), scope) }

    /** The declaration [path] names at [scope], or null. */
    fun declFor(path: List<String>, scope: DocScope): DocTarget.Decl? =
        (lookupDeclPath(path, scope) as? Lookup.Found)?.value

    /** The members of the declaration [owner]: its properties, or the named branches of a union. */
    fun membersOf(owner: QName): List<DocTarget> {
        val decl = declAt(owner) ?: return emptyList()
        if (decl.kind == DocDeclKind.Union) {
            val u = registry.typeAliases()[owner] as? ResolvedUnion ?: return emptyList()
            return u.branches?.withIndex()?.mapNotNull { (i, b) ->
                branchName(b)?.let { DocTarget.Branch(owner, i, b) }
            }.orEmpty()
        }
        return propertiesOf(decl).orEmpty().map { p ->
            DocTarget.Property(owner, decl.kind, p.name, declaringTraitOf(decl, p), p.type)
        }
    }

    /**
     * Name/declaration pairs for kind-prefixed references: each declaration of [kind] in a package of
     * [scope] by its last name, then every declaration of [kind] by its root name.
     */
    fun prefixedCandidates(kind: DocDeclKind, scope: DocScope): List<Pair<String, DocTarget.Decl>> {
        val declared = if (kind == DocDeclKind.Template) {
            registry.allTemplates().map { it.qname to it.rootName }
        } else {
            registry.allExtensions().map { it.qname to it.rootName }
        }
        val scopePackages = scopePackages(scope)
        // Sized for the worst case of two entries per declaration: one by last name, one by root
        // name.
        val out = ArrayList<Pair<String, DocTarget.Decl>>(declared.size * 2)
        for ((qname, _) in declared) {
            val declScope = qname.parts.dropLast(1)
            // Only declarations in the scope's own package or an import are offered by their last
            // name; root names below are offered for every declaration regardless of package.
            if (declScope in scopePackages) out += qname.last to DocTarget.Decl(qname, kind)
        }
        for ((qname, rootName) in declared) {
            out += rootName to DocTarget.Decl(qname, kind)
        }
        return out
    }

    /** The packages whose declarations bind at [scope]: its own package plus each import. */
    private fun scopePackages(scope: DocScope): Set<List<String>> =
        HashSet<List<String>>(scope.imports.size + 1).also { it += scope.packageParts; it += scope.imports }

    // ---- helpers ---------------------------------------------------------

    /**
     * The member names offered as did-you-mean suggestions against [owner] — properties of a
     * declaration, or the branches of a union. An unknown [owner] yields no names.
     */
    private fun memberNames(owner: QName?): List<String> {
        val decl = owner?.let(::declAt) ?: return emptyList()
        // Declarations with properties return them even when empty; only owners without a property
        // list fall through to the union check.
        propertiesOf(decl)?.let { return it.map { p -> p.name } }
        if (decl.kind == DocDeclKind.Union) {
            val u = registry.typeAliases()[decl.qname] as? ResolvedUnion ?: return emptyList()
            return u.branches?.mapNotNull { branchName(it) }.orEmpty()
        }
        return emptyList()
    }

    /** The declaration names that bind bare at a scope, the did-you-mean pool for typo recovery. */
    private inner class ScopeNames(scope: DocScope) {
        /** The packages whose declarations bind bare at this scope, computed once for every query. */
        private val packages: Set<List<String>> = scopePackages(scope)

        /** Built once and reused across every fuzzy-suggestion lookup at this scope. */
        val declNames: List<String> by lazy {
            // The extra eight is spare room beyond records and traits for templates, extensions
            // and aliases; the list still grows past it if needed.
            val out = ArrayList<String>(registry.allRecords().size + registry.allTraits().size + 8)
            fun take(qname: QName) {
                if (qname.parts.dropLast(1) in packages) out += qname.last
            }
            registry.allTemplates().forEach { take(it.qname) }
            registry.allRecords().forEach { take(it.qname) }
            registry.allExtensions().forEach { take(it.qname) }
            registry.allTraits().forEach { take(it.qname) }
            registry.typeAliases().keys.forEach { take(it) }
            out
        }
    }

    companion object {
        /** Every [DocComment] in [file] with the scope it sits in. */
        fun docPositions(file: SchemaFile): List<Pair<DocComment, DocScope>> {
            val out = ArrayList<Pair<DocComment, DocScope>>()
            val pkg = file.packageParts
            for (decl in file.decls) {
                // Every comment inside a declaration, including its property and branch docs,
                // shares that declaration's scope, so bare names resolve first against its
                // members.
                val scope = DocScope.of(file, QName(pkg + decl.name.name))
                out += decl.docs.map { it to scope }
                for (prop in decl.docProperties) out += prop.docs.map { it to scope }
                // For a union alias, each branch's docs.
                val aliasType = (decl as? TypeAliasDecl)?.type
                if (aliasType is UnionType) for (b in aliasType.branches) out += b.docs.map { it to scope }
            }
            return out
        }

        /** The properties a declaration itself owns. */
        private val TopLevelDecl.docProperties: List<PropertyDecl>
            get() = when (this) {
                is TemplateDecl -> root.properties
                is ExtensionDecl -> root.properties
                is RecordDecl -> properties
                is TraitDecl -> properties
                is TypeAliasDecl -> emptyList()
            }

        fun branchName(type: ResolvedType): String? = when (type) {
            is ResolvedRecord -> type.qname.last
            is ResolvedRefinement -> type.aliasName.last
            is ResolvedPrimitive -> type.kind.name
            is ResolvedList -> "[]"
            is ResolvedMap -> "[:]"
            else -> null
        }

        /**
         * Only record and refinement branches have a qualified name; others are left out of
         * ambiguous candidate lists.
         */
        fun branchQName(type: ResolvedType): QName? = when (type) {
            is ResolvedRecord -> type.qname
            is ResolvedRefinement -> type.aliasName
            else -> null
        }
    }
}
