/*
 * Tests InjectApplicationTransform end to end. setUp compiles small Java sources, moves lib.Module
 * into a jar, and applies InjectApplicationPlugin to a ProjectBuilder project whose android
 * extension is an Expando. runTransform then feeds the transform hand-built directory and jar
 * inputs and loads its output through a fresh class loader. The tests load and run the rewritten
 * classes to check three things: that Init is injected into the named application, that onCreate
 * is generated when the application lacks one, and that other classes are left untouched. A fourth
 * test expects the transform to fail when a task class is missing.
 */
package tv.athena.plugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import java.util.jar.JarEntry
import javassist.CannotCompileException
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class InjectApplicationTransformTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()
    File classes
    File jar
    File out
    Project project
    InjectApplicationTransform transform

    // Base records calls in a static list so effects can be read back. App has InitTime with
    // TaskA, and Bare has no onCreate of its own. Empty is an InitTask with no tasks, and Plain
    // has InitTime but no InitTask. Module lists TaskA then TaskB.
    static final Map<String, String> SOURCES = [
            'app/Base.java'  : 'package app; public class Base { public static java.util.List<String> events = new java.util.ArrayList<>(); public void onCreate() { events.add("base"); } }',
            'app/App.java'   : 'package app; import tv.athena.init.annotation.InitTime; public class App extends Base { @InitTime(task = {app.TaskA.class}) public void onCreate() { super.onCreate(); } }',
            'app/Bare.java'  : 'package app; public class Bare extends Base { }',
            'app/TaskA.java' : 'package app; public class TaskA implements Runnable { public void run() { Base.events.add("A"); } }',
            'app/TaskB.java' : 'package app; public class TaskB implements Runnable { public void run() { Base.events.add("B"); } }',
            'app/Empty.java' : 'package app; import tv.athena.init.annotation.*; @InitTask public class Empty { @InitTime(task = {}) public void start() { } }',
            'app/Plain.java' : 'package app; import tv.athena.init.annotation.InitTime; public class Plain { @InitTime(task = {app.TaskA.class}) public void start() { } }',
            'lib/Module.java': 'package lib; import tv.athena.init.annotation.*; @InitTask public class Module { @InitTime(task = {app.TaskA.class, app.TaskB.class}) public void start() { app.Base.events.add("start"); } }',
    ]

    @Before
    void setUp() {
        File src = tmp.newFolder('src')
        classes = tmp.newFolder('classes')
        out = tmp.newFolder('out')
        List<String> files = SOURCES.collect { String path, String text ->
            File file = new File(src, path)
            file.parentFile.mkdirs()
            file.text = text
            file.absolutePath
        }
        // A zero result means compilation succeeded. The test class path is passed so that the
        // tv.athena.init annotations and Init resolve.
        assertEquals(0, ToolProvider.systemJavaCompiler.run(null, null, null,
                ['--release', '8', '-cp', System.getProperty('java.class.path'), '-d', classes.absolutePath] + files as String[]))
        // lib.Module comes in a jar, as from a library module
        jar = tmp.newFile('lib.jar')
        new JarOutputStream(new FileOutputStream(jar)).withCloseable { JarOutputStream stream ->
            stream.putNextEntry(new JarEntry('lib/Module.class'))
            stream << new File(classes, 'lib/Module.class').bytes
            stream.closeEntry()
        }
        // After this delete, lib.Module exists only in the jar, which drives the transform's
        // jar-entry replacement path.
        new File(classes, 'lib/Module.class').delete()

        project = ProjectBuilder.builder().withProjectDir(tmp.newFolder('project')).build()
        // An empty bootClasspath leaves JDK classes to the pool's system path. The
        // registerTransform closure captures whatever transform the plugin registers, so setUp
        // must run before runTransform.
        project.extensions.add('android', new Expando(bootClasspath: [], registerTransform: { transform = it }))
        project.apply plugin: InjectApplicationPlugin
    }

    // Runs the registered transform as the Android build would, and loads its output
    ClassLoader runTransform(String applicationName) {
        project.appInject.applicationName = applicationName
        // Groovy map coercion implements only the listed methods; any other method called on these
        // inputs throws UnsupportedOperationException.
        DirectoryInput dirInput = [getName: { 'classes' }, getFile: { classes }, getContentTypes: { [] as Set }, getScopes: { [] as Set }] as DirectoryInput
        JarInput jarInput = [getName: { 'lib' }, getFile: { jar }, getContentTypes: { [] as Set }, getScopes: { [] as Set }] as JarInput
        TransformInput input = [getDirectoryInputs: { [dirInput] }, getJarInputs: { [jarInput] }] as TransformInput
        TransformOutputProvider provider = [deleteAll           : {},
                                            getContentLocation: { String name, types, scopes, Format format -> new File(out, format == Format.JAR ? "${name}.jar" : name) }] as TransformOutputProvider
        transform.transform([getInputs: { [input] }, getOutputProvider: { provider }, isIncremental: { false }] as TransformInvocation)
        // With parent-first delegation, the Init class and the annotations come from the test
        // class path. The app and lib classes exist only in the output, so they load from there,
        // and each call gives fresh static state.
        return new URLClassLoader([new File(out, 'classes').toURI().toURL(), new File(out, 'lib.jar').toURI().toURL()] as URL[], getClass().classLoader)
    }

    @Test
    void injectsInitIntoApplicationAndRegistersTasks() {
        ClassLoader loader = runTransform('app.App')
        Object app = loader.loadClass('app.App').newInstance()
        def field = app.class.getDeclaredField('init')
        field.accessible = true
        // The injected init field must hold an Init whose application is the very instance just
        // created.
        assertSame(app, field.get(app).application)

        loader.loadClass('lib.Module').newInstance().start()
        // Expects the method body's event first, then the tasks' run calls in annotation order.
        assertEquals(['start', 'A', 'B'], loader.loadClass('app.Base').events)
    }

    @Test
    void generatesOnCreateCallingSuperWhenApplicationHasNone() {
        ClassLoader loader = runTransform('app.Bare')
        Object app = loader.loadClass('app.Bare').newInstance()
        assertNotNull(app.class.getDeclaredField('init'))
        app.onCreate()
        // Expects the generated onCreate to call Base.onCreate exactly once.
        assertEquals(['base'], loader.loadClass('app.Base').events)
    }

    @Test
    void leavesOtherClassesAloneAndStartsNothingWithoutTasks() {
        // app.Missing is not among the inputs, so no application is injected. App and Plain, which
        // are not InitTask classes, keep byte-identical output.
        runTransform('app.Missing')
        ['App', 'Plain', 'Base'].each {
            assertArrayEquals(new File(classes, "app/${it}.class").bytes, new File(out, "classes/app/${it}.class").bytes)
        }
        // ISO-8859-1 maps each byte to one character, so constant-pool names can be searched as
        // text. Empty references Init but never calls startInit, since it has no tasks.
        String empty = new String(new File(out, 'classes/app/Empty.class').bytes, 'ISO-8859-1')
        assertTrue(empty.contains('tv/athena/init/Init'))
        assertFalse(empty.contains('startInit'))
    }

    @Test(expected = CannotCompileException)
    void failsWhenATaskClassCannotBeResolved() {
        // Without TaskB, the transform cannot resolve a task that Module lists, and the Javassist
        // exception is expected to escape from transform.
        new File(classes, 'app/TaskB.class').delete()
        runTransform('app.App')
    }
}
