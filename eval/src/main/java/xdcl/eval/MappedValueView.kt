/*
 * Read-only list view that computes select(source[i]) on each get, without copying.
 */
package xdcl.eval

class MappedValueView<S, T>(
    private val source: List<S>,
    private val select: (S) -> T,
) : AbstractList<T>() {
    override val size: Int get() = source.size

    override fun get(index: Int): T = select(source[index])
}
