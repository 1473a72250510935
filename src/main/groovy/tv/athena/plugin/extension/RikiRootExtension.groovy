/*
 * Holds root build switches, all off by default, plus a Room version.
 */
package tv.athena.plugin.extension

class RikiRootExtension {
    String architectureVersion = ''
    boolean enableProguard = false
    boolean enableProtobuf = false
    String roomVersion = '1.1.1' // 默认1.1.1，可带入版本号，由业务自己确定使用哪个版本
    boolean enableRoom = false
}
