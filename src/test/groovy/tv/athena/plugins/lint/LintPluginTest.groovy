package tv.athena.plugins.lint

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class LintPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()
    Project root

    @Before
    void setUp() {
        root = ProjectBuilder.builder().withProjectDir(tmp.root).build()
        // The downloaded files already in .athena, used in offline mode
        write(root.rootDir, '.athena/checkstyle_increment.xml', '''<?xml version="1.0"?>
<!DOCTYPE module PUBLIC "-//Puppy Crawl//DTD Check Configuration 1.3//EN" "http://www.puppycrawl.com/dtds/configuration_1_3.dtd">
<module name="Checker"><module name="TreeWalker"><module name="ConstantName"/></module></module>''')
        ['codestyle_suppressions.xml', 'filterconfig'].each { write(root.rootDir, ".athena/${it}", '') }
        root.gradle.startParameter.offline = true
        // System properties outlive a test, so values left by an earlier run would satisfy or
        // break the assertions.
        ['incrementFlag', 'increment', 'rootPath'].each { System.clearProperty(it) }
    }

    @After
    void tearDown() {
        ['incrementFlag', 'increment', 'rootPath'].each { System.clearProperty(it) }
    }

    static void write(File dir, String path, String text) {
        File file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    Project module(String name, String buildScript) {
        write(root.rootDir, "${name}/build.gradle", buildScript)
        // Each module is a child of root, so applying LintPlugin to root reaches it. Modules must
        // be created before the plugin is applied.
        Project module = ProjectBuilder.builder().withName(name).withParent(root).withProjectDir(new File(root.rootDir, name)).build()
        // Offline runs resolve lint tool dependencies from the local Maven repository only.
        module.repositories { mavenLocal() }
        return module
    }

    @Test
    void lintsJavaAndKotlinModules() {
        Project java = module('java', "apply plugin: 'java'")
        Project kotlin = module('kt', "apply plugin: 'kotlin'")
        // A lower-case static final name breaks ConstantName, the only check in the prepared
        // configuration.
        write(java.projectDir, 'src/main/java/A.java', 'public class A { static final int lower = 1; }')
        write(kotlin.projectDir, 'src/main/kotlin/B.kt', 'fun main() {\n    val x=1\n    println(x)\n}\n')
        root.apply plugin: LintPlugin
        root.evaluate()

        assertEquals('all', System.getProperty('incrementFlag'))
        assertEquals(root.projectDir.absolutePath, System.getProperty('rootPath'))
        assertEquals(['checkstyle'] as Set, java.tasks.athenaLint.dependsOn.findAll { it instanceof String })
        assertTrue(kotlin.tasks.athenaLint.dependsOn.contains('ktlintCheck'))
        assertTrue(kotlin.tasks.athenaKotlinFormatting.dependsOn.contains('ktlintFormat'))

        // Checkstyle runs through Gradle's isolated Ant, which needs a Gradle installation: the README example runs it
        assertEquals(new File(root.rootDir, '.athena/checkstyle_increment.xml'), java.tasks.checkstyle.configFile)
        assertEquals([new File(java.projectDir, 'src/main/java/A.java')], java.tasks.checkstyle.source.files as List)
        try {
            kotlin.tasks.ktlintCheck.execute()
            fail('ktlint passed')
        } catch (GradleException ignored) {
        }
        assertTrue(new File(kotlin.buildDir, 'reports/ktlint/ktlintCheck.checkstyle.txt').text.contains('op-spacing'))
        kotlin.tasks.ktlintFormat.execute()
        assertTrue(new File(kotlin.projectDir, 'src/main/kotlin/B.kt').text.contains('val x = 1'))
    }

    @Test
    void commandLinePropertiesChooseTheLintMode() {
        // The ext value acts like -Pfull: it selects all mode and an empty increment.
        root.ext.full = true
        root.apply plugin: LintPlugin
        assertEquals('all', System.getProperty('incrementFlag'))
        assertEquals('', System.getProperty('increment'))

        System.clearProperty('incrementFlag')
        // A separate root project keeps the first project's state out of the increment case.
        Project other = ProjectBuilder.builder().withProjectDir(tmp.newFolder('other')).build()
        new File(other.rootDir, '.athena').mkdirs()
        ['checkstyle_increment.xml', 'codestyle_suppressions.xml', 'filterconfig'].each { write(other.rootDir, ".athena/${it}", '') }
        other.gradle.startParameter.offline = true
        other.ext.increment = 'HEAD~1'
        other.apply plugin: LintPlugin
        // With increment enabled and -Pincrement=HEAD~1, no all-mode flag is set and the ref is
        // passed on.
        other.athenaLint.increment = true
        other.evaluate()
        assertNull(System.getProperty('incrementFlag'))
        assertEquals('HEAD~1', System.getProperty('increment'))
    }

    @Test
    void buildSrcIsCheckedOnlyWithThePluginDependency() {
        Project buildSrc = module('buildSrc', '')
        root.apply plugin: LintPlugin
        assertNull(buildSrc.tasks.findByName('checkstyle'))

        Project withPlugin = ProjectBuilder.builder().withProjectDir(tmp.newFolder('other')).build()
        ['checkstyle_increment.xml', 'codestyle_suppressions.xml', 'filterconfig'].each { write(withPlugin.rootDir, ".athena/${it}", '') }
        withPlugin.gradle.startParameter.offline = true
        withPlugin.buildscript.dependencies.add('classpath', 'tv.athena:api-gradle-plugin:1.0.0')
        write(withPlugin.rootDir, 'checkstyle/build.gradle', '')
        Project checkstyle = ProjectBuilder.builder().withName('checkstyle').withParent(withPlugin).withProjectDir(new File(withPlugin.rootDir, 'checkstyle')).build()
        withPlugin.apply plugin: LintPlugin
        withPlugin.athenaLint.alwaysrun = true
        assertEquals(['tv.athena:api-gradle-checkstyle:1.0.0', 'com.puppycrawl.tools:checkstyle:8.2'],
                checkstyle.configurations.checkstyle.dependencies.collect { "${it.group}:${it.name}:${it.version}".toString() })
        // preBuild is created after the plugin is applied, yet it is expected to depend on
        // athenaLint when alwaysrun is set.
        assertTrue(checkstyle.task('preBuild').dependsOn.contains(checkstyle.tasks.athenaLint))
    }
}
