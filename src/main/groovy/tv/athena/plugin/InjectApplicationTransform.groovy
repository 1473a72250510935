/*
 * Android Transform over all the app's classes. It loads the inputs and the boot class path into a
 * Javassist pool, injects the Init code into the Application named by appInject.applicationName,
 * runs TaskRegisterProcessor on every class annotated with InitTask, and writes every class and
 * jar, changed or not, to the output provider.
 */
package tv.athena.plugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.utils.FileUtils
import groovy.io.FileType
import javassist.ClassPool
import javassist.CtClass
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import org.gradle.api.Project
import tv.athena.init.annotation.InitTask
import tv.athena.plugin.initializer.ApplicationTransform
import tv.athena.plugin.initializer.TaskRegisterProcessor

class InjectApplicationTransform extends Transform {
    Project mProject

    InjectApplicationTransform(Project project) {
        this.mProject = project
    }

    @Override
    String getName() {
        return "injectApplication"
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS
    }

    @Override
    Set<? super QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        return false
    }

    @Override
    void transform(TransformInvocation transformInvocation) {
        TransformOutputProvider outputProvider = transformInvocation.outputProvider
        outputProvider.deleteAll()
        ClassPool classPool = new ClassPool(true)
        mProject.android.bootClasspath.each { File file -> classPool.appendClassPath(file.absolutePath) }
        // Class name -> output directory, and input jar -> output jar
        Map<String, File> dirClasses = [:]
        Map<File, File> jars = [:]
        List<String> jarClasses = []
        transformInvocation.inputs.each { TransformInput input ->
            input.directoryInputs.each { DirectoryInput directoryInput ->
                File dest = outputProvider.getContentLocation(directoryInput.name, directoryInput.contentTypes, directoryInput.scopes, Format.DIRECTORY)
                classPool.appendClassPath(directoryInput.file.absolutePath)
                FileUtils.copyDirectory(directoryInput.file, dest)
                directoryInput.file.eachFileRecurse(FileType.FILES) { File file ->
                    if (file.name.endsWith(".class")) {
                        String path = directoryInput.file.toURI().relativize(file.toURI()).path
                        dirClasses.put(path.substring(0, path.length() - 6).replace('/', '.'), dest)
                    }
                }
            }
            input.jarInputs.each { JarInput jarInput ->
                jars.put(jarInput.file, outputProvider.getContentLocation(jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.JAR))
                classPool.appendClassPath(jarInput.file.absolutePath)
                new JarFile(jarInput.file).withCloseable { JarFile jarFile ->
                    jarFile.entries().each { JarEntry entry ->
                        if (entry.name.endsWith(".class")) {
                            jarClasses.add(entry.name.substring(0, entry.name.length() - 6).replace('/', '.'))
                        }
                    }
                }
            }
        }

        String applicationName = mProject.appInject.applicationName
        List<CtClass> initList = new ArrayList<>()
        TaskRegisterProcessor processor = new TaskRegisterProcessor(classPool)
        (dirClasses.keySet() + jarClasses).each { String className ->
            CtClass ctClass = classPool.get(className)
            if (processor.visitMethod(ctClass)) {
                initList.add(ctClass)
            }
        }
        Set<CtClass> changed = new HashSet<>(initList)
        if (dirClasses.containsKey(applicationName) || jarClasses.contains(applicationName)) {
            CtClass appCtClass = classPool.get(applicationName)
            new ApplicationTransform(mProject, appCtClass, initList, classPool).handleInsertCode()
            changed.add(appCtClass)
        }
        initList.each { CtClass ctClass -> processor.startVisitMethod(ctClass) }

        Map<String, byte[]> jarChanges = [:]
        changed.each { CtClass ctClass ->
            if (dirClasses.containsKey(ctClass.name)) {
                ctClass.writeFile(dirClasses.get(ctClass.name).absolutePath)
            } else {
                jarChanges.put(ctClass.name.replace('.', '/') + ".class", ctClass.toBytecode())
            }
        }
        jars.each { File src, File dest ->
            dest.parentFile.mkdirs()
            new JarFile(src).withCloseable { JarFile jarFile ->
                new JarOutputStream(new FileOutputStream(dest)).withCloseable { JarOutputStream out ->
                    jarFile.entries().each { JarEntry entry ->
                        out.putNextEntry(new JarEntry(entry.name))
                        out << (jarChanges.containsKey(entry.name) ? jarChanges.get(entry.name) : jarFile.getInputStream(entry).bytes)
                        out.closeEntry()
                    }
                }
            }
        }
    }
}
