package xdcl.eval

import xdcl.text.DocReferenceSite
import xdcl.text.DocSegment

/**
 * A reference found in documentation, together with what it resolved to.
 *
 * @property site the site the reference appears at
 * @property resolution where the referenced identifier resolved to; see [DocResolution]
 * @property documentName the name of the document the reference appeared in
 * @property loc start offset of the reference within the document
 * @property endLoc end offset of the reference within the document
 * @property segments the segments of the document the reference appeared in
 */
data class ResolvedDocReference(
    val site: DocReferenceSite,
    val resolution: DocResolution,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val segments: List<DocSegment>,
)
