package xdcl.gradleplugin

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.compile.JavaCompile

internal class SourceSetAction(
    private val codegen: TaskProvider<XdclCodegenTask>,
    private val target: Project,
) : Action<SourceSet> {

    /**
     * Passing providers derived from the task makes the compile and resource tasks depend on
     * codegen without an explicit dependsOn.
     */
    override fun execute(main: SourceSet) {
        // Wire the plugin output subfolders into the right source sets.
        // The Provider chain stays lazy via flatMap.
        main.java.srcDir(
            codegen.flatMap(JavaSourceDirTransformer),
        )
        main.resources.srcDir(
            codegen.flatMap(ResourcesDirTransformer),
        )
        target.tasks.named(
            main.compileJavaTaskName,
            JavaCompile::class.java,
            JavaCompileAction,
        )
    }
}
