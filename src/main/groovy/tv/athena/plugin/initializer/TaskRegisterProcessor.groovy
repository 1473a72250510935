/*
 * Rewrites compiled classes with Javassist so that methods annotated with InitTime gain code that
 * builds an Init, registers task instances and starts it. A caller first asks visitMethod whether
 * the class carries the InitTask annotation, then calls startVisitMethod. That method scans the
 * declared methods, reads the annotation's 'task' class array and hands it to insertInitTaskCode.
 * insertInitTaskCode assembles Javassist source, using getRegisterSourceCode for each task class,
 * and appends it to the method. The importPackages set is shared by these calls and is cleared per
 * class.
 */
package tv.athena.plugin.initializer

import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.bytecode.AnnotationsAttribute
import javassist.bytecode.MethodInfo
import javassist.bytecode.annotation.Annotation
import javassist.bytecode.annotation.ArrayMemberValue
import javassist.bytecode.annotation.ClassMemberValue

import tv.athena.init.annotation.InitTask

class TaskRegisterProcessor {
    private static String INIT_ANNOTATION_NAME = 'tv.athena.init.annotation.InitTime'
    private static String INIT_ANNOTATION_SIMPLY_NAME = 'InitTime'
    private static String INIT_ANNOTATION_VALUE_NAME = 'task'
    ClassPool classPool
    /**
     * Packages already imported into the pool while processing the current class, so each is
     * imported once per class.
     */
    HashSet<String> importPackages = new HashSet<>()
    TaskRegisterProcessor(ClassPool classPool) {
        this.classPool = classPool
    }

    /**
     * Returns true only when the class itself has the InitTask annotation; its methods are not
     * inspected here.
     */
    boolean visitMethod(CtClass clazzFile){
        if(!checkInitTaskAnnotationExist(clazzFile)){

            return false
        }
        return true
    }

    void startVisitMethod(CtClass clazzFile) {
        importPackages.clear()
        // Unfreezes the class in case it was already written or loaded, so its methods can be
        // modified again.
        clazzFile.defrost()
        List methodList = new ArrayList()
        methodList.addAll(clazzFile.getDeclaredMethods())
        println "visitMethod:${clazzFile.name} methodlist:${methodList}"
        for (int i = 0; i < methodList.size(); i++) {

            CtMethod method = methodList.get(i)
            if (null != method && method instanceof CtMethod) {
                MethodInfo methodInfo = method.getMethodInfo()
                // Only annotations kept in the runtime-visible attribute are found here.
                AnnotationsAttribute annotationsAttribute = (AnnotationsAttribute) methodInfo.getAttribute(AnnotationsAttribute.visibleTag)
                if(null != annotationsAttribute){
                    Annotation annotation = annotationsAttribute.getAnnotation(INIT_ANNOTATION_NAME)
                    if(null != annotation){
                        ArrayMemberValue arrayMemberValue = (ArrayMemberValue) annotation.getMemberValue(INIT_ANNOTATION_VALUE_NAME)
                        // Each element holds a fully qualified task class name, read as a string
                        // in insertInitTaskCode.
                        ClassMemberValue[] annotationsValue = (ClassMemberValue[]) arrayMemberValue.getValue()
                        insertInitTaskCode(clazzFile,method,annotationsValue)

                    }
                }
            } else {
                println "visitMethod3:method not a ctmethod:${method}"
            }
        }
    }

    // Appends code that creates an Init, registers every task class and starts it after the last one
    private void insertInitTaskCode(CtClass clazzFile, CtMethod insertMethod, ClassMemberValue... annotationsValue){
        try {
            classPool.importPackage("tv.athena.init")
            StringBuilder sourceCode = new StringBuilder()
            // Example: tasks {a.b.TaskA, a.b.TaskB} yield "Init init = new
            // Init(this);init.registerInitTask(new a.b.TaskA());init.registerInitTask(new
            // a.b.TaskB());init.startInit();". An empty array leaves only the constructor, without
            // startInit.
            sourceCode.append("Init init = new Init(this);")
            for(int i = 0; i < annotationsValue.length;i++){
                ClassMemberValue classMemberValue = annotationsValue[i]
                String taskName = classMemberValue.value
                sourceCode.append(getRegisterSourceCode(taskName))
                if(i == annotationsValue.length - 1){
                    sourceCode.append("init.startInit();")
                }
            }
            println "visitMethod2:sourceCode:${sourceCode}"
            // insertAfter runs the code at the end of the original body. A CannotCompileException
            // is logged and rethrown, so the build fails rather than ship without the start code.
            insertMethod.insertAfter(sourceCode.toString())

            println "visitMethod2:insertRegisterTaskCode method:${insertMethod.name} success"
        } catch (CannotCompileException e) {
            println "visitMethod2:insertInitTaskCode error in method:${insertMethod.name} ，for reason:${e}"
            throw e
        }
    }

    private void insertRegisterTaskCode(CtMethod insertMethod, String taskClazzName) {
        try {
            classPool.importPackage(taskClazzName)
            insertMethod.insertBefore("{init.registerInitTask(new ${taskClazzName}());}")

            println "visitMethod2:insertRegisterTaskCode method:${insertMethod.name} success"
        } catch (CannotCompileException e) {
            println "visitMethod2:insertRegisterTaskCode error in method:${insertMethod.name} for reason:${e}"
            throw e
        }
    }

    private String getRegisterSourceCode(String taskClazzName){
        // Expects a name containing a dot: 'a.b.TaskA' gives package 'a.b' and class 'TaskA'.
        String packageName = taskClazzName.substring(0,taskClazzName.lastIndexOf("."))
        if(!importPackages.contains(packageName)){
            classPool.importPackage(packageName)
            importPackages.add(packageName)
        }
        String clazzName = taskClazzName.substring(taskClazzName.lastIndexOf(".") + 1)
        println "visitMethod2:packageName:${packageName}  className:${clazzName}"

        // The generated call still spells out the full package, so it does not depend on the
        // import above.
        return "init.registerInitTask(new ${packageName}.${clazzName}());"
    }

    private boolean checkInitTaskAnnotationExist(CtClass clazzFile){
        // Looks up the class-level annotation by the InitTask type, not by name.
        return clazzFile.hasAnnotation(InitTask.class)
    }
}
