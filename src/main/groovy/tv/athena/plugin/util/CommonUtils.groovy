/*
 * Gradle project helpers that report which Android or Java plugin a project applies, find its
 * source sets and Java or header source folders, and prune empty directory trees; every method is
 * static and keeps no state.
 */
package tv.athena.plugin.util

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.LibraryPlugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin

class CommonUtils {

    static def deleteEmptyDir(File dir) {
        if (dir.isDirectory()) {
            File[] fs = dir.listFiles()
            if (fs != null && fs.length > 0) {
                for (int i = 0; i < fs.length; i++) {
                    File tmpFile = fs[i]
                    if (tmpFile.isDirectory()) {
                        // Recursing first lets a folder whose subfolders were all removed count as
                        // empty, so it is deleted just below.
                        CommonUtils.deleteEmptyDir(tmpFile)
                    }
                    if (tmpFile.isDirectory() && tmpFile.listFiles().length <= 0) {
                        tmpFile.delete()
                    }

                }
            }
            // Returns the delete result only when dir ends up empty; otherwise, or when dir is no
            // directory, yields null.
            if (dir.isDirectory() && dir.listFiles().length == 0) {
                return dir.delete()
            }
        }
        return null
    }

    static boolean isAndroidLibrary(Project project) {
        return project.plugins.hasPlugin(LibraryPlugin)
    }

    static boolean isAndroidApplication(Project project) {
        return project.plugins.hasPlugin(AppPlugin)
    }

    static boolean isJavaLibrary(Project project) {
        return project.plugins.hasPlugin(JavaPlugin)
    }

    static Set<File> getJavaSrcDirs(Project project) {
        // An android extension, not the plugin type, decides between Android and plain Gradle
        // source sets.
        if (project.hasProperty("android")) {
            return project.android.sourceSets.main.java.srcDirs
        } else {
            return project.sourceSets.main.java.srcDirs
        }
    }

    static def getSourceSets(Project project) {
        if (project.hasProperty("android")) {
            return project.android.sourceSets
        } else {
            return project.sourceSets
        }
    }

    static Set<File> getHeaderSrcDirs(Project project) {
        Set<File> srcDirs = new HashSet<>()
        // Header source sets are read only with this plugin applied; otherwise the empty set is
        // returned.
        if (project.plugins.hasPlugin("architecture-publish")) {
            srcDirs = project.hasProperty("android") ? project.android.sourceSets.main.header.srcDirs : project.sourceSets.main.header.srcDirs
        }
        return srcDirs
    }

    static boolean isNotEmpty(String str) {
        return str != null && str != ""
    }
}
