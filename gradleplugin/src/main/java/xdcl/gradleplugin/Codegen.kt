package xdcl.gradleplugin

import xdcl.classpath.PluginDescriptorDoc
import xdcl.conventions.JavaNames
import xdcl.data.ParseResult
import xdcl.data.Parser
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.defaults.AuthorityOrder
import xdcl.defaults.ContributorId
import xdcl.defaults.DefaultsComposer
import xdcl.defaults.PrefabInput
import xdcl.defaults.Strata
import xdcl.defaults.StratumId
import xdcl.defaults.prefabNamesOf
import xdcl.defaults.prefabVisibilityViolations
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DidYouMean
import xdcl.eval.EvalError
import xdcl.eval.Evaluator
import xdcl.eval.NamedSchema
import xdcl.eval.ParsedNamedSchema
import xdcl.eval.RegistryBuildResult
import xdcl.eval.SchemaRegistry
import xdcl.eval.XdslDocResolver
import xdcl.gradleplugin.internal.CarrierGenerator
import xdcl.gradleplugin.internal.JavaGenerator
import xdcl.gradleplugin.internal.PluginDescriptor
import xdcl.gradleplugin.internal.SchemaUniverse
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

object Codegen {
    /**
     * Runs the whole pipeline: parse the schemas, build the registry, generate the Java sources
     * and carriers, and collect doc warnings. Any parse, registry or carrier gate error throws
     * CodegenException. Doc-reference warnings never throw.
     */
    fun generate(
        schemas: List<NamedSchema>,
        importedSchemas: List<NamedSchema> = emptyList(),
        configs: Map<String, String> = emptyMap(),
        classpathPluginIds: Set<String> = emptySet(),
        dependencyDescriptorDocs: List<PluginDescriptorDoc> = emptyList(),
    ): CodegenOutput {
        val parsedSourceFiles = schemas.map { parseSchema(it) }
        val parsedImportedFiles = importedSchemas.map { parseSchema(it) }
        val universe = SchemaUniverse.build(parsedSourceFiles)
        // Generation covers only the pack's own schemas (universe), while name lookups also see
        // imported ones. When nothing is imported, the same universe is reused rather than built
        // twice.
        val lookupUniverse = if (parsedImportedFiles.isEmpty()) universe
        else SchemaUniverse.build(parsedSourceFiles + parsedImportedFiles)

        // Build the registry over both source and imported schemas.
        val buildResult = SchemaRegistry.buildFromParsed(
            (parsedSourceFiles + parsedImportedFiles).map {
                ParsedNamedSchema(it.documentName, it.file, it.sourceMap)
            }
        )
        return when (buildResult) {
            is RegistryBuildResult.Built -> {
                val registry = buildResult.registry
                val carrierFiles = generateCarriers(
                    registry, configs, classpathPluginIds, dependencyDescriptorDocs
                )
                val javaOutput = JavaGenerator.generate(universe, lookupUniverse, registry)
                CodegenOutput(
                    javaOutput.files + carrierFiles,
                    javaOutput.facadeCount,
                    docReferenceWarnings(registry, parsedSourceFiles),
                )
            }
            is RegistryBuildResult.Errors -> {
                // Only the first registry error is reported, resolved against the source map of
                // the document it names.
                val first = buildResult.errors.first()
                throw CodegenException(
                    first.documentName, first.loc, buildResult.schemaSourceMaps[first.documentName],
                    first.message
                )
            }
        }
    }

    /** Run [XdslDocResolver] across the docs in [parsed], mapping each
     *  warning to `location:text`. Warnings do not fail the build. */
    private fun docReferenceWarnings(
        registry: SchemaRegistry,
        parsed: List<ParsedSchema>,
    ): List<String> {
        val resolver = XdslDocResolver(registry)
        return parsed.flatMap { file ->
            resolver.warningsFor(file.documentName, file.file, file.sourceMap).map { warning ->
                "${locationPrefix(warning.documentName, file.sourceMap.resolve(warning.loc))}:${warning.message}"
            }
        }
    }

    /**
     * Every plugin contribution is placed in this single stratum, so authority among plugins comes
     * only from the reachability order built from dependsOn.
     */
    private val PLUGIN_STRATUM = StratumId("plugin")

    // =========================================================================
    // Carrier generation
    // =========================================================================

    /**
     * Emit one carrier source per plugin config in [configs] (document name →
     * document text), keyed by carrier path.
     *
     * Gates:
     *   1. Single-file evaluation of the plugin config.
     *   2. Prefab-definition visibility against the config's own prefabs and
     *      those of its directly declared plugins.
     *   3. Prefab composition over the declared closure; surviving resolve
     *      errors fail here.
     *   4. Declared plugin ids must resolve on the classpath or among sibling
     *      configs.
     * Class-reference syntax is checked as well; the earliest error by source
     * position fails the build.
     */
    private fun generateCarriers(
        registry: SchemaRegistry,
        configs: Map<String, String>,
        classpathPluginIds: Set<String>,
        dependencyDescriptorDocs: List<PluginDescriptorDoc>,
    ): Map<String, String> {
        // Insertion order follows the configs map, so carriers come out in config order.
        val carriers = LinkedHashMap<String, String>()

        // Parse all participants once: dependency descriptor docs and own configs.
        val dependencyDocs = parseDependencyDocs(dependencyDescriptorDocs, registry)

        // All own configs are parsed before any gate runs, because each config's checks need its
        // siblings' prefabs and declared ids.
        val ownDocs = parseOwnConfigs(configs, registry)

        for ((documentName, source) in configs) {
            val own = ownDocs.getValue(documentName)
            val pluginId = own.pluginId

            // Gate 1: single-file evaluation (structural checks + own contribution).
            val singleFile = Evaluator.evaluate(
                registry, own.file, own.sourceMap, DefaultsEnvironment.EMPTY,
                DefaultsComposer.ruleResolver,
            )
            // Errors are re-tagged with this config's document name so they can be matched against
            // sourceMapsByDoc later.
            val ownFileErrors = singleFile.errors.map { it.copy(documentName = documentName) }

            val declaredPlugins = own.declaredIds
            val declaredIds = declaredPlugins.map { it.value }

            // Participants this config can see: dependency descriptor docs plus
            // sibling configs in this pack.
            val siblingDocs = ownDocs.values.filter { it.pluginId != pluginId }.associateBy { it.pluginId }
            // Map plus lets a sibling config replace a dependency descriptor that has the same
            // plugin id.
            val allDocs = dependencyDocs + siblingDocs

            val ownPrefabInputs = own.prefabInputs

            // Gate 2: prefab-definition visibility. Visible set is the config's
            // own prefabs plus those of its directly declared plugins.
            val visibilityErrors = checkPrefabVisibility(
                documentName, pluginId, ownPrefabInputs, declaredPlugins, allDocs, registry,
            )

            // Gate 3: resolve the contributions over the declared closure.
            val closureIds = declaredClosure(declaredIds, allDocs)
            // Contributions start with this config's own, followed by those of the closure in
            // closure order.
            val contributions = ArrayList(
                DefaultsComposer.contributionsFor(
                    documentName, own.file, registry, PLUGIN_STRATUM, ContributorId(pluginId)
                )
            )
            val dependsOn = LinkedHashMap<ContributorId, LinkedHashSet<ContributorId>>()
            // The edges run from this plugin to its directly declared ids. Each closure member
            // adds its own edges below, and AuthorityOrder.reachability derives precedence from
            // this graph.
            dependsOn[ContributorId(pluginId)] =
                declaredPlugins.mapTo(LinkedHashSet()) { ContributorId(it.value) }
            val sourceMapsByDoc = LinkedHashMap<String, SourceMap>()
            sourceMapsByDoc[documentName] = own.sourceMap

            for (depId in closureIds) {
                // A closure id with no doc (one known only on the classpath) has nothing to
                // contribute, so it is skipped.
                val dep = allDocs[depId] ?: continue
                contributions += DefaultsComposer.contributionsFor(
                    dep.documentName, dep.file, registry, PLUGIN_STRATUM, ContributorId(dep.pluginId)
                )
                dependsOn[ContributorId(dep.pluginId)] =
                    dep.declaredIds.mapTo(LinkedHashSet()) { ContributorId(it.value) }
                sourceMapsByDoc[dep.documentName] = dep.sourceMap
            }

            val resolution = DefaultsComposer.resolve(
                contributions, Strata.single(PLUGIN_STRATUM),
                AuthorityOrder.reachability(dependsOn), registry,
            )

            // Visibility violations already fail the build in Gate 2; do not
            // report their resolve-pass mirror a second time.
            val visibilitySites = visibilityErrors.mapTo(HashSet()) { it.documentName to it.loc }
            // Matching is by document name plus location, so a resolve error at a different site
            // from a visibility error is still reported.
            val surfacedResolveErrors = resolution.environment.errors.filterNot {
                (it.documentName to it.loc) in visibilitySites
            }

            // Gate 4: each declared plugin id must resolve on the classpath or
            // among sibling configs, and must not be the plugin itself.
            val declaredErrors = ArrayList<EvalError>()
            val knownIds = classpathPluginIds + siblingDocs.keys
            for (declaredId in declaredPlugins) {
                if (declaredId.value == pluginId) {
                    declaredErrors += EvalError(
                        declaredId.loc, documentName,
                        "plugin '${declaredId.value}' cannot declare itself",
                    )
                } else if (declaredId.value !in knownIds) {
                    // When there is no suggestion, orEmpty leaves the message ending right after
                    // "configs".
                    val suggestion = DidYouMean.suggest(declaredId.value, knownIds).orEmpty()
                    declaredErrors += EvalError(
                        declaredId.loc, documentName,
                        "plugin id '${declaredId.value}' does not resolve on this plugin's " +
                            "dependency classpath or its sibling configs$suggestion",
                    )
                }
            }

            // Build-time structural validation precedes carrier generation.
            val structuralErrors = ArrayList<EvalError>()
            structuralErrors.addAll(ownFileErrors)
            structuralErrors.addAll(visibilityErrors)
            structuralErrors.addAll(declaredErrors)
            // Only the first top-level body is checked for class references. With no bodies,
            // firstOrNull passes null.
            structuralErrors.addAll(
                classRefErrors(documentName, own.file.bodies.firstOrNull())
            )
            structuralErrors.addAll(surfacedResolveErrors)
            if (structuralErrors.isNotEmpty()) {
                // Report the earliest error by source position, resolved against
                // the document that contains it.
                val first = structuralErrors.minBy { it.loc }
                // This falls back to the config's own map when the error's document was never
                // recorded.
                val errorMap = sourceMapsByDoc[first.documentName] ?: own.sourceMap
                throw CodegenException(first.documentName, first.loc, errorMap, first.message)
            }

            // Declared ids are sorted so the carrier text does not depend on the order in which
            // they were declared.
            val carrier = CarrierGenerator.generate(pluginId, own.file, source, declaredIds.sorted(), registry)
            // Distinct plugin ids can still map to one carrier path. Without this check, a later
            // config would silently overwrite an earlier carrier.
            if (carriers.containsKey(carrier.path)) {
                // Two plugin ids mapping to the same carrier path fail the build
                // rather than being renamed.
                throw IllegalStateException(
                    "two plugins generate the same carrier class '${carrier.path}'; their ids collide under " +
                        "carrier naming — rename one so the ids differ by more than a separator"
                )
            }
            carriers[carrier.path] = carrier.source
        }
        return carriers
    }

    /** One participant (own plugin config or dependency descriptor): parsed AST,
     *  contributed prefabs, and declared plugin dependencies. */
    private class ParsedConfigDoc(
        val pluginId: String,
        val documentName: String,
        val file: ConfigFile,
        val sourceMap: SourceMap,
        val prefabInputs: List<PrefabInput>,
        val declaredIds: List<StringValue>,
    )

    /**
     * Parse the dependency descriptor docs, deduplicated by plugin id (the first
     * descriptor for an id wins). Descriptors that fail to parse are skipped.
     */
    private fun parseDependencyDocs(
        docs: List<PluginDescriptorDoc>,
        registry: SchemaRegistry,
    ): Map<String, ParsedConfigDoc> {
        val byPluginId = LinkedHashMap<String, ParsedConfigDoc>()
        for (doc in docs) {
            // Once a plugin id has a descriptor, later descriptors for it are ignored even if the
            // first one is kept.
            if (byPluginId.containsKey(doc.pluginId)) continue
            // A descriptor that fails to parse is dropped without an error. Any declared id
            // pointing only at it then has to resolve through the classpath.
            val parsed = Parser.parse(doc.documentName, doc.source) as? ParseResult.Valid ?: continue
            byPluginId[doc.pluginId] = ParsedConfigDoc(
                pluginId = doc.pluginId,
                documentName = doc.documentName,
                file = parsed.file,
                sourceMap = parsed.sourceMap,
                prefabInputs = DefaultsComposer.extractPrefabs(doc.documentName, parsed.file, registry),
                declaredIds = PluginDescriptor.declaredPluginIds(parsed.file.bodies.firstOrNull()),
            )
        }
        return byPluginId
    }

    /** Parse own plugin configs (document name → source text) against the full
     *  registry. A parse failure is a hard error — the pack must parse. */
    private fun parseOwnConfigs(
        configs: Map<String, String>,
        registry: SchemaRegistry,
    ): Map<String, ParsedConfigDoc> {
        val byDocument = LinkedHashMap<String, ParsedConfigDoc>()
        for ((documentName, source) in configs) {
            when (val parsed = Parser.parse(documentName, source)) {
                is ParseResult.Valid -> {
                    // The plugin id is the document name minus a trailing ".xdcl". A name without
                    // that suffix is used whole.
                    val pluginId = documentName.removeSuffix(".xdcl")
                    byDocument[documentName] = ParsedConfigDoc(
                        pluginId = pluginId, documentName = documentName,
                        file = parsed.file, sourceMap = parsed.sourceMap,
                        prefabInputs = DefaultsComposer.extractPrefabs(documentName, parsed.file, registry),
                        declaredIds = PluginDescriptor.declaredPluginIds(
                            parsed.file.bodies.firstOrNull()
                        ),
                    )
                }
                is ParseResult.Invalid -> {
                    // Only the first parse error is reported, and the first invalid config aborts
                    // the whole run.
                    val first = parsed.errors.first()
                    throw CodegenException(documentName, first.loc, parsed.sourceMap, first.message)
                }
            }
        }
        return byDocument
    }

    /**
     * Transitive closure over [docs] edges from the plugin's declared ids.
     * Each id is visited once, so cycles terminate. Declared ids without a doc
     * (classpath ids) are included but not traversed.
     */
    private fun declaredClosure(
        directIds: List<String>,
        docs: Map<String, ParsedConfigDoc>,
    ): Set<String> {
        val closure = LinkedHashSet<String>()
        val queue = ArrayDeque(directIds)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // add returns false for an id already seen, which stops cycles and duplicate paths.
            // The result keeps breadth-first discovery order.
            if (!closure.add(id)) continue
            docs[id]?.declaredIds?.forEach { queue.addLast(it.value) }
        }
        return closure
    }

    /** Enforce prefab definition visibility: a prefab used by a config must be
     *  its own or come from a plugin it declares directly. Owners of other
     *  known prefabs are passed along for reporting. */
    private fun checkPrefabVisibility(
        documentName: String,
        pluginId: String,
        ownPrefabInputs: List<PrefabInput>,
        declaredPlugins: List<StringValue>,
        docs: Map<String, ParsedConfigDoc>,
        registry: SchemaRegistry,
    ): List<EvalError> {
        val ownNames = prefabNamesOf(ownPrefabInputs)
        val ownerByPrefab = LinkedHashMap<String, String>()
        // Own prefabs are registered first so that, on a name clash, the config itself is reported
        // as owner. Among dependencies, the first doc in map order wins.
        for (name in ownNames) ownerByPrefab.putIfAbsent(name, pluginId)
        for (dep in docs.values) {
            for (name in prefabNamesOf(dep.prefabInputs)) ownerByPrefab.putIfAbsent(name, dep.pluginId)
        }
        val visibleNames = LinkedHashSet(ownNames).apply {
            for (declaredId in declaredPlugins) {
                // Only directly declared plugins make prefabs visible. Prefabs reachable
                // transitively through the closure stay invisible, though they still contribute in
                // Gate 3.
                docs[declaredId.value]?.let { addAll(prefabNamesOf(it.prefabInputs)) }
            }
        }
        return prefabVisibilityViolations(documentName, ownPrefabInputs, visibleNames, ownerByPrefab, registry)
    }

    /** Syntax-level gate for the plugin's implementation class and reaction
     *  references: each value must be a valid Java class reference. */
    private fun classRefErrors(documentName: String, pluginBody: NamedBlock?): List<EvalError> {
        // A missing implementation class adds nothing. Each reaction reference is then checked
        // separately.
        val refs = buildList {
            PluginDescriptor.implementationClassRef(pluginBody)?.let { add(it) }
            addAll(PluginDescriptor.reactionRefs(pluginBody))
        }
        return refs.mapNotNull { ref ->
            JavaNames.classRefProblem(ref.value)?.let { EvalError(ref.loc, documentName, it, ref.endLoc) }
        }
    }

    private fun parseSchema(schema: NamedSchema): ParsedSchema {
        // The first schema that fails to parse aborts generation, reporting only its first error.
        return when (val result = xdcl.schema.Parser.parse(schema.documentName, schema.source)) {
            is xdcl.schema.ParseResult.Valid ->
                ParsedSchema(schema.documentName, result.file, result.sourceMap)
            is xdcl.schema.ParseResult.Invalid ->
                throw CodegenException(schema.documentName, result.errors.first().loc, result.sourceMap, result.errors.first().message)
        }
    }
}
