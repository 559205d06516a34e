package xdcl.eval

import xdcl.data.ast.BlockValue
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.eval.internal.RefinementChecker
import xdcl.eval.internal.DefaultLiteral
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/** Finds the scope a rule `target { … }` names: a template or an extension by root name. */
fun interface RuleResolver {
    fun resolve(registry: SchemaRegistry, rootName: String): ExtensibleScope?
}

/** The default chosen for one target property. */
sealed interface DefaultChoice {
    /** A scalar or record default. */
    data class Single(val value: Value) : DefaultChoice

    /** Every contribution's elements of a list property. */
    data class Elements(val elements: List<Value>) : DefaultChoice

    /** The merged entries of a map property; conflicted keys are left out. */
    data class Entries(val entries: List<MapEntry>) : DefaultChoice

    /** Contributors that no other outranks disagree. */
    data class Conflict(val candidates: List<String>, val contributors: List<PoisonContributor>) : DefaultChoice
}

/** The defaults the plugins of a build give each target property, and the errors found choosing them. */
class DefaultsEnvironment(
    private val defaults: Map<Pair<QName, String>, DefaultChoice>,
    val errors: List<EvalError>,
) {
    fun defaultFor(target: QName, property: String): DefaultChoice? = defaults[target to property]

    companion object {
        val EMPTY = DefaultsEnvironment(emptyMap(), emptyList())
    }
}

/** The errors found in a config and one effective record per top-level body. */
data class EvalResult(val errors: List<EvalError>, val values: List<EffectiveRecord>)

/** Checks a config against a registry and evaluates it, filling and composing defaults from an environment. */
object Evaluator {
    fun evaluate(
        registry: SchemaRegistry,
        file: ConfigFile,
        sourceMap: SourceMap,
        env: DefaultsEnvironment,
        ruleResolver: RuleResolver,
    ): EvalResult {
        val run = EvaluationRun(registry, sourceMap, env, ruleResolver)
        val values = file.bodies.mapNotNull(run::body)
        return EvalResult(run.errors, values)
    }
}

private class EvaluationRun(
    val registry: SchemaRegistry,
    val sourceMap: SourceMap,
    val env: DefaultsEnvironment,
    val ruleResolver: RuleResolver,
) {
    val errors = ArrayList<EvalError>()

    fun error(loc: Int, endLoc: Int, message: String, code: String? = null, data: DiagnosticData? = null) {
        errors += EvalError(loc, sourceMap.documentName, message, endLoc, code, data)
    }

    /** An unknown-name error with did-you-mean suggestions among [candidates]. */
    fun unknown(loc: Int, endLoc: Int, message: String, name: String, candidates: Collection<String>) {
        val suggestions = DidYouMean.suggestNames(name, candidates)
        if (suggestions.isEmpty()) return error(loc, endLoc, message)
        error(loc, endLoc, message + DidYouMean.formatSuffix(suggestions), DiagnosticCodes.C_DID_YOU_MEAN, DiagnosticData.Suggestions(suggestions))
    }

    /** The property of [scope] that [a] assigns, or null with an unknown-property error. */
    fun declaredProperty(scope: ExtensibleScope, a: PropertyAssignment): ResolvedProperty? {
        val declared = scope.declaredProperties
        return declared.firstOrNull { it.name == a.name.name } ?: run {
            unknown(a.name.loc, a.name.endLoc, "unknown property '${a.name.name}' in ${scope.scopeLabel}", a.name.name, declared.map { it.name })
            null
        }
    }

    /** The property of [scope] that [a] assigns, or null with an error when it is unknown or already in [assigned]. */
    fun firstAssignment(scope: ExtensibleScope, a: PropertyAssignment, assigned: MutableMap<String, PropertyAssignment>): ResolvedProperty? {
        val property = declaredProperty(scope, a) ?: return null
        val first = assigned.putIfAbsent(property.name, a) ?: return property
        error(a.name.loc, a.name.endLoc, "property '${property.name}' is assigned twice; first assigned at ${locationPrefix(sourceMap.documentName, sourceMap.resolve(first.loc))}")
        return null
    }

    fun body(body: NamedBlock): EffectiveRecord? {
        val name = body.name
        val template = registry.resolveTemplate(name.name)
        if (template == null) {
            unknown(name.loc, name.endLoc, "unknown template '${name.name}'", name.name, registry.allTemplates().map { it.rootName })
            return null
        }
        return block(template, body.properties, body.blocks, body.loc, name.endLoc, body.endLoc)
    }

    /** A block of [scope]; [nameEnd] closes the span that scope-level errors point at. */
    fun block(
        scope: ExtensibleScope,
        assignments: List<PropertyAssignment>,
        blocks: List<NamedBlock>,
        loc: Int,
        nameEnd: Int,
        endLoc: Int,
    ): EffectiveRecord {
        val declared = scope.declaredProperties
        val fields = LinkedHashMap<String, EffectiveValue>()
        val assigned = HashMap<String, PropertyAssignment>()
        for (a in assignments) {
            val property = firstAssignment(scope, a, assigned) ?: continue
            val value = value(a.value, property.type) ?: continue
            fields[property.name] = compose(scope, property, value)
        }
        for (property in declared) {
            if (property.name in assigned) continue
            val filled = fill(scope, property, loc, nameEnd)
            if (filled != null) {
                fields[property.name] = filled
            } else if (!property.optional) {
                error(
                    loc, nameEnd, "missing required property '${property.name}' of ${scope.scopeLabel}",
                    DiagnosticCodes.C_MISSING_PROPERTY, DiagnosticData.MissingProperty(property.name, scope.qname.last),
                )
            }
        }
        val extensions = LinkedHashMap<String, EffectiveRecord>()
        val applicable = registry.extensionsByScope[scope].orEmpty()
        val colliding = registry.collidingExtensionRootNames[scope].orEmpty()
        for (b in blocks) {
            val name = b.name
            val colliders = colliding[name.name]
            val extension = applicable.firstOrNull { it.rootName == name.name }
            when {
                colliders != null -> error(
                    name.loc, name.endLoc,
                    "extension block '${name.name}' is ambiguous in ${scope.scopeLabel}: declared by ${declaredBy(colliders)}",
                )
                extension == null -> unknown(
                    name.loc, name.endLoc, "no extension with root name '${name.name}' applies to ${scope.scopeLabel}",
                    name.name, applicable.map { it.rootName },
                )
                name.name in extensions -> error(name.loc, name.endLoc, "extension block '${name.name}' is written twice")
                else -> extensions[name.name] = block(extension, b.properties, b.blocks, b.loc, name.endLoc, b.endLoc)
            }
        }
        return EffectiveRecord(scope, fields, extensions, scope as ResolvedType, loc, endLoc)
    }

    /** The value an unassigned property takes: its default from the environment or the schema. */
    fun fill(scope: ExtensibleScope, property: ResolvedProperty, loc: Int, nameEnd: Int): EffectiveValue? {
        val type = property.type
        return when (val choice = env.defaultFor(scope.qname, property.name)) {
            is DefaultChoice.Conflict -> {
                error(
                    loc, nameEnd,
                    "property '${property.name}' of ${scope.scopeLabel} has conflicting defaults (${choice.candidates.joinToString(", ")}); set it here",
                    DiagnosticCodes.C_DEFAULT_CONFLICT,
                    DiagnosticData.ConflictingDefaults(property.name, choice.candidates, contributors = choice.contributors),
                )
                EffectivePoison(property.name, type, loc, nameEnd)
            }
            is DefaultChoice.Single -> quietly { value(choice.value, type) }
            is DefaultChoice.Elements -> (type as? ResolvedList)?.let { composedList(it, defaultElements(choice, it), emptyList(), loc, nameEnd) }
            is DefaultChoice.Entries -> (type as? ResolvedMap)?.let { composedMap(it, defaultEntries(choice, it), emptyList(), loc, nameEnd) }
            null -> property.default?.let { EffectivePrimitive(DefaultLiteral.effective(it), type, it.loc, it.endLoc) }
        }
    }

    /** An assigned list or map joined with the environment's default elements or entries. */
    fun compose(scope: ExtensibleScope, property: ResolvedProperty, value: EffectiveValue): EffectiveValue {
        val choice = env.defaultFor(scope.qname, property.name)
        return when {
            value is EffectiveList && choice is DefaultChoice.Elements && value.type is ResolvedList ->
                composedList(value.type, defaultElements(choice, value.type), value.elements, value.loc, value.endLoc)
            value is EffectiveMap && choice is DefaultChoice.Entries && value.type is ResolvedMap ->
                composedMap(value.type, defaultEntries(choice, value.type), value.entries, value.loc, value.endLoc)
            else -> value
        }
    }

    fun defaultElements(choice: DefaultChoice.Elements, type: ResolvedList): List<EffectiveValue> =
        quietly { choice.elements.mapNotNull { value(it, type.element) } }

    fun defaultEntries(choice: DefaultChoice.Entries, type: ResolvedMap): List<EffectiveMapEntry> =
        quietly { choice.entries.mapNotNull { e -> value(e.key, type.key)?.let { EffectiveMapEntry(it, value(e.value, type.value)) } } }

    fun composedList(type: ResolvedList, defaults: List<EffectiveValue>, config: List<EffectiveValue>, loc: Int, endLoc: Int) =
        EffectiveComposedList(
            defaults.map { CompositionElement(it, Provenance(CompositionOrigin.Default)) } +
                config.map { CompositionElement(it, Provenance(CompositionOrigin.Config)) },
            emptyList(), type, loc, endLoc,
        )

    /** Default entries first, then the config's; the config wins a key. */
    fun composedMap(type: ResolvedMap, defaults: List<EffectiveMapEntry>, config: List<EffectiveMapEntry>, loc: Int, endLoc: Int): EffectiveComposedMap {
        val configKeys = config.mapTo(HashSet()) { keyOf(it.key) }
        fun entries(from: List<EffectiveMapEntry>, origin: CompositionOrigin) =
            from.mapNotNull { e -> e.value?.let { CleanMapEntry(e.key, it, Provenance(origin)) } }
        return EffectiveComposedMap(
            entries(defaults.filter { keyOf(it.key) !in configKeys }, CompositionOrigin.Default) + entries(config, CompositionOrigin.Config),
            emptyList(), type, loc, endLoc,
        )
    }

    fun keyOf(key: EffectiveValue): Any? = (key as? EffectivePrimitive)?.value ?: key

    /** Runs [block] and drops the errors it reports: defaults are checked in their own documents. */
    fun <T> quietly(block: () -> T): T {
        val size = errors.size
        return block().also { while (errors.size > size) errors.removeAt(errors.size - 1) }
    }

    /** The checked value of [v] as [type], or null (with an error) when it does not fit. */
    fun value(v: Value, type: ResolvedType): EffectiveValue? = when (type) {
        is ResolvedPrimitive -> primitive(v, type)
        is ResolvedRefinement -> primitive(v, type.base)?.let { p ->
            if (RefinementChecker.satisfies(p.value, type.predicate)) {
                p.copy(type = type)
            } else {
                val suggestions = RefinementChecker.suggestionNames(p.value, type.predicate)
                error(
                    v.loc, v.endLoc, RefinementChecker.violationMessage(p.value, type, "value"),
                    DiagnosticCodes.C_DID_YOU_MEAN.takeIf { suggestions.isNotEmpty() },
                    DiagnosticData.Suggestions(suggestions).takeIf { suggestions.isNotEmpty() },
                )
                null
            }
        }
        is ResolvedList -> if (v is ListValue) {
            EffectiveList(v.elements.mapNotNull { value(it, type.element) }, type, v.loc, v.endLoc)
        } else mismatch(v, type)
        is ResolvedMap -> if (v is MapValue) {
            val entries = v.entries.mapNotNull { e -> value(e.key, type.key)?.let { EffectiveMapEntry(it, value(e.value, type.value)) } }
            EffectiveMap(entries, type, v.loc, v.endLoc)
        } else mismatch(v, type)
        is ResolvedRecord -> if (v is BlockValue && (v.name?.name ?: type.qname.last) == type.qname.last) {
            block(type, v.properties, v.blocks, v.loc, v.name?.endLoc ?: (v.loc + 1), v.endLoc)
        } else mismatch(v, type)
        is ResolvedUnion -> union(v, type)
        ResolvedDefaultRule -> rule(v)
        is ResolvedTemplate, is ResolvedExtension -> mismatch(v, type)
    }

    fun primitive(v: Value, type: ResolvedPrimitive): EffectivePrimitive? {
        val literal = when {
            type.kind == PrimitiveKind.Int && v is IntValue -> ResolvedIntLiteral(v.value)
            type.kind == PrimitiveKind.Float && v is FloatValue -> ResolvedFloatLiteral(v.value)
            type.kind == PrimitiveKind.String && v is StringValue -> ResolvedStringLiteral(v.value)
            type.kind == PrimitiveKind.Symbol && v is SymbolValue -> ResolvedSymbolLiteral(v.value)
            type.kind == PrimitiveKind.Bool && v is BoolValue -> ResolvedBoolLiteral(v.value)
            else -> return mismatch(v, type)
        }
        return EffectivePrimitive(literal, type, v.loc, v.endLoc)
    }

    fun <T> mismatch(v: Value, type: ResolvedType): T? {
        error(v.loc, v.endLoc, "expected a value of type ${renderTypeName(type)}, found ${describe(v)}")
        return null
    }

    /** The one branch whose shape the value has. */
    fun union(v: Value, type: ResolvedUnion): EffectiveValue? {
        val fitting = type.branches.filter { fits(v, it) }
        return when (fitting.size) {
            1 -> value(v, fitting[0])
            0 -> {
                error(v.loc, v.endLoc, "${describe(v).replaceFirstChar { it.uppercase() }} fits no branch of union '${type.aliasName.last}' (${type.branches.joinToString(" | ", transform = ::renderTypeName)})")
                null
            }
            else -> {
                val names = fitting.map(::renderTypeName)
                error(
                    v.loc, v.endLoc,
                    "value fits several branches of union '${type.aliasName.last}': ${names.joinToString(", ") { "'$it'" }}; name the branch, as in ${names[0]} { … }",
                    DiagnosticCodes.C_AMBIGUOUS_UNION_BRANCH, DiagnosticData.AmbiguousBranches(names),
                )
                null
            }
        }
    }

    fun fits(v: Value, branch: ResolvedType): Boolean = when (branch) {
        is ResolvedPrimitive -> when (v) {
            is IntValue -> branch.kind == PrimitiveKind.Int
            is FloatValue -> branch.kind == PrimitiveKind.Float
            is StringValue -> branch.kind == PrimitiveKind.String
            is SymbolValue -> branch.kind == PrimitiveKind.Symbol
            is BoolValue -> branch.kind == PrimitiveKind.Bool
            else -> false
        }
        is ResolvedRefinement -> fits(v, branch.base)
        is ResolvedList -> v is ListValue
        is ResolvedMap -> v is MapValue
        is ResolvedRecord -> v is BlockValue && (v.name?.name ?: branch.qname.last) == branch.qname.last
        else -> false
    }

    /** A `[default]` entry: a rule `target { … }` checked against its target, or a prefab name (not checked here). */
    fun rule(v: Value): EffectiveValue? {
        if (v is StringValue) return EffectiveDefaultsEntry(null, emptyMap(), v.value, ResolvedDefaultRule, v.loc, v.endLoc)
        val name = (v as? BlockValue)?.name
        if (v !is BlockValue || name == null) {
            error(v.loc, v.endLoc, "expected a rule 'target { … }' or a prefab name, found ${describe(v)}")
            return null
        }
        val target = ruleResolver.resolve(registry, name.name)
        if (target == null) {
            val colliders = registry.findExtensionsByRootName(name.name)
            if (colliders.size > 1) {
                error(name.loc, name.endLoc, "rule target '${name.name}' is ambiguous: declared by ${declaredBy(colliders)}")
            } else {
                val roots = registry.allTemplates().map { it.rootName } + registry.allExtensions().map { it.rootName }
                unknown(name.loc, name.endLoc, "unknown rule target '${name.name}'", name.name, roots)
            }
            return null
        }
        for (b in v.blocks) {
            error(b.name.loc, b.name.endLoc, "a rule cannot hold the block '${b.name.name}'; an extension's defaults are a rule of their own, '${b.name.name} { … }'")
        }
        val fields = LinkedHashMap<String, EffectiveValue>()
        val assigned = HashMap<String, PropertyAssignment>()
        for (a in v.properties) {
            val property = firstAssignment(target, a, assigned) ?: continue
            val value = value(a.value, property.type) ?: continue
            fields[property.name] = if (value is EffectiveList || value is EffectiveMap) {
                EffectiveContainerContribution(value, property.type, value.loc, value.endLoc)
            } else value
        }
        return EffectiveDefaultsEntry(target, fields, null, ResolvedDefaultRule, v.loc, v.endLoc)
    }

    /** The extensions that share a root name, for an ambiguity error. */
    fun declaredBy(colliders: List<ResolvedExtension>): String = colliders.joinToString(", ") { "'${it.qname}'" }

    fun describe(v: Value): String = when (v) {
        is StringValue -> "a string"
        is IntValue -> "an integer"
        is FloatValue -> "a float"
        is BoolValue -> "a boolean"
        is SymbolValue -> "the symbol '${v.value}'"
        is ListValue -> "a list"
        is MapValue -> "a map"
        is BlockValue -> v.name?.let { "a '${it.name}' block" } ?: "a block"
    }
}
