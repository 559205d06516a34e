/*
 * Models a doc reference's outcome: one resolved target, or a Problem carrying a message and a
 * code its subtype fixes.
 */
package xdcl.eval

sealed interface DocResolution {
    sealed interface Problem : DocResolution {
        val message: String

        val code: String
    }

    data class Resolved(
        val target: DocTarget,
    ) : DocResolution

    data class Ambiguous(
        val candidates: List<QName>,
        override val message: String,
    ) : Problem {
        /**
         * Set in the class body, so data-class equals and toString ignore it.
         */
        override val code: String = DiagnosticCodes.W_DOC_AMBIGUOUS_REFERENCE
    }

    data class Unresolved(
        override val message: String,
        val suggestions: List<String>,
    ) : Problem {
        override val code: String = DiagnosticCodes.W_DOC_UNRESOLVED_REFERENCE
    }
}
