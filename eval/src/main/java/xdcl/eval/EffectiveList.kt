/*
 * An evaluated list whose elements all report Config origin.
 */
package xdcl.eval

data class EffectiveList(
    val elements: List<EffectiveValue>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveSequence {
    override val values: List<EffectiveValue>
        get() = elements

    /**
     * Sized to elements so origins[i] pairs with values[i].
     */
    override val origins: List<CompositionOrigin?>
        get() = ConstantValueView(elements.size, CompositionOrigin.Config)
}
