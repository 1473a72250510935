/*
 * Names of the system properties the lint rules read, their all-mode value, and the -P project
 * properties that choose the lint mode on the command line.
 */
package tv.athena.plugin.constants

class PropertyConstant {
    public final static String PROPERTY_SYSTEM_INCREMENT_FLAG = "incrementFlag"
    public final static String PROPERTY_SYSTEM_VALUE_LINT_MODE_ALL = "all"
    public final static String PROPERTY_SYSTEM_ROOT_PATH = "rootPath"
    public final static String PROPERTY_SYSTEM_INCREMENT = "increment"
    public final static String PROPERTY_CMD_FULL = "full"
    public final static String PROPERTY_CMD_INCREMENT = "increment"
}
