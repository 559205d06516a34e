package xdcl.eval

/** Read-only list holding [count] copies of the same [value]. */
internal class ConstantValueView<T>(
    private val count: Int,
    private val value: T,
) : AbstractList<T>() {
    /**
     * The size is fixed at construction, so iteration, equality and hashing from AbstractList all
     * see exactly count elements.
     */
    override val size: Int
        get() = count

    override fun get(index: Int): T {
        // Every in-range index returns the same value; this check keeps out-of-range reads failing
        // like any other list.
        if (index !in 0 until size) {
            throw IndexOutOfBoundsException("index: $index, size: $size")
        }
        return value
    }
}
