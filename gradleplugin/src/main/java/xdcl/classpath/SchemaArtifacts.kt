package xdcl.classpath

import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.transform.InputArtifact
import org.gradle.api.artifacts.transform.TransformAction
import org.gradle.api.artifacts.transform.TransformOutputs
import org.gradle.api.artifacts.transform.TransformParameters
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.provider.Provider

/** The artifact transform that turns a dependency jar into a directory of its packed `.xdsl` schemas. */
object SchemaArtifacts {
    /** The artifact type of the unpacked schema directories. */
    const val SCHEMAS_TYPE = "xdcl-schemas"

    /**
     * Registers jar → `xdcl-schemas`, so an artifact view asking for that type gets each jar's
     * unpacked directory.
     */
    fun registerTransform(dependencies: DependencyHandler) {
        dependencies.registerTransform(UnpackSchemas::class.java) { spec ->
            spec.from.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, ArtifactTypeDefinition.JAR_TYPE)
            spec.to.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, SCHEMAS_TYPE)
        }
    }

    /** Unpacks the `.xdsl` files directly under `META-INF/xdcl` of a jar into a directory. */
    abstract class UnpackSchemas : TransformAction<TransformParameters.None> {
        /**
         * Gradle supplies the jar being transformed through this property.
         */
        @get:InputArtifact
        abstract val inputArtifact: Provider<FileSystemLocation>

        override fun transform(outputs: TransformOutputs) {
            val jar = inputArtifact.get().asFile
            // The output is registered before the `isFile` check, so an input that is not a
            // regular file still produces an output, just an empty one.
            val dir = outputs.dir(jar.nameWithoutExtension + "-xdcl")
            if (!jar.isFile) return
            ZipFile(jar).use { zip ->
                for (e in zip.entries()) {
                    val name = e.name.removePrefix("META-INF/xdcl/")
                    // `name == e.name` means the entry was not under the prefix. A `/` in the rest
                    // means a nested folder. Only `.xdsl` files directly in the folder pass.
                    if (e.isDirectory || name == e.name || '/' in name || !name.endsWith(".xdsl")) continue
                    zip.getInputStream(e).use { input -> File(dir, name).outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }
}
