// Stand-in for the annotation of the runtime library tv.athena.init, which is not served.
package tv.athena.init.annotation

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface InitTime {
    boolean logEnabled() default false

    Class[] task() default []
}
