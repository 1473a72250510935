/*
 * Talks to the middleware backend over HTTP. One call asks which dependencies map to known
 * projects, and the other registers a project release built from the athena and apiPublish
 * extensions. Both serialize a map to JSON and hand it to a shared POST helper, which yields the
 * response body, or an empty string on any non-200 status or exception.
 */
package tv.athena.plugin.util

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.gradle.api.Project
import tv.athena.plugin.bean.ReleaseRespond
import tv.athena.plugin.bean.RelyRespond
import tv.athena.plugin.extension.AthenaExtension
import tv.athena.plugin.extension.PublishExtension

class ApplyRelyToService {
    /**
     * Returns the response's data value, or an empty list when the post yields nothing or data is
     * null.
     */
    static Object checkRelyToProjectId(String token, ArrayList<Map<String, String>> inquireProjects, String baseUrl) {
        String url = "search/"
        Map request = new HashMap()

        request.put("token", token)
        request.put("items", inquireProjects)

        String message = JsonOutput.toJson(request)
        JsonSlurper jsonSlurper = new JsonSlurper()

        def respond = send_post(url, message, baseUrl)
        if (respond != "") {
            // The parsed map is coerced into RelyRespond so that data can be read as a property.
            RelyRespond relyRespond = jsonSlurper.parseText(respond)
            if (relyRespond.data != null) {
                return relyRespond.data
            }
        }
        return new ArrayList()
    }

    /**
     * Returns null without sending when the publish extension is missing or athenaId is empty;
     * otherwise returns the backend's response body.
     */
    static release_impl(Project project) {
        if (!project.hasProperty("apiPublish")) {
            project.logger.error("${project.name} 需要引入publishPlugin")
            return null
        }
        PublishExtension publishExtension = project."apiPublish"
        Map request = new HashMap()
        AthenaExtension athenaExtension = project.athena
        if (athenaExtension.athenaId == "") {
            project.logger.error("必须成为中间件开发者才能上传中间件项目！" + "\n athena{\n athenaId = \"创建开发者账号生成的key\" \n}")
            return null
        }
        request.put("token", athenaExtension.athenaId)
        request.put("enName",project.name)
        // Platform, names and isSource are fixed: every release is sent as a non-source Android
        // upload named after the project.
        request.put("platform","android")
        request.put("uiName",project.name)
        request.put("isSource",0)

        request.put("artifactId", project.name)
        request.put("groupId", publishExtension.groupId)
        request.put("version", project.version)
        request.put("packageName", publishExtension.groupId)
        request.put("projectType", publishExtension.projectType)
        request.put("note", publishExtension.description)
        request.put("name", publishExtension.cName)

        String message = JsonOutput.toJson(request)

        return send_post("", message, athenaExtension.baseUrl)
    }

    /**
     * Registers the release as release_impl does and returns the project id from the backend's
     * answer, or 0 when nothing was registered.
     */
    static int release_api(PublishExtension publishExtension, Project project) {
        def respond = release_impl(project)
        if (respond) {
            ReleaseRespond releaseRespond = new JsonSlurper().parseText(respond)
            if (releaseRespond.data != null) {
                return releaseRespond.data.projectId
            }
        }
        return 0
    }

    private static String send_post(String url = "", String message, baseUrl) {
        try {
            def post = (HttpURLConnection) new URL(baseUrl + url).openConnection()
            post.setRequestMethod("POST")
            post.setDoOutput(true)
            post.setDoInput(true)
            post.setRequestProperty("Content-Type", "application/json")
            // Connects within 10 seconds but waits up to 100 seconds for the response.
            post.setConnectTimeout(10 * 1000)
            post.setReadTimeout(100 * 1000)
            post.getOutputStream().write(message.getBytes("UTF-8"))
            def postRC = post.getResponseCode()
            printf("返回码:${postRC}")
            if (postRC == 200) {
                def f = post.getInputStream().getText()
                println("后台返回" + f)
                return f
            }
        } catch (Exception e) {
            println(e.getMessage())
        }
        return ""
    }
}
