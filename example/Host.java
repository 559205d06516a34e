// Plays the host's part for the example, and no more: a ProjectBuilder project for the pack with
// java, java-gradle-plugin and xdcl applied, xdclCodegen's actions run, then javac over what was
// generated against the gradle-api jar and the host stand-in in stubs/.
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.provider.Provider;
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension;
import org.gradle.testfixtures.ProjectBuilder;
import xdcl.gradleplugin.XdclCodegenTask;

public class Host {
    public static void main(String[] args) throws Exception {
        // Expects the pack directory, whose src folder is copied, and the directory of host Java
        // stubs; a missing argument throws.
        Path pack = Path.of(args[0]);
        Path stubs = Path.of(args[1]);
        // The copied pack and all build output go into a fresh temporary directory, away from the
        // pack itself.
        Path dir = Files.createTempDirectory("xdcl-example");
        copy(pack.resolve("src"), dir.resolve("src"));

        Project project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
        for (String id : List.of("java", "java-gradle-plugin", "xdcl")) project.getPluginManager().apply(id);
        // xdcl registers xdclCodegen; if it is absent, getByName throws before the cast.
        XdclCodegenTask task = (XdclCodegenTask) project.getTasks().getByName("xdclCodegen");
        // java-gradle-plugin puts gradleApi() on the runtime classpath, which only a Gradle
        // distribution resolves; this pack has no dependencies, so the run goes without it.
        task.getDependencyClasspath().setFrom();
        // Emptying the imported directories as well means only the pack's own schemas are read.
        task.getImportedSchemaDirectories().setFrom();
        // The actions run directly, outside Gradle's task executor, so no task dependencies or
        // up-to-date checks take part.
        for (Action<? super Task> action : task.getActions()) action.execute(task);

        Path out = task.getOutputDir().get().getAsFile().toPath();
        List<File> javaFiles = new ArrayList<>();
        System.out.println("Written under " + dir.relativize(out) + ":");
        try (Stream<Path> files = Files.walk(out)) {
            // Sorting makes the printed listing stable; only .java files are collected for
            // compiling.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                System.out.println("  " + out.relativize(p));
                if (p.toString().endsWith(".java")) javaFiles.add(p.toFile());
            }
        }
        System.out.println("Registered plugins:");
        // These declarations are the ones xdcl creates on java-gradle-plugin's extension from the
        // pack's plugin configs.
        project.getExtensions().getByType(GradlePluginDevelopmentExtension.class).getPlugins().forEach(p ->
            System.out.println("  " + p.getId() + " -> " + p.getImplementationClass() + " (" + p.getDisplayName() + ", tags " + p.getTags().get() + ")"));

        try (Stream<Path> files = Files.walk(stubs)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javaFiles.add(p.toFile()));
        }
        // Finds the Gradle API jar from the location Provider was loaded from, and compiles
        // against that jar alone.
        String gradleApi = new File(Provider.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> javacArgs = new ArrayList<>(List.of("-d", dir.resolve("classes").toString(), "-cp", gradleApi));
        for (File f : javaFiles) javacArgs.add(f.getPath());
        // Null streams send javac's output to the console; its status, 0 on success, becomes the
        // process exit code.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(new String[0]));
        System.out.println(status == 0 ? "The generated Java compiled." : "The generated Java did not compile.");
        System.exit(status);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string rebuilds it under to even when from and
                // to belong to different file system providers.
                Path target = to.resolve(from.relativize(p).toString());
                // Files.walk yields a directory before its contents, so each parent exists before
                // its files are copied; an existing target makes Files.copy throw.
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }
}
