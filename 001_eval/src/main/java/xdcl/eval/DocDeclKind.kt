package xdcl.eval

/**
 * The set of declaration kinds a doc reference can name.
 */
internal enum class DocDeclKind {
    Template,
    Record,
    Extension,
    Trait,
    Union,
    Refinement,
    TransparentAlias,
}
