package xdcl.eval

/** A node of an evaluated config; [loc] and [endLoc] cover its source text. */
sealed interface EffectiveNode {
    val loc: Int
    val endLoc: Int
}

/** Where a composed element or entry came from. */
enum class CompositionOrigin { Config, Default }

data class Provenance(val origin: CompositionOrigin)

/** A list or map property whose value merges defaults with the config. */
sealed interface EffectiveComposition : EffectiveValue {
    val windowClip: WindowClip?
    val configWroteRemove: Boolean
    val configRemoveLoc: Int
    val configRemoveEndLoc: Int
}

/** A config scalar. */
data class EffectivePrimitive(
    val value: ResolvedLiteral,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue

/** A template, extension or record block: its property values and its nested extension blocks. */
data class EffectiveRecord(
    val scope: ExtensibleScope,
    val fields: Map<String, EffectiveValue>,
    val extensions: Map<String, EffectiveRecord>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue

/** A property whose defaults conflict and which the config does not assign. */
data class EffectivePoison(
    val property: String,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue

/** One entry of a `[default]` slot: a rule for [target], or the use of the prefab [prefab]. */
data class EffectiveDefaultsEntry(
    val target: ExtensibleScope?,
    val fields: Map<String, EffectiveValue>,
    val prefab: String?,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue

/** A list or map value that a rule contributes to its target's property. */
data class EffectiveContainerContribution(
    val value: EffectiveValue,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue

/** The value a container contribution contributes. */
fun project(contribution: EffectiveContainerContribution): EffectiveValue = contribution.value

/** A literal map entry; a null [value] is one that did not evaluate. */
data class EffectiveMapEntry(val key: EffectiveValue, val value: EffectiveValue?)

data class CompositionElement(val value: EffectiveValue, val provenance: Provenance)

sealed interface MapCompositionEntry {
    val key: EffectiveValue
}

data class CleanMapEntry(
    override val key: EffectiveValue,
    val value: EffectiveValue,
    val provenance: Provenance,
) : MapCompositionEntry

data class RemovedElement(val value: EffectiveValue, val origin: CompositionOrigin)

data class RemovedEntry(val key: EffectiveValue, val origin: CompositionOrigin)

/** The window of a composed list that the config keeps. */
data class WindowClip(val start: Int, val end: Int)

/** A span of rendered text and the origin of what it shows. */
data class ProvenanceSpan(val start: Int, val end: Int, val origin: CompositionOrigin)

/** One side of a default conflict: who contributed which value. */
data class PoisonContributor(val contributor: String, val value: String)
