/*
 * Names of the environment variables the lint plugin reads.
 */
package tv.athena.plugin.constants

class EnvConstant {
    public final static String ENV_LINT_BLOCKING = "LINT_BLOCKING"
}
