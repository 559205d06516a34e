/*
 * Test helpers that turn named schema sources into parsed schemas, a built registry, or the single
 * build error, and fail the test through assertIs whenever a parse or build does not succeed.
 * parsed feeds both registry and buildError, which each run SchemaRegistry.buildFromParsed on its
 * output. greetingSchemas is a ready set of pairs for callers to spread into them. config parses a
 * config document with the data parser instead of the schema parser.
 */
package xdcl.eval

import kotlin.test.assertIs
import xdcl.schema.ParseResult
import xdcl.schema.Parser
import xdcl.text.locationPrefix

/** Parses `name to source` pairs the way the generator does. */
fun parsed(vararg docs: Pair<String, String>): List<ParsedNamedSchema> = docs.map { (name, source) ->
    val result = assertIs<ParseResult.Valid>(Parser.parse(name, source))
    // Each schema keeps its source map, so later errors can be turned back into line and column.
    ParsedNamedSchema(name, result.file, result.sourceMap)
}

/**
 * The pairs are spread into parsed, so documents reach the registry in argument order.
 */
fun registry(vararg docs: Pair<String, String>): SchemaRegistry =
    assertIs<RegistryBuildResult.Built>(SchemaRegistry.buildFromParsed(parsed(*docs))).registry

/** The single build error as `doc:line:col: message`. */
fun buildError(vararg docs: Pair<String, String>): String {
    val errors = assertIs<RegistryBuildResult.Errors>(SchemaRegistry.buildFromParsed(parsed(*docs)))
    // single throws on zero or several errors, so the caller must supply input with exactly one.
    val e = errors.errors.single()
    // The error's document name selects its source map from the build result, which turns the
    // offset loc into the position printed before the message; getValue throws if that document
    // has no map.
    return "${locationPrefix(e.documentName, errors.schemaSourceMaps.getValue(e.documentName).resolve(e.loc))}: ${e.message}"
}

/** A template with a defaults and a prefabs slot, like the bootstrap plugin template, and a target for its rules. */
val greetingSchemas = arrayOf(
    "plugin.xdsl" to """
        trait Defaults { defaults: [default]? }
        trait Prefabs { prefabs: [String: default]? }
        template Plugin root plugin : Defaults, Prefabs { plugins: [String]? }
    """.trimIndent(),
    "greeting.xdsl" to """
        template Greeting root greeting {
          message: String
          count: Int = 1
          level: Level?
          loud: Bool?
          tags: [String]?
          env: [String: Int]?
          target: Target?
        }
        extension Web on Greeting root web { port: Port }
        extension Log on Greeting root log { verbose: Bool? }
        extension Audit on Greeting root log { verbose: Bool? }
        record Point { x: Int }
        record Box { x: Int }
        type Target = Point | Box | String
        type Port = Int where in 1..65535
        type Level = Symbol where in [low, high]
    """.trimIndent(),
)

/**
 * Uses the config parser, not the schema one, and returns the parsed file together with its source
 * map.
 */
fun config(name: String, source: String): Pair<xdcl.data.ast.ConfigFile, xdcl.text.SourceMap> {
    val result = assertIs<xdcl.data.ParseResult.Valid>(xdcl.data.Parser.parse(name, source))
    return result.file to result.sourceMap
}
