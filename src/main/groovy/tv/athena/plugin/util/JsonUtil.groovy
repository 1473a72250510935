/*
 * Downloads and parses a remote JSON list of components.
 */
package tv.athena.plugin.util

import groovy.json.JsonSlurper

class JsonUtil {

    static def getComponent() {
        // 获得JsonSlurper对象
        def jsonSlurper = new JsonSlurper()
        // Network or parse failures propagate to the caller.
        List components = jsonSlurper.parse(new URL("https://git.example/architecture/android/raw/architecture-android_develop_feature/athena_not_version_config.json"))
        return components
    }
}
