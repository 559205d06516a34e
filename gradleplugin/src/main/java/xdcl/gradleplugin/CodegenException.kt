package xdcl.gradleplugin

import xdcl.eval.ParsedNamedSchema
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/** A schema as the generator holds it: the same fields as the registry's input. */
typealias ParsedSchema = ParsedNamedSchema

/** A codegen failure; its message starts with `document:line:col:`. */
class CodegenException(
    val documentName: String,
    val loc: Int,
    val sourceMap: SourceMap?,
    detail: String,
) : RuntimeException("${sourceMap?.let { locationPrefix(documentName, it.resolve(loc)) } ?: documentName}:$detail")
