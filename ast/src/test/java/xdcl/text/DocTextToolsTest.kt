/*
 * Checks the doc-text helpers. DocReferenceScanner finds bracket references, DocTextMap maps
 * doc-text offsets back to source offsets, and DocMarkdownSpans.walk splits text into whole code
 * spans and stepped characters.
 */
package xdcl.text

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import xdcl.schema.ParseResult
import xdcl.schema.Parser

class DocTextToolsTest {
    @Test
    fun scansEachReferenceFormAndSkipsTheOthers() {
        // Only the five references on the first line count. The second line's escaped, link,
        // image, spaced and code forms, and the definition line, yield no site.
        val text = "See [Name], [pkg.Name], [Name.member], [template app] and [the label][Ext.port].\n" +
            "Not: \\[Escaped], [link](http://x), ![img](a.png), [two words], `[Code]`.\n" +
            "[def]: http://x"
        val sites = DocReferenceScanner.scan(text)
        assertEquals(
            listOf("Name", "pkg.Name", "Name.member", "template app", "Ext.port"),
            sites.map { it.name },
        )
        assertEquals(listOf("Name", "pkg.Name", "Name.member", "app", "Ext.port"), sites.map { it.path })
        val member = sites[2]
        // Segment and site offsets are end-exclusive: the site spans 24 to 37 including its
        // brackets, and Name covers 25 to 29.
        assertEquals(listOf(DocSegment(0, "Name", 25, 29), DocSegment(1, "member", 30, 36)), member.segments)
        assertEquals(24 to 37, member.start to member.end)
        assertEquals(DocKindPrefix.Template, sites[3].kindPrefix)
        assertEquals("app", text.substring(sites[3].segments[0].start, sites[3].segments[0].end))
        assertNull(sites[0].kindPrefix)
        assertEquals("the label", sites[4].displayIn(text))
        assertEquals("[the label][Ext.port]", text.substring(sites[4].start, sites[4].end))
        assertEquals("Name", sites[0].displayIn(text))

        val link = text.indexOf("[link]")
        // An inline link gives no site but consumes the whole link, so scanning moves past it.
        val match = DocReferenceScanner.matchAt(text, link, text.length, 0)
        assertNull(match.site)
        assertEquals("[link](http://x)".length, match.consumed)
        assertEquals(1, DocReferenceScanner.matchAt(text, text.indexOf("[Escaped]"), text.length, 1).consumed)
    }

    @Test
    fun mapsDocTextOffsetsBackToTheSource() {
        // One space after /// is removed, so "///  third" keeps one leading space and "///second"
        // keeps none.
        val source = "record R {\n    /// first [A]\n    ///second\n    ///  third\n    x: Int\n}"
        val file = assertIs<ParseResult.Valid>(Parser.parse("s.xdsl", source)).file
        val doc = file.decls[0].let { it as xdcl.schema.ast.RecordDecl }.properties[0].docs.single()
        assertEquals("first [A]\nsecond\n third", doc.text)
        val map = DocTextMap.of(source, doc.loc)
        for (word in listOf("first", "[A]", "second", "third")) {
            assertEquals(source.indexOf(word), map.sourceOffset(doc.text.indexOf(word)), word)
        }
        // A newline in the doc text maps to the end of its source line.
        assertEquals(source.indexOf("\n    ///second"), map.sourceOffset(doc.text.indexOf('\n')))
    }

    @Test
    fun walkPassesCodeWholeAndStepsOverTheRest() {
        val text = "a `[x]` b\n```\n[y]\n```\nc ``d`e``"
        val copied = ArrayList<String>()
        val stepped = StringBuilder()
        val ends = HashSet<Int>()
        // Each stepped character reports, as its end, the offset where the next code span begins:
        // 2, 10 and 24.
        DocMarkdownSpans.walk(text, { s, e -> copied += text.substring(s, e) }) { i, end, lineStart, _ ->
            stepped.append(text[i])
            ends += end
            if (text[i] == 'c') assertEquals(true, lineStart)
            1
        }
        assertEquals(listOf("`[x]`", "```\n[y]\n```", "``d`e``"), copied)
        assertEquals("a  b\n\nc ", stepped.toString())
        assertEquals(setOf(2, 10, text.indexOf("``d")), ends)
    }
}
