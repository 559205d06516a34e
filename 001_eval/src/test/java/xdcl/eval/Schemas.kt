package xdcl.eval

import kotlin.test.assertIs
import xdcl.schema.ParseResult
import xdcl.schema.Parser
import xdcl.text.locationPrefix

/** Parses `name to source` pairs the way the generator does. */
fun parsed(vararg docs: Pair<String, String>): List<ParsedNamedSchema> = docs.map { (name, source) ->
    val result = assertIs<ParseResult.Valid>(Parser.parse(name, source))
    ParsedNamedSchema(name, result.file, result.sourceMap)
}

fun registry(vararg docs: Pair<String, String>): SchemaRegistry =
    assertIs<RegistryBuildResult.Built>(SchemaRegistry.buildFromParsed(parsed(*docs))).registry

/** The single build error as `doc:line:col: message`. */
fun buildError(vararg docs: Pair<String, String>): String {
    val errors = assertIs<RegistryBuildResult.Errors>(SchemaRegistry.buildFromParsed(parsed(*docs)))
    val e = errors.errors.single()
    return "${locationPrefix(e.documentName, errors.schemaSourceMaps.getValue(e.documentName).resolve(e.loc))}: ${e.message}"
}
