/*
 * Holds a composed map and exposes keys, values and origins as lazy views over [entries], so index
 * i in each list describes the same entry.
 */
package xdcl.eval

/**
 * Composed map: key/value entries in [entries], removed entries in [removed].
 */
data class EffectiveComposedMap(
    val entries: List<MapCompositionEntry>,
    val removed: List<RemovedEntry>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
    override val windowClip: WindowClip? = null,
    override val configWroteRemove: Boolean = false,
    override val configRemoveLoc: Int = -1,
    override val configRemoveEndLoc: Int = -1,
) : EffectiveComposition, EffectiveAssociation {
    override val keys: List<EffectiveValue>
        get() = MappedValueView(entries) { it.key }

    /**
     * Entries that are not CleanMapEntry give a null value, which children() skips.
     */
    override val values: List<EffectiveValue?>
        get() = MappedValueView(entries) { (it as? CleanMapEntry)?.value }

    override val origins: List<CompositionOrigin?>
        get() = MappedValueView(entries) { (it as? CleanMapEntry)?.provenance?.origin }
}
