/*
 * Reads values from an optional parsed descriptor block. Each lookup finds a property by name
 * through property; list lookups go through elements and silently drop entries of the wrong value
 * type. A null body or an absent property gives null or an empty list.
 */
package xdcl.gradleplugin.internal

import xdcl.data.ast.ListValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value

internal object PluginDescriptor {
    /**
     * A value written as a string rather than a symbol gives null.
     */
    fun implementationClassRef(body: NamedBlock?): SymbolValue? =
        property(body, "implementationClass") as? SymbolValue

    fun reactionRefs(body: NamedBlock?): List<SymbolValue> =
        elements(body, "reactions").filterIsInstance<SymbolValue>()

    /** The string entries of the `plugins` list, kept as values so callers keep their locations. */
    fun declaredPluginIds(body: NamedBlock?): List<StringValue> =
        elements(body, "plugins").filterIsInstance<StringValue>()

    fun stringProperty(body: NamedBlock?, name: String): String? =
        (property(body, name) as? StringValue)?.value

    fun stringList(body: NamedBlock?, name: String): List<String> =
        elements(body, name).filterIsInstance<StringValue>().map { it.value }

    /**
     * When a name repeats, the first property wins and later ones are ignored.
     */
    private fun property(body: NamedBlock?, name: String): Value? =
        body?.properties?.firstOrNull { it.name.name == name }?.value

    /**
     * A property that exists but is not a list is treated like an absent one.
     */
    private fun elements(body: NamedBlock?, name: String): List<Value> =
        (property(body, name) as? ListValue)?.elements.orEmpty()
}
