package xdcl.eval

/**
 * Keys pair with values by position.
 */
sealed interface EffectiveAssociation : EffectiveValue {
    val keys: List<EffectiveValue>
    override val values: List<EffectiveValue>

    // Parallel to keys/values, one origin per pair.
    override val origins: List<CompositionOrigin>
}
