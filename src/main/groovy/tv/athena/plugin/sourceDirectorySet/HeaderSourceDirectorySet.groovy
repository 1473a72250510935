/*
 * Defines a Gradle source directory set of header API files. Its only include patterns are .api
 * and .kpi, and it adds src/header/java only when that folder exists under the project directory.
 */
package tv.athena.plugin.sourceDirectorySet

import org.gradle.api.Project
import org.gradle.api.internal.file.DefaultSourceDirectorySet
import org.gradle.api.internal.file.FileResolver
import org.gradle.api.internal.file.collections.DefaultDirectoryFileTreeFactory

class HeaderSourceDirectorySet extends DefaultSourceDirectorySet {
    HeaderSourceDirectorySet(Project project, String name, FileResolver fileResolver) {
        super(name, String.format("%s Header source", name), fileResolver, new DefaultDirectoryFileTreeFactory())
        // The existence check keeps a missing folder out of the set.
        if (new File("${project.getProjectDir()}${File.separator}src${File.separator}header${File.separator}java").exists()) {
            srcDir("src/header/java")
        }
        include("**/*.api", "**/*.kpi")
    }
}
