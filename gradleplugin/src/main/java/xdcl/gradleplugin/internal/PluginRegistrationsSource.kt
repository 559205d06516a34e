package xdcl.gradleplugin.internal

import java.io.File
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ValueSource
import org.gradle.api.provider.ValueSourceParameters
import xdcl.data.ParseResult
import xdcl.data.Parser

/**
 * Reads the `.xdcl` descriptor files of the schemas directory and turns each parseable one into a
 * plugin registration. The plugin id is the file name without its extension; the implementation
 * class defaults to the carrier class of that id.
 */
internal abstract class PluginRegistrationsSource : ValueSource<List<PluginRegistration>, PluginRegistrationsSource.Params> {
    interface Params : ValueSourceParameters {
        val schemasDir: DirectoryProperty
    }

    override fun obtain(): List<PluginRegistration> {
        // An unset schemas directory yields no registrations rather than an error.
        val dir = parameters.schemasDir.orNull?.asFile ?: return emptyList()
        return readRegistrations(dir)
    }

    /**
     * listFiles returns null when the directory is missing or unreadable, which also gives an
     * empty list. Sorting by name makes the result order stable from run to run.
     */
    private fun readRegistrations(schemasDir: File): List<PluginRegistration> =
        schemasDir.listFiles { f -> f.isFile && f.name.endsWith(".xdcl") }?.sortedBy { it.name }
            ?.mapNotNull { file -> readFile(file) } ?: emptyList()

    private fun readFile(file: File): PluginRegistration? {
        val pluginId = file.name.removeSuffix(".xdcl")
        val result = Parser.parse(file.name, file.readText())
        // Files that fail to parse are skipped without reporting, so they contribute no
        // registration.
        if (result !is ParseResult.Valid) return null
        // Only the first body is read; any later bodies in the file are ignored.
        val body = result.file.bodies.firstOrNull() ?: return null
        // The implementation class comes from the symbol's text. A missing property, or one that
        // is not a symbol, falls back to the carrier FQN derived from the plugin id.
        val implClass = PluginDescriptor.implementationClassRef(body)?.value
            ?: CarrierNaming.carrierFqn(pluginId)
        return PluginRegistration(
            pluginId = pluginId,
            implementationClass = implClass,
            displayName = PluginDescriptor.stringProperty(body, "displayName"),
            description = PluginDescriptor.stringProperty(body, "description"),
            tags = PluginDescriptor.stringList(body, "tags"),
        )
    }
}
