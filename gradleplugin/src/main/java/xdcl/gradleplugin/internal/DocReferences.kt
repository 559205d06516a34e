package xdcl.gradleplugin.internal

import xdcl.eval.DocResolution
import xdcl.eval.DocScope
import xdcl.eval.DocTarget
import xdcl.eval.XdslDocResolver
import xdcl.eval.containsDefaultRule
import xdcl.text.DocReferenceSite

/**
 *  The reference translator for [DocMarkdownEscaper]: it maps each
 *  [DocReferenceSite] to the markdown `[display][TargetAnchor]` reference-link form,
 *  with the site's display text as the label and the schema declaration's
 *  generated facade class (+ member) as the anchor. A reference to a quotation slot
 *  renders as an italic display marker rather than a link.
 */
class DocReferences(
    private val resolver: XdslDocResolver,
    private val scope: DocScope,
    private val filePackage: String,
) {
    /**
     *  The translation for a single reference [site], or null to emit it verbatim
     *  (an unresolved name, or a target without a Java binding).
     */
    fun translationOf(site: DocReferenceSite, text: String): String? {
        // Anything other than a resolved result, including an ambiguous one, yields null so the
        // site is left verbatim.
        val resolved = resolver.resolve(site, scope) as? DocResolution.Resolved ?: return null
        // The label is the site's display text ([DocReferenceSite.displayIn]).
        val display = site.displayIn(text)
        // A quotation slot cannot be linked: render a display marker instead.
        if (isQuotationSlot(resolved.target)) return "_$display (schema only)_"
        // Link to the generated class when it has one; otherwise null, so the span is
        // emitted unlinked.
        val anchor = DocJavaReference.of(resolved.target, filePackage, scope.enclosingDecl) ?: return null
        // For display "size" and anchor "Box#size()" this gives "[size][Box#size()]".
        return "[$display][$anchor]"
    }

    /** A reference to a property whose type contains a *default rule*: it has no
     *     static link target, so it is rendered as a display marker. */
    private fun isQuotationSlot(target: DocTarget): Boolean = target is DocTarget.Property && target.type.containsDefaultRule()
}
