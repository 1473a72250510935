/*
 * Injects startup code into an Android Application class at build time with Javassist. It adds a
 * private Init field built from the application instance and makes sure a no-argument onCreate
 * exists, generating one that only calls super when it is missing. It then reads the InitTime
 * annotation on that onCreate and prints its settings.
 */
package tv.athena.plugin.initializer

import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.CtNewMethod
import java.lang.reflect.UndeclaredThrowableException
import org.gradle.api.Project
import tv.athena.init.annotation.InitTime

/*
 * 处理Application中的字节码注入
 */
class ApplicationTransform {

    List<CtClass> initList = new ArrayList<>()
    CtClass appCtClass
    ClassPool classPool
    Project mProject

    ApplicationTransform(Project project, CtClass ctClass, List<CtClass> initList, ClassPool classPool) {
        this.appCtClass = ctClass
        this.classPool = classPool
        this.mProject = project
        this.initList = initList
    }

    /**
     *
     * 处理全局字节码注入
     *
     */
    void handleInsertCode() {
        println "ApplicationTransform ${appCtClass.name} "

        // Lets the bare name Init in the field source below resolve against tv.athena.init. The
        // import must come before CtField.make compiles that snippet.
        classPool.importPackage("tv.athena.init")

        // Passing this means each Init receives the application object when that application is
        // constructed.
        appCtClass.addField(CtField.make("private Init init = new Init(this);", appCtClass))

        // Find the existing no-argument onCreate(), or create one if missing
        CtMethod createCtMethod = appCtClass.declaredMethods.find {
            (it.name == "onCreate" &&
                    it.parameterTypes == [] as CtClass[])
        }

        // The generated body only delegates to super.onCreate(), so the superclass must declare it
        // for compilation to succeed.
        if (createCtMethod == null) {
            createCtMethod = CtNewMethod.make(generateOnCreateRestoreMethod(), appCtClass)
            appCtClass.addMethod(createCtMethod)
        }

        InitTime annotation = createCtMethod.getAnnotation(InitTime)
        if (annotation == null) {
            return
        }

        println "FindApplication  annotation   ${annotation.annotationType().name}"

        // Javassist returns the annotation as a proxy, so a failure while reading its members
        // surfaces as UndeclaredThrowableException, and the cause is printed.
        try {
            println "FindApplication  task logEnabled  ${annotation.logEnabled()}"
            println "FindApplication  task  size ${annotation.toString()}"
        } catch (UndeclaredThrowableException e) {
            println "FindApplication task message err   ${e.getCause().message.toString()}"
            println "FindApplication task error   ${e.getCause().printStackTrace()}"
        }
    }

    /**
     * Returns source for an attachBaseContext override that only calls super; Context has to be
     * resolvable by the pool when compiled.
     */
    static String generateAttachRestoreMethod() {
        StringBuilder stringBuilder = new StringBuilder()
        stringBuilder.append("protected void attachBaseContext(Context base) { \n ")
        stringBuilder.append("super.attachBaseContext(base);\n")
        stringBuilder.append("}")
        return stringBuilder.toString()
    }

    static String generateOnCreateRestoreMethod() {
        StringBuilder stringBuilder = new StringBuilder()
        stringBuilder.append("public void onCreate() {\n ")
        stringBuilder.append("super.onCreate();\n")
        stringBuilder.append("}")
        return stringBuilder.toString()
    }
}
