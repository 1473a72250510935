/*
 * Holds a project's numeric id plus its group and artifact ids.
 */
package tv.athena.plugin.bean

class ProjectInfo {
    public int projectId
    public String groupId
    public String artifactId
}
