// Replacement for the cloud inventory service's client. It talks HTTP and JSON to the service URL
// and sends the token as "Authorization: Bearer <token>". Paths, relative to the service URL:
//   GET  inventory/artifacts/latest-version?id=&groupId=  -> {"version": "1.0.2" or null}
//   GET  inventory/workspaces?id=&groupId=                -> [{"id", "name", "environmentName",
//                                                             "owner", "lastPublishedVersion"}]
//   POST inventory/workspaces/<workspace id>/artifacts    <- {"artifact": {...}, "updateFlow",
//        "accelerate", "file", "screenshot", "image"} (the files in Base64) -> {"url": "..."}
// An answer other than 2xx becomes an InventoryException carrying the service's message.
package org.talend.ipaas.services.inventory.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.talend.ipaas.model.metadata.Artifact;
import org.talend.ipaas.services.inventory.exception.InventoryException;
import org.talend.ipaas.services.inventory.model.Workspace;

public class InventoryClient {

    private final URI serviceUrl;

    private final String token;

    private final HttpClient http = HttpClient.newHttpClient();

    // The model classes are read and written through their fields.
    private final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .setSerializationInclusion(Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private boolean acceleratePublish;

    public InventoryClient(String serviceUrl, String token) {
        this.serviceUrl = URI.create(serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/");
        this.token = token;
    }

    public void setAcceleratePublish(boolean acceleratePublish) {
        this.acceleratePublish = acceleratePublish;
    }

    /** The highest version of that artifact published in any workspace, or null. */
    public String getLatestActionVersion(String id, String groupId) throws InventoryException {
        JsonNode version = send(request("inventory/artifacts/latest-version" + query(id, groupId)).GET()).get("version");
        return version == null || version.isNull() ? null : version.asText();
    }

    /** The workspaces the token may publish to, each with that artifact's last version there. */
    public Collection<Workspace> getAvailableWorkspacesInfo(String id, String groupId) throws InventoryException {
        JsonNode workspaces = send(request("inventory/workspaces" + query(id, groupId)).GET());
        return mapper.convertValue(workspaces, new TypeReference<List<Workspace>>() {
        });
    }

    /** Publishes the artifact with its file and optional images; returns the published artifact's URL. */
    public String publishAction(Artifact artifact, InputStream file, InputStream screenshot, InputStream image,
            String workspaceId, boolean updateFlow) throws InventoryException, IOException {
        ObjectNode body = mapper.createObjectNode();
        body.set("artifact", mapper.valueToTree(artifact));
        body.put("updateFlow", updateFlow);
        body.put("accelerate", acceleratePublish);
        body.put("file", file.readAllBytes());
        if (screenshot != null) {
            body.put("screenshot", screenshot.readAllBytes());
        }
        if (image != null) {
            body.put("image", image.readAllBytes());
        }
        HttpRequest.Builder request = request("inventory/workspaces/" + encode(workspaceId) + "/artifacts")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(body)));
        return send(request).get("url").asText();
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(serviceUrl.resolve(path)).header("Authorization", "Bearer " + token);
    }

    private JsonNode send(HttpRequest.Builder builder) throws InventoryException {
        HttpRequest request = builder.build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new InventoryException("Cannot reach " + request.uri() + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InventoryException("Interrupted: " + request.uri(), e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new InventoryException(response.body() + " (HTTP " + response.statusCode() + ")");
        }
        try {
            return mapper.readTree(response.body());
        } catch (JsonProcessingException e) {
            throw new InventoryException("Unreadable answer from " + request.uri() + ": " + e.getMessage(), e);
        }
    }

    private static String query(String id, String groupId) {
        return "?id=" + encode(id) + "&groupId=" + encode(groupId == null ? "" : groupId);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
