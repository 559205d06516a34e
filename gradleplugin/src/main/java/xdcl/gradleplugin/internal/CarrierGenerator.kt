package xdcl.gradleplugin.internal

import xdcl.data.ast.ConfigFile
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.eval.SchemaRegistry

/**
 *  Generates the carrier class for a plugin: a synthetic `Plugin<Settings>` whose
 *  `@PluginDefaults` annotation carries the plugin's defaults and prefabs as
 *  kotlin-xdcl **source**, the rule-property text exactly as written in the
 *  config file, plus one `@BindReaction` per reaction reference of the plugin body.
 *
 *  It is never a usable plugin: `apply` is a no-op.
 */
object CarrierGenerator {

    /** The carrier source path (`.java`) and its content. */
    class Carrier(val path: String, val source: String)

    /**
     *  @param pluginId      the apply id the carrier serves.
     *  @param config        the parsed plugin config; its first body is the plugin body.
     *  @param configSource  the raw config text the defaults and prefab rule properties
     *  are sliced out of (carried verbatim).
     *  @param dependsOn     plugin ids emitted as the annotation's `dependsOn` array.
     *  @param registry      locates the defaults and prefab rule properties.
     */
    fun generate(
        pluginId: String,
        config: ConfigFile,
        configSource: String,
        dependsOn: List<String>,
        registry: SchemaRegistry,
    ): Carrier {
        // Only the first body is treated as the plugin body.
        val pluginBody = config.bodies.firstOrNull()
        val reactions = PluginDescriptor.reactionRefs(pluginBody).map {
            it.value
        }

        // The defaults rule property as source text; empty when there is no plugin body
        // or no defaults rule.
        val defaultsText = pluginBody?.let { defaultsListText(it, configSource, registry).orEmpty() }.orEmpty()

        // The prefab rule property as source text, carried the same way.
        val prefabsText = pluginBody?.let { prefabsMapText(it, configSource, registry).orEmpty() }.orEmpty()

        val fqn = CarrierNaming.carrierFqn(pluginId)
        val simpleName = CarrierNaming.carrierSimpleName(pluginId)
        /**
         * The package is everything before the last dot; a name with no dot yields the whole
         * string, so the naming is expected to return a qualified name.
         */
        val pkg = fqn.substringBeforeLast('.')

        // The carrier is a `Plugin<Settings>` with a no-op `apply`; the defaults and
        // prefabs ride the `@PluginDefaults` annotation.
        val src = buildString {
            append("package ").append(pkg).append(";\n\n")
            append("@org.gradle.api.xdcl.PluginDefaults(\n")
            append("    pluginId = ").append(javaString(pluginId)).append(",\n")
            // An empty defaults text is still emitted as the literal "", so the annotation element
            // is always present.
            append("    defaults = ").append(javaString(defaultsText)).append(",\n")
            append("    prefabs = ").append(javaString(prefabsText))
            // The `dependsOn` ids as a string array; omitted when empty.
            if (dependsOn.isNotEmpty()) {
                append(",\n    dependsOn = {")
                append(dependsOn.joinToString(", ") { javaString(it) })
                append("}")
            }
            append("\n)\n")
            for (reaction in reactions) {
                // Each reaction reference is emitted unescaped as a class literal, so it must
                // already be a valid Java type name.
                append("@org.gradle.api.xdcl.BindReaction(").append(reaction).append(".class)\n")
            }
            append("public class ").append(simpleName)
                .append(" implements org.gradle.api.Plugin<org.gradle.api.initialization.Settings> {\n")
            append("    @Override\n")
            append("    public void apply(org.gradle.api.initialization.Settings settings) {}\n")
            append("}\n")
        }

        /**
         * The path mirrors the package as directories, e.g. "a.b.C" becomes "a/b/C.java", which is
         * where Java expects the file for that package.
         */
        return Carrier(fqn.replace('.', '/') + ".java", src)
    }

    /** The kotlin-xdcl source for the defaults rule property, verbatim, as located by
     *      [xdcl.eval.SchemaRegistry.defaultRuleProperty]. The result is a kotlin-xdcl
     *      property (`defaults [...]`), not a bare array; empty when no defaults rule is declared. */
    private fun defaultsListText(
        pluginBody: NamedBlock, source: String, registry: SchemaRegistry,
    ): String? = quotedPropertyText(registry.defaultRuleProperty(pluginBody), source)

    /** The prefab rule property source, verbatim, as located by
     *      [xdcl.eval.SchemaRegistry.prefabRuleProperty]. */
    private fun prefabsMapText(
        pluginBody: NamedBlock, source: String, registry: SchemaRegistry,
    ): String? = quotedPropertyText(registry.prefabRuleProperty(pluginBody), source)

    /**
     *  Renders a rule property as a kotlin-xdcl source string `<name> <value>`, the value
     *  being the original source text of the property's value, carried through untouched.
     *  Empty when there is no property.
     */
    private fun quotedPropertyText(prop: PropertyAssignment?, source: String): String {
        if (prop == null) return ""
        val name = prop.name.name
        // Slices the value's source range verbatim, so the carried text keeps its original spacing
        // and comments; the offsets must index into this same configSource.
        val slot = source.substring(prop.value.loc, prop.value.endLoc)
        // For a defaults property this gives e.g. "defaults [1, 2]", the name and raw value joined
        // by one space.
        return "$name $slot"
    }

    /** A Java string literal for [s]: quote + escape backslash/quote and the control whitespace we emit. */
    private fun javaString(s: String): String = buildString {
        append('"')
        for (c in s) {
            // Only these five characters are escaped; other control characters pass through
            // unchanged, so the literal stays valid only if the text holds none of them.
            when (c) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(c)
            }
        }
        append('"')
    }
}
