// Stand-in for the cloud inventory service, serving the paths that InventoryClient calls on
// 127.0.0.1. It is started with its port (0 picks a free one), the token that callers must send
// (else 401), a JSON file of workspaces ([{"id", "name", "environmentName", "owner"}]) and the
// folder where it keeps what is published:
//   <folder>/<workspace id>/<group id, "-" when empty>/<artifact id>/<version>/
// holding publish.json (the request without its files), artifact, and screenshot and image when
// sent. The latest version and each workspace's last published version are computed from there.
package org.talend.ipaas.services.inventory.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InventoryServer {

    private static final String[] FILES = {"file", "screenshot", "image"};

    private final ObjectMapper mapper = new ObjectMapper();

    private final String token;

    private final File workspacesFile;

    private final Path store;

    private final HttpServer server;

    public InventoryServer(int port, String token, File workspacesFile, File store) throws IOException {
        this.token = token;
        this.workspacesFile = workspacesFile;
        this.store = store.toPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/inventory/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("Usage: InventoryServer <port> <token> <workspaces.json> <store folder>");
            System.exit(2);
        }
        InventoryServer server = new InventoryServer(Integer.parseInt(args[0]), args[1], new File(args[2]), new File(args[3]));
        System.out.println("Inventory stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "Unauthorized: wrong or missing token");
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String id = query.get("id");
            String groupId = query.getOrDefault("groupId", "");
            boolean get = "GET".equals(exchange.getRequestMethod());
            if (get && path.length == 3 && "artifacts".equals(path[1]) && "latest-version".equals(path[2])) {
                String latest = null;
                try (Stream<Path> workspaces = Files.exists(store) ? Files.list(store) : Stream.empty()) {
                    for (Path workspace : (Iterable<Path>) workspaces::iterator) {
                        latest = max(latest, lastVersion(artifactDir(workspace.getFileName().toString(), groupId, id)));
                    }
                }
                reply(exchange, 200, mapper.createObjectNode().put("version", latest));
            } else if (get && path.length == 2 && "workspaces".equals(path[1])) {
                ArrayNode workspaces = (ArrayNode) mapper.readTree(workspacesFile);
                for (JsonNode workspace : workspaces) {
                    String last = lastVersion(artifactDir(workspace.get("id").asText(), groupId, id));
                    ((ObjectNode) workspace).put("lastPublishedVersion", last);
                }
                reply(exchange, 200, workspaces);
            } else if (!get && path.length == 4 && "workspaces".equals(path[1]) && "artifacts".equals(path[3])) {
                publish(exchange, path[2]);
            } else if (get && path.length == 7 && "workspaces".equals(path[1]) && "artifacts".equals(path[3])
                    && Files.isRegularFile(artifactDir(path[2], path[4], path[5]).resolve(path[6]).resolve("publish.json"))) {
                reply(exchange, 200, mapper.readTree(artifactDir(path[2], path[4], path[5]).resolve(path[6]).resolve("publish.json").toFile()));
            } else {
                reply(exchange, 404, "Not Found: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            }
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, "Bad Request: " + e.getMessage());
        } catch (Exception e) {
            reply(exchange, 500, "Internal Server Error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void publish(HttpExchange exchange, String workspaceId) throws IOException {
        boolean known = false;
        for (JsonNode workspace : mapper.readTree(workspacesFile)) {
            known |= workspaceId.equals(workspace.get("id").asText());
        }
        if (!known) {
            reply(exchange, 404, "Not Found: workspace " + workspaceId);
            return;
        }
        ObjectNode body = (ObjectNode) mapper.readTree(exchange.getRequestBody());
        JsonNode artifact = body.path("artifact");
        String groupId = artifact.path("groupId").asText("");
        String id = artifact.path("id").asText();
        String version = artifact.path("version").asText();
        Path dir = artifactDir(workspaceId, groupId, id).resolve(segment(version));
        if (Files.exists(dir)) {
            reply(exchange, 409, "Conflict: " + id + " " + version + " is already published in workspace " + workspaceId);
            return;
        }
        if (!body.hasNonNull("file")) {
            throw new IllegalArgumentException("no artifact file");
        }
        Files.createDirectories(dir);
        for (String name : FILES) {
            if (body.hasNonNull(name)) {
                Files.write(dir.resolve("file".equals(name) ? "artifact" : name), body.remove(name).binaryValue());
            }
        }
        mapper.writerWithDefaultPrettyPrinter().writeValue(dir.resolve("publish.json").toFile(), body);
        String url = "/inventory/workspaces/" + workspaceId + "/artifacts/" + store.relativize(dir).subpath(1, 4).toString().replace(File.separatorChar, '/');
        reply(exchange, 201, mapper.createObjectNode().put("url", url));
    }

    private Path artifactDir(String workspaceId, String groupId, String id) {
        return store.resolve(segment(workspaceId)).resolve(groupId.isEmpty() ? "-" : segment(groupId)).resolve(segment(id));
    }

    /** The highest version folder in that folder, or null. */
    private static String lastVersion(Path dir) throws IOException {
        String last = null;
        if (Files.isDirectory(dir)) {
            try (Stream<Path> versions = Files.list(dir)) {
                for (Path version : (Iterable<Path>) versions::iterator) {
                    last = max(last, version.getFileName().toString());
                }
            }
        }
        return last;
    }

    /** Compares dot-separated versions part by part, numerically where both parts are numbers. */
    private static String max(String a, String b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c > 0 ? a : b;
            }
        }
        return a;
    }

    private static String segment(String name) {
        if (name == null || !name.matches("[\\w.-]+") || name.matches("\\.+")) {
            throw new IllegalArgumentException("invalid name '" + name + "'");
        }
        return name;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body instanceof JsonNode ? mapper.writeValueAsBytes(body) : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof JsonNode ? "application/json" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
