/*
 * Gradle plugin for the host app module. It adds an appInject extension, logs the module name,
 * logs the configured applicationName after evaluation, and registers an
 * InjectApplicationTransform on the Android extension.
 */
package tv.athena.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import tv.athena.plugin.extension.InjectApplicationExtension

/**
 * 应用的主项目
 *
 *
 */
class InjectApplicationPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        println("----------hostModule:---------" + project.name)
        // The extension is created first so that the next line can read it through
        // project.appInject.
        project.extensions.create("appInject", InjectApplicationExtension)
        InjectApplicationExtension extension = project.appInject
        // The value is read inside afterEvaluate because the build script's appInject block runs
        // only after apply returns.
        project.afterEvaluate {
            println("--------applicationName----------" + extension.applicationName)
        }

        //注册 Transform
        project.android.registerTransform(new InjectApplicationTransform(project))

    }


}
