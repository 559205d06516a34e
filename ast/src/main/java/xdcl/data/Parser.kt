/*
 * Turns config text into a ConfigFile tree by recursive descent over the lexer's tokens.
 * Parser.parse builds the source map, runs ConfigParser and wraps either the tree or the single
 * failure in a ParseResult. ConfigParser reads top-level named blocks and hands each block's
 * contents to members(), which recurses through value(), blockValue() and bracketed() for nested
 * blocks, records, lists and maps. Each node starts at the first token it consumes and ends at
 * lastEnd(), which is read after its last token is consumed.
 */
package xdcl.data

import xdcl.data.ast.BlockValue
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.schema.ast.Identifier
import xdcl.text.Lexer
import xdcl.text.ParseError
import xdcl.text.ParseFailure
import xdcl.text.SourceMap
import xdcl.text.Token
import xdcl.text.TokenCursor
import xdcl.text.TokenKind

/** The outcome of parsing one `.xdcl` document; both cases carry its [sourceMap]. */
sealed interface ParseResult {
    val sourceMap: SourceMap

    data class Valid(val file: ConfigFile, override val sourceMap: SourceMap) : ParseResult

    data class Invalid(val errors: List<ParseError>, override val sourceMap: SourceMap) : ParseResult
}

/** Parses the config language; a parse stops at the first error. */
object Parser {
    fun parse(documentName: String, source: String): ParseResult {
        val sourceMap = SourceMap(documentName, source)
        return try {
            // Doc comments are dropped at lexing (keepDocs = false), since the config tree has no
            // field for them.
            ParseResult.Valid(ConfigParser(Lexer(source, keepDocs = false).tokens()).file(), sourceMap)
        } catch (e: ParseFailure) {
            // The error list holds exactly one entry, because the first ParseFailure thrown
            // anywhere below ends the parse.
            ParseResult.Invalid(listOf(ParseError(e.loc, e.endLoc, e.message!!)), sourceMap)
        }
    }
}

private class ConfigParser(tokens: List<Token>) : TokenCursor(tokens) {
    fun file(): ConfigFile {
        val bodies = ArrayList<NamedBlock>()
        // Each top-level entry must be a name directly followed by '{'. A bare `name = value` at
        // top level fails here, since properties are read only inside blocks.
        while (peek().kind != TokenKind.Eof) {
            val name = identifier("a block name")
            if (!at("{")) fail("expected '{' after block name '${name.name}'")
            bodies += block(name)
        }
        // The file spans from offset 0, not from its first block, to the end of the end-of-file
        // token.
        return ConfigFile(bodies, 0, peek().endLoc)
    }

    private fun block(name: Identifier): NamedBlock {
        val (properties, blocks) = members()
        // The block starts at its name, not at '{', and ends after the '}' that members()
        // consumed.
        return NamedBlock(name, properties, blocks, name.loc, lastEnd())
    }

    /** `{ member* }`: the assignments and the nested blocks. */
    private fun members(): Pair<List<PropertyAssignment>, List<NamedBlock>> {
        expect("{")
        val properties = ArrayList<PropertyAssignment>()
        val blocks = ArrayList<NamedBlock>()
        // The loop ends only by consuming '}'. Reaching end of file first is an error, so an
        // unclosed block cannot run past the text.
        while (accept("}") == null) {
            if (peek().kind == TokenKind.Eof) fail("expected '}' to close the block")
            val name = identifier("a property or block name")
            // A name followed by '{' is a nested block, and anything else is a property. The two
            // go to separate lists, so their relative order in the source is not kept.
            if (at("{")) {
                blocks += block(name)
            } else {
                // The '=' is optional: `port = 80` and `port 80` both give the same assignment.
                accept("=")
                val value = value()
                properties += PropertyAssignment(name, value, name.loc, value.endLoc)
            }
        }
        return properties to blocks
    }

    private fun value(): Value {
        val t = peek()
        return when (t.kind) {
            TokenKind.String -> next().let { StringValue(t.value, t.loc, t.endLoc) }
            TokenKind.Int -> next().let {
                // A digit run beyond Long's range, such as 9223372036854775808, makes toLongOrNull
                // return null, and the parse fails at that token.
                IntValue(t.text.toLongOrNull() ?: fail("integer literal out of range", t), t.loc, t.endLoc)
            }
            TokenKind.Float -> next().let { FloatValue(t.text.toDouble(), t.loc, t.endLoc) }
            TokenKind.Ident -> when {
                // `true` and `false` are taken as booleans before the '{' lookahead, so they never
                // start a named record value.
                t.text == "true" || t.text == "false" -> next().let { BoolValue(t.text == "true", t.loc, t.endLoc) }
                // An identifier with '{' right after it is a named record value such as `Server {
                // … }`. The name is consumed here, before members() expects the '{'.
                at("{", 1) -> blockValue(identifier("a name"))
                else -> symbol()
            }
            else -> when {
                // A bare '{' starts an unnamed record value, located at the '{'.
                at("{") -> blockValue(null)
                at("[") -> bracketed()
                else -> fail("expected a value")
            }
        }
    }

    private fun blockValue(name: Identifier?): BlockValue {
        val loc = name?.loc ?: peek().loc
        val (properties, blocks) = members()
        return BlockValue(name, properties, blocks, loc, lastEnd())
    }

    private fun symbol(): SymbolValue {
        val first = next()
        val sb = StringBuilder(first.text)
        // A dot is taken only when an identifier follows it. So `a.b.c` becomes the single symbol
        // "a.b.c", while in `a.` the dot is left for the caller.
        while (at(".") && peek(1).kind == TokenKind.Ident) {
            next()
            sb.append('.').append(next().text)
        }
        return SymbolValue(sb.toString(), first.loc, lastEnd())
    }

    /** A list `[a, b]`, a map `[k: v]`, or the empty map `[:]`. */
    private fun bracketed(): Value {
        val open = expect("[")
        // `[:]` is the only way to write an empty map, whereas `[]` is an empty list.
        if (accept(":") != null) {
            expect("]")
            return MapValue(emptyList(), open.loc, lastEnd())
        }
        if (accept("]") != null) return ListValue(emptyList(), open.loc, lastEnd())
        val first = value()
        // A ':' after the first value makes the brackets a map. Every later entry then also needs
        // a key, a ':' and a value.
        if (at(":")) {
            val entries = ArrayList<MapEntry>()
            var key = first
            while (true) {
                expect(":")
                entries += MapEntry(key, value())
                // The loop stops when no ',' follows, or when a ',' is followed by ']'. A trailing
                // comma is therefore allowed: `[a: 1, b: 2,]` has two entries.
                if (accept(",") == null || at("]")) break
                key = value()
            }
            expect("]", "',' or ']'")
            return MapValue(entries, open.loc, lastEnd())
        }
        val elements = arrayListOf(first)
        // Lists follow the same trailing-comma rule: `[1, 2,]` gives two elements. A missing ','
        // leaves the next token for the ']' check.
        while (accept(",") != null && !at("]")) elements += value()
        expect("]", "',' or ']'")
        return ListValue(elements, open.loc, lastEnd())
    }

    private fun identifier(what: String): Identifier = ident(what).let { Identifier(it.text, it.loc, it.endLoc) }
}
