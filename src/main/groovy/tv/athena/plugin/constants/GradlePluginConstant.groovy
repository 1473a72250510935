/*
 * Holds the Maven coordinates and the plugin id of gradle-download-task.
 */
package tv.athena.plugin.constants

class GradlePluginConstant {
    public final static String GRADLE_DOWNLOAD_DEP = "de.undercouch:gradle-download-task:3.2.0"
    public final static String GRADLE_DOWNLOAD_NAME = "de.undercouch.download"
}
