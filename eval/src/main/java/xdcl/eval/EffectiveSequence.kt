package xdcl.eval

/** An evaluated sequence: its values together with their composition origins. */
sealed interface EffectiveSequence : EffectiveValue {
    /**
     * Same length as origins; index i of each describes one element.
     */
    val values: List<EffectiveValue>

    /**
     * A null origin is not filtered out by children(configOriginOnly = true).
     */
    val origins: List<CompositionOrigin?>
}
