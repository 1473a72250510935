/*
 * Same fields as ReleaseRespond, but data holds a list of ProjectInfo.
 */
package tv.athena.plugin.bean

class RelyRespond {
    public String version
    public String code
    public long timestamp
    public String msg
    public List<ProjectInfo> data
}
