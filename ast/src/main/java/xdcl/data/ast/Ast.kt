package xdcl.data.ast

import xdcl.schema.ast.Identifier

/** A config file: its top-level blocks, each filling a template by root name. */
data class ConfigFile(val bodies: List<NamedBlock>, val loc: Int, val endLoc: Int)

/** `name { … }`: a template body, or a nested extension block by root name. */
data class NamedBlock(
    val name: Identifier,
    val properties: List<PropertyAssignment>,
    val blocks: List<NamedBlock>,
    val loc: Int,
    val endLoc: Int,
)

/**
 * Spans from its name to the end of its value.
 */
data class PropertyAssignment(val name: Identifier, val value: Value, val loc: Int, val endLoc: Int)

/** A config value; [loc] and [endLoc] cover exactly its source text. */
sealed interface Value {
    val loc: Int
    val endLoc: Int
}

data class StringValue(val value: String, override val loc: Int, override val endLoc: Int) : Value

/**
 * Always within the Long range, because the parser rejects larger literals.
 */
data class IntValue(val value: Long, override val loc: Int, override val endLoc: Int) : Value

data class FloatValue(val value: Double, override val loc: Int, override val endLoc: Int) : Value

data class BoolValue(val value: Boolean, override val loc: Int, override val endLoc: Int) : Value

/** A bare or dotted name, e.g. `com.acme.Foo`, as written. */
data class SymbolValue(val value: String, override val loc: Int, override val endLoc: Int) : Value

data class ListValue(val elements: List<Value>, override val loc: Int, override val endLoc: Int) : Value

/**
 * Has no span of its own; it runs from key.loc to value.endLoc.
 */
data class MapEntry(val key: Value, val value: Value)

/**
 * Entries keep source order, and duplicate keys are kept as written.
 */
data class MapValue(val entries: List<MapEntry>, override val loc: Int, override val endLoc: Int) : Value

/** `{ … }` or `Name { … }`: a record value, or a default rule `target { … }`. */
data class BlockValue(
    val name: Identifier?,
    val properties: List<PropertyAssignment>,
    val blocks: List<NamedBlock>,
    override val loc: Int,
    override val endLoc: Int,
) : Value
