package xdcl.gradleplugin

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.javadoc.Javadoc
import xdcl.classpath.SchemaArtifacts

/**
 * Runs when the plugin this action is registered for is applied:
 * registers the schema transform, hands the runtime classpath to the
 * codegen task, adds `compileOnly gradleApi()`, and configures the
 * main source set and the `javadoc` task.
 */
internal class PluginSetupAction(
    private val target: Project,
    private val codegen: TaskProvider<XdclCodegenTask>,
) : Action<Plugin<*>> {

    /**
     * The transform is registered before the runtime classpath is handed to the codegen task.
     */
    override fun execute(plugin: Plugin<*>) {
        SchemaArtifacts.registerTransform(target.dependencies)

        val runtimeClasspath = target.configurations.getByName("runtimeClasspath")
        codegen.configure(ConfigureCodegenAction(runtimeClasspath))

        // gradleApi() is compileOnly, so it is available when compiling but is not added to the
        // runtime classpath.
        target.dependencies.add("compileOnly", target.dependencies.gradleApi())

        val sourceSets = target.extensions.getByType(SourceSetContainer::class.java)
        // named() with an action configures the source set lazily, only when it is realised.
        sourceSets.named("main", SourceSetAction(codegen, target))

        // Default the Javadoc encoding to UTF-8 when none is set.
        target.tasks.named(
            "javadoc",
            Javadoc::class.java,
            JavadocEncodingAction,
        )
    }

}
