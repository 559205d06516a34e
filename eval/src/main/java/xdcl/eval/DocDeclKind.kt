/*
 * Seven declaration kinds; ordinal follows this listing order.
 */
package xdcl.eval

enum class DocDeclKind {
    Template,
    Record,
    Extension,
    Trait,
    Union,
    Refinement,
    TransparentAlias,
}
