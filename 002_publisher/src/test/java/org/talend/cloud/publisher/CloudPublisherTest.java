/*
 * Runs the CloudPublisher mojo on the sample Maven project under src/it/publish-job, against an
 * InventoryServer that is started on a free port for each test and stores what it receives under a
 * temporary inventory folder. The mojo's fields are set by reflection instead of Maven injection.
 * Job poms are read from disk with their parent attached and their build directory moved to the
 * temporary folder, so built artifacts can be placed there by hand. Results are checked by reading
 * back the stored publish.json and the KAR archive.
 */
package org.talend.cloud.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Resource;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.services.inventory.server.InventoryServer;

/** Runs the mojo on the sample project of src/it against the inventory stand-in. */
class CloudPublisherTest {

    /**
     * Resolved against the working directory, so the tests expect to run from the module folder.
     */
    private static final File PROJECT = new File("src/it/publish-job").getAbsoluteFile();

    @TempDir
    Path tmp;

    private InventoryServer server;

    @BeforeEach
    void startInventory() throws IOException {
        // Port 0 lets the server pick a free port, read back later by getPort; "secret" must match
        // the token given to the mojo.
        server = new InventoryServer(0, "secret", new File(PROJECT, "workspaces.json"), tmp.resolve("inventory").toFile());
    }

    @AfterEach
    void stopInventory() {
        // Stopping after each test frees the port and the server before the next test starts
        // another.
        server.stop();
    }

    @Test
    void sensitiveNamesMatchWhole() {
        // Sensitive names are expected to match whole: connection_db lacks the ending that makes
        // it sensitive, and my_resource_file_input fails because of its extra prefix.
        assertTrue(CloudPublisher.isSecureSensitiveParam("connection_db_password"));
        assertTrue(CloudPublisher.isSecureSensitiveParam("resource_file_input"));
        assertTrue(CloudPublisher.isSecureSensitiveParam("resource_webhook_payload"));
        assertFalse(CloudPublisher.isSecureSensitiveParam("connection_db"));
        assertFalse(CloudPublisher.isSecureSensitiveParam("my_resource_file_input"));
    }

    @Test
    void environmentNeedsSpaceName() throws Exception {
        CloudPublisher mojo = mojo(job("myjob_0.1"));
        set(mojo, "environment", "Prod");
        // Setting an environment without a space is expected to fail with exactly this message.
        assertEquals("Please specify space name!", assertThrows(MojoExecutionException.class, mojo::execute).getMessage());
    }

    @Test
    void osgiRestServiceIsPublishedAsKar() throws Exception {
        MavenProject rest = job("myrest_0.1");
        // The job's src/main/resources holds feature/feature.xml, which is compared below with the
        // feature file inside the KAR.
        Resource resource = new Resource();
        resource.setDirectory(new File(rest.getBasedir(), "src/main/resources").getPath());
        rest.addResource(resource);
        // The bundle jar is put in the build directory, which job() moved to tmp, so that the mojo
        // finds it as a built artifact.
        Files.writeString(tmp.resolve("myrest_0.1.jar"), "bundle");
        mojo(rest).execute();

        // The job myrest_0.1 is expected under ws1/demo/myrest/0.1.0, with its version widened
        // from 0.1 to 0.1.0.
        JsonNode artifact = published("ws1/demo/myrest/0.1.0");
        assertEquals("DATA_SERVICE REST OSGI", artifact.get("jobType").asText() + " " + artifact.get("serviceType").asText()
                + " " + artifact.get("artifactType").asText());
        assertTrue(byName(artifact.get("config")).containsKey("metric_path"));
        // The KAR is read as a zip with a Maven repository layout: repository/<group
        // path>/<artifactId>/<version>/<artifactId>-<version>.<ext>.
        try (ZipFile kar = new ZipFile(tmp.resolve("inventory/ws1/demo/myrest/0.1.0/artifact").toFile())) {
            assertEquals(Files.readString(Path.of(resource.getDirectory(), "feature/feature.xml")), new String(kar.getInputStream(
                    kar.getEntry("repository/org/example/demo/myrest-feature/0.1.0/myrest-feature-0.1.0.xml")).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("bundle", new String(kar.getInputStream(
                    kar.getEntry("repository/org/example/demo/myrest/0.1.0/myrest-0.1.0.jar")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private MavenProject job(String name) throws Exception {
        MavenProject job = read(new File(PROJECT, "poms/jobs/process/demo/" + name + "/pom.xml"));
        // The parent is only attached as a MavenProject; its model is not merged into the job's.
        job.setParent(read(new File(PROJECT, "poms/pom.xml")));
        // Moves build output to tmp, where the mojo looks for files such as myrest_0.1.jar.
        job.getBuild().setDirectory(tmp.toString());
        return job;
    }

    private static MavenProject read(File pom) throws Exception {
        try (Reader reader = new FileReader(pom, StandardCharsets.UTF_8)) {
            MavenProject project = new MavenProject(new MavenXpp3Reader().read(reader));
            // setFile also sets the basedir to the pom's folder, which job() callers use through
            // getBasedir.
            project.setFile(pom);
            return project;
        }
    }

    private CloudPublisher mojo(MavenProject project) throws ReflectiveOperationException {
        CloudPublisher mojo = new CloudPublisher();
        set(mojo, "serviceUrl", "http://127.0.0.1:" + server.getPort() + "/");
        set(mojo, "token", "secret");
        set(mojo, "session", new MavenSession(null, new DefaultMavenExecutionRequest(), new DefaultMavenExecutionResult(), project));
        return mojo;
    }

    /**
     * getDeclaredField looks only at fields declared by CloudPublisher itself, so a field
     * inherited from a superclass would throw NoSuchFieldException.
     */
    private static void set(CloudPublisher mojo, String field, Object value) throws ReflectiveOperationException {
        Field f = CloudPublisher.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(mojo, value);
    }

    private JsonNode published(String path) throws IOException {
        // Returns the "artifact" node of the publish.json the server stored; a path that was never
        // published fails with an IOException.
        return new ObjectMapper().readTree(tmp.resolve("inventory").resolve(path).resolve("publish.json").toFile()).get("artifact");
    }

    private static Map<String, JsonNode> byName(JsonNode parameters) {
        Map<String, JsonNode> map = new HashMap<>();
        // Parameters are keyed by their "name"; if a name repeats, the last one wins.
        parameters.forEach(p -> map.put(p.get("name").asText(), p));
        return map;
    }
}
