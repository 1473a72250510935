/*
 * Generates and includes a stub Android library module for each subproject of the build, then adds
 * one dependency to the root project's buildscript classpath. Once settings are evaluated, every
 * project whose name is not the root's and is not in excludeModules or the athenaExclude property
 * goes through genApiModule and then includeApiModule. genApiModule creates a directory under the
 * api-library path with a source folder, a manifest and a build.gradle, and skips any file that
 * already exists. includeApiModule then registers that directory as a project, so both methods
 * must resolve the same path and name.
 */
package tv.athena.plugins.settings

import tv.athena.plugin.constants.GradlePluginConstant
import tv.athena.plugin.util.ApiUtils

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.initialization.Settings
import org.gradle.initialization.DefaultProjectDescriptor

/**
 * <p> gradle init plugin
 *
 */
class InitializationPlugin implements Plugin<Settings> {
    /**
     * Modules for which no api-module is generated.
     */
    def excludeModules = ["buildSrc","app", "annotation", "compiler","core"]
    @Override
    void apply(Settings settings) {
        println(">>initialization architecture riki api module")
        // Deferred until the settings script has run its include calls, because the project
        // registry lists no subprojects before then.
        settings.gradle.settingsEvaluated {
            Settings s ->
                // extra modules to exclude, passed as the project property "athenaExclude"
                def athenaExclude = []
                def athenaConfig = s.startParameter.projectProperties.get("athenaExclude")
                if (athenaConfig != null) {
                    // Values from -P arrive as a String, split at commas so the contains check
                    // below matches whole module names, not substrings of the text.
                    athenaExclude = athenaConfig.split(",")*.trim()
                }

                s.getProjectRegistry().getAllProjects().each {
                    DefaultProjectDescriptor e ->
                        if (e.name != settings.getRootProject().name
                                && !excludeModules.contains(e.name)
                                && !athenaExclude.contains(e.name)
                        ) {
                            println("-------------->${e.name} need gen Api-module")
                            genApiModule(s, e.name, e.projectDir.path)
                            includeApiModule(s, e.name)
                        }
                }
        }
        // Called at apply time, before the settingsEvaluated callback above; it only registers an
        // action for later.
        addClasspathConfiguration(settings)
    }

    /**
     * Creates the api-module directory for a module under ApiUtils.getApiLibraryPath(),
     * with its source dir, manifest and build.gradle.
     *
     * @param settings
     * @param moduleName
     * @param path project dir of the module
     */
    private void genApiModule(Settings settings, String moduleName, String path) {
        // create api-module cache dir
        File api_module = new File(ApiUtils.getApiLibraryPath(settings),
                "${ApiUtils.getApiLibraryName(moduleName)}")
        if (!api_module.exists()) {
            // On failure no files are written, but the caller still includes the module.
            if (!api_module.mkdirs()) {
                println("create Directory ${api_module.absolutePath} fail, it is sad!!!")
                return
            }
        }

        // create service src dir and manifest
        File srcJava = new File(api_module, "src${File.separator}main${File.separator}java")
        if (!srcJava.exists()) {
            srcJava.mkdirs()
        }
        // srcJava's parent is src/main, so the manifest sits beside the java folder.
        File manifest = new File(srcJava.parent, "AndroidManifest.xml")
        if (!manifest.exists()) {
            manifest.createNewFile()
            File moduleManifest = new File(path + File.separator + "src" + File.separator + "main" + File.separator + "AndroidManifest.xml")
            // Fallback package if the module manifest is missing or yields no match; for a library
            // name "x-y" this gives "tv.athena.x_y_sdk".
            def packageName = "tv.athena." + ApiUtils.getApiLibraryName(moduleName).replace("-", "_") + "_sdk"
            println("manifest path ----> ${moduleManifest.path}")
            if (moduleManifest.exists()) {
                // take the package from the module's own manifest
                def reg = ~/(?<=").*?(?=")/
                moduleManifest.eachLine {
                    String oneLine ->
                        def matcher = (oneLine =~ reg)
                        if (oneLine =~ /\bpackage\s*=/ && matcher.find()) {
                            // Takes only the text after the first "package" on a line with a
                            // package attribute, so for package="com.a.b" the result is
                            // "com.a.b_sdk". Only a quoted value on that same line is read; a
                            // <package android:name=...> element, as in <queries>, is not.
                            def modulePackage = oneLine.split("package")[1]
                            def packageMatcher = (modulePackage =~ reg)
                            if (packageMatcher.find()) {
                                packageName = packageMatcher.group(0) + "_sdk"
                                println("packageName path ----> ${packageName}")
                            }
                        }
                }
            }
            // write package
            manifest.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            // Appended straight after the XML declaration with no newline, giving an empty
            // manifest that only declares the package.
            manifest.append("<manifest package=\"${packageName}\" />")
        }

        // create build.gradle
        File buildFile = new File(api_module, "build.gradle")
        if (!buildFile.exists()) {
            buildFile.createNewFile()
            // The escaped \${...} placeholders stay literal in the file, so compile_sdk_version
            // and the other properties are resolved when the generated module is evaluated, not
            // now.
            buildFile.write("apply plugin: 'com.android.library'\n" +
                    "\n" +
                    "android {\n" +

                    "    compileSdkVersion = \"\${compile_sdk_version}\" as Integer\n" +
                    "    buildToolsVersion = \"\${build_tools_version}\"\n" +
                    "\n" +
                    "    defaultConfig {\n" +
                    "        minSdkVersion \"\${min_sdk_version}\" as Integer\n" +
                    "        targetSdkVersion \"\${target_sdk_version}\" as Integer\n" +
                    "    }\n" +
                    "   sourceSets {\n" +
                    "        main {\n" +
                    "            java {\n" +
                    "                include '**/*.java'\n" +
                    "                include '**/*.kt'\n" +
                    "            }\n" +
                    "        }\n" +
                    "    }\n" +
                    "}\n")
        }
    }

    /**
     * include api-module projectDir
     * @param settings
     * @param moduleName
     */
    private void includeApiModule(Settings settings, String moduleName) {
        String apiModuleName = ApiUtils.getApiLibraryName(moduleName)
        settings.include(":" + apiModuleName)
        // Must resolve to the same directory genApiModule created, so both derive it from
        // getApiLibraryPath and getApiLibraryName.
        settings.project(":" + apiModuleName).projectDir = new File(ApiUtils.getApiLibraryPath(settings), "${apiModuleName}")
    }

    /**
     * Adds GradlePluginConstant.GRADLE_DOWNLOAD_DEP to the root project's buildscript classpath.
     * @param settings
     */
    private void addClasspathConfiguration(Settings settings) {
        // The action runs once the root project object exists, before its build script is
        // evaluated, so its buildscript classpath can still be changed.
        settings.gradle.rootProject(new Action<Project>() {
            @Override
            void execute(Project project) {
                project.buildscript.dependencies.add("classpath", GradlePluginConstant.GRADLE_DOWNLOAD_DEP)
            }
        })
    }
}
