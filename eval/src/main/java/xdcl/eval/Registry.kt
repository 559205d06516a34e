package xdcl.eval

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.eval.internal.RegistryBuilder
import xdcl.schema.ast.SchemaFile
import xdcl.text.SourceMap

/** An error located in a document; [endLoc] is exclusive. */
data class EvalError(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = loc,
    val errorCode: String? = null,
    val diagnosticData: DiagnosticData? = null,
)

data class RegistryWarning(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = loc,
    val code: String? = null,
)

/** A schema document's name and text. */
data class NamedSchema(val documentName: String, val source: String)

/** A schema document parsed already. */
data class ParsedNamedSchema(val documentName: String, val file: SchemaFile, val sourceMap: SourceMap)

sealed interface RegistryBuildResult {
    data class Built(val registry: SchemaRegistry) : RegistryBuildResult

    data class Errors(val errors: List<EvalError>, val schemaSourceMaps: Map<String, SourceMap>) : RegistryBuildResult
}

/** The resolved, checked declarations of a set of schemas. */
class SchemaRegistry(
    private val templates: Map<String, ResolvedTemplate>,
    private val records: Map<QName, ResolvedRecord>,
    /** The extensions that apply to each scope, root-name collisions left out. */
    val extensionsByScope: Map<ExtensibleScope, List<ResolvedExtension>>,
    private val extensionsByRootName: Map<String, List<ResolvedExtension>>,
    /** Per scope, the root names that several applicable extensions declare. */
    val collidingExtensionRootNames: Map<ExtensibleScope, Map<String, List<ResolvedExtension>>>,
    val warnings: List<RegistryWarning>,
    val sourceMaps: Map<String, SourceMap>,
    private val traits: Map<QName, ResolvedTrait>,
    val traitToScopes: Map<ResolvedTrait, List<ExtensibleScope>>,
    private val typeAliases: Map<QName, ResolvedType>,
) {
    fun resolveTemplate(rootName: String): ResolvedTemplate? = templates[rootName]

    fun resolveTemplateByQName(qname: QName): ResolvedTemplate? = templates.values.firstOrNull { it.qname == qname }

    fun resolveRecord(qname: QName): ResolvedRecord? = records[qname]

    fun resolveExtensionByQName(qname: QName): ResolvedExtension? =
        extensionsByRootName.values.firstNotNullOfOrNull { exts -> exts.firstOrNull { it.qname == qname } }

    fun resolveTrait(qname: QName): ResolvedTrait? = traits[qname]

    fun typeAliases(): Map<QName, ResolvedType> = typeAliases

    fun findExtensionsByRootName(rootName: String): List<ResolvedExtension> = extensionsByRootName[rootName].orEmpty()

    fun allTemplates(): Collection<ResolvedTemplate> = templates.values

    fun allRecords(): Collection<ResolvedRecord> = records.values

    fun allExtensions(): List<ResolvedExtension> = extensionsByRootName.values.flatten()

    fun allTraits(): Collection<ResolvedTrait> = traits.values

    /** The assignment in [body] whose declared type in the body's template is `[default]`, else null. */
    fun defaultRuleProperty(body: NamedBlock): PropertyAssignment? =
        ruleProperty(body) { it is ResolvedList && it.element == ResolvedDefaultRule }

    /** The assignment in [body] whose declared type in the body's template is `[String: default]`, else null. */
    fun prefabRuleProperty(body: NamedBlock): PropertyAssignment? =
        ruleProperty(body) { it is ResolvedMap && it.value == ResolvedDefaultRule }

    private fun ruleProperty(body: NamedBlock, isSlot: (ResolvedType) -> Boolean): PropertyAssignment? {
        val template = resolveTemplate(body.name.name) ?: return null
        return body.properties.firstOrNull { assignment ->
            template.rootProperties.any { it.name == assignment.name.name && isSlot(it.type) }
        }
    }

    companion object {
        /** Resolves and checks [schemas]; the build stops at the first error. */
        fun buildFromParsed(schemas: List<ParsedNamedSchema>): RegistryBuildResult =
            RegistryBuilder(preParsed = schemas).build()
    }
}
