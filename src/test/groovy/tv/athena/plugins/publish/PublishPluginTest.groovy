/*
 * Tests the architecture-publish plugin and PublicationPlugin on a small Java library built with
 * ProjectBuilder. Releases go to a folder repository, and release calls go to an AthenaBackendStub
 * on a free local port. The helpers realize the publishing setup, run tasks directly, and read
 * back the published files, jar entries and generated pom dependencies. The tests cover the main
 * and api artifacts, registration and lookup on the backend, and the cases where nothing is
 * published.
 */
package tv.athena.plugins.publish

import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import org.gradle.api.Project
import org.gradle.internal.Pair
import org.gradle.testfixtures.ProjectBuilder
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import tv.athena.backend.AthenaBackendStub
import tv.athena.plugin.util.ApplyRelyToService

import static org.junit.Assert.*

class PublishPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()
    File repo
    AthenaBackendStub backend

    @Before
    void setUp() {
        repo = tmp.newFolder('repo')
        // Port 0 lets the system choose a free port, which the tests read back through
        // backend.port. The base path must match the baseUrl the tests set.
        backend = new AthenaBackendStub(0, '/bd/').start()
    }

    @After
    void tearDown() {
        backend.stop()
    }

    static void write(File dir, String path, String text) {
        File file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    // A Java library with one class, one header, a local jar under compile (inherited by api and implementation), and the configurations a user's build declares
    Project javaLibrary(def plugin) {
        File dir = tmp.newFolder('lib')
        write(dir, 'src/main/java/com/ex/impl/Impl.java', 'package com.ex.impl; public class Impl { }')
        write(dir, 'src/header/java/com/ex/Api.api', 'package com.ex; public interface Api { String name(); interface Inner { } }')
        new File(dir, 'libs').mkdirs()
        // An empty jar suffices, since only the file's presence and its libJars entry matter.
        new JarOutputStream(new FileOutputStream(new File(dir, 'libs/util.jar'))).close()
        Project project = ProjectBuilder.builder().withName('lib').withProjectDir(dir).build()
        project.version = '1.0.0'
        // This URL becomes the maven repository URL checked in the first test.
        project.ext.RELEASE_REPOSITORY_URL = repo.toURI().toString()
        project.apply plugin: 'java-library'
        ['compileOrigin', 'compileOriginOnly', 'compileJointly', 'compileJointlyOnly'].each { project.configurations.create(it) }
        project.apply plugin: plugin
        project.dependencies {
            compile project.files('libs/util.jar')
            // The exclusion surfaces in the pom, where the dependencies helper appends the
            // excluded artifactId.
            compileOrigin('com.ex:origin:1.0') { exclude group: 'com.bad', module: 'bad' }
            compileJointly 'com.ex:jointly:2.0'
        }
        project.apiPublish {
            groupId = 'com.ex'
            artifactId = 'lib'
            // The local util.jar is published as com.ex:util:1.2 in its own publication and listed
            // as a pom dependency.
            libJars = [Pair.of('util.jar', '1.2')]
        }
        return project
    }

    // Runs the tasks in order, after the deferred publishing block and the rule-based tasks are realized as in a build
    static void run(Project project, String... names) {
        project.publishing
        project.tasks.realize()
        // execute runs only the task's own actions, not its dependencies, so callers list every
        // needed task in order.
        names.each { project.tasks.getByName(it).execute() }
    }

    // The files a publication uploads, by classifier or extension
    static Map<String, File> published(Project project, String publication) {
        // The main jar has no classifier and is keyed by its extension, jar. The sources jar is
        // keyed by its classifier, sources.
        return project.publishing.publications[publication].artifacts.collectEntries { [(it.classifier ?: it.extension): it.file] }
    }

    static List<String> dependencies(Project project, String publication) {
        def pom = new XmlSlurper().parse(new File(project.buildDir, "publications/${publication}/pom-default.xml"))
        // Each entry is group:artifact:version followed directly by any excluded artifactIds. For
        // example, origin with bad excluded becomes com.ex:origin:1.0bad.
        return pom.dependencies.dependency.collect { "${it.groupId}:${it.artifactId}:${it.version}${it.exclusions.exclusion.artifactId.text()}".toString() }
    }

    static List<String> entries(File jar) {
        return new JarFile(jar).withCloseable { it.entries().collect { it.name } }
    }

    @Test
    void publishesJavaLibraryWithSourcesPomAndLocalJars() {
        Project project = javaLibrary('architecture-publish')
        project.evaluate()
        run(project, 'compileJava', 'jar', 'AndroidSourcesJarTask', 'generatePomFileForMavenPublication')

        assertEquals(repo.toURI(), project.publishing.repositories.maven.url)
        assertTrue(entries(published(project, 'maven').jar).contains('com/ex/impl/Impl.class'))
        assertTrue(entries(published(project, 'maven').sources).contains('com/ex/impl/Impl.java'))
        assertEquals(['com.ex', 'util', '1.2', 1], project.publishing.publications.util.with { [groupId, artifactId, version, artifacts.size()] })
        // The main pom lists origin, jointly and the local jar, in that order.
        assertEquals(['com.ex:origin:1.0bad', 'com.ex:jointly:2.0', 'com.ex:util:1.2'], dependencies(project, 'maven'))
    }

    @Test
    void publishesApiArtifactFromHeaders() {
        Project project = javaLibrary('architecture-publish')
        project.apiPublish.publishApi = true
        project.evaluate()
        // The Android library's variant tasks that the plugin hooks, as the host would add them
        project.task('preReleaseBuild')
        project.task('compileReleaseJavaWithJavac')
        run(project, 'preReleaseBuild', 'compileJava', 'compileReleaseJavaWithJavac', 'ApiJarTask', 'ApiSourcesJarTask',
                'generatePomFileForApiPublication')

        assertEquals('lib-api', project.publishing.publications.api.artifactId)
        // The api jar must contain only the header interface and its nested type, compiled from
        // the .api file.
        assertEquals(['META-INF/', 'META-INF/MANIFEST.MF', 'com/', 'com/ex/', 'com/ex/Api$Inner.class', 'com/ex/Api.class'],
                entries(published(project, 'api').jar).sort())
        assertTrue(entries(published(project, 'api').sources).contains('com/ex/Api.java'))
        // The header must not be compiled into the main output, while the implementation class
        // still is.
        assertFalse(new File(project.sourceSets.main.java.outputDir, 'com/ex/Api.class').exists())
        assertTrue(new File(project.sourceSets.main.java.outputDir, 'com/ex/impl/Impl.class').exists())
        // The api pom keeps only the compileJointly dependency; the compileOrigin one and the
        // local jar are left out.
        assertEquals(['com.ex:jointly:2.0'], dependencies(project, 'api'))
    }

    @Test
    void releasesToBackendAndFindsTheRelease() {
        Project project = javaLibrary('architecture-publish')
        project.apiPublish.publishApi = true
        project.apiPublish.applyToService = true
        project.athena.athenaId = 'key'
        project.athena.baseUrl = "http://127.0.0.1:${backend.port}/bd/"
        project.evaluate()

        // Evaluating with applyToService set registers exactly one project on the backend.
        assertEquals(1, backend.projects.size())
        assertEquals([[projectId: 1, groupId: 'com.ex', artifactId: 'lib']],
                ApplyRelyToService.checkRelyToProjectId('key', [[groupId: 'com.ex', artifactId: 'lib']], project.athena.baseUrl))
        // With an empty token, the backend answers 403, and the lookup is expected to give an
        // empty list.
        assertEquals([], ApplyRelyToService.checkRelyToProjectId('', [[groupId: 'com.ex', artifactId: 'lib']], project.athena.baseUrl))
    }

    @Test
    void releaseSendsNothingWithoutAthenaIdAndGivesNoIdOnError() {
        Project project = javaLibrary('architecture-publish')
        project.athena.baseUrl = "http://127.0.0.1:${backend.port}/bd/"
        // Without an athenaId, nothing is sent and release_impl gives null.
        assertNull(ApplyRelyToService.release_impl(project))
        assertEquals(0, backend.projects.size())

        project.athena.athenaId = 'key'
        project.athena.baseUrl = "http://127.0.0.1:${backend.port}/missing/"
        // No context serves /missing/, so the server answers 404, and release_api is expected to
        // give 0.
        assertEquals(0, ApplyRelyToService.release_api(project.apiPublish, project))
    }

    @Test
    void publishesNothingWithoutCoordinatesOrOutsideALibrary() {
        Project project = javaLibrary('architecture-publish')
        project.apiPublish.groupId = ''
        project.evaluate()
        // An empty groupId yields no publications at all.
        assertEquals([], project.publishing.publications*.name)

        Project app = ProjectBuilder.builder().withProjectDir(tmp.newFolder('app')).build()
        app.apply plugin: 'architecture-publish'
        // A project without a Java or Android library plugin gets no publishing extension.
        assertNull(app.extensions.findByName('publishing'))
    }

    @Test
    void publicationPluginPublishesJavaLibrary() {
        Project project = javaLibrary(PublicationPlugin)
        project.evaluate()
        run(project, 'compileJava', 'jar', 'AndroidSourcesJarTask', 'generatePomFileForMavenPublication')

        assertTrue(entries(published(project, 'maven').jar).contains('com/ex/impl/Impl.class'))
        assertTrue(entries(published(project, 'maven').sources).contains('com/ex/impl/Impl.java'))
        assertEquals(['1.2', 1], project.publishing.publications.util.with { [version, artifacts.size()] })
        // Unlike architecture-publish, this pom lists only the local jar, not the origin or
        // jointly dependencies.
        assertEquals(['com.ex:util:1.2'], dependencies(project, 'maven'))
        // Expects the upload repository under the project's own repo folder, not the
        // RELEASE_REPOSITORY_URL folder.
        assertEquals(new File(project.rootDir, 'repo').toURI(), project.uploadArchives.repositories.mavenDeployer.repository.url.with { new URI(it) })
    }
}
