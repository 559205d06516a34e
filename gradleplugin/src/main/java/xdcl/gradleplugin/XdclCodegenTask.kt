package xdcl.gradleplugin

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import xdcl.classpath.ClasspathSchemaLoader
import xdcl.classpath.SchemaRoot
import xdcl.eval.NamedSchema
import xdcl.gradle.BootstrapSchemas

/**
 * Gradle task that reads the project's `.xdsl` schemas and `.xdcl`
 * configs, runs the codegen pipeline via [Codegen], and writes the
 * resulting Java sources and the packed schema resources under the
 * configured output root.
 */
@CacheableTask
abstract class XdclCodegenTask : DefaultTask() {

    /**
     * Directory scanned for the project's own `.xdsl` schemas and
     * `.xdcl` configs.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val schemasDir: DirectoryProperty

    /**
     * Output directory for both generated Java sources (written
     * under a `java/` subdirectory) and the packaged schema
     * resources (written under a `resources/META-INF/xdcl/`
     * subdirectory).
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * Optional directory of additional `.xdsl` schemas to import.
     */
    @get:Optional
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val importedSchemasDir: DirectoryProperty

    /**
     * Directories whose `.xdsl` contents are loaded as imported
     * schemas for this codegen pass. Entries that are not
     * directories are skipped.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val importedSchemaDirectories: ConfigurableFileCollection

    /**
     * Dependency classpath scanned for plugin ids and descriptor
     * documents.
     */
    @get:Classpath
    abstract val dependencyClasspath: ConfigurableFileCollection

    @TaskAction
    fun run() {
        // Reads only the top level of the directory; .xdsl and .xdcl files in subdirectories are
        // never picked up.
        val schemas = readSchemasFrom(schemasDir.get().asFile)
        val configs = readConfigsFrom(schemasDir.get().asFile)
        // With neither schemas nor configs present the task only clears the outputs of an earlier
        // run, so no stale sources or resources are compiled or packed.
        if (schemas.isEmpty() && configs.isEmpty()) {
            logger.lifecycle(
                "No .xdsl schemas or .xdcl configs found under {}; nothing to generate.",
                schemasDir.get().asFile,
            )
            for (sub in listOf("java", "resources")) File(outputDir.get().asFile, sub).deleteRecursively()
            return
        }
        // Bootstrap schemas come first, then classpath directory schemas, then the optional
        // imported directory; a missing importedSchemasDir contributes nothing.
        val importedSchemas = BootstrapSchemas.all() +
            dependencySchemas() +
            if (importedSchemasDir.isPresent) readSchemasFrom(importedSchemasDir.get().asFile) else emptyList()
        val pluginIds = ClasspathSchemaLoader.allPluginIdsFromJars(
            dependencyClasspath.files.toList(),
        )
        val dependencyDescriptorDocs = ClasspathSchemaLoader.descriptorDocsFromJars(
            dependencyClasspath.files.toList(),
        )
        // CodegenException is rethrown as a RuntimeException with the same message, so the build
        // fails with that message and the original stays attached as the cause.
        val output = try {
            Codegen.generate(schemas, importedSchemas, configs, pluginIds, dependencyDescriptorDocs)
        } catch (e: CodegenException) {
            throw RuntimeException(e.message, e)
        }
        // Warnings are only logged; they never fail the task.
        output.warnings.forEach { logger.warn(it) }
        val outRoot = outputDir.get().asFile
        outRoot.mkdirs()
        // Two siblings under [outputDir]: `java/` for generated
        // sources and `resources/` for the packed `.xdsl` schemas
        // and `.xdcl` configs. Both are cleared before writing.
        val javaDir = File(outRoot, "java")
        // Both trees are deleted before writing so files from an earlier run that codegen no
        // longer produces cannot linger in the outputs.
        javaDir.deleteRecursively()
        val resourcesDir = File(outRoot, "resources")
        resourcesDir.deleteRecursively()
        writeAll(javaDir, output.javaFiles)
        // Copy every `.xdsl` source schema and every `.xdcl` config
        // under `META-INF/xdcl/` in the resources output.
        for (schema in schemas) {
            // Files are placed by their bare file name, so a schema and a config with the same
            // name would collide; the config loop runs second and would overwrite it.
            val packed = File(resourcesDir, "META-INF/xdcl/${schema.documentName}")
            packed.parentFile.mkdirs()
            packed.writeText(schema.source)
        }
        for ((name, source) in configs) {
            val packed = File(resourcesDir, "META-INF/xdcl/$name")
            packed.parentFile.mkdirs()
            packed.writeText(source)
        }
        logger.lifecycle(
            "xdclCodegen: wrote {} ({}); packed {}",
            count(output.javaFiles.size, "Java file"),
            count(output.facadeCount, "facade"),
            count(schemas.size + configs.size, "file"),
        )
    }

    /** "1 facade" / "N facades". */
    private fun count(n: Int, noun: String): String =
        if (n == 1) "1 $noun" else "$n ${noun}s"

    /**
     * Each relative path may contain package folders, e.g. `com/acme/AppConfig.java` lands in
     * root/com/acme, so the parent chain is created first.
     */
    private fun writeAll(root: File, files: Map<String, String>) {
        for ((relPath, content) in files) {
            val target = File(root, relPath)
            target.parentFile.mkdirs()
            target.writeText(content)
        }
    }

    /**
     * SchemaRoot gets null as its second argument for every directory taken from
     * importedSchemaDirectories.
     */
    private fun dependencySchemas(): List<NamedSchema> {
        val roots = importedSchemaDirectories.files
            .filter { it.isDirectory }
            .map { SchemaRoot(it, null) }
        return ClasspathSchemaLoader.loadDirectories(roots)
    }


    /**
     * listFiles returns null when root is not a readable directory, which yields an empty list
     * here. Sorting by name keeps the schema order stable across runs and file systems.
     */
    private fun readSchemasFrom(root: File): List<NamedSchema> {
        val files = root.listFiles { f -> f.isFile && f.name.endsWith(".xdsl") }
            ?: return emptyList()
        return files
            .sortedBy { it.name }
            .map { NamedSchema(it.name, it.readText()) }
    }

    /**
     * Keys are bare file names; the name sort fixes the map's iteration order and so the packing
     * order.
     */
    private fun readConfigsFrom(root: File): Map<String, String> {
        val files = root.listFiles { f -> f.isFile && f.name.endsWith(".xdcl") }
            ?: return emptyMap()
        return files
            .sortedBy { it.name }
            .associate { it.name to it.readText() }
    }
}
