package tv.athena.plugins.lint

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Dependency
import org.gradle.api.plugins.quality.Checkstyle

import tv.athena.plugin.constants.EnvConstant
import tv.athena.plugin.constants.GradlePluginConstant
import tv.athena.plugin.constants.PropertyConstant
import tv.athena.plugin.extension.AthenaLintExtension

class LintPlugin implements Plugin<Project> {
    @Override
    void apply(Project target) {
        createExtension(target)
        applyKtLintPlugin(target)
        applyDownloadPlugin(target)
        configureModuleChecker(target)
    }

    private def createExtension(Project root) {
        return root.extensions.create("athenaLint", AthenaLintExtension)
    }

    private def applyKtLintPlugin(Project root) {
        return root.subprojects {
            if (it.buildFile.exists()) {
                apply plugin: 'architecture-ktlint'

                // Deferred until the root script has been evaluated, so incremental takes the
                // value set in the athenaLint block rather than the extension default.
                root.afterEvaluate {
                    ktlint {
                        version = "0.33.0"
                        android = true
                        verbose = true
                        reporters = ["CHECKSTYLE"]
                        outputToConsole = true
                        ignoreFailures = false
                        incremental = root.athenaLint.increment
                    }
                }
            }
        }
    }

    private def applyDownloadPlugin(Project root) {
        return root.apply(plugin: GradlePluginConstant.GRADLE_DOWNLOAD_NAME)
    }

    private def configureModuleChecker(Project root) {
        // All three downloaded files land in the .athena folder under the root directory, which is
        // created when it is missing.
        String destDir = "${root.rootDir.path}${File.separator}.athena"
        FileTreeBuilder treeBuilder = new FileTreeBuilder(new File(root.rootDir.path + File.separator))
        File destDirectory = new File(destDir)
        if (!destDirectory.exists()) {
            treeBuilder.dir(".athena")
        }

        String csConfigPath = ""
        if (System.getenv("DEV_LINE") == null) {
            csConfigPath = "https://git.example/opensource/codestyle/raw/master/checkstyle_increment.xml"
        } else {
            csConfigPath = "https://git.example/opensource/codestyle/raw/master/checkstyle_classify.xml"
        }
        // Runs at configuration time with overwrite on, so each build replaces the local copies
        // with fresh ones.
        root.download {
            src csConfigPath
            dest(destDir)
            overwrite(true)
        }

        root.download {
            src("https://git.example/opensource/codestyle/raw/master/codestyle_suppressions.xml")
            dest(destDir)
            overwrite(true)
        }
        root.download {
            src("https://git.example/opensource/codestyle/raw/master/filterconfig")
            dest(destDir)
            overwrite(true)
        }
        // Runs after the root script has set the extension. When increment is false the lint mode
        // is forced to all, and the root project path is published for the rules either way.
        root.afterEvaluate {
            if (!root.athenaLint.increment) {
                System.setProperty(PropertyConstant.PROPERTY_SYSTEM_INCREMENT_FLAG, PropertyConstant.PROPERTY_SYSTEM_VALUE_LINT_MODE_ALL)
            }
            System.setProperty(PropertyConstant.PROPERTY_SYSTEM_ROOT_PATH, root.projectDir.absolutePath)
        }
        // Holds the plugin's buildscript classpath dependency if one is declared. Its version
        // selects the matching custom-rule artifact below, and null switches to the buildSrc
        // fallback.
        Dependency athenaPluginDependency = null
        root.buildscript.configurations.getByName("classpath").dependencies.each { Dependency it ->
            if (it.group == "tv.athena" && it.name == "api-gradle-plugin") {
                athenaPluginDependency = it
            }
        }
        // A full property on the command line forces all mode and clears the increment value.
        // Otherwise the increment property, or an empty string, is passed through. This runs
        // immediately, before the afterEvaluate block above.
        if (root.hasProperty(PropertyConstant.PROPERTY_CMD_FULL)) {
            System.setProperty(PropertyConstant.PROPERTY_SYSTEM_INCREMENT_FLAG, PropertyConstant.PROPERTY_SYSTEM_VALUE_LINT_MODE_ALL)
            System.setProperty(PropertyConstant.PROPERTY_SYSTEM_INCREMENT, "")
        } else {
            System.setProperty(PropertyConstant.PROPERTY_SYSTEM_INCREMENT, root.hasProperty(PropertyConstant.PROPERTY_CMD_INCREMENT) ? root.properties.get(PropertyConstant.PROPERTY_CMD_INCREMENT) : "")
        }
        return root.subprojects { Project module ->
            if (module.buildFile.exists()) {
                if (((module.name == "buildSrc" || module.name == "checkstyle") && athenaPluginDependency == null)) {
                    //对没有引入athenaPlugin的buildSrc模块和checkstyle模块不添加代码规约扫描
                    return
                }
                module.apply plugin: 'checkstyle'
                module.checkstyle {
                    String filePath = destDir + File.separator
                    if (System.getenv("DEV_LINE") == null) {
                        filePath += "checkstyle_increment.xml"
                    } else {
                        filePath += "checkstyle_classify.xml"
                    }
                    configFile(new File(filePath))
                    ignoreFailures(false)
                    showViolations(true)
                }

                module.task(type: Checkstyle, "checkstyle") {
                    source "src"
                    include "**/*.java"
                    exclude "**/gen/**"
                    classpath = files()
                    outputs.upToDateWhen { return false }
                }

                def taskLint = module.task(group: 'athena', description: '代码静态扫描(java/kotlin)', 'athenaLint') { Task task ->
                    task.dependsOn("checkstyle")
                    module.pluginManager.withPlugin('kotlin-android') {
                        task.dependsOn("ktlintCheck")
                    }
                    module.pluginManager.withPlugin('kotlin') {
                        task.dependsOn("ktlintCheck")
                    }
                    //每次执行代码扫描
                    task.outputs.upToDateWhen { return false }

                    //通过build文件内容判断是否应用了kotlin插件
                    module.buildFile.eachLine { line ->
                        if (line.contains("apply plugin: 'kotlin-android'") || line.contains("apply plugin: 'kotlin'")) {
                            task.dependsOn("ktlintCheck")
                        }
                    }
                }

                module.task(group: 'athena', description: 'kotlin代码规范格式化', 'athenaKotlinFormatting') { Task task ->
                    module.pluginManager.withPlugin('kotlin-android') {
                        task.dependsOn("ktlintFormat")
                    }
                    module.pluginManager.withPlugin('kotlin') {
                        task.dependsOn("ktlintFormat")
                    }
                    //通过build文件内容判断是否应用了kotlin插件
                    module.buildFile.eachLine { line ->
                        if (line.contains("apply plugin: 'kotlin-android'") || line.contains("apply plugin: 'kotlin'")) {
                            task.dependsOn("ktlintFormat")
                        }
                    }
                }
                String block = System.getenv(EnvConstant.ENV_LINT_BLOCKING)
                //如果没有开发线变量：DEV_LINE 或者 DEV_LINE 存在但是扫描不阻断打包
                if (System.getenv("DEV_LINE") == null || block == 'False') {
                    // The listener sees only tasks added after it is registered. When alwaysrun is
                    // set, preBuild or prepareReleaseDependencies then depend on athenaLint, so
                    // scanning runs before the build.
                    module.tasks.whenTaskAdded { Task task ->
                        if (root.athenaLint.alwaysrun && (task.name == 'prepareReleaseDependencies' || task.name == 'preBuild')) {
                            task.dependsOn(taskLint)
                        }
                    }
                }

                // The custom-rule artifact uses the same version as the plugin found on the
                // buildscript classpath, keeping rules and plugin matched.
                if (athenaPluginDependency != null) {
                    module.dependencies.add("checkstyle", "tv.athena:api-gradle-checkstyle:${athenaPluginDependency.version}")
                } else {
                    //未引入athenaPlugin时使用buildSrc模块中的自定义rule
                    if (findProject(":buildSrc") != null) {
                        module.dependencies.add("checkstyle", project(":buildSrc"))
                    }
                }
                module.dependencies.add("checkstyle", "com.puppycrawl.tools:checkstyle:8.2")
            }
        }
    }
}
