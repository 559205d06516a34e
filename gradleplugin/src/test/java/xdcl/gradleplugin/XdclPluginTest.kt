/*
 * Tests the xdcl plugin inside a ProjectBuilder project, and tests the classpath loader directly.
 * Fixtures and the project share one temporary directory, and project applies java,
 * java-gradle-plugin and xdcl to it. One test checks the conventions and the Java and plugin
 * wiring, runs the codegen actions by hand, and checks that emptying the pack clears earlier
 * outputs. The other reads plugin ids, descriptors and schemas from a built jar and a directory,
 * then checks that an empty pack writes nothing.
 */
package xdcl.gradleplugin

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension
import org.gradle.testfixtures.ProjectBuilder
import xdcl.classpath.ClasspathSchemaLoader
import xdcl.classpath.PluginDescriptorDoc
import xdcl.classpath.SchemaRoot

class XdclPluginTest {
    private val dir: File = Files.createTempDirectory("pack").toFile()

    private fun file(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    /** A jar holding a plugin id, a plugin descriptor and a packed schema. */
    private fun libraryJar(): File = File(dir, "lib.jar").apply {
        // putNextEntry closes the previous entry and close finishes the last one, so no explicit
        // closeEntry is needed.
        ZipOutputStream(outputStream()).use { zip ->
            for ((name, text) in listOf(
                "META-INF/gradle-plugins/com.lib.properties" to "implementation-class=com.lib.LibPlugin\n",
                "META-INF/xdcl/com.lib.xdcl" to """plugin { prefabs = ["quiet": app { level = 1 }] }""",
                "META-INF/xdcl/lib.xdsl" to "package com.lib\nrecord Color { rgb: Int }",
            )) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
    }

    private fun project(): Project = ProjectBuilder.builder().withProjectDir(dir).build().also { project ->
        for (id in listOf("java", "java-gradle-plugin", "xdcl")) project.pluginManager.apply(id)
    }

    @Test
    fun wiresTheBuildAndGeneratesThePack() {
        file("src/main/xdcl/app.xdsl", "package com.acme\ntemplate App root app { level: Int }")
        // The config's file name without .xdcl, com.acme.greeting, becomes the plugin id, and from
        // it the carrier name.
        file(
            "src/main/xdcl/com.acme.greeting.xdcl",
            """plugin { displayName = "Greeting" tags = ["demo"] prefabs = ["quiet": app { level = 1 }] defaults = ["quiet"] }""",
        )
        val project = project()

        val task = project.tasks.getByName("xdclCodegen") as XdclCodegenTask
        assertEquals(File(dir, "src/main/xdcl"), task.schemasDir.get().asFile)
        val out = File(dir, "build/generated/xdcl")
        assertEquals(out, task.outputDir.get().asFile)
        val main = project.extensions.getByType(SourceSetContainer::class.java).getByName("main")
        assertTrue(File(out, "java") in main.java.srcDirs)
        assertTrue(File(out, "resources") in main.resources.srcDirs)
        // The Java wiring adds at least one compileOnly dependency.
        assertFalse(project.configurations.getByName("compileOnly").dependencies.isEmpty())
        assertEquals("UTF-8", (project.tasks.getByName("javadoc") as Javadoc).options.encoding)
        assertEquals("UTF-8", (project.tasks.getByName("compileJava") as JavaCompile).options.encoding)
        // single holds because the pack has exactly one plugin config.
        val declared = project.extensions.getByType(GradlePluginDevelopmentExtension::class.java).plugins.single()
        assertEquals(
            listOf("com.acme.greeting", "xdcl.carriers.ComAcmeGreetingCarrier", "Greeting", setOf("demo")),
            listOf(declared.id, declared.implementationClass, declared.displayName, declared.tags.get()),
        )

        // The runtime classpath is handed to the task; it holds gradleApi(), which only a Gradle
        // distribution can resolve, so the run below goes without it.
        assertTrue(project.configurations.getByName("runtimeClasspath") in task.dependencyClasspath.from)
        task.dependencyClasspath.setFrom()
        task.importedSchemaDirectories.setFrom()
        task.actions.forEach { it.execute(task) }
        assertTrue(File(out, "java/com/acme/App.java").isFile)
        val carrier = File(out, "java/xdcl/carriers/ComAcmeGreetingCarrier.java").readText()
        // The prefab reference is kept as escaped source text inside the carrier's defaults
        // string.
        assertTrue("defaults = \"defaults [\\\"quiet\\\"]\"" in carrier, carrier)
        // The schema and the config are both copied as resources under META-INF/xdcl, the folder
        // ClasspathSchemaLoader reads from jars.
        assertEquals(setOf("app.xdsl", "com.acme.greeting.xdcl"), File(out, "resources/META-INF/xdcl").list()!!.toSet())

        // Once the pack is emptied, a run leaves none of the earlier outputs behind.
        File(dir, "src/main/xdcl").listFiles()!!.forEach { it.delete() }
        task.actions.forEach { it.execute(task) }
        // The output directory itself remains, but nothing is left inside it.
        assertEquals(emptyList(), out.list()!!.toList())
    }

    @Test
    fun readsTheClasspathAndSaysWhenThereIsNothingToGenerate() {
        val jar = libraryJar()
        // The missing jar is neither a directory nor a file, so it contributes no ids instead of
        // failing.
        assertEquals(setOf("com.lib"), ClasspathSchemaLoader.allPluginIdsFromJars(listOf(jar, File(dir, "missing.jar"))))
        val doc = ClasspathSchemaLoader.descriptorDocsFromJars(listOf(jar)).single()
        assertEquals(PluginDescriptorDoc("com.lib", "com.lib.xdcl", """plugin { prefabs = ["quiet": app { level = 1 }] }"""), doc)
        file("schemas/b.xdsl", "record B {}")
        file("schemas/a.xdsl", "record A {}")
        file("schemas/notes.txt", "")
        // The names come back sorted although b was written first, notes.txt is skipped as not
        // .xdsl, and each name gets the lib prefix.
        assertEquals(
            listOf("lib/a.xdsl", "lib/b.xdsl"),
            ClasspathSchemaLoader.loadDirectories(listOf(SchemaRoot(File(dir, "schemas"), "lib"))).map { it.documentName },
        )

        File(dir, "src/main/xdcl").mkdirs()
        val project = project()
        val task = project.tasks.getByName("xdclCodegen") as XdclCodegenTask
        task.actions.forEach { it.execute(task) }
        // With an empty schemas directory, the task does not even create its output directory.
        assertFalse(File(dir, "build/generated/xdcl").exists())
    }
}
