package xdcl.classpath

import java.io.File
import java.util.zip.ZipFile
import xdcl.eval.NamedSchema

/** A directory of `.xdsl` schemas; [prefix], when given, goes before each document name. */
data class SchemaRoot(val directory: File, val prefix: String?)

/** A dependency's packed plugin config, `META-INF/xdcl/<pluginId>.xdcl`. */
data class PluginDescriptorDoc(val pluginId: String, val documentName: String, val source: String)

/** Reads schemas, plugin ids and plugin descriptors from directories and jars. */
object ClasspathSchemaLoader {
    /**
     * Both prefixes end in `/`, so removing one leaves just the entry's name within that folder.
     */
    private const val PLUGIN_IDS = "META-INF/gradle-plugins/"
    private const val XDCL = "META-INF/xdcl/"

    /** The `.xdsl` files of each root, sorted by name. */
    fun loadDirectories(roots: List<SchemaRoot>): List<NamedSchema> = roots.flatMap { root ->
        root.directory.listFiles { f -> f.isFile && f.name.endsWith(".xdsl") }.orEmpty()
            .sortedBy { it.name }
            .map { NamedSchema(root.prefix?.let { p -> "$p/${it.name}" } ?: it.name, it.readText()) }
    }

    /** The ids of the `META-INF/gradle-plugins/<id>.properties` files in [files]. */
    fun allPluginIdsFromJars(files: List<File>): Set<String> =
        files.flatMapTo(LinkedHashSet()) { entries(it, PLUGIN_IDS, ".properties").map { (id, _) -> id } }

    /** The `META-INF/xdcl/<id>.xdcl` descriptors in [files]. */
    fun descriptorDocsFromJars(files: List<File>): List<PluginDescriptorDoc> = files.flatMap { file ->
        entries(file, XDCL, ".xdcl").map { (id, text) -> PluginDescriptorDoc(id, "$id.xdcl", text) }
    }

    /** `(name without suffix, text)` for the files directly in folder [dir] of a jar or directory. */
    private fun entries(file: File, dir: String, suffix: String): List<Pair<String, String>> = when {
        // For a directory on the classpath only the folder's direct files count. A missing folder
        // makes `listFiles` return null, which yields no entries.
        file.isDirectory -> File(file, dir).listFiles { f -> f.isFile && f.name.endsWith(suffix) }.orEmpty()
            .sortedBy { it.name }
            .map { f -> f.name.removeSuffix(suffix) to f.readText() }
        // After the prefix is removed, the rest of an entry name must contain no `/`.
        // `META-INF/xdcl/a.xdcl` gives `a`, while `META-INF/xdcl/sub/b.xdcl` is skipped. Text is
        // decoded as UTF-8, and the order follows the jar, not a sort.
        file.isFile && file.name.endsWith(".jar") -> ZipFile(file).use { zip ->
            zip.entries().asSequence()
                .filter { !it.isDirectory && it.name.startsWith(dir) && it.name.endsWith(suffix) && '/' !in it.name.removePrefix(dir) }
                .map { e -> e.name.removePrefix(dir).removeSuffix(suffix) to zip.getInputStream(e).use { it.readBytes().decodeToString() } }
                .toList()
        }
        else -> emptyList()
    }
}
