package xdcl.eval

/** Evaluation-time value; [children] yields its child values. */
sealed interface EffectiveValue : EffectiveNode {
    /**
     * Each variant's resolved type.
     */
    val type: ResolvedType
}
