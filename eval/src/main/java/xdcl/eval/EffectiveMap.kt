/*
 * A plain evaluated map that exposes keys, values and origins as index-aligned views over
 * [entries].
 */
package xdcl.eval

data class EffectiveMap(
    val entries: List<EffectiveMapEntry>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveAssociation {
    override val keys: List<EffectiveValue>
        get() = MappedValueView(entries) { it.key }

    override val values: List<EffectiveValue?>
        get() = MappedValueView(entries) { it.value }

    /**
     * Every entry reports Config origin, so configOriginOnly filtering keeps all of them.
     */
    override val origins: List<CompositionOrigin?>
        get() = ConstantValueView(entries.size, CompositionOrigin.Config)
}
