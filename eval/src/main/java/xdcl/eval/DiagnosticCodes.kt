/*
 * Holds the fixed code strings that identify diagnostics; each value is its constant's name with
 * underscores turned into hyphens, so the name and the emitted text can be matched by eye.
 */
package xdcl.eval

/**
 * Being const vals, these are compile-time constants and can be used as when branch values.
 */
object DiagnosticCodes {
    const val C_DEFAULT_CONFLICT = "C-DEFAULT-CONFLICT"

    const val C_DEFAULT_CONFLICT_LEAF = "C-DEFAULT-CONFLICT-LEAF"

    const val C_COMPOSE_WINDOW_INVERSION = "C-COMPOSE-WINDOW-INVERSION"

    const val C_COMPOSE_RESTRICT_COLLISION = "C-COMPOSE-RESTRICT-COLLISION"

    const val W_DEFAULT_CONFLICT = "W-DEFAULT-CONFLICT"

    const val W_DEFAULT_REDUNDANT = "W-DEFAULT-REDUNDANT"

    const val W_COMPOSE_NOOP_REMOVE = "W-COMPOSE-NOOP-REMOVE"

    const val W_COMPOSE_NONEMPTY_EMPTY_SEED = "W-COMPOSE-NONEMPTY-EMPTY-SEED"

    const val C_DID_YOU_MEAN = "C-DID-YOU-MEAN"

    const val C_MISSING_PROPERTY = "C-MISSING-PROPERTY"

    const val C_AMBIGUOUS_UNION_BRANCH = "C-AMBIGUOUS-UNION-BRANCH"

    const val R_UNRESOLVED_REFERENCE = "R-UNRESOLVED-REFERENCE"

    const val C_PREFAB_CONFLICT = "C-PREFAB-CONFLICT"

    const val C_PREFAB_KIND_MISMATCH = "C-PREFAB-KIND-MISMATCH"

    /**
     * Stored as the code of every DocResolution.Unresolved problem.
     */
    const val W_DOC_UNRESOLVED_REFERENCE = "W-DOC-UNRESOLVED-REFERENCE"

    /**
     * Stored as the code of every DocResolution.Ambiguous problem.
     */
    const val W_DOC_AMBIGUOUS_REFERENCE = "W-DOC-AMBIGUOUS-REFERENCE"

    const val W_PREFAB_INTERPOSITION = "W-PREFAB-INTERPOSITION"
}
