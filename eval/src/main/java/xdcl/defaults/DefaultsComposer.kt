package xdcl.defaults

import xdcl.data.ast.BlockValue
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.eval.DefaultChoice
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DiagnosticCodes
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EvalError
import xdcl.eval.ExtensibleScope
import xdcl.eval.PoisonContributor
import xdcl.eval.QName
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedProperty
import xdcl.eval.RuleResolver
import xdcl.eval.SchemaRegistry
import xdcl.eval.declaredProperties

data class StratumId(val name: String)

data class ContributorId(val id: String)

/** The strata in ascending precedence: a contribution in a later stratum wins. */
class Strata(val order: List<StratumId>) {
    companion object {
        fun single(stratum: StratumId) = Strata(listOf(stratum))
    }
}

/**
 * Within a stratum, A outranks B when B is reachable from A along `dependsOn` edges and A is not
 * reachable from B: contributors that reach each other outrank neither one another.
 */
class AuthorityOrder private constructor(private val reachable: Map<ContributorId, Set<ContributorId>>) {
    /**
     * Dominance needs one-way reachability; two contributors on a dependency cycle outrank neither
     * one another.
     */
    fun outranks(a: ContributorId, b: ContributorId): Boolean = reaches(a, b) && !reaches(b, a)

    /**
     * A contributor never reaches itself, even when a cycle leads back to it.
     */
    fun reaches(a: ContributorId, b: ContributorId): Boolean = a != b && b in reachable[a].orEmpty()

    companion object {
        fun reachability(dependsOn: Map<ContributorId, Set<ContributorId>>): AuthorityOrder =
            AuthorityOrder(dependsOn.keys.associateWith { start ->
                val seen = LinkedHashSet<ContributorId>()
                // Breadth-first over dependsOn starting from the direct dependencies. Contributors
                // that are not keys of dependsOn reach nothing.
                val queue = ArrayDeque(dependsOn[start].orEmpty())
                while (queue.isNotEmpty()) {
                    val next = queue.removeFirst()
                    // The seen set ends the walk on cycles.
                    if (seen.add(next)) queue.addAll(dependsOn[next].orEmpty())
                }
                seen
            })
    }
}

/** A prefab definition `"name": target { … }` or a prefab use `"name"` in a plugin config. */
sealed interface PrefabInput {
    val name: String
    val documentName: String
    val loc: Int
    val endLoc: Int

    data class Definition(
        override val name: String,
        val target: ExtensibleScope,
        val rule: BlockValue,
        override val documentName: String,
        override val loc: Int,
        override val endLoc: Int,
    ) : PrefabInput

    data class Use(override val name: String, override val documentName: String, override val loc: Int, override val endLoc: Int) : PrefabInput
}

/** One participant's say on the defaults, in a stratum. */
sealed interface Contribution {
    val stratum: StratumId
    val contributor: ContributorId

    /** A rule's value for one property of its target. */
    data class Rule(
        override val stratum: StratumId,
        override val contributor: ContributorId,
        val target: ExtensibleScope,
        val property: ResolvedProperty,
        val value: Value,
        val documentName: String,
    ) : Contribution

    /** A prefab definition or use. */
    data class Prefab(override val stratum: StratumId, override val contributor: ContributorId, val input: PrefabInput) : Contribution
}

/** The chosen defaults of a resolve pass. */
class Resolution(val environment: DefaultsEnvironment)

/** The defined prefab names among [inputs]. */
fun prefabNamesOf(inputs: List<PrefabInput>): Set<String> =
    inputs.filterIsInstance<PrefabInput.Definition>().mapTo(LinkedHashSet()) { it.name }

/** An error at each prefab use of [documentName] whose name is not among [visibleNames]. */
fun prefabVisibilityViolations(
    documentName: String,
    inputs: List<PrefabInput>,
    visibleNames: Set<String>,
    ownerByPrefab: Map<String, String>,
    @Suppress("UNUSED_PARAMETER") registry: SchemaRegistry,
): List<EvalError> = inputs.filterIsInstance<PrefabInput.Use>()
    .filter { it.documentName == documentName && it.name !in visibleNames }
    .map { use ->
        val owner = ownerByPrefab[use.name]
        // A known owner means the prefab exists but comes from an undeclared plugin; otherwise it
        // is unknown and may get a suggestion.
        val message = if (owner != null) {
            "prefab '${use.name}' belongs to plugin '$owner', which this plugin does not declare in its plugins"
        } else {
            "unknown prefab '${use.name}'" + DidYouMean.suggest(use.name, visibleNames).orEmpty()
        }
        EvalError(use.loc, documentName, message, use.endLoc)
    }

/** Turns plugin configs into default contributions and resolves them into a [DefaultsEnvironment]. */
object DefaultsComposer {
    /** A rule targets a template, or else the one extension, with that root name. */
    val ruleResolver = RuleResolver { registry, rootName ->
        registry.resolveTemplate(rootName) ?: registry.findExtensionsByRootName(rootName).singleOrNull()
    }

    /** The prefab definitions and uses of a plugin config, in source order. */
    fun extractPrefabs(documentName: String, file: ConfigFile, registry: SchemaRegistry): List<PrefabInput> =
        buildList { walk(documentName, file, registry, onRule = {}, onPrefab = ::add) }

    /** One contribution per property of each rule, and each prefab definition and use, in source order. */
    fun contributionsFor(
        documentName: String,
        file: ConfigFile,
        registry: SchemaRegistry,
        stratum: StratumId,
        contributor: ContributorId,
    ): List<Contribution> = buildList {
        walk(
            documentName, file, registry,
            onRule = { addAll(it.rules(stratum, contributor, documentName)) },
            onPrefab = { add(Contribution.Prefab(stratum, contributor, it)) },
        )
    }

    private class RuleItem(val target: ExtensibleScope, val rule: BlockValue) {
        fun rules(stratum: StratumId, contributor: ContributorId, documentName: String): List<Contribution.Rule> =
            rule.properties.distinctBy { it.name.name }.mapNotNull { a ->
                target.declaredProperties.firstOrNull { it.name == a.name.name }
                    ?.let { Contribution.Rule(stratum, contributor, target, it, a.value, documentName) }
            }
    }

    /** Visits the rules, prefab uses and prefab definitions of the plugin body, in source order. */
    private fun walk(
        documentName: String,
        file: ConfigFile,
        registry: SchemaRegistry,
        onRule: (RuleItem) -> Unit,
        onPrefab: (PrefabInput) -> Unit,
    ) {
        // Only the first body is read; a file without one contributes nothing.
        val body = file.bodies.firstOrNull() ?: return
        fun target(rule: Value?): ExtensibleScope? =
            (rule as? BlockValue)?.name?.let { ruleResolver.resolve(registry, it.name) }
        val defaults = registry.defaultRuleProperty(body)?.value as? ListValue
        for (element in defaults?.elements.orEmpty()) {
            // A string element in the default rules is a prefab use. A named block with a target
            // is a rule; other elements are ignored.
            if (element is StringValue) onPrefab(PrefabInput.Use(element.value, documentName, element.loc, element.endLoc))
            target(element)?.let { onRule(RuleItem(it, element as BlockValue)) }
        }
        val prefabs = registry.prefabRuleProperty(body)?.value as? MapValue
        for (entry in prefabs?.entries.orEmpty()) {
            // Entries with non-string keys are skipped.
            val name = (entry.key as? StringValue)?.value ?: continue
            target(entry.value)?.let {
                // A definition spans from its key to the end of its block.
                onPrefab(PrefabInput.Definition(name, it, entry.value as BlockValue, documentName, entry.key.loc, entry.value.endLoc))
            }
        }
    }

    /**
     * Chooses each target property's default: a later stratum wins; within one, contributors that
     * another outranks drop out. Lists gather every contribution's elements; maps and scalars keep
     * the value of the remaining contributors, and a disagreement among them is a conflict.
     */
    fun resolve(
        contributions: List<Contribution>,
        strata: Strata,
        authority: AuthorityOrder,
        @Suppress("UNUSED_PARAMETER") registry: SchemaRegistry,
    ): Resolution {
        val errors = ArrayList<EvalError>()
        val definitions = LinkedHashMap<String, PrefabInput.Definition>()
        for (c in contributions) {
            val input = (c as? Contribution.Prefab)?.input
            // The first definition of a name wins; later ones with the same name are ignored.
            if (input is PrefabInput.Definition) definitions.putIfAbsent(input.name, input)
        }
        val rules = contributions.flatMap { c ->
            when {
                c is Contribution.Rule -> listOf(c)
                c is Contribution.Prefab && c.input is PrefabInput.Use -> {
                    // A use resolves against definitions from every contribution, whatever their
                    // order.
                    val definition = definitions[c.input.name]
                    if (definition == null) {
                        val use = c.input
                        errors += EvalError(use.loc, use.documentName, "unknown prefab '${use.name}'" + DidYouMean.suggest(use.name, definitions.keys).orEmpty(), use.endLoc)
                    }
                    // A prefab use stands for its definition's rule, contributed by the user.
                    definition?.let { RuleItem(it.target, it.rule).rules(c.stratum, c.contributor, it.documentName) }.orEmpty()
                }
                else -> emptyList()
            }
        }
        val defaults = LinkedHashMap<Pair<QName, String>, DefaultChoice>()
        for ((key, group) in rules.groupBy { it.target.qname to it.property.name }) {
            // A later stratum in strata.order wins; a stratum missing from order has index -1 and
            // ranks lowest.
            val top = group.maxOf { strata.order.indexOf(it.stratum) }
            val inTop = group.filter { strata.order.indexOf(it.stratum) == top }
            // Within one contributor the last contribution in source order stands.
            val leading = inTop.filter { c -> inTop.none { authority.outranks(it.contributor, c.contributor) } }
                .associateBy { it.contributor }.values.toList()
            // All contributions in a group share target and property, so the first one's type
            // stands for all.
            val type = group[0].property.type
            // A list default gathers elements from the whole group, across every stratum and
            // contributor. Map and scalar defaults use only the leading contributors.
            defaults[key] = when (type) {
                is ResolvedList -> DefaultChoice.Elements(group.flatMap { (it.value as? ListValue)?.elements.orEmpty() })
                is ResolvedMap -> mergeEntries(key, leading, authority, errors)
                else -> {
                    // Values compare by rendered text, so layout or comments alone never cause a
                    // conflict. With two leading contributors giving 1 and 2, the result is a
                    // conflict.
                    val distinct = leading.distinctBy { render(it.value) }
                    if (distinct.size == 1) DefaultChoice.Single(distinct[0].value) else conflict(key, leading, null, authority, errors)
                }
            }
        }
        return Resolution(DefaultsEnvironment(defaults, errors))
    }

    private fun mergeEntries(
        key: Pair<QName, String>,
        leading: List<Contribution.Rule>,
        authority: AuthorityOrder,
        errors: MutableList<EvalError>,
    ): DefaultChoice {
        val byKey = LinkedHashMap<String, MutableList<Pair<Contribution.Rule, MapEntry>>>()
        // Entries of all leading contributors are grouped by rendered key, keeping first-seen key
        // order.
        for (c in leading) for (e in (c.value as? MapValue)?.entries.orEmpty()) byKey.getOrPut(render(e.key)) { ArrayList() } += c to e
        val merged = ArrayList<MapEntry>()
        for ((entryKey, candidates) in byKey) {
            // Within one contributor, the last entry with a given key stands.
            val perContributor = candidates.associateBy { it.first.contributor }.values.toList()
            // When every contributor agrees, the first contributor's entry is kept, with its
            // source location.
            if (perContributor.distinctBy { render(it.second.value) }.size == 1) {
                merged += perContributor[0].second
            } else {
                // A conflicting key is left out of the merged entries and recorded as an error;
                // the map default still holds the other keys.
                conflict(key, perContributor.map { it.first }, entryKey, authority, errors, perContributor.map { it.second.value })
            }
        }
        return DefaultChoice.Entries(merged)
    }

    private fun conflict(
        key: Pair<QName, String>,
        rules: List<Contribution.Rule>,
        entryKey: String?,
        authority: AuthorityOrder,
        errors: MutableList<EvalError>,
        values: List<Value> = rules.map { it.value },
    ): DefaultChoice.Conflict {
        // One contributor record per rule, paired with its value's rendered text.
        val contributors = rules.zip(values) { r, v -> PoisonContributor(r.contributor.id, render(v)) }
        val candidates = contributors.map { it.value }.distinct()
        // A map conflict adds the rendered entry key in brackets, so a string key keeps its
        // quotes.
        val property = "${key.first.last}.${key.second}" + (entryKey?.let { "[$it]" } ?: "")
        // The error points at the first conflicting value, in the first rule's document.
        val first = values[0]
        val ids = rules.map { it.contributor }
        // Leading contributors never outrank each other, so any reachability between them here
        // must run both ways.
        val mutual = ids.any { a -> ids.any { b -> authority.reaches(a, b) } }
        errors += EvalError(
            first.loc, rules[0].documentName,
            "conflicting defaults for '$property': " +
                contributors.joinToString(", ") { "'${it.contributor}' gives ${it.value}" } +
                if (mutual) "; plugins that depend on each other outrank neither one another" else "; neither plugin depends on the other",
            first.endLoc,
            if (entryKey != null) DiagnosticCodes.C_DEFAULT_CONFLICT_LEAF else DiagnosticCodes.C_DEFAULT_CONFLICT,
            DiagnosticData.ConflictingDefaults(key.second, candidates, path = listOfNotNull(entryKey), contributors = contributors),
        )
        return DefaultChoice.Conflict(candidates, contributors)
    }

    /** A value's text with layout and comments left out, to tell equal values apart from different ones. */
    private fun render(v: Value): String = when (v) {
        is StringValue -> "\"${v.value}\""
        is IntValue -> v.value.toString()
        is FloatValue -> v.value.toString()
        is BoolValue -> v.value.toString()
        is SymbolValue -> v.value
        is ListValue -> v.elements.joinToString(", ", "[", "]", transform = ::render)
        is MapValue -> if (v.entries.isEmpty()) "[:]" else v.entries.joinToString(", ", "[", "]") { "${render(it.key)}: ${render(it.value)}" }
        is BlockValue -> (v.name?.name?.plus(" ") ?: "") +
            (v.properties.map { "${it.name.name} = ${render(it.value)}" } + v.blocks.map { it.name.name + " {…}" })
                .joinToString(" ", "{ ", " }")
    }
}
