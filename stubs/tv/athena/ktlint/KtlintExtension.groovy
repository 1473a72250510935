// Stand-in for the extension of the ktlint Gradle plugin 'architecture-ktlint', which is not served.
package tv.athena.ktlint

class KtlintExtension {
    String version = "0.33.0"
    boolean android = false
    boolean verbose = false
    List<String> reporters = []
    boolean outputToConsole = true
    boolean ignoreFailures = false
    /**
     * Only reports, without failing the build
     */
    boolean incremental = false
}
