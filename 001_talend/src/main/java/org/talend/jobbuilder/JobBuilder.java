package org.talend.jobbuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;
import org.talend.ci.util.HttpUtils;
import org.talend.ci.util.Utils;
import org.talend.commandline.client.CommandLineJavaClient;
import org.talend.commandline.client.command.IJavaCommand;
import org.talend.jobbuilder.model.TalendProject;
import org.talend.utils.io.FilesUtils;

/**
 * Base of the goals that install the commandline and drive it, by a script that a child JVM runs
 * or through the commandline server.
 */
public abstract class JobBuilder extends AbstractMojo {

    /**
     * The "install.", "studio." and "talend." user properties that the builder consumes itself, so
     * they are not passed on to the commandline.
     */
    static final Set<String> EXCLUDE_PROPERTIES = Set.of("talend.studio.p2.base", "talend.studio.p2.update",
            "studio.encryption.keys.file", "studio.forceMavenOnline");

    /**
     * Lives in the workspace; prepareLocalExcution deletes it and generateScriptAndRun rewrites
     * it.
     */
    static final String SCRIPT_FILE = "commandline-script.txt";

    /**
     * Written into the workspace by setConfigToCommandline.
     */
    static final String CI_SETTING_FILE = "ci-setting.properties";

    /**
     * Order matters: index 0 is the URL, and setupComponentNexusProperties writes anything only
     * when it is set.
     */
    private static final String[] COMPONENTS_NEXUS_PROPERTIES = { "components.nexus.url", "components.nexus.repository",
            "components.nexus.repository.snapshot", "components.nexus.user", "components.nexus.pass" };

    @Parameter(defaultValue = "${session}", readonly = true)
    public MavenSession session;

    /**
     * Where the commandline is installed.
     */
    @Parameter(property = "product.path", defaultValue = "${user.home}/.commandline/product")
    protected String productPath;

    /**
     * Where the p2 installer is laid out.
     */
    @Parameter(property = "p2Installer.path", defaultValue = "${user.home}/.commandline/p2installer")
    protected String p2InstallerPath;

    /**
     * The update site: a local folder or an http(s) URL.
     */
    @Parameter(property = "talend.studio.p2.base")
    protected String p2Origin;

    /**
     * Older name of the update site, used when talend.studio.p2.base is blank.
     */
    @Parameter(property = "updatesite.path")
    protected String updatesitePath;

    /**
     * The update site in force, set by installCommandline.
     */
    protected String liteP2Origin;

    /**
     * Comma-separated patch or update sites (folder, zip or URL), each with a patch.properties.
     */
    @Parameter(property = "talend.studio.p2.update")
    public String p2Update;

    @Parameter(property = "installer.clean", defaultValue = "false")
    protected boolean installerClean;

    @Parameter(property = "target.os")
    protected String targetOs;

    @Parameter(property = "license.path")
    protected String licensePath;

    @Parameter(property = "license.remote.user")
    protected String licenseUser;

    @Parameter(property = "license.remote.password")
    protected String licensePassword;

    /**
     * "local" runs a script in a child JVM, "server" sends the commands to a commandline server.
     */
    @Parameter(property = "generation.type", defaultValue = "local")
    protected String generationType;

    @Parameter(property = "commandline.host", defaultValue = "localhost")
    protected String commandlineHost;

    @Parameter(property = "commandline.port", defaultValue = "8002")
    protected int commandlinePort;

    @Parameter(property = "commandline.user")
    protected String commandlineUser;

    /**
     * Extra JVM arguments of the commandline, separated by spaces; double-quoted groups stay whole.
     */
    @Parameter(property = "jvm.arguments")
    protected String jvmArguments;

    /**
     * Starts the commandline suspended, waiting for a debugger.
     */
    @Parameter(property = "commandline.debug", defaultValue = "false")
    protected boolean debug;

    /**
     * Options file of the commandline's Eclipse debug mode.
     */
    @Parameter(property = "eclipse.debug")
    protected String eclipseDebug;

    @Parameter(property = "eclipse.keyring")
    protected String keyRingPath;

    @Parameter(property = "eclipse.password")
    protected String masterKeyPath;

    @Parameter(property = "proxy.enableSystemProxyByDefault", defaultValue = "false")
    protected boolean defaultEnableSystemProxy;

    /**
     * Passes the proxy system properties of this Maven JVM on to the commandline.
     */
    @Parameter(property = "proxy.useFromMvnCmd", defaultValue = "true")
    protected boolean useProxyFromMvnCmd;

    /**
     * May be null; decrypt then returns the value unchanged.
     */
    @Component
    private SettingsDecrypter settingsDecrypter;

    protected String launcherPath;

    /**
     * The script, the settings file and the project backups all resolve against this, so it must
     * be set before those methods run.
     */
    protected String commandlineWorkspace;

    /**
     * backupProjectFile walks this list; an empty list gives an empty backup map.
     */
    protected List<TalendProject> talendProjectList = new ArrayList<>();

    /**
     * Null until getPreparedPatchesMap first runs; later changes to p2Update are not seen.
     */
    private Map<String, String> preparedPatchesMap;

    protected void installCommandline() throws MojoFailureException, MojoExecutionException {
        // talend.studio.p2.base wins when not blank; with both blank the origin is null or blank.
        liteP2Origin = StringUtils.isNotBlank(p2Origin) ? p2Origin : updatesitePath;
        // the director runs in p2InstallerPath, so both paths must not be relative
        productPath = new File(productPath).getAbsolutePath();
        p2InstallerPath = new File(p2InstallerPath).getAbsolutePath();
        new RunInstall(this).run();
    }

    /**
     * Does nothing by default.
     */
    protected void initializeProjectList() throws MojoExecutionException {
    }

    /**
     * Does nothing by default.
     */
    protected void checkCompatiable() throws MojoFailureException, MojoExecutionException {
    }

    /**
     * A String starting with "http" is downloaded, another String is a local file, a URL is
     * copied from its stream.
     */
    protected void transferFile(Object source, File target, String[] userAndPwd) throws MojoFailureException {
        getLog().debug("Transfer from: " + source + " to: " + target.getAbsolutePath());
        try {
            if (source instanceof String path) {
                // The "http" prefix covers https too.
                if (path.startsWith("http")) {
                    HttpUtils.download(path, target, Utils.getBasicAuthCredentials(path, userAndPwd, getLog()), getLog());
                } else {
                    FilesUtils.copyFile(new File(path), target);
                }
            } else if (source instanceof URL url) {
                FilesUtils.copyFile(url.openStream(), target);
            }
        } catch (IOException e) {
            throw new MojoFailureException("Transfer " + source + " failed", e);
        }
    }

    /**
     * User and decrypted password of the Maven settings server whose id is the URL (with or
     * without its trailing '/'), else null.
     */
    public String[] getP2UserAndPwd(String url) {
        // Without settings there are no credentials.
        if (url == null || session.getSettings() == null) {
            return null;
        }
        Server server = session.getSettings().getServer(url);
        if (server == null) {
            server = session.getSettings().getServer(StringUtils.stripEnd(url, "/"));
        }
        if (server == null) {
            return null;
        }
        // The server id is the key the password is decrypted with; the user may be null.
        return new String[] { server.getUsername(), decrypt(server.getId(), server.getPassword()) };
    }

    /**
     * Decrypts a "{...}" value with Maven's settings security; a plain value comes back unchanged.
     */
    protected String decrypt(String key, String value) {
        if (value == null || settingsDecrypter == null) {
            return value;
        }
        // The value is wrapped in a throwaway Server because the decrypter takes a server request.
        Server server = new Server();
        server.setId(key);
        server.setPassword(value);
        SettingsDecryptionResult result = settingsDecrypter.decrypt(new DefaultSettingsDecryptionRequest(server));
        // Problems are only logged; the password is whatever the decrypter returns.
        result.getProblems().forEach(problem -> getLog().warn(problem.getMessage()));
        return result.getServer().getPassword();
    }

    /**
     * The product.version of each patch site's patch.properties, mapped to that site; a zip site
     * is unpacked into a folder of its own, which stands for it. Sites without a product.version
     * are left out.
     */
    protected Map<String, String> getPreparedPatchesMap() throws IOException {
        if (preparedPatchesMap == null) {
            // Keeps the order of p2Update. Two sites with the same product.version keep the first
            // one's position, with the later site as the value.
            Map<String, String> patches = new LinkedHashMap<>();
            // Empty entries are dropped, and a null p2Update gives an empty map.
            for (String site : StringUtils.split(StringUtils.defaultString(p2Update), ",")) {
                site = site.trim();
                Properties properties = new Properties();
                if (site.startsWith("http")) {
                    String url = StringUtils.stripEnd(site, "/") + "/patch.properties";
                    // Credentials are looked up by the site, not by the patch.properties URL.
                    String credentials = Utils.getBasicAuthCredentials(site, getP2UserAndPwd(site), getLog());
                    try (InputStream in = HttpUtils.openStream(url, credentials, getLog())) {
                        properties.load(in);
                    }
                } else {
                    // Each call unpacks a zip into a new temporary folder. A path that does not
                    // exist is read as a folder, and its missing patch.properties throws.
                    if (new File(site).isFile()) {
                        // the installer and the commandline take a site as a folder or URL
                        String folder = Files.createTempDirectory("patchsite").toString();
                        FilesUtils.unzip(site, folder);
                        site = folder;
                    }
                    try (Reader reader = new FileReader(new File(site, "patch.properties"))) {
                        properties.load(reader);
                    }
                }
                // A blank version only warns; the site is not passed on.
                String version = properties.getProperty("product.version");
                if (StringUtils.isBlank(version)) {
                    getLog().warn("No product.version in the patch.properties of " + site);
                } else {
                    patches.put(version, site);
                }
            }
            preparedPatchesMap = patches;
        }
        return preparedPatchesMap;
    }

    /**
     * Only the first entry, trimmed and as given: a zip stays a zip here. Null when there is none.
     */
    protected String getOneP2UpdateUrl() {
        String[] sites = StringUtils.split(StringUtils.defaultString(p2Update), ",");
        return sites.length == 0 ? null : sites[0].trim();
    }

    /**
     * Writes the components.nexus.* user properties into the commandline's config.ini when a
     * Nexus URL is given.
     */
    protected void setupComponentNexusProperties() throws MojoExecutionException {
        Properties userProperties = session.getUserProperties();
        if (StringUtils.isBlank(userProperties.getProperty(COMPONENTS_NEXUS_PROPERTIES[0]))) {
            return;
        }
        getLog().info("Setup Component Nexus properties...");
        File configIniFile = new File(productPath, "configuration/config.ini");
        Properties properties = new Properties();
        try {
            // Existing config.ini entries are kept. The configuration folder must already exist,
            // or writing fails.
            if (configIniFile.exists()) {
                try (Reader reader = new FileReader(configIniFile)) {
                    properties.load(reader);
                }
            }
            for (String key : COMPONENTS_NEXUS_PROPERTIES) {
                // Only the keys given are overwritten; the others keep their config.ini value.
                if (userProperties.getProperty(key) != null) {
                    properties.setProperty(key, userProperties.getProperty(key));
                }
            }
            try (Writer writer = new FileWriter(configIniFile)) {
                // store rewrites the whole file, so comments and key order of the old file are not
                // kept.
                properties.store(writer, "Update by Commandline installer");
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to set up the Component Nexus properties", e);
        }
    }

    /**
     * Passes the patch sites, as URIs, to the commandline.
     */
    protected void appendLiteP2Patch(List<String> commandList) throws MojoFailureException {
        try {
            // Local folders, including unpacked zips, become file: URIs; URLs pass unchanged.
            List<String> sites = getPreparedPatchesMap().values().stream().map(Utils::formatUriStr).toList();
            if (!sites.isEmpty()) {
                commandList.add("-Dtalend.studio.p2.update=" + String.join(",", sites));
            }
        } catch (IOException e) {
            throw new MojoFailureException("Failed to read the patch sites.", e);
        }
    }

    /**
     * Passes the Maven local repository to the commandline.
     */
    protected void appendMavenRepo(List<String> commandList) {
        commandList.add("-Dmaven.repo.local=" + session.getLocalRepository().getBasedir());
    }

    /**
     * Writes the builder's settings for the commandline into the workspace.
     */
    protected void setConfigToCommandline() throws IOException {
        Properties settings = new Properties();
        // Made absolute here too, so the value holds whether or not installCommandline ran first.
        settings.setProperty("product.path", new File(productPath).getAbsolutePath());
        // generationType must not be null: Properties rejects null values.
        settings.setProperty("generation.type", generationType);
        if (commandlineUser != null) {
            settings.setProperty("commandline.user", commandlineUser);
        }
        // The workspace folder must exist, or the writer fails.
        try (Writer writer = new FileWriter(new File(commandlineWorkspace, CI_SETTING_FILE))) {
            settings.store(writer, "Settings of the commandline builder");
        }
    }

    /**
     * Makes sure the workspace exists and drops the script of an earlier run.
     */
    protected void prepareLocalExcution() throws MojoExecutionException {
        try {
            Files.createDirectories(new File(commandlineWorkspace).toPath());
            Files.deleteIfExists(new File(commandlineWorkspace, SCRIPT_FILE).toPath());
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to prepare the workspace " + commandlineWorkspace, e);
        }
    }

    /**
     * Writes one line per command to a script file in the workspace and has the commandline run it.
     */
    protected void generateScriptAndRun(List<IJavaCommand> commands) throws MojoFailureException, MojoExecutionException {
        File scriptFile = new File(commandlineWorkspace, SCRIPT_FILE);
        try {
            // One line per command, in list order. The file is replaced and written as UTF-8.
            Files.write(scriptFile.toPath(), commands.stream().map(IJavaCommand::writeToString).toList());
        } catch (IOException e) {
            throw new MojoFailureException("Failed to write the commandline script.", e);
        }
        // Runs only after the whole script is written.
        new RunScript(this, scriptFile).run();
    }

    /**
     * Runs the command on the commandline server; a failure ends the goal.
     */
    protected void addCommandAndCheck(CommandLineJavaClient client, IJavaCommand command) throws MojoExecutionException {
        try {
            client.execute(command);
        } catch (IOException e) {
            // Only an IOException is wrapped; the message carries the command text.
            throw new MojoExecutionException("Command failed: " + command.writeToString() + " : " + e.getMessage(), e);
        }
    }

    /**
     * Copies the talend.project file of each project aside; the map goes from each file to its copy.
     */
    protected Map<File, File> backupProjectFile() throws MojoExecutionException {
        Map<File, File> backupFilesMap = new HashMap<>();
        try {
            for (TalendProject project : talendProjectList) {
                // Each project's folder in the workspace is named after the project.
                File projectFile = new File(new File(commandlineWorkspace, project.getName()), "talend.project");
                // A new temporary file per project; restoreProjectFile deletes them.
                File backupFile = File.createTempFile("talend", ".project");
                FilesUtils.copyFile(projectFile, backupFile);
                backupFilesMap.put(projectFile, backupFile);
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to back up the project files.", e);
        }
        return backupFilesMap;
    }

    protected void restoreProjectFile(Map<File, File> backupFilesMap) throws MojoExecutionException {
        try {
            for (Map.Entry<File, File> entry : backupFilesMap.entrySet()) {
                // Copy back before deleting the backup. A failure stops the loop, leaving later
                // files unrestored and their backups in place.
                FilesUtils.copyFile(entry.getValue(), entry.getKey());
                Files.delete(entry.getValue().toPath());
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to restore the project files.", e);
        }
    }
}
