/*
 * Runs a real Gradle build against a settings script that includes four modules and applies
 * InitializationPlugin. The test is skipped where no executable Gradle is found. It then checks
 * the api modules generated under build-api, that they are included, their manifests' package
 * names, and the root buildscript class path.
 */
package tv.athena.plugins.settings

import org.junit.Assume
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class InitializationPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    static final File GRADLE = new File('/usr/bin/gradle')

    static void write(File dir, String path, String text) {
        File file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    // Evaluates a real settings script with Debian's Gradle, the plugin's classes on its class path
    @Test
    void generatesAndIncludesApiModules() {
        Assume.assumeTrue('Debian gradle is not installed', GRADLE.canExecute())
        File dir = tmp.root
        // Resolved against the working directory, so the test must run from the project root after
        // compilation.
        String classes = new File('target/classes').absolutePath
        // The escaped \$ leaves it.path and it.projectDir for Gradle to expand, so each included
        // module prints its path and directory.
        write(dir, 'settings.gradle', """
buildscript { dependencies { classpath files('${classes}') } }
include ':net', ':push', ':feed', ':core'
apply plugin: tv.athena.plugins.settings.InitializationPlugin
gradle.settingsEvaluated { s -> s.rootProject.children.each { println "included \${it.path} \${it.projectDir}" } }
""")
        write(dir, 'build.gradle', "buildscript { repositories { mavenLocal() } }\nprintln 'classpath ' + buildscript.configurations.classpath.dependencies.collect { it.name }")
        // feed's own manifest package is expected to become com.example.feed_sdk; net has no
        // manifest and is expected to get tv.athena.net_api_sdk.
        write(dir, 'feed/src/main/AndroidManifest.xml', '<manifest xmlns:android="http://schemas.android.com/apk/res/android"\n    package="com.example.feed">\n</manifest>')
        // -PathenaExclude=push is passed, and the listing below expects exactly feed-api and
        // net-api.
        Process process = new ProcessBuilder(GRADLE.path, '--offline', '--no-daemon', '--configure-on-demand', '-q', '-PathenaExclude=push', ':help')
                .directory(dir).redirectErrorStream(true).start()
        String output = process.inputStream.text
        // The build output is the assertion message, so a failed build shows its log.
        assertEquals(output, 0, process.waitFor())

        File api = new File(dir, 'build-api')
        assertEquals(['feed-api', 'net-api'], api.list().sort() as List)
        assertTrue(output.contains("included :net-api ${new File(api, 'net-api')}"))
        assertTrue(output.contains("included :feed-api ${new File(api, 'feed-api')}"))
        assertTrue(output.contains('classpath [gradle-download-task]'))
        assertTrue(new File(api, 'net-api/src/main/java').isDirectory())
        assertTrue(new File(api, 'net-api/build.gradle').text.contains("apply plugin: 'com.android.library'"))
        assertTrue(new File(api, 'net-api/src/main/AndroidManifest.xml').text.contains('package="tv.athena.net_api_sdk"'))
        assertTrue(new File(api, 'feed-api/src/main/AndroidManifest.xml').text.contains('package="com.example.feed_sdk"'))
    }
}
