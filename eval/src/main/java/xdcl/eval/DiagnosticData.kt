/*
 * Defines structured payloads that can travel with a diagnostic; the interface is sealed, so every
 * implementation must sit in this module and package.
 */
package xdcl.eval

sealed interface DiagnosticData {
    /**
     * Only property and candidates are required; the list fields default to empty lists.
     */
    data class ConflictingDefaults(
        val property: String,
        val candidates: List<String>,
        val escapes: List<String> = listOf(),
        val path: List<String> = listOf(),
        val contributors: List<PoisonContributor> = listOf(),
        val detail: String = "",
    ) : DiagnosticData

    data class Suggestions(val suggestions: List<String>) : DiagnosticData

    data class MissingProperty(val property: String, val owner: String) : DiagnosticData

    data class AmbiguousBranches(val branches: List<String>) : DiagnosticData

    data class UnresolvedReference(
        val name: String,
        val suggestions: List<String> = emptyList(),
    ) : DiagnosticData
}
