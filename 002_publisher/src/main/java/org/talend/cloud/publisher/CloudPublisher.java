/*
 * Maven goal that publishes a built Talend job, route or service to a cloud inventory service.
 * `execute` checks the settings, builds the shared XML parser `db` and finds the `code.Master`
 * ancestor project. From that project it derives the item type, group id and starting directory.
 * It then calls `resolveBuildType`, `resolveArtifactFile` and `getAction` in that order, because
 * the artifact location depends on the build type and `getAction` reads generated contexts from
 * the artifact. The resulting `Artifact` gets a version number and a workspace from
 * `InventoryClient`, optional screenshots, and is uploaded through `publishAction`.
 */
package org.talend.cloud.publisher;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.util.VersionUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.talend.core.model.metadata.types.ContextParameterJavaTypeManager;
import org.talend.core.model.metadata.types.JavaType;
import org.talend.core.model.metadata.types.JavaTypesManager;
import org.talend.ipaas.model.metadata.Artifact;
import org.talend.ipaas.model.metadata.Contexts;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.Commit;
import org.talend.ipaas.model.metadata.artifact.Context;
import org.talend.ipaas.model.metadata.artifact.Java;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.Metadata;
import org.talend.ipaas.model.metadata.artifact.Origin;
import org.talend.ipaas.model.metadata.artifact.Repository;
import org.talend.ipaas.model.metadata.artifact.ServiceType;
import org.talend.ipaas.services.inventory.client.InventoryClient;
import org.talend.ipaas.services.inventory.exception.InventoryException;
import org.talend.ipaas.services.inventory.model.Workspace;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Mojo(name = "publish", defaultPhase = LifecyclePhase.DEPLOY)
public class CloudPublisher extends AbstractMojo {

    /**
     * Patterns checked with `String.matches`, so a name must match a whole pattern. Matching
     * context parameters are published with a blank value. For example, "resource_file_in1" and
     * "connection_db_password" match, but "connection_db" does not.
     */
    private static final Set<String> SECURE_SENSITIVE_CONTEXT_NAMES_EXP = new HashSet<>(Arrays.asList(
            "resource_webhook_payload",
            "resource_file_[\\w]+",
            "resource_directory_[\\w]+",
            "connection_[a-zA-Z0-9]+_[\\w]+"));
    /**
     * Key of an `additionalProperties` entry whose value replaces the job name as the action id.
     */
    private static final String ARTIFACT_ID = "artifactId";

    /**
     * Key whose value is JSON, deserialized into `Metadata` by Jackson.
     */
    private static final String METADATA = "metadata";

    private static final String ICON = "icon";

    private static final String ACTION_TITLE = "actionTitle";

    /**
     * Build-type key, read both by `resolveBuildType` and by `getAction`.
     */
    private static final String BUILD_TYPE = "BUILD_TYPE";

    /**
     * Compared case-insensitively through `isSoapStandaloneMicroservice`; this exact spelling is
     * also what gets stored under `MICROSERVICE_TYPE` for SOAP microservices.
     */
    private static final String SOAP_STANDALONE_MS = "SOAP_STANDALONE_MS";

    /**
     * Compared case-sensitively with the build type when the item type is "process".
     */
    private static final String REST_STANDALONE_MS = "REST_STANDALONE_MS";

    /**
     * Compared case-sensitively with the build type when the item type is "routes".
     */
    private static final String ROUTE_STANDALONE_MICROSERVICE = "ROUTE_STANDALONE_MICROSERVICE";

    /**
     * Additional-property key that records which standalone microservice flavour was built.
     */
    private static final String MICROSERVICE_TYPE = "MICROSERVICE_TYPE";

	/**
	 * Context parameters starting with this prefix are dropped by `getParameters` unless another
	 * '_' follows the prefix.
	 */
	private static final String CONNECTION_PARAMETER = "connection_";

	/**
	 * `ScreenshotsMap` key of the job diagram image; it is decoded only when `jobScreenshot` is
	 * true.
	 */
	private static final String SCREENSHOT_PROCESS = "process";
	
	/**
	 * `ScreenshotsMap` key of the action image; it is decoded whenever present.
	 */
	private static final String SCREENSHOT_ACTION =  "action";

    /**
     * Name of the optional String parameter that `handleAdditionalParameters` appends for data
     * services and routes.
     */
    private static final String METRIC_PATH = "metric_path";

    private static final int COPY_BUF_SIZE = 512;

    /**
     * Maven property; a non-blank value is forwarded as the "ai_tag" additional property.
     */
    private static final String TALEND_JOB_AI_TAG = "talend.job.ai_tag";

    /**
     * Created in `execute` before any helper runs; `resolveBuildType`, `getAction` and the
     * screenshot parsing all depend on it being set.
     */
    private DocumentBuilder db;

    /**
     * Base URL of the inventory service; the relative URL returned by a publish is resolved
     * against it for logging.
     */
    @Parameter(required = true, property = "service.url")
    private String serviceUrl;

    /**
     * Not marked required by the annotation, but `execute` fails when it is null.
     */
    @Parameter(property = "cloud.token")
    private String token;

    /**
     * Passed to `InventoryClient.setAcceleratePublish` just before uploading.
     */
    @Parameter(property = "service.accelerate")
    private boolean accelerate;

    @Parameter(property = "cloud.publisher.skip")
    private boolean skip;

    /**
     * Controls only the "process" screenshot; the "action" image is read regardless of this flag.
     */
    @Parameter(property = "cloud.publisher.screenshot")
    private boolean jobScreenshot;

    /**
     * Passed unchanged to `publishAction`.
     */
    @Parameter(property = "cloud.publisher.updateFlow")
    private boolean updateFlow;

    /**
     * Null, empty or "default" (in any case) is replaced by "<default>" before it is compared with
     * workspace environment names.
     */
    @Parameter(property = "cloud.publisher.environment")
    private String environment;

    /**
     * When non-null, the publish fails unless a workspace with this exact name exists in the
     * chosen environment.
     */
    @Parameter(property = "cloud.publisher.workspace", defaultValue = "")
    private String workspace;

    @Parameter(defaultValue = "${session}", readonly = true)
    private MavenSession session;

    /**
     * Runs the whole publish. Each failure ends the build with a Mojo exception, except a
     * "Conflict" reply from the upload. The checks come first so that non-job modules and skipped
     * runs need no token.
     */
    @Override
    public void execute() throws MojoFailureException, MojoExecutionException {
        MavenProject project = session.getCurrentProject();
        // A missing job id marks a module that is not a Talend job; it is ignored before any other
        // check, including the token check.
        String jobId = project.getProperties().getProperty("talend.job.id");
        if (jobId == null) {
            getLog().info("Skipping non-job artifact publishing");
            return;
        }
        if (this.skip) {
            getLog().info("Skipping artifact publishing");
            return;
        }

        this.session.getSettings().getServer(this.serviceUrl);

        if (token == null) {
            throw new MojoFailureException("Please specify cloud.token!");
        }

        if(null != environment && null == workspace){
        	throw new MojoExecutionException("Please specify space name!");
        }
        
        // The normalized value is what the workspace loop compares against `getEnvironmentName()`.
        if(null == environment || environment.isEmpty() || environment.equalsIgnoreCase("default")){
        	environment = "<default>";
        }
        getLog().info("Cloud service: " + serviceUrl);
        getLog().info("Accelerate: " + accelerate);
        getLog().info("Auth method: Token");
        try {
            // Secure processing and the disallowed DOCTYPE apply to every later parse. Any
            // .properties, .item or .screenshot file that declares a DOCTYPE fails to parse and
            // becomes a `MojoExecutionException`.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            db = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new MojoExecutionException("Unable to create document builder: " + e.getMessage(), e);
        }
        File baseDir = project.getBasedir();
        Path basePath = baseDir.toPath();

        MavenProject masterProject = project.getParent();
        // Walks up the parent chain until it reaches an artifactId of "code.Master" or a project
        // with no parent.
        while (masterProject.getParent() != null && !masterProject.getArtifactId().equals("code.Master")) {
            masterProject = masterProject.getParent();
        }

        if (masterProject == null || !masterProject.getArtifactId().equals("code.Master")) {
            throw new MojoExecutionException("Missing code.Master project!");
        }

        Path rootPath = masterProject.getBasedir().toPath();

        // Relativizes the project directory against the master directory, then drops the first and
        // last names. For example, "jobs/process/folderA/myjob_0.1" becomes "process/folderA".
        // `subpath` throws unless at least three names remain.
        Path relativePath = rootPath.relativize(basePath);
        relativePath = relativePath.subpath(1, relativePath.getNameCount() - 1);
        getLog().info("RelativePath: " + relativePath);

        // Item files are looked up beside the master project's directory. In the example above,
        // that is `<master parent>/process/folderA`.
        Path localDir = masterProject.getBasedir().getParentFile().toPath();
        Path startingDir = localDir.resolve(relativePath);
        getLog().info("StartingDir: " + startingDir);
        // The first name ("process", "process_mr", "process_storm", "routes" or "services")
        // selects the job type in `getAction`.
        String itemType = relativePath.subpath(0, 1).toString();

        // The build type must be known first, because `resolveArtifactFile` chooses the package
        // extension from it.
        String buildType = resolveBuildType(project.getProperties(), startingDir);
        File artifactFile = resolveArtifactFile(project, buildType);

        // Captured before any OSGi rewrite below, so the log names the built package rather than
        // the temporary KAR.
        String artifactLocation = artifactFile.getAbsolutePath();
        Artifact action = getAction(project.getProperties(), startingDir, itemType, artifactFile);

        // Names after the item type are joined with dots, and both separator styles are replaced.
        // For example, "process/a/b" gives group "a.b" and path "a/b"; "process" alone gives ""
        // for both.
        action.setGroupId(
                (relativePath.getNameCount() > 1) ? relativePath.subpath(1, relativePath.getNameCount()).toString().replace('/', '.')
                        .replace('\\', '.') : "");
        action.setPath((relativePath.getNameCount() > 1) ? relativePath.subpath(1, relativePath.getNameCount()).toString() : "");

        getLog().info("Artifact id: " + action.getId());
        getLog().info("Artifact groupId: " + action.getGroupId());

        // REST data services built as OSGi bundles are repackaged into a temporary .kar that holds
        // the feature XML and the bundle in a Maven repository layout.
        if(JobType.DATA_SERVICE ==  action.getJobType()
                && ServiceType.REST == action.getServiceType()
                && ArtifactType.OSGI == action.getArtifactType()){
            if(project.getResources().size() == 0){
                throw new MojoFailureException("Build OSGi feature failed: Empty resource");
            }
            // The feature file is expected under the first resource directory, at
            // "feature/feature.xml".
            String featureFilePath = project.getResources().get(0).getDirectory() + "/feature/feature.xml";
            File featureFile = new File(featureFilePath);
            if(!featureFile.exists()){
                throw new MojoFailureException("Build OSGi feature failed: Cannot find feature file from project resources");
            }

            String groupPath = project.getGroupId().replace('.', '/');
            // `String.valueOf` yields "null" when the property is missing, and that text then
            // appears in the entry paths.
            String jobName = String.valueOf(project.getProperties().get("talend.job.name"));
            // For groupId org.example, job svc and version 0.1.0, the bundle path is
            // "repository/org/example/svc/0.1.0/svc-0.1.0.jar". The feature path below is
            // "repository/org/example/svc-feature/0.1.0/svc-feature-0.1.0.xml".
            String repositoryBundlePath = new StringBuilder()
                    .append("repository/")
                    .append(groupPath)
                    .append('/')
                    .append(jobName)
                    .append('/')
                    .append(project.getVersion())
                    .append('/')
                    .append(jobName)
                    .append('-')
                    .append(project.getVersion())
                    .append(".jar")
                    .toString();
            String repositoryFeaturePath = new StringBuilder()
                    .append("repository/")
                    .append(groupPath)
                    .append('/')
                    .append(jobName + "-feature")
                    .append('/')
                    .append(project.getVersion())
                    .append('/')
                    .append(jobName)
                    .append("-feature-")
                    .append(project.getVersion())
                    .append(".xml")
                    .toString();
            try {
                File karFile = File.createTempFile("job", ".kar");
                // Closing the zip stream at the end of this block writes the archive's central
                // directory, which must happen before `artifactFile` is switched to the KAR.
                try (ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(karFile)));
                        InputStream featureInput = new BufferedInputStream(new FileInputStream(featureFile));
                        InputStream artifactInput = new BufferedInputStream(new FileInputStream(artifactFile))) {
                    ZipEntry featureEntry = new ZipEntry(repositoryFeaturePath);
                    featureEntry.setSize(artifactFile.length());
                    featureEntry.setTime(artifactFile.lastModified());
                    output.putNextEntry(featureEntry);
                    copyStreams(featureInput, output);
                    ZipEntry bundleEntry = new ZipEntry(repositoryBundlePath);
                    bundleEntry.setSize(artifactFile.length());
                    bundleEntry.setTime(artifactFile.lastModified());
                    output.putNextEntry(bundleEntry);
                    copyStreams(artifactInput, output);
                    output.flush();
                }
                // From here on, the upload sends the KAR instead of the built bundle.
                artifactFile = karFile;
            } catch (IOException e) {
                throw new MojoExecutionException("Buildb OSGi feature failed: " + e.getMessage(), e);
            }
        }

        InventoryClient inventoryService = new InventoryClient(serviceUrl,  token);

        // The job version sets the first published version and forms part of the screenshot file
        // name.
        String jobVersion = project.getProperties().getProperty("talend.job.version");


        Version latestVersion = null;
        try{
            String latestActionVersion = inventoryService.getLatestActionVersion(action.getId(), action.getGroupId());
            getLog().info("The latest published version is: " + latestActionVersion);
            String publishVersion;
            // First publish: Jackson's `parseVersion` normalizes the job version, so "0.1" becomes
            // "0.1.0".
            if(latestActionVersion == null){
                publishVersion = VersionUtil.parseVersion(jobVersion, null, null).toString();
            }else{
                // Kept so that case 2 of the workspace selection can find the workspace holding
                // this version.
                latestVersion = VersionUtil.parseVersion(latestActionVersion, null, null);
                // Increments the last dot-separated number as text. For example, "0.1.3" becomes
                // "0.1.4" and "2.0.9" becomes "2.0.10". A non-numeric last part throws
                // `NumberFormatException`, which this catch does not handle.
                int idx = latestActionVersion.lastIndexOf('.') + 1;
                publishVersion = latestActionVersion.substring(0, idx) + (Integer.parseInt(latestActionVersion.substring(idx)) + 1);
            }
            getLog().info("Publish version: " + publishVersion);

            action.setVersion(publishVersion);

        } catch (InventoryException  e){
            throw new MojoExecutionException("Get the latest published version failed: " + e.getMessage(), e);
        }

        String workspaceId = null;
        try {
            // Only workspaces that the service reports as available for this id and group are
            // considered.
            Collection<Workspace> workspaces = inventoryService.getAvailableWorkspacesInfo(action.getId(), action.getGroupId());
            Workspace selectedWorkspace = null;
            // Case 1:  Select by environment & workspace name.
            if(workspace != null) {
                for(Workspace w : workspaces) {
                    if(environment.equals(w.getEnvironmentName()) && workspace.equals(w.getName())) {
                        selectedWorkspace = w;
                        break;
                    }
                }
                // the specified space information is not exist in available space info list.
                if(null == selectedWorkspace){
                    throw new MojoExecutionException("Specified space is not available for publish or not found!");
                }
            }
            // Case 2:  if don't specified space name, select the one matched the latest published version.
            else if(null != latestVersion) {
                for(Workspace w : workspaces) {
                    String latestActionVersion = w.getLastPublishedVersion();
                    if(null != latestActionVersion ) {
                        if(latestVersion.equals(VersionUtil.parseVersion(latestActionVersion, null, null))) {
                            selectedWorkspace = w;
                            break;
                        }
                    }
                }
            }
            // Case 3: if case 1,2 not selected space, select the first space
            if(null == selectedWorkspace) {
                selectedWorkspace = workspaces.stream().findFirst()
                        .orElseThrow(() -> new MojoExecutionException("No space is available for publish!"));
            }
            workspaceId = selectedWorkspace.getId();
            getLog().info("Environment: " + selectedWorkspace.getEnvironmentName() + "; space: " + selectedWorkspace.getName() + "; owner: " + selectedWorkspace.getOwner());

        } catch (InventoryException e) {
            throw new MojoExecutionException("get available spaces failed: " + e.getMessage(), e);
        }

        getLog().info("Publishing " + itemType + ": " + artifactLocation);
        getLog().info("UpdateFlow: " + updateFlow);
        getLog().info("JobScreenshot: " + jobScreenshot);
        byte[] screenshot = null;
        byte[] image = null;
        // Screenshots are read for every item type except services, which are included only when
        // built as microservices.
        if(!"services".equals(itemType) || ArtifactType.MICROSERVICE == action.getArtifactType()) {
            // Expected next to the item files as `<name>_<jobVersion>.screenshot`.
            Path screenshotPath = startingDir.resolve(action.getName() + "_" + jobVersion + ".screenshot");
            if(!screenshotPath.toFile().exists()) {
                getLog().info("Skipping screenshot processing due to the screenshot is not available.");
            } else {
                try (InputStream is = new BufferedInputStream(Files.newInputStream(screenshotPath))) {
                    Element el = db.parse(is).getDocumentElement();
                    // Two layouts are accepted. Either the root is itself a `ScreenshotsMap` whose
                    // value is the process image, or the root contains `ScreenshotsMap` children
                    // keyed "action" or "process". All values are Base64.
                    if ("talendfile:ScreenshotsMap".equals(el.getNodeName())) {
                        if (jobScreenshot) {
                            screenshot = Base64.getDecoder().decode(el.getAttribute("value"));
                        }
                    } else {
                        NodeList nl = el.getElementsByTagName("talendfile:ScreenshotsMap");
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element screenshotsMap = (Element) nl.item(i);
                            String key = screenshotsMap.getAttribute("key");
                            String value = screenshotsMap.getAttribute("value");
                            if (SCREENSHOT_ACTION.equals(key)) {
                                image = Base64.getDecoder().decode(value);
                            } else if (jobScreenshot && SCREENSHOT_PROCESS.equals(key)) {
                                screenshot = Base64.getDecoder().decode(value.getBytes());
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new MojoExecutionException("Screenshot processing failed: " + e.getMessage(), e);
                }
            }
        }

        inventoryService.setAcceleratePublish(accelerate);
        try (InputStream actionArtifact = new FileInputStream(artifactFile)) {
            // A missing screenshot or image is passed as null rather than as an empty stream.
            String url = inventoryService.publishAction(action, actionArtifact, screenshot != null ? new ByteArrayInputStream(screenshot) : null, image != null?  new ByteArrayInputStream(image): null, workspaceId, updateFlow);
            getLog().info(itemType + " url: " + URI.create(serviceUrl).resolve(url));
        } catch (Exception e) {
            // An error whose message starts with "Conflict" is treated as an existing task of the
            // same name; it is logged and the build continues.
            if (null != e.getMessage() && e.getMessage().startsWith("Conflict")) {
                getLog().info("Task name " + action.getName() + " already exists in space, Ignore.");
            } else {
                throw new MojoExecutionException("Publish failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Copies until end of stream, writing only the bytes read on each pass. Neither stream is
     * closed here, because the caller owns both.
     */
    public static void copyStreams(InputStream is, OutputStream os) throws IOException {
        byte[] bytearray = new byte[COPY_BUF_SIZE];
        int len = 0;
        while((len = is.read(bytearray)) != -1)  {
            os.write(bytearray, 0, len);
        }
    }

    /**
     * Builds the `Artifact` from Maven properties, the job's .properties XML, its .item XML and
     * the contexts packaged inside `artifactFile`. The job type comes from `itemType` and the
     * build type. The shared parser `db` must already exist.
     */
    private Artifact getAction(Properties properties, Path startingDir, String itemType, File artifactFile) throws MojoExecutionException {
        Artifact action = new Artifact();
        String jobName = properties.getProperty("talend.job.name");
        action.setName(jobName);
        String buildType = null;
        String artifactId = null;
        // The folder prefix is joined to the file name without a separator, so a non-empty value
        // must end with one.
        String folder = properties.getProperty("talend.job.skip.folder.path", "");
        String jobVersion = properties.getProperty("talend.job.version");
        String fileName = jobName + "_" + jobVersion;
        Path propertiesPath = startingDir.resolve(folder + fileName + ".properties");
        try (InputStream is = new BufferedInputStream(Files.newInputStream(propertiesPath))) {
            Element el = db.parse(is).getDocumentElement();
            NodeList nl = el.getElementsByTagName("TalendProperties:Property");
            // Only the first Property element supplies the description and the additional
            // properties.
            if (nl.getLength() > 0) {
                Element property = (Element)nl.item(0);
                action.setDescription(property.getAttribute("description"));
                NodeList nlAdditional = property.getElementsByTagName("additionalProperties");
                for (int i = 0; i < nlAdditional.getLength(); i++) {
                    Element additionalProperties = (Element)nlAdditional.item(i);
                    String key = additionalProperties.getAttribute("key");
                    String value = additionalProperties.getAttribute("value");
                    if(METADATA.equals(key)) {
                        action.setMetadata(new ObjectMapper().readerFor(Metadata.class).readValue(value));
                    } else if (ICON.equals(key)) {
                        action.setIcon(value);
                    } else if(ACTION_TITLE.equals(key)) {
                        action.setTitle(value);
                    } else if(ARTIFACT_ID.equals(key)) {
                        artifactId = value;
                    } else if(BUILD_TYPE.equals(key)) {
                        buildType = value;
                    }
                }
            }
        } catch (Exception e) {
            throw new MojoExecutionException("Properties processing failed: " + e.getMessage(), e);
        }

        // extract information from the build .properties file
        action.setId(artifactId != null? artifactId : properties.getProperty("talend.job.name"));
        action.setOrigin(Origin.STANDALONE);
        action.setStudioVersion(properties.getProperty("talend.product.version"));
        // For example, product version "8.0.1" becomes the marketplace product "(ci_8.0.1)".
        action.setMarketplaceProduct("(ci_" + properties.getProperty("talend.product.version") + ")");
        final String lineageProperty = properties.getProperty("talend.lineage.support", "false");
        action.setAdditionalProperty("lineage.support", lineageProperty);
        // Add monthly version information:
        action.setAdditionalProperty("monthlyVersion", properties.getProperty("talend.monthly.version", ""));

        // A missing tag, or one that is only whitespace, adds nothing.
        if( properties.getProperty(TALEND_JOB_AI_TAG) != null &&  properties.getProperty(TALEND_JOB_AI_TAG).trim().length()> 0){
            getLog().info("Job is AI enhanced, ai_tag: " + properties.getProperty(TALEND_JOB_AI_TAG));
            action.setAdditionalProperty("ai_tag", properties.getProperty(TALEND_JOB_AI_TAG));

        }

        Path itemPath = startingDir.resolve(folder + fileName + ".item");

        try (InputStream is = new BufferedInputStream(Files.newInputStream(itemPath))) {
            Element el = db.parse(is).getDocumentElement();
            String defaultContext = el.getAttribute("defaultContext");
            Contexts contexts = new Contexts();
            NodeList nl = el.getElementsByTagName("context");
            // A service item takes its contexts from the process job that implements it, when one
            // is found; otherwise the contexts and default of the service item itself are kept.
            if ("services".equals(itemType)) {
                String serviceOperationName = null;
                String servicePortName = null;
                NodeList so = el.getElementsByTagName("Services:ServiceOperation");
                if (so != null && so.getLength() != 0) {
                    Node nameNode = so.item(0).getAttributes().getNamedItem("name");
                    if (nameNode != null) {
                        serviceOperationName = nameNode.getNodeValue();
                    }
                }
                NodeList sp = el.getElementsByTagName("Services:ServicePort");
                if (sp != null && sp.getLength() != 0) {
                    Node nameNode = sp.item(0).getAttributes().getNamedItem("name");
                    if (nameNode != null) {
                        servicePortName = nameNode.getNodeValue();
                    }
                }

                if(serviceOperationName != null && servicePortName != null) {
                    // For example, port "CustomerPort", operation "getCustomer" and version "0.1"
                    // give "CustomerPort_getCustomer_0.1.item". The name is matched
                    // case-insensitively at any depth under the sibling "process" directory.
                    String jobItemName = servicePortName + "_" + serviceOperationName + "_" + jobVersion + ".item";
                    Path jobsDir = startingDir.getParent().resolve("process");
                    Path job;
                    try (Stream<Path> found = Files.find(jobsDir, Integer.MAX_VALUE, (filePath, fileAttr) -> filePath.getFileName().toString().equalsIgnoreCase(jobItemName))) {
                        job = found.findAny().orElse(null);
                    }
                    if (job != null) {
                        try (InputStream jis = new BufferedInputStream(Files.newInputStream(job))) {
                            Element jel = db.parse(jis).getDocumentElement();
                            defaultContext = jel.getAttribute("defaultContext");
                            nl = jel.getElementsByTagName("context");
                        }
                    }
                }
            }

            getLog().info("DefaultContext: " + defaultContext);
            for (int i = 0; i < nl.getLength(); i++) {
                Element context = (Element)nl.item(i);
                String contextName = context.getAttribute("name");
                // Every context goes into the contexts map keyed by its name. The default
                // context's list also becomes the config, so config and default context share one
                // list object.
                boolean isDefault = defaultContext.equals(contextName);
                Context contextModel = new Context();
                contextModel.setDefault(isDefault);
                // Reopens the artifact once per context; missing values simply leave resource
                // parameters blank.
                Properties generatedContext = loadGeneratedContext(properties, artifactFile, contextName);
                List<org.talend.ipaas.model.metadata.artifact.Parameter> parameters = getParameters(context, generatedContext);
                if (isDefault) {
                    action.setConfig(parameters);
                }
                contextModel.setParameters(parameters);
                contexts.getAdditionalProperties().put(contextName, contextModel);
            }
            action.setContexts(contexts);
        } catch (Exception e) {
            throw new MojoExecutionException("Item processing failed: " + e.getMessage(), e);
        }

        // The job type comes from the item type. For "process", the build type further selects
        // REST OSGi, REST microservice or standard. Any other item type fails the build.
        if ("process".equals(itemType)) {
            if ("OSGI".equals(buildType)) {
                action.setJobType(JobType.DATA_SERVICE);
                action.setServiceType(ServiceType.REST);
                action.setArtifactType(ArtifactType.OSGI);
            } else if (REST_STANDALONE_MS.equals(buildType)) {
                action.setJobType(JobType.DATA_SERVICE);
                action.setServiceType(ServiceType.REST);
                action.setArtifactType(ArtifactType.MICROSERVICE);
                action.getAdditionalProperties().put(MICROSERVICE_TYPE, buildType);
            } else {
                action.setJobType(JobType.STANDARD);
            }
        } else if ("process_mr".equals(itemType)) {
            action.setJobType(JobType.BIG_DATA_BATCH);
        } else if ("process_storm".equals(itemType)) {
            action.setJobType(JobType.BIG_DATA_STREAMING);
        }else if ("routes".equals(itemType)) {
            action.setJobType(JobType.ROUTE);
            if (ROUTE_STANDALONE_MICROSERVICE.equals(buildType)) {
                action.getAdditionalProperties().put(MICROSERVICE_TYPE, buildType);
                action.setArtifactType(ArtifactType.MICROSERVICE);
            } else {
                action.setArtifactType(ArtifactType.OSGI);
            }
        } else if ("services".equals(itemType)) {
            action.setJobType(JobType.DATA_SERVICE);
            action.setServiceType(ServiceType.SOAP);
            // SOAP detection ignores case, but the stored type is always the constant's spelling.
            if (isSoapStandaloneMicroservice(buildType)) {
                action.setArtifactType(ArtifactType.MICROSERVICE);
                action.getAdditionalProperties().put(MICROSERVICE_TYPE, SOAP_STANDALONE_MS);
            } else {
                action.setArtifactType(ArtifactType.OSGI);
            }
        } else {
            throw new MojoExecutionException("Properties processing failed: unsupported artifact type " + itemType);
        }

        // Has to run after contexts, config and job type are set, because it inspects and mutates
        // all three.
        handleAdditionalParameters(action);

        // The presence of the "job.compliance" user property forces "17" whatever its value;
        // otherwise the "compliance" project property is used.
        String compliance = session.getUserProperties().containsKey("job.compliance") ?
                "17" :
                properties.getProperty("compliance");

        // A session user property overrides the project's "add-opens". `Boolean.valueOf` below
        // turns null or anything other than "true" (in any case) into false.
        final String addOpens =
                session.getUserProperties().containsKey("studio.allow.java.internal.access") ?
                        session.getUserProperties().getProperty("studio.allow.java.internal.access") :
                        properties.getProperty("add-opens");

        Java javaInfo = new Java();
        javaInfo.setCompliance(compliance);
        javaInfo.setAddOpens(Boolean.valueOf(addOpens));
        action.setJava(javaInfo);

        getLog().info("JobType: " + action.getJobType());

        Commit commit = new Commit();
        commit.setAuthor(properties.getProperty("talend.job.git.author"));
        commit.setId(properties.getProperty("talend.job.git.commit.id"));
        String gitCommitDate = properties.getProperty("talend.job.git.commit.date");
        // The date is epoch milliseconds as text; a non-numeric value throws
        // `NumberFormatException` out of this method.
        if(null != gitCommitDate && !gitCommitDate.isEmpty()) {
            commit.setDate(new Date(Long.parseLong(gitCommitDate)));
        }
        Repository repository = new Repository();
        repository.setProject(properties.getProperty("talend.project.name"));
        String branchName = properties.getProperty("talend.project.branch.name");
        // Drops the 9-character "branches/" prefix, so "branches/dev" becomes "dev".
        if(null != branchName && !branchName.isEmpty() && branchName.startsWith("branches/")) {
            branchName = branchName.substring(9);
        }
        repository.setBranch(branchName);
        repository.setCommit(commit);
        action.setRepository(repository);
        getLog().info("Git author: " + commit.getAuthor() + ", Id: " + commit.getId() + ", Date: " + commit.getDate()+ ", Project: " + repository.getProject() + ", Branch: " + repository.getBranch());
        return action;
    }

    /**
     * Only data services and routes get the extra parameters. They are added to the config and to
     * every context's parameter list where the name is missing. Because config and the default
     * context share one list, the second pass finds the parameter already there.
     */
    private void handleAdditionalParameters(final Artifact action) {
        if (action == null || !(JobType.DATA_SERVICE.equals(action.getJobType()) || JobType.ROUTE.equals(action.getJobType()))) {
            return;
        }
        final List<org.talend.ipaas.model.metadata.artifact.Parameter> additionalParameters = initAdditionalParameters();
        if (action.getConfig() != null && !action.getConfig().isEmpty()) {
            handleAdditionalParameters(action.getConfig(), additionalParameters);
        }
        if (action.getContexts() != null && action.getContexts().getAdditionalProperties() != null) {
            for (final Object object : action.getContexts().getAdditionalProperties().values()) {
                // Context values are stored as `Object`, so each one is type-checked before use.
                if (object instanceof Context context) {
                    if (context.getParameters() != null) {
                        handleAdditionalParameters(context.getParameters(), additionalParameters);
                    }
                }
            }
        }
    }

    /**
     * Builds a new list on each call, but its single `Parameter` instance is then appended to
     * every list that lacks it. A change to one such list entry is therefore seen through all of
     * them.
     */
    private List<org.talend.ipaas.model.metadata.artifact.Parameter> initAdditionalParameters() {
        final List<org.talend.ipaas.model.metadata.artifact.Parameter> additionalParameters = new ArrayList<>();
        final org.talend.ipaas.model.metadata.artifact.Parameter metricPath = new org.talend.ipaas.model.metadata.artifact.Parameter();
        metricPath.setName(METRIC_PATH);
        metricPath.setRequired(false);
        // Always typed as String.
        metricPath.setType(String.class.getSimpleName());
        metricPath.setValue("");
        metricPath.setDescription("Path for retrieving service or route endpoint metrics");
        additionalParameters.add(metricPath);
        return additionalParameters;
    }

    /**
     * Matches by name only, and mutates `parameters` in place, which requires a modifiable list
     * such as the `ArrayList` from `getParameters`. A null list is ignored.
     */
    private void handleAdditionalParameters(final List<org.talend.ipaas.model.metadata.artifact.Parameter> parameters, final List<org.talend.ipaas.model.metadata.artifact.Parameter> additionalParameters) {
        if (parameters != null) {
            for (org.talend.ipaas.model.metadata.artifact.Parameter additionalParameter : additionalParameters) {
                if (parameters.stream().noneMatch(p -> additionalParameter.getName().equals(p.getName()))) {
                    parameters.add(additionalParameter);
                }
            }
        }
    }

    /**
     * Converts each `contextParameter` element into a `Parameter`. Values are chosen by type and
     * name, so passwords and sensitive resources or connections are published blank.
     */
    private static List<org.talend.ipaas.model.metadata.artifact.Parameter> getParameters(Element context, Properties generatedContext) {
        List<org.talend.ipaas.model.metadata.artifact.Parameter> parameters = new ArrayList<>();

        NodeList nl = context.getElementsByTagName("contextParameter");
        for (int i = 0; i < nl.getLength(); i++) {
            Element el = (Element)nl.item(i);
            String name = el.getAttribute("name");
            // Skip connection parameters without a further '_' after the prefix.
            if(name.startsWith(CONNECTION_PARAMETER) && name.indexOf('_', CONNECTION_PARAMETER.length()) == -1) {
                continue;
            }
            org.talend.ipaas.model.metadata.artifact.Parameter item = new org.talend.ipaas.model.metadata.artifact.Parameter();
            item.setName(name);
            // Required only when `promptNeeded` is "true" (in any case). The generated type below
            // is marked nullable exactly when the parameter is not required.
            item.setRequired(Boolean.valueOf(el.getAttribute("promptNeeded")));
            item.setType(ContextParameterJavaTypeManager.getTypeToGenerate(el.getAttribute("type"), !item.getRequired()));
            JavaType type = ContextParameterJavaTypeManager.getJavaTypeFromId(el.getAttribute("type"));

            // Resource parameters take their value from the context packaged in the artifact, or
            // "" when absent. Password and sensitive names are blanked. Everything else keeps the
            // value from the item XML.
            if(JavaTypesManager.RESOURCE.equals(type)) {
                Object generatedParam = generatedContext.get(name);
                if(generatedParam != null) {
                    item.setValue(generatedParam.toString());
                } else {
                    item.setValue("");
                }
            } else if(JavaTypesManager.PASSWORD.equals(type) || isSecureSensitiveParam(name)) {
                item.setValue("");
            } else {
                item.setValue(el.getAttribute("value"));
            }
            item.setDescription(el.getAttribute("comment"));
            parameters.add(item);
        }
        return parameters;
    }

    /**
     * Reads the same .properties file as `getAction`, but returns the first build-type entry found
     * anywhere in the document, or null when there is none. Any read or parse error aborts the
     * build.
     */
    private String resolveBuildType(Properties properties, Path startingDir) throws MojoExecutionException {
        String jobName = properties.getProperty("talend.job.name");
        String jobVersion = properties.getProperty("talend.job.version");
        String folder = properties.getProperty("talend.job.skip.folder.path", "");
        Path propertiesPath = startingDir.resolve(folder + jobName + "_" + jobVersion + ".properties");
        try (InputStream is = new BufferedInputStream(Files.newInputStream(propertiesPath))) {
            Element el = db.parse(is).getDocumentElement();
            NodeList nlAdditional = el.getElementsByTagName("additionalProperties");
            for (int i = 0; i < nlAdditional.getLength(); i++) {
                Element additionalProperties = (Element)nlAdditional.item(i);
                String key = additionalProperties.getAttribute("key");
                if(BUILD_TYPE.equals(key)) {
                    return additionalProperties.getAttribute("value");
                }
            }
        } catch (Exception e) {
            throw new MojoExecutionException("Properties processing failed: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Tries the candidate extensions in order, and the first existing `<finalName><ext>` in the
     * build directory wins.
     */
    private File resolveArtifactFile(MavenProject project, String buildType) throws MojoFailureException {
        String targetFolder = project.getBuild().getDirectory();
        String finalName = project.getProperties().getProperty("talend.job.finalName");

        List<String> candidateExtensions = getCandidateArtifactExtensions(project.getPackaging(), buildType);
        for (String ext : candidateExtensions) {
            File candidate = new File(targetFolder, finalName + ext);
            if (candidate.exists()) {
                getLog().info("Resolved artifact package: " + candidate.getName());
                return candidate;
            }
        }

        throw new MojoFailureException("Artifact [" + finalName + "] does not exist with any supported extension "
                + candidateExtensions + " in " + targetFolder + "!");
    }

    /**
     * A SOAP standalone microservice tries ".zip" then ".jar", whatever its packaging. Otherwise
     * "pom" packaging maps to ".kar", "bundle" to ".jar", and anything else to ".zip".
     */
    private List<String> getCandidateArtifactExtensions(String packaging, String buildType) {
        if (isSoapStandaloneMicroservice(buildType)) {
            return Arrays.asList(".zip", ".jar");
        }

        if ("pom".equals(packaging)) {
            return Collections.singletonList(".kar");
        }

        if ("bundle".equals(packaging)) {
            return Collections.singletonList(".jar");
        }

        // Default behavior for other job/service/route packaging
        return Collections.singletonList(".zip");
    }

    private boolean isSoapStandaloneMicroservice(String buildType) {
        return SOAP_STANDALONE_MS.equalsIgnoreCase(buildType);
    }

    /**
     * Reads `<jobName>/<jobPath>/<finalName>/contexts/<context>.properties` from the artifact as
     * UTF-8. A missing entry or any error yields empty properties, and errors are logged at info
     * level rather than thrown.
     */
    private Properties loadGeneratedContext(Properties properties, File artifactFile, String contextName) {
        Properties contextParams = new Properties();

        String contextFilePath = properties.getProperty("talend.job.name") + '/' +
                properties.getProperty("talend.job.path") + '/' +
                properties.getProperty("talend.job.finalName") + "/contexts/" +
                contextName +
                ".properties";

        try (ZipFile zipFile = new ZipFile(artifactFile)) {
            ZipEntry zipEntry = zipFile.getEntry(contextFilePath);

            if (zipEntry != null) {
                try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    contextParams.load(reader);
                }
            }
        } catch (Exception ex) {
            getLog().info("Can't load context from artifact file", ex);
        }

        return contextParams;
    }

    /**
     * Returns true as soon as any pattern matches the whole name, so the set's iteration order
     * does not change the result.
     */
    public static boolean isSecureSensitiveParam(String name) {
        for (String regexp : SECURE_SENSITIVE_CONTEXT_NAMES_EXP) {
            if (name.matches(regexp)) {
                return true;
            }
        }
        return false;
    }
}
