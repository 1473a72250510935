/*
 * Shared static helpers that fix the naming and path conventions for generated API modules: a
 * module gains the -api suffix, lives under build-api in the root directory, and header file paths
 * map to dotted names.
 */
package tv.athena.plugin.util

import org.gradle.api.Project
import org.gradle.api.initialization.Settings

class ApiUtils{
    static def api_module_dir = "build-api"

    // strips the four-character extension (".api" / ".kpi") and turns path separators into dots
    static String getApiName(int index, String filePath) {
        int end = filePath.length() - 4
        return filePath.substring(index, end).replace('\\', '.').replace('/', '.')
    }

    static String getApiLibraryPath(Project project) {
        return project.rootDir.absolutePath + File.separator + api_module_dir
    }

    /**
     * The Settings overload resolves the same folder before any project is evaluated, so both
     * phases agree on the location.
     */
    static String getApiLibraryPath(Settings settings) {
        return settings.rootDir.absolutePath + File.separator + api_module_dir
    }

    static String getApiLibraryName(String moduleName) {
        return "${moduleName}-api"
    }

    static boolean isApiLibrary(String moduleName) {
        return moduleName.endsWith("-api")
    }

    static String getRikiExtensionName() {
        return "riki"
    }

    static String getProtoSourceDir() {
        return "src${File.separator}main${File.separator}proto"
    }

    static String getPythonJarDir(Project project) {
        return "${getApiLibraryPath(project)}${File.separator}python-api${File.separator}src${File.separator}main${File.separator}python"
    }

    static String getPythonGroupName() {
        return "athena"
    }

    /**
     * Returns the plain module name: net-api becomes net, while a name without the suffix comes
     * back unchanged.
     */
    static String getLibrary(String apiModuleName) {
        if (isApiLibrary(apiModuleName)) {
            return apiModuleName.replace("-api", "")
        }
        return apiModuleName
    }

    static String getHeaderProtoSourceDir() {
        return "src${File.separator}header${File.separator}proto"
    }
}
