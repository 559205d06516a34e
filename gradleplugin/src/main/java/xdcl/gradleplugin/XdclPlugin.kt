/*
 * Sets up the xdcl plugin on a project. The codegen task gets conventional schema and output
 * directories. Java wiring waits in PluginSetupAction until java is applied. Once
 * java-gradle-plugin is present, each plugin registration read from the schemas directory becomes
 * a plugin declaration. withId runs its action whether the named plugin is applied before or after
 * xdcl.
 */
package xdcl.gradleplugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension
import xdcl.gradleplugin.internal.PluginRegistrationsSource

/**
 * The `xdcl` plugin: registers `xdclCodegen`, wires it into the Java build when `java` is applied,
 * and, with `java-gradle-plugin`, declares one Gradle plugin per plugin config of the schemas directory.
 */
class XdclPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val codegen = project.tasks.register("xdclCodegen", XdclCodegenTask::class.java) { task ->
            task.schemasDir.convention(project.layout.projectDirectory.dir("src/main/xdcl"))
            task.outputDir.convention(project.layout.buildDirectory.dir("generated/xdcl"))
        }
        project.plugins.withId("java", PluginSetupAction(project, codegen))
        project.plugins.withId("java-gradle-plugin") {
            // The value source reads from the task's schemasDir, so a directory set on the task is
            // the one scanned for plugin configs.
            val registrations = project.providers.of(PluginRegistrationsSource::class.java) { spec ->
                spec.parameters.schemasDir.set(codegen.flatMap { it.schemasDir })
            }
            val declarations = project.extensions.getByType(GradlePluginDevelopmentExtension::class.java).plugins
            // get resolves the registrations at once, while the project is being configured;
            // create throws if two registrations share a plugin id.
            for (registration in registrations.get()) {
                declarations.create(registration.pluginId) { declaration ->
                    declaration.id = registration.pluginId
                    declaration.implementationClass = registration.implementationClass
                    declaration.displayName = registration.displayName
                    declaration.description = registration.description
                    declaration.tags.set(registration.tags)
                }
            }
        }
    }
}
