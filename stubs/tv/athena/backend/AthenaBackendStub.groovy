// Stand-in for the project's backend at athena { baseUrl }, which can't be had here: a small HTTP
// server that registers releases and answers searches for registered projects.
// Start: java -cp <classes>:<groovy-all jar> tv.athena.backend.AthenaBackendStub [port] [base path]
package tv.athena.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class AthenaBackendStub {
    HttpServer server
    List<Map> projects = Collections.synchronizedList(new ArrayList<Map>())

    AthenaBackendStub(int port, String basePath) {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
        server.createContext(basePath) { HttpExchange exchange ->
            Map request = exchange.requestMethod == "POST" ? (Map) new JsonSlurper().parse(exchange.requestBody, "UTF-8") : [:]
            if (!request.token) {
                answer(exchange, 403, [code: "403", msg: "token required"])
            } else if (exchange.requestURI.path == basePath + "search/") {
                List found = projects.findAll { project ->
                    request.items.any { it.groupId == project.groupId && it.artifactId == project.artifactId }
                }
                answer(exchange, 200, [code: "0", msg: "ok", data: found])
            } else {
                Map project = [projectId: projects.size() + 1, groupId: request.groupId, artifactId: request.artifactId]
                projects.add(project)
                answer(exchange, 200, [code: "0", msg: "ok", data: project])
            }
        }
    }

    static void answer(HttpExchange exchange, int status, Map body) {
        byte[] bytes = JsonOutput.toJson([version: "1", timestamp: System.currentTimeMillis()] + body).getBytes("UTF-8")
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withCloseable { it.write(bytes) }
    }

    AthenaBackendStub start() {
        server.start()
        return this
    }

    int getPort() {
        return server.address.port
    }

    void stop() {
        server.stop(0)
    }

    static void main(String[] args) {
        AthenaBackendStub stub = new AthenaBackendStub(args.length > 0 ? args[0] as int : 8088, args.length > 1 ? args[1] : "/bd/").start()
        println("athena backend stand-in on http://127.0.0.1:${stub.port}/")
    }
}
