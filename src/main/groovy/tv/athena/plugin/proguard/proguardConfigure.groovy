/*
 * Adds a fixed set of ProGuard keep rules to every minified variant of an Android application
 * project. configure registers a hook that runs after the build script is evaluated. That hook
 * finds each minified variant's ProGuard transform task by its generated name and passes the
 * transform to applyProguardFile. applyProguardFile writes the text built by addProguardRule into
 * a file in the project directory and registers that file with the transform, so the rules are
 * added to the variant's own configuration.
 */
package tv.athena.plugin.proguard

import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.api.ApplicationVariantImpl
import com.android.build.gradle.internal.pipeline.TransformTask
import com.android.build.gradle.internal.transforms.ProGuardTransform

import org.gradle.api.Project

import tv.athena.plugin.util.CommonUtils

public class proguardConfigure {

    public static configure(Project project) {
        // The work is deferred until evaluation ends, so the android extension is configured
        // before its variants and tasks are inspected.
        project.afterEvaluate {
            if (CommonUtils.isAndroidApplication(project)) {
                AppExtension android = project.android
                // This return leaves only the closure, so projects whose extension lacks
                // applicationVariants are skipped without error.
                if(!android.hasProperty("applicationVariants")) {
                    return
                }
                // Gradle's all runs the closure for variants already present and for any added
                // later.
                android.applicationVariants.all { ApplicationVariantImpl variant ->
                    if (variant.buildType.minifyEnabled) {
                        def variantName = variant.name.capitalize()
                        // The task is found by naming convention, so for a variant named "release"
                        // the name becomes transformClassesAndResourcesWithProguardForRelease.
                        def proguardTaskName = "transformClassesAndResourcesWithProguardFor$variantName"
                        def proguard = (TransformTask) project.tasks[proguardTaskName]
                        def pt = (ProGuardTransform) proguard.getTransform()
                        return applyProguardFile(project, pt)
                    }
                }
            }
        }
    }
    private static applyProguardFile(Project project,ProGuardTransform proGuardTransform) {
        // Every minified variant uses this one fixed file name and rewrites the same file.
        File proguardFile = new File(project.projectDir, "athena-proguard-rule.pro")
        // If the file is absent and cannot be created, nothing is written or applied for this
        // variant.
        if (!proguardFile.exists() && !proguardFile.createNewFile()) {
            return
        }
        // write replaces any earlier contents, so the file always holds only the current rule
        // text.
        proguardFile.write(addProguardRule())
        proGuardTransform.applyConfigurationFile(proguardFile)
    }

    private static String addProguardRule(){
        StringBuffer rule = new StringBuffer()
        rule.append(
                "#--------------------athena proguard rule------------------------\n")
        //SlyBridge 混淆
        rule.append("-keep class * implements tv.athena.core.sly.SlyBridge.IMessageHandler{*;}\n")
        // The escaped dollars keep Groovy from interpolating, so the rule contains the literal
        // $$SlyBinder suffix.
        rule.append("-keep public class **.*\$\$SlyBinder { *; }\n")
        rule.append("-keepclasseswithmembers class * {\n" +
                "    @tv.athena.annotation.MessageBinding public <methods>;\n" +
                "}\n")
        //Axis
        rule.append("-keep class * implements tv.athena.core.axis.AxisProvider{*;}\n")
        // Keeps every interface in any api package under tv.athena, with all its members.
        rule.append("-keep interface tv.athena.**.api.**{*;}\n")

        //自定义混淆不能混淆的类
        rule.append("-keep @tv.athena.annotation.ProguardKeepClass class * { *; }\n")
        //自定义混淆不能混淆的方法
        rule.append("-keepclassmembers class * {\n"+
                "    @tv.athena.annotation.ProguardKeepMethod <methods>;\n" +
                "}\n")
        //http 注解
        rule.append("-keep, allowobfuscation, includedescriptorclasses class * {\n" +
                "    @tv.athena.http.api.annotations.* <methods>;\n" +
                "\n" +
                "}\n")

        //Glide
        rule.append(
                "-keep public class com.bumptech.glide.integration.webp.WebpImage { *; }\n" +
                "-keep public class com.bumptech.glide.integration.webp.WebpFrame { *; }\n" +
                "-keep public class com.bumptech.glide.integration.webp.WebpBitmapFactory { *; }\n" +
                "-keep public class * implements com.bumptech.glide.module.GlideModule\n" +
                "-keep public class * extends com.bumptech.glide.module.AppGlideModule\n" +
                "-keep public enum com.bumptech.glide.load.ImageHeaderParser\$** {\n" +
                "  **[] \$VALUES;\n" +
                "  public *;\n" +
                "}\n")

        //kotlin 协程
        rule.append(
                "-keepnames class kotlinx.coroutines.internal.MainDispatcherFactory {}\n" +
                "-keepnames class kotlinx.coroutines.CoroutineExceptionHandler {}\n" +
                "-keepnames class kotlinx.coroutines.android.AndroidExceptionPreHandler {}\n" +
                "-keepnames class kotlinx.coroutines.android.AndroidDispatcherFactory {}\n" +
                "\n" +
                "-keepclassmembernames class kotlinx.** {\n" +
                "    volatile <fields>;\n" +
                "}")
        // A closing separator marks the end of the generated block.
        rule.append(
                "#----------------------------------------------------------------")

        // The same text is returned on every call, since no input affects it.
        return rule.toString()
    }
}
