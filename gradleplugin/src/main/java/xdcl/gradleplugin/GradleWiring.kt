/*
 * Gradle callbacks that the xdcl plugin hands to its codegen task and to the Java build. One feeds
 * the task its runtime classpath, along with the schema directories unpacked from that classpath's
 * jars. Two map the task to the java and resources subfolders of its output directory, and one
 * gives Java compilation a default encoding of UTF-8.
 */
package xdcl.gradleplugin

import org.gradle.api.Action
import org.gradle.api.Transformer
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.compile.JavaCompile
import xdcl.classpath.SchemaArtifacts

/** Hands the runtime classpath to the codegen task, and its jars' packed schemas as imported schemas. */
internal class ConfigureCodegenAction(private val runtimeClasspath: Configuration) : Action<XdclCodegenTask> {
    override fun execute(task: XdclCodegenTask) {
        task.dependencyClasspath.from(runtimeClasspath)
        // Asking for the xdcl-schemas artifact type makes Gradle run the registered unpack
        // transform on each jar, so the task receives directories of .xdsl files instead of jars.
        task.importedSchemaDirectories.from(
            runtimeClasspath.incoming.artifactView { view ->
                view.attributes { it.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, SchemaArtifacts.SCHEMAS_TYPE) }
            }.files,
        )
    }
}

/** The task's generated Java sources folder. */
internal object JavaSourceDirTransformer : Transformer<Provider<Directory>, XdclCodegenTask> {
    /**
     * Derived lazily from outputDir, so if the output location changes, the Java folder moves with
     * it.
     */
    override fun transform(task: XdclCodegenTask): Provider<Directory> = task.outputDir.dir("java")
}

/** The task's packed resources folder. */
internal object ResourcesDirTransformer : Transformer<Provider<Directory>, XdclCodegenTask> {
    override fun transform(task: XdclCodegenTask): Provider<Directory> = task.outputDir.dir("resources")
}

internal object JavaCompileAction : Action<JavaCompile> {
    override fun execute(compile: JavaCompile) {
        // Only a missing encoding is filled in, so any encoding the build sets itself is kept.
        if (compile.options.encoding == null) {
            compile.options.encoding = "UTF-8"
        }
    }
}
