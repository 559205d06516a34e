package xdcl.eval

/**
 * Keys pair with values by position.
 */
sealed interface EffectiveAssociation : EffectiveValue {
    val keys: List<EffectiveValue>
    val values: List<EffectiveValue?>

    // Parallel to keys/values, one origin per pair.
    val origins: List<CompositionOrigin?>
}
