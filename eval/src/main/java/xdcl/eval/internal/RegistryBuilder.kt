package xdcl.eval.internal

import xdcl.eval.DiagnosticCodes
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EvalError
import xdcl.eval.ExtensibleScope
import xdcl.eval.NamedSchema
import xdcl.eval.ParsedNamedSchema
import xdcl.eval.PrimitiveKind
import xdcl.eval.QName
import xdcl.eval.RegistryBuildResult
import xdcl.eval.RegistryWarning
import xdcl.eval.ResolvedBoolLiteral
import xdcl.eval.ResolvedComparison
import xdcl.eval.ResolvedComparisonOp
import xdcl.eval.ResolvedDefaultRule
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedFloatLiteral
import xdcl.eval.ResolvedIntLiteral
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedLiteral
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedMatches
import xdcl.eval.ResolvedPredicate
import xdcl.eval.ResolvedPredicateSubject
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRangeMembership
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedSetMembership
import xdcl.eval.ResolvedStringLiteral
import xdcl.eval.ResolvedSymbolLiteral
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedTrait
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.containsDefaultRule
import xdcl.eval.declaredProperties
import xdcl.eval.kindLabel
import xdcl.eval.renderTypeName
import xdcl.schema.ParseResult
import xdcl.schema.Parser
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.ComparisonOp
import xdcl.schema.ast.ComparisonPredicate
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.ListType
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.MapType
import xdcl.schema.ast.MatchesPredicate
import xdcl.schema.ast.Predicate
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageParts
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/**
 * Builds a [SchemaRegistry] from schema sources and pre-parsed schemas.
 *
 * Parse: parse each source via [Parser.parse] and build a [ParsedSchema] per schema.
 * Symbol table: collect top-level declarations keyed by [QName] (package + name) and report
 *     duplicate declarations.
 * Resolution: resolve type aliases, traits, records, templates and extensions against the symbol
 *     table, then work out which extensions apply to which scopes. The build stops at the first error.
 */
internal class RegistryBuilder(
    private val schemas: List<NamedSchema> = emptyList(),
    private val preParsed: List<ParsedNamedSchema> = emptyList(),
) {
    private data class ImportInfo(
        val pkg: List<String>,
        val loc: Int,
        val endLoc: Int,
    )

    private data class ParsedSchema(
        val documentName: String,
        val file: SchemaFile,
        val sourceMap: SourceMap,
        val pkg: List<String>,
        val imports: List<ImportInfo>,
    )

    private data class ResolutionContext(
        val documentName: String,
        val pkg: List<String>,
        val imports: List<List<String>>,
    )

    private data class DeclEntry<T>(val decl: T, val ctx: ResolutionContext)

    private enum class RefKind { RECORD, TRAIT, ALIAS, TEMPLATE }

    private val sourceMaps = mutableMapOf<String, SourceMap>()
    // Build halts on the first error: `setError` records only the first.
    private var firstError: EvalError? = null

    fun build(): RegistryBuildResult {
        // Parsing stops at the first invalid source. Pre-parsed schemas are only adopted when
        // every source parsed.
        val ok: List<ParsedSchema> = parseAll() ?: return errorResult()
        // Adopt pre-parsed schemas into the same pipeline.
        val parsed = ok + adoptParsed(preParsed)
        val warnings = mutableListOf<RegistryWarning>()
        collectDuplicateImportWarnings(parsed, warnings)
        // Duplicate-import warnings are collected before validation, but once validation fails
        // only the error is returned and the warnings are discarded.
        if (!validateImports(parsed)) return errorResult()

        val recordDecls = mutableMapOf<QName, DeclEntry<RecordDecl>>()
        val traitDecls = mutableMapOf<QName, DeclEntry<TraitDecl>>()
        val templateDecls = mutableListOf<DeclEntry<TemplateDecl>>()
        val extensionDecls = mutableListOf<DeclEntry<ExtensionDecl>>()

        if (!collectSymbols(parsed, recordDecls, traitDecls, templateDecls, extensionDecls)) return errorResult()

        // Build ResolvedRecord stubs so template/extension resolution can reference them.
        for ((qname) in recordDecls) recordStubs[qname] = ResolvedRecord(qname)

        // Build ResolvedTrait stubs so record/template/extension trait lookups find them.
        for ((qname) in traitDecls) traitStubs[qname] = ResolvedTrait(qname)

        // Resolve type aliases before filling in record and trait properties, which may refer to them.
        if (!resolveAllAliases()) return errorResult()

        // Fill in trait properties once aliases are resolved.
        if (!fillTraitProperties(traitDecls)) return errorResult()

        // Fill in record properties using the resolved stubs.
        if (!fillRecordProperties(recordDecls)) return errorResult()

        // Build resolved templates and extensions.
        val templates = buildList(templateDecls.size) {
            for (entry in templateDecls) {
                // Templates resolve in declaration order and are added to resolvedTemplates as
                // each one finishes. Extensions run afterwards, so they can target any template.
                // Configs name a template by its root name, so two templates may not share one.
                val first = templateDecls.first { it.decl.root.rootName.name == entry.decl.root.rootName.name }
                if (first !== entry) {
                    val firstPos = (sourceMaps[first.ctx.documentName] ?: error("missing source map for ${first.ctx.documentName}")).resolve(first.decl.loc)
                    setError(
                        EvalError(
                            loc = entry.decl.loc,
                            documentName = entry.ctx.documentName,
                            message = "duplicate root name '${entry.decl.root.rootName.name}' of template " +
                                "'${QName(entry.ctx.pkg + entry.decl.name.name)}'; first declared by template " +
                                "'${QName(first.ctx.pkg + first.decl.name.name)}' at ${locationPrefix(first.ctx.documentName, firstPos)}",
                            endLoc = entry.decl.endLoc,
                        )
                    )
                    return errorResult()
                }
                val template = resolveTemplate(entry) ?: return errorResult()
                add(template)
                resolvedTemplates[template.qname] = template
            }
        }
        val extensions = buildList(extensionDecls.size) {
            for (entry in extensionDecls) {
                add(resolveExtension(entry) ?: return errorResult())
            }
        }
        // Index traits → (template | record | extension) scopes and work out which extensions apply where.
        val recordsWithTraits = recordStubs.values.filter { it.traits.isNotEmpty() }
        // Extensions are themselves scopes here, so one extension can apply to another that
        // carries the targeted traits.
        val extensionsWithTraits = extensions.filter { it.traits.isNotEmpty() }
        // Records and extensions without traits are left out as scopes. Templates are always
        // scopes, so an untargeted extension can apply to any template even when it has no traits.
        val allScopes: List<ExtensibleScope> = templates + recordsWithTraits + extensionsWithTraits
        val traitToScopes = buildTraitToScopes(allScopes)
        // This must run before precomputeApplicableExtensions, because isApplicable reads the
        // targetScopes it sets.
        populateExtensionTargetScopes(traitToScopes, extensions)
        val rawApplicable = precomputeApplicableExtensions(traitToScopes, allScopes, extensions)
        // Root-name vs. property conflicts are a hard error, checked on the raw applicable set
        // before collisions are filtered out. A colliding extension still triggers it.
        if (!checkExtensionPropertyConflicts(allScopes, rawApplicable)) return errorResult()

        // Within-scope extension collision: warn per scope and filter collisions out.
        val applicableExtensions = LinkedHashMap<ExtensibleScope, List<ResolvedExtension>>()
        val allCollidingRootNames = LinkedHashMap<ExtensibleScope, Map<String, List<ResolvedExtension>>>()
        for (scope in allScopes) {
            val exts = rawApplicable[scope] ?: continue
            // Extensions that share a root name in one scope are all dropped from that scope, not
            // just the later ones. The warning says each is unusable until renamed, and the
            // collision map keeps them for later lookup.
            val byRoot = exts.groupBy { it.rootName }
            val colliding = byRoot.filterValues { it.size > 1 }
            for ((rootName, collidingExts) in colliding)
                warnings.add(buildCollisionWarning(rootName, collidingExts, scope))
            // Scopes whose extensions all collide still get an entry, with an empty list.
            applicableExtensions[scope] = exts.filter { it.rootName !in colliding }
            if (colliding.isNotEmpty()) allCollidingRootNames[scope] = colliding
        }

        return RegistryBuildResult.Built(
            SchemaRegistry(
                templates = templates.associateBy { it.rootName },
                records = recordStubs.toMap(),
                extensionsByScope = applicableExtensions,
                extensionsByRootName = extensions.groupBy { it.rootName },
                collidingExtensionRootNames = allCollidingRootNames,
                warnings = warnings,
                sourceMaps = sourceMaps.toMap(),
                traits = traitStubs.toMap(),
                traitToScopes = traitToScopes,
                typeAliases = resolvedAliases.toMap(),
            )
        )
    }

    // Per-build caches keyed by QName.
    private val recordStubs = mutableMapOf<QName, ResolvedRecord>()
    private val traitStubs = mutableMapOf<QName, ResolvedTrait>()
    private val resolvedAliases = mutableMapOf<QName, ResolvedType>()
    private val resolvingAliases = mutableSetOf<QName>() // cycle detection during alias DFS
    private val aliasDecls = mutableMapOf<QName, DeclEntry<TypeAliasDecl>>()
    private val templateQNames = mutableSetOf<QName>() // for existsAsAnyKind() cross-kind check
    private val resolvedTemplates = mutableMapOf<QName, ResolvedTemplate>()
    private val directTargetScopesByExtension = mutableMapOf<ResolvedExtension, Set<ExtensibleScope>>()

    private fun setError(err: EvalError) {
        if (firstError == null) firstError = err
    }
    /**
     * This is only reached after setError has run. Without a recorded error it fails immediately
     * rather than returning an empty error list.
     */
    private fun errorResult() =
        RegistryBuildResult.Errors(listOf(firstError ?: error("errorResult() with no firstError")), sourceMaps.toMap())

    // ── Pass 1: parse ─────────────────────────────────────────────────────────

    private fun parseAll(): List<ParsedSchema>? =
        schemas.map { schema ->
            val pr = Parser.parse(schema.documentName, schema.source)
            // The source map is stored even for an invalid parse, so errorResult can still locate
            // the parse error.
            sourceMaps[schema.documentName] = pr.sourceMap
            when (pr) {
                is ParseResult.Valid ->
                    buildParsedSchema(schema.documentName, pr.file, pr.sourceMap)
                is ParseResult.Invalid -> {
                    // Only the first parse error of a document is kept, matching the single-error
                    // rule of the whole build.
                    val first = pr.errors.first()
                    setError(
                        EvalError(
                            loc = first.loc,
                            documentName = schema.documentName,
                            message = first.message,
                            endLoc = first.endLoc,
                        )
                    )
                    // The non-local return leaves the enclosing map and makes parseAll return null
                    // at once. Later schemas are neither parsed nor mapped.
                    return null
                }
            }
        }

    private fun adoptParsed(input: List<ParsedNamedSchema>): List<ParsedSchema> =
        input.map { buildParsedSchema(it.documentName, it.file, it.sourceMap) }

    private fun buildParsedSchema(
        documentName: String,
        file: SchemaFile,
        sourceMap: SourceMap,
    ): ParsedSchema {
        // Every schema's map is recorded here. Later duplicate messages resolve an earlier
        // location through sourceMaps and fail hard when it is missing.
        sourceMaps[documentName] = sourceMap
        val imports = file.imports.map { imp -> ImportInfo(imp.name.parts.map { it.name }, imp.loc, imp.endLoc) }
        return ParsedSchema(documentName, file, sourceMap, file.packageParts, imports)
    }

    /** Detect duplicate imports within the same document and record a warning for each repeat. */
    private fun collectDuplicateImportWarnings(parsed: List<ParsedSchema>, warnings: MutableList<RegistryWarning>) {
        for (ps in parsed) {
            // Packages are compared as part lists, so `a.b` imported twice warns once per repeat.
            // Each warning cites the first occurrence, not the previous one.
            val firstLocByPkg = HashMap<List<String>, Int>()
            for (imp in ps.imports) {
                val firstLoc = firstLocByPkg[imp.pkg]
                if (firstLoc != null) {
                    val firstPos = ps.sourceMap.resolve(firstLoc)
                    warnings.add(
                        RegistryWarning(
                            loc = imp.loc,
                            documentName = ps.documentName,
                            message = "duplicate import of package '${imp.pkg.joinToString(".")}'; " +
                                "first imported at ${locationPrefix(ps.documentName, firstPos)}",
                            endLoc = imp.endLoc,
                        )
                    )
                } else {
                    firstLocByPkg[imp.pkg] = imp.loc
                }
            }
        }
    }

    /** Verify every import names a package that is defined somewhere in the compilation. */
    private fun validateImports(parsed: List<ParsedSchema>): Boolean {
        // An import is valid when some document in the build declares that package, including the
        // importing document itself.
        val declaredPackages = parsed.mapTo(HashSet()) { it.pkg }
        for (ps in parsed) {
            for (imp in ps.imports) {
                if (imp.pkg !in declaredPackages) {
                    setError(
                        EvalError(
                            loc = imp.loc,
                            documentName = ps.documentName,
                            message = "imported package '${imp.pkg.joinToString(".")}' is not defined",
                            endLoc = imp.endLoc,
                        )
                    )
                    return false
                }
            }
        }
        return true
    }

    // ── Pass 2: symbol table ──────────────────────────────────────────────────

    private fun collectSymbols(
        parsed: List<ParsedSchema>,
        recordDecls: MutableMap<QName, DeclEntry<RecordDecl>>,
        traitDecls: MutableMap<QName, DeclEntry<TraitDecl>>,
        templateDecls: MutableList<DeclEntry<TemplateDecl>>,
        extensionDecls: MutableList<DeclEntry<ExtensionDecl>>,
    ): Boolean {
        // Positions are kept per QName so a duplicate across documents can still be reported with
        // its first site.
        val seenNames = mutableMapOf<QName, Pair<Int, String>>()

        for (ps in parsed) {
            // Repeated imports collapse here, so one package imported twice cannot make a bare
            // reference ambiguous with itself.
            val ctx = ResolutionContext(ps.documentName, ps.pkg, ps.imports.map { it.pkg }.distinct())
            for (decl in ps.file.decls) {
                // All declaration kinds share one namespace per package. A record and a trait with
                // the same name in one package are a duplicate.
                val qname = QName(ps.pkg + decl.name.name)
                val previous = seenNames[qname]
                if (previous != null) {
                    val (prevLoc, prevDoc) = previous
                    val prevPos = (sourceMaps[prevDoc] ?: error("missing source map for $prevDoc")).resolve(prevLoc)
                    setError(
                        EvalError(
                            loc = decl.loc,
                            documentName = ps.documentName,
                            message = "duplicate declaration of '$qname'; " +
                                "first declared at ${locationPrefix(prevDoc, prevPos)}",
                            endLoc = decl.endLoc,
                        )
                    )
                    return false
                }
                // Location and document are kept so the duplicate message can point at the first
                // declaration, which may be in another document.
                seenNames[qname] = decl.loc to ps.documentName
                when (decl) {
                    is TemplateDecl -> {
                        templateDecls.add(DeclEntry(decl, ctx))
                        templateQNames.add(qname)
                    }
                    is RecordDecl -> recordDecls[qname] = DeclEntry(decl, ctx)
                    is TraitDecl -> traitDecls[qname] = DeclEntry(decl, ctx)
                    is TypeAliasDecl -> aliasDecls[qname] = DeclEntry(decl, ctx)
                    is ExtensionDecl -> extensionDecls.add(DeclEntry(decl, ctx))
                }
            }
        }
        return true
    }

    // ── Type alias resolution ─────────────────────────────────────────────────

    /**
     * Resolve all type alias declarations. DFS per alias with cycle detection.
     * Interns the resolved [ResolvedType] into [resolvedAliases], keyed by QName. Returns false on
     * the first cycle or unresolvable reference; setError is called internally.
     */
    private fun resolveAllAliases(): Boolean {
        for (qname in aliasDecls.keys) {
            if (resolveAliasByQName(qname) == null) return false
        }
        return true
    }

    /**
     * Resolve a single type alias by QName, with cycle detection. Returns the resolved
     * [ResolvedType], or null on error (cycle or unresolvable reference). setError is called internally.
     *
     * [resolvingAliases] acts as the GRAY set in the three-color DFS: aliases currently on the
     * call stack. Entering an alias that is still GRAY means a cycle. After resolution,
     * the alias is stored in [resolvedAliases] (BLACK = in the map).
     */
    private fun resolveAliasByQName(qname: QName): ResolvedType? {
        // BLACK check: already resolved.
        resolvedAliases[qname]?.let { return it }

        // GRAY check: cycle detected.
        if (qname in resolvingAliases) {
            val de = aliasDecls[qname] ?: error("missing alias decl for $qname")
            // Set iteration follows insertion order here, so the path lists aliases in the order
            // they were entered and ends with the repeated one. For example, A → B → A.
            val path = (resolvingAliases.toList() + qname).joinToString(" → ") { it.toString() }
            setError(
                EvalError(
                    loc = de.decl.loc,
                    documentName = de.ctx.documentName,
                    message = "type alias '$qname' has a cycle: $path",
                    endLoc = de.decl.endLoc,
                )
            )
            return null
        }

        val de = aliasDecls[qname] ?: error("resolveAliasByQName called for unknown $qname")
        // An alias is marked GRAY before its body resolves. A reference back to it through
        // resolveTypeRef → resolveAliasByQName then hits the cycle check instead of recursing
        // forever.
        resolvingAliases.add(qname) // turn GRAY
        // The try/finally removes the alias from the GRAY set even when resolveType throws. A null
        // result from a nested cycle also leaves the set clean for the next top-level alias.
        val resolved: ResolvedType? = try {
            resolveType(de.decl.type, de.ctx)
        } finally {
            resolvingAliases.remove(qname)
        }
        if (resolved == null) return null

        // Intern: the resolved alias is the BLACK node in the color DFS.
        // A refinement body takes the alias's qname; a union body (or a union-typed result) is
        // rewrapped as a union named after the alias.
        val interned: ResolvedType = when {
            // A union body, or an alias whose reference resolves to a union, is rewrapped under
            // the alias's qname. A non-union resolution reaching the first test is wrapped as a
            // single-branch union. With no branch docs the result carries an empty doc list, not
            // one list per branch.
            de.decl.type is UnionType || resolved is ResolvedUnion -> {
                val ru = resolved as? ResolvedUnion
                ResolvedUnion(qname, ru?.branches ?: listOf(resolved), ru?.branchDocs ?: emptyList())
            }
            // A refinement is copied with the alias name in place of the synthetic "<anonymous>"
            // marker. Records and primitives are stored exactly as they resolved.
            resolved is ResolvedRefinement -> resolved.copy(qname = qname)
            else -> resolved
        }
        resolvedAliases[qname] = interned
        return interned
    }

    // ── Record property resolution ────────────────────────────────────────────

    private fun fillRecordProperties(recordDecls: Map<QName, DeclEntry<RecordDecl>>): Boolean {
        for ((qname, de) in recordDecls) {
            val stub = recordStubs[qname] ?: error("missing stub for $qname")
            val ownProps = resolvePropertyList(de.decl.properties, de.ctx, "record", qname.last) ?: return false
            val resolvedTraits = resolveTraitRefs(de.decl.traits, de.ctx) ?: return false
            // Own properties come first, then trait properties in trait order. A name that appears
            // in the record and in a trait, or in two traits, is an error.
            val merged = mergeOwnAndTraitProperties(ownProps, resolvedTraits, "record '${qname.last}'", de.decl.loc, de.decl.endLoc, de.ctx) ?: return false
            // Like an extension, a record is not a template, so it may not carry default-rule slots.
            if (!checkNoDefaultRuleCarrier(merged, "record", qname.last, de.decl.loc, de.decl.endLoc, de.ctx)) return false
            // Properties are assigned only after every check passes, so a failed record keeps an
            // empty stub while the build stops.
            stub.properties = merged
            // Record the record's trait memberships.
            stub.traits = resolvedTraits.toSet()
        }
        return true
    }

    /**
     * Merge an owner's own properties with the properties of its traits.
     * Own properties are placed first in declaration order; trait properties are appended
     * in trait order. Returns null (with an error set) when a property is declared in
     * both the owner and one of its traits, or in two of the owner's traits.
     */
    private fun mergeOwnAndTraitProperties(
        ownProps: List<ResolvedProperty>,
        resolvedTraits: List<ResolvedTrait>,
        ownerSite: String,
        ownerLoc: Int,
        ownerEndLoc: Int,
        ctx: ResolutionContext,
    ): List<ResolvedProperty>? {
        val result = ArrayList<ResolvedProperty>(ownProps.size)
        val declaredAt = HashMap<String, String>()
        // Own names are not checked against each other here, because resolvePropertyList already
        // rejected duplicates.
        for (p in ownProps) { result.add(p); declaredAt[p.name] = ownerSite }
        for (trait in resolvedTraits) {
            val traitSite = "trait '${trait.qname.last}'"
            for (p in trait.properties) {
                val existing = declaredAt[p.name]
                // A trait listed twice on one owner also hits this check, since its properties are
                // already recorded under the same site.
                if (existing != null) {
                    setError(
                        EvalError(
                            loc = ownerLoc,
                            documentName = ctx.documentName,
                            message = "property '${p.name}' declared in both $existing and $traitSite",
                            endLoc = ownerEndLoc,
                        ),
                    )
                    return null
                }
                result.add(p)
                declaredAt[p.name] = traitSite
            }
        }
        return result
    }

    /**
     * A non-template declaration (record or extension) must not host default-rule slots at any
     * depth, not even through one of its traits, so check the merged properties.
     */
    private fun checkNoDefaultRuleCarrier(
        merged: List<ResolvedProperty>,
        ownerKind: String,
        ownerName: String,
        ownerLoc: Int,
        ownerEndLoc: Int,
        ctx: ResolutionContext,
    ): Boolean {
        for (p in merged) {
            if (p.type.containsDefaultRule()) {
                // A list-shaped carrier is called "defaults" and any other shape "prefabs",
                // matching the two allowed forms `[default]` and `[String: default]`.
                val slotNoun = if (p.type is ResolvedList) "defaults" else "prefabs"
                setError(
                    EvalError(
                        loc = ownerLoc,
                        documentName = ctx.documentName,
                        message = "'${renderTypeName(p.type)}'-typed property '${p.name}' is not allowed on $ownerKind '$ownerName'; a $slotNoun slot may only be declared on a template (directly or via a trait it carries)",
                        endLoc = ownerEndLoc,
                    ),
                )
                return false
            }
        }
        return true
    }

    private fun fillTraitProperties(traitDecls: Map<QName, DeclEntry<TraitDecl>>): Boolean {
        for ((qname, de) in traitDecls) {
            val stub = traitStubs[qname] ?: error("missing stub for $qname")
            // Trait properties resolve against the trait's own document context, not the context
            // of the owner that uses the trait.
            val props = resolvePropertyList(de.decl.properties, de.ctx, "trait", qname.last) ?: return false
            stub.properties = props
        }
        return true
    }

    /**
     * Build a [ResolvedTemplate] from a template AST. Properties and trait conformances are resolved here.
     */
    private fun resolveTemplate(entry: DeclEntry<TemplateDecl>): ResolvedTemplate? {
        val (decl, ctx) = entry
        val declProps = resolvePropertyList(decl.root.properties, ctx, "template", decl.name.name) ?: return null
        val resolvedTraits = resolveTraitRefs(decl.traits, ctx) ?: return null
        val allProps = mergeOwnAndTraitProperties(declProps, resolvedTraits, "template '${decl.name.name}'", decl.loc, decl.endLoc, ctx) ?: return null
        return ResolvedTemplate(
            qname = QName(ctx.pkg + decl.name.name),
            rootName = decl.root.rootName.name,
            properties = allProps,
            traits = resolvedTraits.toSet(),
        )
    }

    /**
     * Build a [ResolvedExtension] from an extension AST. Each target ref must name a trait stub or an
     * already-resolved template.
     */
    private fun resolveExtension(entry: DeclEntry<ExtensionDecl>): ResolvedExtension? {
        val (decl, ctx) = entry
        // Resolve extension target refs: each resolves to a trait or template.
        val scopeTraits = mutableSetOf<ResolvedTrait>()
        val directScopes = mutableSetOf<ExtensibleScope>()
        for (tref in decl.targetTraits) {
            // A ref that names both a trait and a template cannot occur, because names are unique
            // across kinds. Trait lookup simply comes first.
            val target = resolveExtensionTargetRef(tref, ctx) ?: return null
            when (target) {
                is ExtensionTarget.OnTrait -> scopeTraits.add(target.trait)
                is ExtensionTarget.OnTemplate -> directScopes.add(target.template)
            }
        }
        val resolvedBodyTraits = resolveTraitRefs(decl.traits, ctx) ?: return null
        val declProps = resolvePropertyList(decl.root.properties, ctx, "extension", decl.name.name) ?: return null
        // Merge the extension's own properties with those of its body traits.
        val allProps = mergeOwnAndTraitProperties(declProps, resolvedBodyTraits, "extension '${decl.name.name}'", decl.loc, decl.endLoc, ctx) ?: return null
        // Like a record, an extension is not a template, so it may not carry default-rule slots.
        if (!checkNoDefaultRuleCarrier(allProps, "extension", decl.name.name, decl.loc, decl.endLoc, ctx)) return null
        val resolved = ResolvedExtension(
            qname = QName(ctx.pkg + decl.name.name),
            rootName = decl.root.rootName.name,
            properties = allProps,
            traits = resolvedBodyTraits.toSet(),
            targetTraits = scopeTraits,
            declaredAt = decl.loc,
            declaredIn = ctx.documentName,
            declSiteLocation = decl.name.loc,
        )
        // Direct template targets are kept beside the extension, since ResolvedExtension only
        // carries targetTraits. The key is the extension value itself, so later lookups need the
        // same resolved instance.
        directTargetScopesByExtension[resolved] = directScopes
        return resolved
    }

    private sealed interface ExtensionTarget {
        data class OnTrait(val trait: ResolvedTrait) : ExtensionTarget
        data class OnTemplate(val template: ResolvedTemplate) : ExtensionTarget
    }

    /**
     * Resolve a single extension target ref to a trait or template; a trait takes precedence.
     * Reports R-UNRESOLVED-REFERENCE (via [lookupQNameWithContext]) or an error when the ref names
     * a record or alias (not a valid extension target).
     */
    private fun resolveExtensionTargetRef(expr: TypeRef, ctx: ResolutionContext): ExtensionTarget? {
        val qname = lookupQNameWithContext(expr, ctx, accepted = TRAIT_OR_TEMPLATE_REF) ?: return null
        // The lookup accepts any existing kind, so a record or alias name gets past
        // lookupQNameWithContext and is rejected just below.
        traitStubs[qname]?.let { return ExtensionTarget.OnTrait(it) }
        resolvedTemplates[qname]?.let { return ExtensionTarget.OnTemplate(it) }
        // Resolved to a record or alias — not a valid extension target.
        if (qname in recordStubs || qname in aliasDecls) {
            setError(EvalError(loc = expr.loc, documentName = ctx.documentName, message = "'${qname.last}' is not a trait or template", endLoc = expr.endLoc))
            return null
        }
        setError(
            EvalError(
                loc = expr.loc,
                documentName = ctx.documentName,
                message = "unresolved reference '${qname.last}'",
                endLoc = expr.endLoc,
                errorCode = DiagnosticCodes.R_UNRESOLVED_REFERENCE,
                diagnosticData = DiagnosticData.UnresolvedReference(qname.last),
            )
        )
        return null
    }

    // ── Applicable extensions ─────────────────────────────────────────────────

    /**
     * Precompute the mapping from each extensible scope (template, record-with-traits, or
     * extension-with-traits) to its applicable extensions, using the trait→scopes inverted index to
     * narrow candidates. An extension with neither target traits nor target templates is a candidate
     * for every scope but itself.
     */
    private fun precomputeApplicableExtensions(
        traitToScopes: Map<ResolvedTrait, List<ExtensibleScope>>,
        allScopes: List<ExtensibleScope>,
        extensions: List<ResolvedExtension>,
    ): Map<ExtensibleScope, List<ResolvedExtension>> {
        val result = mutableMapOf<ExtensibleScope, MutableList<ResolvedExtension>>()
        for (ext in extensions) {
            val directScopes = directTargetScopesByExtension[ext] ?: emptySet()
            val candidates: Collection<ExtensibleScope> =
                if (ext.targetTraits.isEmpty() && directScopes.isEmpty()) {
                    allScopes
                } else {
                    val set = LinkedHashSet<ExtensibleScope>()
                    // Narrow via the rarest target trait.
                    if (ext.targetTraits.isNotEmpty()) {
                        // Only the target trait carried by the fewest scopes seeds the candidates.
                        // isApplicable still checks every target trait, so the narrowing only
                        // saves work and never adds scopes. A trait with no scopes counts as size
                        // 0 and yields no trait candidates.
                        val rarest = ext.targetTraits.minByOrNull { traitToScopes[it]?.size ?: 0 }
                        if (rarest != null) set.addAll(traitToScopes[rarest] ?: emptyList())
                    }
                    set.addAll(directScopes)
                    set
                }
            for (scope in candidates) {
                // Only scopes with at least one applicable extension get an entry. Callers treat a
                // missing key as "none".
                // An extension that is itself a scope never applies to itself, only to other scopes.
                if (scope !== ext && isApplicable(ext, scope)) result.getOrPut(scope) { mutableListOf() }.add(ext)
            }
        }
        return result
    }

    /**
     * An extension is applicable to a scope when the scope carries every trait in
     * [ResolvedExtension.targetTraits] and (when [ResolvedExtension.targetScopes] is non-empty)
     * the scope is one of its target scopes.
     */
    private fun isApplicable(ext: ResolvedExtension, scope: ExtensibleScope): Boolean {
        // Use Array iteration — no Iterator allocation on the hot precompute path.
        val tt = ext.targetTraitArray
        val scopeTraits = scope.traits
        for (t in tt) {
            if (t !in scopeTraits) return false
        }
        // An empty targetScopes means no restriction beyond the trait check.
        // populateExtensionTargetScopes must run before this, or every extension would look
        // unrestricted.
        return ext.targetScopes.isEmpty() || scope in ext.targetScopes
    }

    // ── Trait → scope index helpers ───────────────────────────────────────────

    /** Build the inverted index: trait to scopes that carry it. */
    private fun buildTraitToScopes(allScopes: List<ExtensibleScope>): Map<ResolvedTrait, List<ExtensibleScope>> {
        val result = HashMap<ResolvedTrait, MutableList<ExtensibleScope>>()
        for (scope in allScopes) {
            for (trait in scope.traits) {
                result.getOrPut(trait) { mutableListOf() }.add(scope)
            }
        }
        return result
    }

    /**
     * Populate each extension's [ResolvedExtension.targetScopes]: its directly targeted templates plus
     * every scope carrying one of its target traits.
     */
    private fun populateExtensionTargetScopes(
        traitToScopes: Map<ResolvedTrait, List<ExtensibleScope>>,
        extensions: List<ResolvedExtension>,
    ) {
        for (ext in extensions) {
            val direct = directTargetScopesByExtension[ext] ?: emptySet()
            // With no target traits, targetScopes holds just the directly named templates. With
            // traits, it is the union of those templates and every scope carrying any target
            // trait. Applicability then also requires all of the traits, via isApplicable.
            ext.targetScopes = if (ext.targetTraits.isEmpty()) {
                direct.toSet()
            } else {
                val result = LinkedHashSet(direct)
                for (t in ext.targetTraits) {
                    traitToScopes[t]?.let { result.addAll(it) }
                }
                result
            }
        }
    }

    /**
     * Fail if an extension's [ResolvedExtension.rootName] collides with a property name declared on
     * an applicable scope.
     */
    private fun checkExtensionPropertyConflicts(
        allScopes: List<ExtensibleScope>,
        applicableByScope: Map<ExtensibleScope, List<ResolvedExtension>>,
    ): Boolean {
        for (scope in allScopes) {
            val applicable = applicableByScope[scope] ?: continue
            // Declared property names of the scope are compared with each extension's root name. A
            // single clash stops the whole build.
            val scopeNames = scope.declaredProperties.mapTo(HashSet()) { it.name }
            for (ext in applicable) {
                if (ext.rootName in scopeNames) {
                    setError(
                        EvalError(
                            loc = ext.declaredAt,
                            documentName = ext.declaredIn,
                            message =
                                "extension '${ext.qname.last}' rootName '${ext.rootName}' conflicts with " +
                                    "property '${ext.rootName}' on ${scope.kindLabel} '${scope.qname.last}'",
                        ),
                    )
                    return false
                }
            }
        }
        return true
    }

    /**
     * Resolve a list of [TypeRef]s that must each name a trait. Returns null and sets an error on
     * the first unresolved or non-trait ref.
     */
    private fun resolveTraitRefs(refs: List<TypeRef>, ctx: ResolutionContext): List<ResolvedTrait>? =
        refs.map { ref -> resolveTraitRef(ref, ctx) ?: return null }

    /** Resolve a single [TypeRef] to a [ResolvedTrait], or null with an error. */
    private fun resolveTraitRef(expr: TypeRef, ctx: ResolutionContext): ResolvedTrait? {
        val qname = lookupQNameWithContext(expr, ctx, accepted = TRAIT_REF) ?: return null
        return traitStubs[qname] ?: run {
            setError(
                EvalError(
                    loc = expr.loc,
                    documentName = ctx.documentName,
                    message = "'${qname.last}' is not a trait",
                    endLoc = expr.endLoc,
                )
            )
            null
        }
    }

    private fun resolvePropertyList(
        propertyDecls: List<PropertyDecl>,
        ctx: ResolutionContext,
        ownerKind: String,
        ownerName: String,
    ): List<ResolvedProperty>? {
        // Duplicate names are rejected before any type resolves, so a duplicate is reported even
        // when the first declaration's type is also bad.
        val seenLocs = mutableMapOf<String, Int>()
        for (propDecl in propertyDecls) {
            val name = propDecl.name.name
            val previousLoc = seenLocs[name]
            if (previousLoc != null) {
                val prevPos = (sourceMaps[ctx.documentName] ?: error("missing source map for ${ctx.documentName}")).resolve(previousLoc)
                setError(
                    EvalError(
                        loc = propDecl.loc,
                        documentName = ctx.documentName,
                        message = "duplicate property '$name' in $ownerKind '$ownerName'; " +
                            "first declared at ${locationPrefix(ctx.documentName, prevPos)}",
                        endLoc = propDecl.endLoc,
                    )
                )
                return null
            }
            seenLocs[name] = propDecl.loc
        }
        return propertyDecls.map { propDecl ->
            val resolvedType = resolveType(propDecl.type, ctx) ?: return null
            // `default` as a type is only allowed as a list element (`[default]`) or as the value type
            // of a String-keyed map (`[String: default]`). Reject it anywhere else.
            val isDefaultRuleList = resolvedType is ResolvedList && resolvedType.element === ResolvedDefaultRule
            val isDefaultRuleStringMap = resolvedType is ResolvedMap &&
                resolvedType.value === ResolvedDefaultRule &&
                resolvedType.key is ResolvedPrimitive && resolvedType.key.kind == PrimitiveKind.String
            if (resolvedType.containsDefaultRule() && !isDefaultRuleList && !isDefaultRuleStringMap) {
                setError(
                    EvalError(
                        loc = propDecl.type.loc,
                        documentName = ctx.documentName,
                        message = "'default' may only be used as the element type of a list ('[default]') or the value type of a String-keyed map ('[String: default]'); found '${renderTypeName(resolvedType)}'",
                        endLoc = propDecl.type.endLoc,
                    )
                )
                return null
            }
            // A `default = …` clause must match the property's declared type.
            val default = propDecl.default
            // The kind check comes first, so the refinement check below only ever sees a default
            // of a compatible kind.
            if (default != null && !defaultMatchesType(default, resolvedType)) {
                setError(
                    EvalError(
                        loc = default.loc,
                        documentName = ctx.documentName,
                        message =
                            "default value of type ${getPrimitiveKind(default).name} does not match declared type " +
                                renderTypeName(resolvedType),
                        endLoc = default.endLoc,
                    )
                )
                return null
            }
            // A `default =` value must also satisfy the refinement of the property type. Report the first
            // kind-compatible refinement it violates, with did-you-mean suggestions when there are any.
            if (default != null && DefaultLiteral.bind(default, resolvedType) == null) {
                val v = DefaultLiteral.firstKindCompatibleRefinement(default, resolvedType)
                if (v != null) {
                    val effective = DefaultLiteral.effective(default)
                    val suggestions = RefinementChecker.suggestionNames(effective, v.predicate)
                    setError(
                        EvalError(
                            loc = default.loc,
                            documentName = ctx.documentName,
                            message = RefinementChecker.violationMessage(effective, v, "default value"),
                            endLoc = default.endLoc,
                            errorCode = if (suggestions.isNotEmpty()) DiagnosticCodes.C_DID_YOU_MEAN else null,
                            diagnosticData =
                                if (suggestions.isNotEmpty()) {
                                    DiagnosticData.Suggestions(suggestions)
                                } else {
                                    null
                                },
                        )
                    )
                    return null
                }
            }
            ResolvedProperty(
                propDecl.name.name,
                resolvedType,
                propDecl.optional,
                propDecl.default,
                propDecl.loc,
                ctx.documentName,
            )
        }
    }

    /** Shallow kind match between a `default =` literal and its resolved property type. */
    private fun defaultMatchesType(literal: LiteralValue, type: ResolvedType): Boolean =
        DefaultLiteral.kindMatches(literal, type)

    // ── Type resolution ───────────────────────────────────────────────────────

    private fun resolveType(expr: TypeExpr, ctx: ResolutionContext): ResolvedType? = when (expr) {
        is TypeRef -> resolveTypeRef(expr, ctx)
        is PrimitiveType -> ResolvedPrimitive(getResolved(expr.kind))
        is ListType -> {
            val elem = resolveType(expr.element, ctx) ?: return null
            ResolvedList(elem)
        }
        is MapType -> {
            val key = resolveType(expr.key, ctx) ?: return null
            val value = resolveType(expr.value, ctx) ?: return null
            ResolvedMap(key, value)
        }
        is UnionType -> resolveUnionType(expr, ctx)
        is RefinedType -> resolveRefinedType(expr, ctx)
    }

    private fun resolveRefinedType(expr: RefinedType, ctx: ResolutionContext): ResolvedRefinement? {
        // A refinement base written as a type reference is looked up with [REFINEMENT_BASE_REF];
        // whatever it resolves to must be a primitive, otherwise it is rejected below.
        val base = when (val b = expr.base) {
            is TypeRef -> resolveTypeRef(b, ctx, REFINEMENT_BASE_REF)
            else -> resolveType(b, ctx)
        } ?: return null
        // The base must end up a primitive. An alias to a refinement is rejected as a nested
        // refinement, and any other non-primitive is rejected as a bad base.
        if (base !is ResolvedPrimitive) {
            if (base is ResolvedRefinement) {
                // Only single-level refinement is supported.
                setError(
                    EvalError(
                        loc = expr.base.loc,
                        documentName = ctx.documentName,
                        message =
                            "refinement of a refinement type is not supported (base type '${renderTypeName(base)}' is itself a refinement)",
                        endLoc = expr.base.endLoc,
                    )
                )
                return null
            }
            setError(
                EvalError(
                    loc = expr.base.loc,
                    documentName = ctx.documentName,
                    message = "refinement base must be a primitive type (got '${renderTypeName(base)}')",
                    endLoc = expr.base.endLoc,
                )
            )
            return null
        }
        val pred = resolvePredicate(expr.predicate, base, ctx) ?: return null
        // Anonymous refinement: qname is a synthetic marker.
        return ResolvedRefinement(
            qname = QName(listOf("<anonymous>")),
            base = base,
            predicate = pred,
        )
    }

    private fun resolvePredicate(ast: Predicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedPredicate? =
        when (ast) {
            is ComparisonPredicate -> resolveComparisonPredicate(ast, base, ctx)
            is RangeMembershipPredicate -> resolveRangeMembershipPredicate(ast, base, ctx)
            is SetMembershipPredicate -> resolveSetMembershipPredicate(ast, base, ctx)
            is MatchesPredicate -> resolveMatchesPredicate(ast, base, ctx)
        }

    private fun resolveComparisonPredicate(ast: ComparisonPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedComparison? {
        val expectedKind = expectedSubjectKind(ast.subject, base, ast.loc, ast.endLoc, ctx) ?: return null
        val actualKind = getPrimitiveKind(ast.value)
        // The literal kind must equal the subject kind exactly. For `length` that is Int, so
        // comparing a length with 3.0 fails.
        if (actualKind != expectedKind) {
            setError(
                EvalError(
                    loc = ast.value.loc,
                    documentName = ctx.documentName,
                    message = "comparison literal type mismatch: expected ${expectedKind.name}, got ${actualKind.name}",
                    endLoc = ast.value.endLoc,
                )
            )
            return null
        }
        return ResolvedComparison(ast.subject.toResolved(), ast.op.toResolved(), ast.value.toResolved())
    }

    private fun resolveRangeMembershipPredicate(ast: RangeMembershipPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedRangeMembership? {
        val expectedKind = expectedSubjectKind(ast.subject, base, ast.loc, ast.endLoc, ctx) ?: return null
        // Range membership needs a numeric subject, so a String `length` qualifies because it
        // counts as Int.
        if (expectedKind != PrimitiveKind.Int && expectedKind != PrimitiveKind.Float) {
            setError(
                EvalError(
                    loc = ast.loc,
                    documentName = ctx.documentName,
                    message = "range membership requires Int or Float subject (got ${expectedKind.name})",
                    endLoc = ast.endLoc,
                )
            )
            return null
        }
        val loKind = getPrimitiveKind(ast.lo)
        val hiKind = getPrimitiveKind(ast.hi)
        if (loKind != expectedKind || hiKind != expectedKind) {
            setError(
                EvalError(
                    loc = ast.loc,
                    documentName = ctx.documentName,
                    message = "range bounds must be ${expectedKind.name} literals",
                    endLoc = ast.endLoc,
                )
            )
            return null
        }
        // Lower and upper bounds are compared only for Int. Float bounds pass unchecked, so lo >
        // hi is accepted for Float.
        val loInt = (ast.lo as? IntLiteral)?.value
        val hiInt = (ast.hi as? IntLiteral)?.value
        if (loInt != null && hiInt != null && loInt > hiInt) {
            setError(
                EvalError(
                    loc = ast.loc,
                    documentName = ctx.documentName,
                    message = "range lower bound ($loInt) must not exceed upper bound ($hiInt)",
                    endLoc = ast.endLoc,
                )
            )
            return null
        }
        return ResolvedRangeMembership(ast.subject.toResolved(), ast.lo.toResolved(), ast.hi.toResolved())
    }

    /**
     * Set values must match the base kind itself. There is no subject here, so `length` does not
     * apply.
     */
    private fun resolveSetMembershipPredicate(ast: SetMembershipPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedSetMembership? {
        for (value in ast.values) {
            val k = getPrimitiveKind(value)
            if (k != base.kind) {
                setError(
                    EvalError(
                        loc = value.loc,
                        documentName = ctx.documentName,
                        message = "set value type mismatch: expected ${base.kind.name}, got ${k.name}",
                        endLoc = value.endLoc,
                    )
                )
                return null
            }
        }
        return ResolvedSetMembership(ast.values.map { it.toResolved() })
    }

    private fun resolveMatchesPredicate(ast: MatchesPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedMatches? {
        // `matches` needs a String base, so checks on a length subject cannot use it.
        if (base.kind != PrimitiveKind.String) {
            setError(
                EvalError(
                    loc = ast.loc,
                    documentName = ctx.documentName,
                    message = "'matches' is only valid on String values (base is ${base.kind.name})",
                    endLoc = ast.endLoc,
                )
            )
            return null
        }
        // Compiling the pattern only validates it and the Regex is discarded. Any Throwable the
        // constructor raises becomes a schema error.
        try {
            Regex(ast.pattern.value)
        } catch (e: Throwable) {
            setError(
                EvalError(
                    loc = ast.pattern.loc,
                    documentName = ctx.documentName,
                    message = "invalid regex pattern: ${regexErrorDescription(e)}",
                    endLoc = ast.pattern.endLoc,
                )
            )
            return null
        }
        // Safe-regex lint: reject patterns likely to exhibit catastrophic backtracking (ReDoS).
        SafeRegexLint.problem(ast.pattern.value)?.let { reason ->
            setError(
                EvalError(
                    loc = ast.pattern.loc,
                    documentName = ctx.documentName,
                    message =
                        "refinement pattern '${ast.pattern.value}' is rejected as potentially catastrophic-backtracking (ReDoS): $reason",
                    endLoc = ast.pattern.endLoc,
                ),
            )
            return null
        }
        return ResolvedMatches(ast.pattern.value)
    }

    /**
     * Value checks against the base kind. Length is only allowed on String and is always checked
     * as Int.
     */
    private fun expectedSubjectKind(subject: PredicateSubject, base: ResolvedPrimitive, loc: Int, endLoc: Int, ctx: ResolutionContext): PrimitiveKind? =
        when (subject) {
            PredicateSubject.Value -> base.kind
            PredicateSubject.Length -> {
                if (base.kind != PrimitiveKind.String) {
                    setError(
                        EvalError(
                            loc = loc,
                            documentName = ctx.documentName,
                            message = "'length' is only valid on String values (base is ${base.kind.name})",
                            endLoc = endLoc,
                        )
                    )
                    null
                } else {
                    PrimitiveKind.Int
                }
            }
        }

    private fun PredicateSubject.toResolved(): ResolvedPredicateSubject = when (this) {
        PredicateSubject.Value -> ResolvedPredicateSubject.Value
        PredicateSubject.Length -> ResolvedPredicateSubject.Length
    }

    private fun ComparisonOp.toResolved(): ResolvedComparisonOp = when (this) {
        ComparisonOp.EQ -> ResolvedComparisonOp.EQ
        ComparisonOp.NEQ -> ResolvedComparisonOp.NEQ
        ComparisonOp.LT -> ResolvedComparisonOp.LT
        ComparisonOp.LE -> ResolvedComparisonOp.LE
        ComparisonOp.GT -> ResolvedComparisonOp.GT
        ComparisonOp.GE -> ResolvedComparisonOp.GE
    }

    private fun LiteralValue.toResolved(): ResolvedLiteral = when (this) {
        is IntLiteral -> ResolvedIntLiteral(value)
        is FloatLiteral -> ResolvedFloatLiteral(value)
        is StringLiteral -> ResolvedStringLiteral(value)
        is SymbolLiteral -> ResolvedSymbolLiteral(value)
        is BoolLiteral -> ResolvedBoolLiteral(value)
    }

    /**
     * Each union branch is resolved, flattened and checked before wrapping. A failure at any
     * branch aborts the whole union.
     */
    private fun resolveUnionType(expr: UnionType, ctx: ResolutionContext): ResolvedType? {
        val branches = mutableListOf<ResolvedType>()
        val branchDocs = mutableListOf<List<String>>()
        // Per flattened branch (aligned with branches/branchDocs): the originating union-member index,
        // and the name to cite in a collision message.
        val branchOrigins = mutableListOf<Int>()
        val branchVia = mutableListOf<String?>()

        for ((i, branch) in expr.branches.withIndex()) {
            val resolved = resolveType(branch.type, ctx) ?: return null
            // Flattening is one level deep. An inner union is already flat because it went through
            // this same function, so the outer list ends up with no nested unions.
            if (resolved is ResolvedUnion) {
                // Flatten a union-alias branch inline: its members become siblings in the outer
                // branch list, keeping their docs.
                branches.addAll(resolved.branches)
                if (resolved.branchDocs.isNotEmpty()) {
                    branchDocs.addAll(resolved.branchDocs)
                } else {
                    // branchDocs must stay index-aligned with branches, so an undocumented inner
                    // union still contributes one empty entry per member.
                    repeat(resolved.branches.size) { branchDocs.add(emptyList()) }
                }
                // A flattened union cites the written alias name. When the branch is not a plain
                // reference, it cites the rendered type instead.
                val via = (branch.type as? TypeRef)?.name?.parts?.last()?.name ?: renderTypeName(resolved)
                // Every flattened member records the same outer member index i. A collision
                // involving any of them is then reported at the union member that pulled them in.
                repeat(resolved.branches.size) { branchOrigins.add(i); branchVia.add(via) }
            } else {
                branches.add(resolved)
                branchDocs.add(branch.docs.map { it.text })
                branchOrigins.add(i)
                branchVia.add(viaNameFor(branch.type, resolved))
            }
        }
        // Distinctness is checked after flattening, so two aliases that expand to overlapping
        // primitives collide. For example, `A | B` where both contain Int.
        if (!checkBranchDistinctness(expr, ctx, branches, branchOrigins, branchVia)) return null
        // Keep branch docs only when at least one branch has any.
        val anyDocs = branchDocs.any { it.isNotEmpty() }
        return ResolvedUnion(
            qname = QName(listOf("<anonymous>")),
            branches = branches,
            branchDocs = if (anyDocs) branchDocs else emptyList(),
        )
    }

    /**
     * Enforce branch distinctness: a union has at most one branch per primitive kind (a refinement
     * counts as its base), at most one list branch, and at most one map branch. Returns false
     * (after reporting the collision on the offending union member's location) on a collision.
     */
    private fun checkBranchDistinctness(
        expr: UnionType,
        ctx: ResolutionContext,
        branches: List<ResolvedType>,
        branchOrigins: List<Int>,
        branchVia: List<String?>,
    ): Boolean {
        fun describe(k: Int): String {
            val name = renderTypeName(branches[k])
            val via = branchVia[k]
            return if (via == null) "'$name'" else "'$name' (via '$via')"
        }

        // Shape ids share one key space: primitive ordinals are 0 or more, list is -2, map is -3.
        val seen = HashMap<Int, Int>() // shapeId → branch index claiming it
        for (j in branches.indices) {
            val shape = branchShapeOf(branches[j])
            // Shape -1 covers records, unions and other branches that are never compared, so any
            // number of them may coexist.
            if (shape == -1) continue
            // HashMap.put returns the branch index that already held this shape, so a non-null
            // result is the earlier branch of a collision. The later branch j is reported, at the
            // union member it came from.
            val first = seen.put(shape, j) ?: continue
            val offending = expr.branches[branchOrigins[j]]
            setError(
                EvalError(
                    loc = offending.loc,
                    documentName = ctx.documentName,
                    message = "union branch ${describe(j)} collides with branch ${describe(first)}: ${collisionClause(shape)}",
                    endLoc = offending.endLoc,
                )
            )
            return false
        }
        return true
    }

    /**
     * Shape id of a union branch: the primitive kind's ordinal (a refinement counts as its base),
     * -2 for a list, -3 for a map, and -1 for anything that is not checked for collisions.
     */
    private fun branchShapeOf(type: ResolvedType): Int = when (type) {
        is ResolvedPrimitive -> type.kind.ordinal
        is ResolvedRefinement -> type.base.kind.ordinal
        is ResolvedList -> -2
        is ResolvedMap -> -3
        else -> -1
    }

    /**
     * The alias name to cite for a primitive, list or map branch written as a type reference;
     * null for any other branch.
     */
    private fun viaNameFor(written: TypeExpr, resolved: ResolvedType): String? {
        // Records and unions get no alias name, since only primitive, list or map branches can
        // collide.
        val isAliasable = resolved is ResolvedPrimitive || resolved is ResolvedList || resolved is ResolvedMap
        return if (written is TypeRef && isAliasable) written.name.parts.last().name else null
    }

    /** The reason text for a branch collision of the given shape. */
    private fun collisionClause(shape: Int): String = when (shape) {
        -3 -> "both are map types; a union may have at most one map branch"
        -2 -> "both are list types; a union may have at most one list branch"
        else -> "both ground to ${PrimitiveKind.entries[shape].name}; a union may have at most one branch per primitive type"
    }

    private fun resolveTypeRef(expr: TypeRef, ctx: ResolutionContext, accepted: Set<RefKind> = TYPE_REF): ResolvedType? {
        // A single-part `default` returns ResolvedDefaultRule before any lookup. It therefore
        // shadows a declaration named `default`, and its placement is policed by
        // resolvePropertyList.
        if (expr.name.parts.size == 1 && expr.name.parts[0].name == "default") return ResolvedDefaultRule
        val qname = lookupQNameWithContext(expr, ctx, accepted) ?: return null
        // Records win over aliases. After lookup, a qname names exactly one kind, so this order
        // only decides which message appears.
        recordStubs[qname]?.let { return it }
        // A type alias resolves transitively to its inner type.
        if (qname in aliasDecls) return resolveAliasByQName(qname)
        if (qname in traitStubs) {
            setError(
                EvalError(
                    loc = expr.loc,
                    documentName = ctx.documentName,
                    message = "'${qname.last}' is a trait and cannot be used as a property type",
                    endLoc = expr.endLoc,
                )
            )
            return null
        }
        // qname may be a template QName — templates aren't stub-created, so we check and emit a
        // specific error rather than a generic R-UNRESOLVED-REFERENCE.
        if (qname in templateQNames) {
            setError(
                EvalError(
                    loc = expr.loc,
                    documentName = ctx.documentName,
                    message = "'${qname.last}' is a template and cannot be used as a property type",
                    endLoc = expr.endLoc,
                )
            )
            return null
        }
        setError(
            EvalError(
                loc = expr.loc,
                documentName = ctx.documentName,
                message = "unresolved reference '${qname.last}'",
                endLoc = expr.endLoc,
                errorCode = DiagnosticCodes.R_UNRESOLVED_REFERENCE,
                diagnosticData = DiagnosticData.UnresolvedReference(qname.last),
            )
        )
        return null
    }

    /**
     * Did-you-mean candidates for an unresolved [written] reference, drawn from the kinds [accepted]
     * admits. A qualified reference is matched against names in the same written package; a bare one
     * against names that would resolve unqualified from [ctx]. See `DidYouMean`.
     */
    private fun suggestionsFor(written: List<String>, ctx: ResolutionContext, accepted: Set<RefKind>): List<String> {
        // A qualified reference is matched only against its written package, and suggestions come
        // back fully dotted. For example, `a.b.Foo` may suggest `a.b.Fob`.
        val isQualified = written.size > 1
        val prefix = written.dropLast(1)
        val candidates = LinkedHashSet<String>()
        fun consider(qname: QName) {
            val pkg = qname.parts.dropLast(1)
            if (isQualified) {
                if (pkg == prefix) candidates.add(qname.last)
            } else if ((pkg == ctx.pkg || pkg in ctx.imports) && resolvesUnqualified(qname.last, ctx)) {
                candidates.add(qname.last)
            }
        }
        // Candidate pools follow the accepted kinds, so trait-only contexts never suggest records.
        if (RefKind.RECORD in accepted) recordStubs.keys.forEach(::consider)
        if (RefKind.TRAIT in accepted) traitStubs.keys.forEach(::consider)
        if (RefKind.ALIAS in accepted) aliasDecls.keys.forEach(::consider)
        if (RefKind.TEMPLATE in accepted) templateQNames.forEach(::consider)
        val suggested = DidYouMean.suggestNames(written.last(), candidates)
        return if (isQualified) suggested.map { (prefix + it).joinToString(".") } else suggested
    }

    /**
     * Whether a bare [simpleName] written in the importing document [ctx] would resolve to a definition
     * (mirrors [lookupQNameWithContext]'s own-package / unique-import rule), so an unqualified
     * suggestion is always itself re-resolvable — never offering a name that is ambiguous or only
     * reachable by its qualified path.
     */
    private fun resolvesUnqualified(simpleName: String, ctx: ResolutionContext): Boolean {
        if (existsAsAnyKind(QName(ctx.pkg + simpleName))) return true
        // This mirrors lookupQNameWithContext: the own package wins, otherwise exactly one import
        // must define the name.
        val matches = ctx.imports.count { existsAsAnyKind(QName(it + simpleName)) }
        return matches == 1
    }

    /**
     * An `R-UNRESOLVED-REFERENCE` error at [expr] for [written] (the name as written), carrying
     * [suggestions] as structured [DiagnosticData.UnresolvedReference] data with the
     * did-you-mean suffix on the message.
     */
    private fun unresolvedReferenceError(
        expr: TypeRef,
        ctx: ResolutionContext,
        written: String,
        suggestions: List<String>,
    ): EvalError = EvalError(
        loc = expr.loc,
        documentName = ctx.documentName,
        message = "unresolved reference '$written'${DidYouMean.formatSuffix(suggestions) ?: ""}",
        endLoc = expr.endLoc,
        errorCode = DiagnosticCodes.R_UNRESOLVED_REFERENCE,
        diagnosticData = DiagnosticData.UnresolvedReference(written, suggestions),
    )

    private fun lookupQNameWithContext(expr: TypeRef, ctx: ResolutionContext, accepted: Set<RefKind>): QName? {
        val parts = expr.name.parts.map { it.name }
        // A dotted reference is treated as fully qualified and is never tried relative to the own
        // package or any import.
        if (parts.size > 1) {
            // Fully-qualified reference: accept it only if it names a real element; otherwise report
            // the dotted path.
            val qname = QName(parts)
            // Existence is checked across all kinds, not just the accepted ones. A wrong-kind
            // qname is returned, and the caller reports it with a kind-specific message.
            if (existsAsAnyKind(qname)) return qname
            val written = parts.joinToString(".")
            setError(unresolvedReferenceError(expr, ctx, written, suggestionsFor(parts, ctx, accepted)))
            return null
        }
        val simpleName = parts[0]
        val ownPkgQName = QName(ctx.pkg + simpleName)
        // A name in the document's own package shadows the same name in any import, with no
        // ambiguity error.
        if (existsAsAnyKind(ownPkgQName)) return ownPkgQName
        val matches = ctx.imports.mapNotNull { importPkg ->
            val qn = QName(importPkg + simpleName)
            if (existsAsAnyKind(qn)) qn else null
        }
        return when (matches.size) {
            0 -> {
                setError(unresolvedReferenceError(expr, ctx, simpleName, suggestionsFor(parts, ctx, accepted)))
                null
            }
            // Exactly one import defining the name resolves it. Zero is unresolved, more than one
            // is ambiguous.
            1 -> matches[0]
            else -> {
                // The error lists every defining package in import order, for example `'a', 'b'`.
                val pkgList = matches.joinToString(", ") { qn -> "'${qn.parts.dropLast(1).joinToString(".")}'" }
                setError(
                    EvalError(
                        loc = expr.loc,
                        documentName = ctx.documentName,
                        message = "ambiguous reference '$simpleName'; defined in $pkgList",
                        endLoc = expr.endLoc,
                    )
                )
                null
            }
        }
    }

    /** Cross-kind existence check: true if [qname] is declared as any core declaration kind in this pass. */
    private fun existsAsAnyKind(qname: QName): Boolean =
        qname in recordStubs || qname in traitStubs || qname in aliasDecls || qname in templateQNames

    /**
     * Build the [RegistryWarning] for a within-scope root-name collision. The first extension by
     * declaration site is used as the anchor.
     */
    private fun buildCollisionWarning(
        rootName: String,
        exts: List<ResolvedExtension>,
        scope: ExtensibleScope,
    ): RegistryWarning {
        // Sort by declaration site so the first entry (cited in the loc/declaredIn) is the earliest declared.
        val sorted = exts.sortedByDeclarationSite()
        // The earliest declared extension anchors the warning. The remaining locations are listed
        // after it, so the anchor is never listed twice.
        val failing = sorted.first()

        // quantifier: exactly 2 → "both"; 3+ → "all".
        val quantifier = if (sorted.size == 2) "both" else "all"

        // Oxford list: "'A' and 'B'" for 2; "'A', 'B', and 'C'" for 3+.
        val namesList = oxfordList(sorted.map { "'${it.qname.last}'" })
        val locationsList = sorted.drop(1).joinToString(", ") { formatLocation(it, sourceMaps) }
        val scopeLabel = "${scope.kindLabel} '${scope.qname.last}'"

        return RegistryWarning(
            loc = failing.declaredAt,
            documentName = failing.declaredIn,
            message =
                "in $scopeLabel: extensions $namesList (declared at $locationsList) " +
                    "$quantifier declare root name '$rootName'; " +
                    "$quantifier will be unusable in this scope until renamed",
        )
    }

    private companion object {
        /**
         * These sets limit which kinds did-you-mean draws candidates from. Lookup itself accepts
         * any existing kind.
         */
        val TRAIT_REF = setOf(RefKind.TRAIT)
        val TRAIT_OR_TEMPLATE_REF = setOf(RefKind.TRAIT, RefKind.TEMPLATE)
        val TYPE_REF = setOf(RefKind.RECORD, RefKind.ALIAS)
        /**
         * Only aliases are suggested for a refinement base, because an inline primitive base is
         * written directly.
         */
        val REFINEMENT_BASE_REF = setOf(RefKind.ALIAS)
    }
}
