// Stand-in for the ktlint Gradle plugin 'architecture-ktlint', which is not served: ktlintCheck and
// ktlintFormat run ktlint (com.pinterest:ktlint at the extension's version, resolved from the
// module's repositories) on the module's Kotlin sources.
package tv.athena.ktlint

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.tasks.JavaExec

class KtlintPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        KtlintExtension extension = project.extensions.create("ktlint", KtlintExtension)
        Configuration configuration = project.configurations.create("ktlint")
        configuration.defaultDependencies { it.add(project.dependencies.create("com.pinterest:ktlint:${extension.version}")) }
        project.task("ktlintCheck", type: JavaExec) { JavaExec task -> configureTask(task, extension, configuration, false) }
        project.task("ktlintFormat", type: JavaExec) { JavaExec task -> configureTask(task, extension, configuration, true) }
    }

    static void configureTask(JavaExec task, KtlintExtension extension, Configuration configuration, boolean format) {
        task.group = "verification"
        task.classpath = configuration
        task.main = "com.pinterest.ktlint.Main"
        task.doFirst {
            List<String> args = ["src/**/*.kt"]
            if (format) {
                args.add("-F")
            }
            if (extension.android) {
                args.add("--android")
            }
            if (extension.verbose) {
                args.add("--verbose")
            }
            extension.reporters.each { String reporter ->
                File output = new File(task.project.buildDir, "reports/ktlint/${task.name}.${reporter.toLowerCase()}.txt")
                output.parentFile.mkdirs()
                args.add("--reporter=${reporter.toLowerCase()},output=${output}")
            }
            if (extension.outputToConsole) {
                args.add("--reporter=plain")
            }
            task.args = args
            task.ignoreExitValue = extension.ignoreFailures || extension.incremental
        }
    }
}
