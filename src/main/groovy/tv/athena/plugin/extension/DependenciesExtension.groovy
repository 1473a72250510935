/*
 * Holds a deprecated, untyped component list that starts out empty.
 */
package tv.athena.plugin.extension

@Deprecated
class DependenciesExtension {
    def component = new ArrayList()
}
