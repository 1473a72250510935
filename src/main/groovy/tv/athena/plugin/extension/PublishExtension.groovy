/*
 * Holds publishing settings: coordinates, which outputs to publish, extra jars and descriptive
 * fields.
 */
package tv.athena.plugin.extension

import org.gradle.internal.Pair

class PublishExtension {
    String groupId = ''
    @Deprecated
    String artifactId = ''
    boolean publishApi = false
    boolean publishImpl = true
    /**
     * Each entry pairs two strings, and the list starts out empty.
     */
    List<Pair<String, String>> libJars = new ArrayList()

    @Deprecated
    boolean applyToService = false

    @Deprecated
    boolean isSource = false

    int projectType

    String description

    /**
     * 构件名
     */
    String cName

}
