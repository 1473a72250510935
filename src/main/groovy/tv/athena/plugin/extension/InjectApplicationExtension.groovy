/*
 * Holds a deprecated application name setting, empty by default.
 */
package tv.athena.plugin.extension

@Deprecated
class InjectApplicationExtension {
    String applicationName = ''
}
