package xdcl.gradleplugin.internal

import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.TopLevelDecl

/** A declaration and the schema it is declared in. */
internal data class DeclEntry<out T : TopLevelDecl>(val origin: ParsedSchema, val decl: T)

/** A facade would reference a type whose package is not a legal Java package; [loc] is -1 when unknown. */
internal class IllegalFacadePackage(val loc: Int, message: String) : RuntimeException(message)

/** A Gradle plugin declaration read from a plugin config. */
internal data class PluginRegistration(
    val pluginId: String,
    val implementationClass: String,
    val displayName: String?,
    val description: String?,
    val tags: List<String>,
)

/** Names the carrier class of a plugin id. */
internal object CarrierNaming {
    /**
     * Every carrier class lives in this one package, whatever the plugin id.
     */
    private const val PACKAGE = "xdcl.carriers"

    /**
     * For example, `com.acme.greeting` gives `xdcl.carriers.ComAcmeGreetingCarrier`. Ids that
     * differ only in separators, such as `a-b` and `a.b`, give the same name.
     */
    fun carrierFqn(pluginId: String): String = "$PACKAGE.${carrierSimpleName(pluginId)}"

    /** The id's alphanumeric runs in PascalCase, plus `Carrier`: `com.acme.greeting` → `ComAcmeGreetingCarrier`. */
    fun carrierSimpleName(pluginId: String): String =
        Regex("[A-Za-z0-9]+").findAll(pluginId).joinToString("") { it.value.replaceFirstChar(Char::uppercaseChar) } + "Carrier"
}
