/*
 * Holds two lint switches, both false unless set.
 */
package tv.athena.plugin.extension

class AthenaLintExtension {
/**
     * 用于控制是否只打印增量lint检测 不中断检测
     */
    boolean increment = false

    boolean alwaysrun = false
}
