package xdcl.gradleplugin

/**
 * Result of a single codegen pass.
 *
 * @property javaFiles Generated Java sources keyed by a relative
 *   path, e.g. `com/acme/AppConfig.java`. Callers materialise these
 *   into the project's generated-sources directory.
 * @property facadeCount Number of Java facade classes generated.
 * @property warnings Non-fatal warnings surfaced to the user during
 *   codegen. An empty list means codegen produced no warnings.
 */
data class CodegenOutput(
    val javaFiles: Map<String, String>,
    val facadeCount: Int,
    val warnings: List<String> = emptyList(),
)
