/*
 * Shared string names for dependency-related identifiers. Each value is its constant's name in
 * camel case, except API_TARGET, which keeps snake case.
 */
package tv.athena.plugin.constants

class DependencyConstant {

    /**
     * Most entries come in pairs: a base name and a variant with an Only suffix.
     */
    public final static String COMPILE_ORIGIN = "compileOrigin"
    public final static String COMPILE_ORIGIN_ONLY = "compileOriginOnly"
    public final static String COMPILE_JOINTLY = "compileJointly"
    public final static String COMPILE_JOINTLY_ONLY = "compileJointlyOnly"
    public final static String API_TARGET = "api_target"
    public final static String ATHENA_DEBUG = "athenaDebug"
    public final static String ATHENA_DEBUG_ONLY = "athenaDebugOnly"
    public final static String ATHENA_API = "athenaApi"
    public final static String ATHENA_API_COMPILE = "athenaApiCompile"
    public final static String ATHENA_API_COMPILE_ONLY = "athenaApiCompileOnly"

}
