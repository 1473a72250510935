/*
 * Response fields: version, code, timestamp, message, and one ProjectInfo payload.
 */
package tv.athena.plugin.bean

class ReleaseRespond {
    public String version
    public String code
    public long timestamp
    public String msg
    public ProjectInfo data
}
