/*
 * Static helpers read publishing settings from Gradle project properties and fall back to built-in
 * defaults when a property is absent. The release-versus-snapshot choice comes from the version
 * string.
 */
package tv.athena.plugin.util

import org.gradle.api.Project

class RepositoriesUtils {

    static def isReleaseBuild(Project project) {
        // Any version containing SNAPSHOT is not a release, so "1.2-SNAPSHOT" gives false and
        // "1.2" gives true.
        return project.version.contains('SNAPSHOT') == false
    }

    static def getReleaseRepositoryUrl(Project project) {
        return project.hasProperty('RELEASE_REPOSITORY_URL')
                ? project.property('RELEASE_REPOSITORY_URL')
                : 'https://oss.sonatype.org/service/local/staging/deploy/maven2/'
    }

    static def getSnapshotRepositoryUrl(Project project) {
        return project.hasProperty('SNAPSHOT_REPOSITORY_URL')
                ? project.property('SNAPSHOT_REPOSITORY_URL')
                : 'https://oss.sonatype.org/content/repositories/snapshots/'
    }

    static def getRepositoryUsername(Project project) {
        // An unset credential yields an empty string, not null.
        return project.hasProperty('NEXUS_USERNAME') ? project.property('NEXUS_USERNAME') : ""
    }

    static def getRepositoryPassword(Project project) {
        return project.hasProperty('NEXUS_PASSWORD') ? project.property('NEXUS_PASSWORD') : ""
    }
}
