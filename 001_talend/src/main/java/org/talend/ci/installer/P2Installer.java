/*
 * Installs and configures a command-line product from an Eclipse p2 update site as one fixed
 * sequence of steps inside a Maven build. installCommandline first places the p2 installer's own
 * plugin jars and configuration, then runs the p2 director in a child JVM to install into the
 * product folder. It then writes the product's config.ini and bundles.info, optionally adds
 * component repository settings, and fetches the .eclipseproduct file, the license and the
 * patches. Most steps skip themselves when their output file already exists, unless forceUpdate is
 * set. Every source may be an http(s) URL, a local path or a classpath resource, and all copying
 * goes through transferFile.
 */
package org.talend.ci.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.talend.jobbuilder.model.BundleInfo;
import org.talend.jobbuilder.model.EPlatform;
import org.talend.utils.io.FilesUtils;

/**
 * Holds the session settings read once in the constructor; installCommandline is the public entry
 * point and runs the private steps in the order they depend on.
 */
public class P2Installer {

    private String p2InstallerPath;

    private String productPath;

    private String updatesite;

    private String licensePath;

    private String licenseUser;

    private String licensePassword;

    private String patchUser;

    private String patchPassword;

    /**
     * Each entry is either an http(s) URL or a local file path to a patch archive.
     */
    private String[] patchPath;

    private String compNexusUrl;

    private String compNexusRepository;

    private String compNexusSnapshotRepository;

    private String compNexusUser;

    private String compNexusPassword;

    /**
     * When false, every step whose marker file already exists is skipped; when true, most steps
     * redo their work.
     */
    private boolean forceUpdate;

    /**
     * True when updatesite starts with "http", which covers https too; it picks URL joining versus
     * local path resolution in every step that reads the site.
     */
    private boolean isRemoteUpdatesite;

    /**
     * Created fresh before each director run and filled only by the error-stream reader thread, so
     * the failure message carries the director's stderr text.
     */
    private StringBuilder errorFlow;

    private EPlatform platform;

    private Log mvnLogger;

    /**
     * May be switched on by cleanInstallation after the constructor, so it reflects the setting or
     * the result of the plugin scan.
     */
    private boolean installerClean;

    /**
     * A plugin file whose base name starts with this prefix marks an existing product install as
     * reusable.
     */
    private static final String TUP_FEATURE_FLAG = "org.eclipse.gmf.runtime.gef.ui";

    /**
     * Casting "forceUpdate" and "installer.clean" to Boolean unboxes them, so both keys must be
     * present or construction throws NullPointerException.
     */
    public P2Installer(Map<String, Object> sessionProperties) {
        this.productPath = (String) sessionProperties.get("product.path");
        this.p2InstallerPath = (String) sessionProperties.get("p2Installer.path");
        this.updatesite = (String) sessionProperties.get("updatesite.path");
        this.patchPath = (String[]) sessionProperties.get("patch.path");
        this.patchUser = (String) sessionProperties.get("patch.remote.user");
        this.patchPassword = (String) sessionProperties.get("patch.remote.password");
        this.forceUpdate = (Boolean) sessionProperties.get("forceUpdate");
        this.licensePath = (String) sessionProperties.get("license.path");
        this.licenseUser = (String) sessionProperties.get("license.remote.user");
        this.licensePassword = (String) sessionProperties.get("license.remote.password");
        this.mvnLogger = (Log) sessionProperties.get("maven.logger");
        this.compNexusUrl = (String) sessionProperties.get("components.nexus.url");
        this.compNexusRepository = (String) sessionProperties.get("components.nexus.repository");
        this.compNexusSnapshotRepository = (String) sessionProperties.get("components.nexus.repository.snapshot");
        this.compNexusUser = (String) sessionProperties.get("components.nexus.user");
        this.compNexusPassword = (String) sessionProperties.get("components.nexus.pass");
        this.installerClean = (Boolean) sessionProperties.get("installer.clean");
        this.platform = EPlatform.getPlatformInfo((String) sessionProperties.get("target.os"));
        if (this.updatesite != null && this.updatesite.startsWith("http")) {
            this.isRemoteUpdatesite = true;
        } else {
            this.isRemoteUpdatesite = false;
        }
    }

    /**
     * The order matters: the director needs the installer plugins from initP2Plugins, and the
     * component settings edit the config.ini that syncCommandlineConfiguration writes.
     */
    public void installCommandline() throws MojoExecutionException, MojoFailureException {
        try {
            mvnLogger.info("");
            mvnLogger.info("--------< P2Installer start >--------");
            initP2Plugins();
            resolveFromUpdateSite();
            syncCommandlineConfiguration();
            setupComponentNexusProperties();
            resolveEclipseProductFile();
            copyLicenseFile();
            copyPatchFile();
            mvnLogger.info("--------< P2Installer end >----------");
        } catch (Exception e) {
            if (e instanceof MojoFailureException) {
                throw (MojoFailureException) e;
            } else if (e instanceof MojoExecutionException) {
                throw (MojoExecutionException) e;
            }
            throw new MojoFailureException("P2 Install failed: ", e);
        }
    }

    /**
     * Runs after the director install, so the product folder exists; the copied file then has its
     * name and id entries overwritten.
     */
    private void resolveEclipseProductFile() throws Exception {
        File targetFile = new File(productPath).toPath().resolve(".eclipseproduct").toFile();
        if (!forceUpdate && targetFile.exists()) {
            return;
        }
        mvnLogger.info("Resolve .eclipseproduct file...");

        Object source = null;
        if (isRemoteUpdatesite) {
            source = StringUtils.stripEnd(updatesite, "/") + "/" + ".eclipseproduct";
        } else {
            source = new File(updatesite).toPath().resolve(".eclipseproduct").toString();
        }
        transferFile(source, targetFile);

        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(targetFile)) {
            properties.load(in);
        }
        properties.setProperty("name", "Talend Commandline");
        properties.setProperty("id", "org.talend.rcp.branding.generic.product");
        // Properties.store rewrites the whole file in properties format, so any comments and the
        // original line order of the downloaded file are not kept.
        try (OutputStream out = new FileOutputStream(targetFile)) {
            properties.store(out, "");
        }
    }

    /**
     * Does nothing unless a license source is configured; an existing license is deleted and
     * fetched again only under forceUpdate.
     */
    private void copyLicenseFile() throws Exception {
        if (licensePath == null) {
            return;
        }
        File target = new File(productPath).toPath().resolve("license").toFile();
        if (target.exists()) {
            if (!forceUpdate) {
                return;
            }
            target.delete();
        }

        if (licenseUser != null && licensePassword != null) {
            // Installs a JVM-wide default authenticator, so these credentials also answer later
            // authenticated HTTP requests until copyPatchFile replaces them.
            setupCredential(licenseUser, licensePassword);
        }
        mvnLogger.info("Resolve license...");
        transferFile(licensePath, target);
    }

    /**
     * The installer's config.ini is written last, so it only exists after every plugin jar was
     * copied; a failed run leaves it absent and the next run starts over.
     */
    private void initP2Plugins() throws Exception {
        File configIniFile = new File(StringUtils.stripEnd(p2InstallerPath, "/") + "/configuration/config.ini");
        if (!forceUpdate && configIniFile.exists()) {
            return;
        }
        mvnLogger.info("Init P2Installer plugins...");
        URL bundlesInfoURL = P2Installer.class.getClassLoader().getResource("p2installer/bundles.info");
        File bundleInfoFile = new File(
                StringUtils.stripEnd(p2InstallerPath, "/") + "/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
        // The bundle list is copied out of the classpath first and then read back from disk, so
        // the file on disk and the jars fetched below always match.
        transferFile(bundlesInfoURL, bundleInfoFile);

        // A LinkedHashSet keeps the file's line order for the downloads.
        Set<BundleInfo> bundleList = new LinkedHashSet<BundleInfo>();
        try (BufferedReader reader = new BufferedReader(new FileReader(bundleInfoFile))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Header lines such as the encoding and version markers start with "#" and are not
                // bundle entries.
                if (line.startsWith("#")) { //$NON-NLS-1$
                    continue;
                }
                BundleInfo bundleInfo = new BundleInfo(line);
                bundleList.add(bundleInfo);
            }
        }

        mvnLogger.info("Get P2Installer plugins from updatesite...");
        String targetFolder = StringUtils.stripEnd(p2InstallerPath, "/") + "/plugins";
        if (isRemoteUpdatesite) {
            String sourcePath = StringUtils.stripEnd(updatesite, "/") + "/plugins/";
            for (BundleInfo bundleInfo : bundleList) {
                // Jar names follow the id_version.jar pattern, for example bundle "a.b" version
                // "1.0.0" is fetched as "a.b_1.0.0.jar" from the site's plugins folder.
                String bundleName = bundleInfo.getBundleId() + "_" + bundleInfo.getBundleVersion() + ".jar";
                String source = sourcePath + bundleName;
                File targetFile = new File(targetFolder).toPath().resolve(bundleName).toFile();
                transferFile(source, targetFile);
            }
        } else {
            File sourcePath = new File(updatesite).toPath().resolve("plugins").toFile();
            for (BundleInfo bundleInfo : bundleList) {
                String bundleName = bundleInfo.getBundleId() + "_" + bundleInfo.getBundleVersion() + ".jar";
                String source = sourcePath.toPath().resolve(bundleName).toString();
                File targetFile = new File(targetFolder).toPath().resolve(bundleName).toFile();
                transferFile(source, targetFile);
            }
        }

        mvnLogger.info("Synchronize P2Installer configration files...");
        URL configURL = P2Installer.class.getClassLoader().getResource("p2installer/config.ini");
        transferFile(configURL, configIniFile);
    }

    /**
     * The product's config.ini doubles as the marker of a finished install, because
     * syncCommandlineConfiguration creates it right after this method.
     */
    private void resolveFromUpdateSite() throws Exception {
        File configIniFile = new File(StringUtils.stripEnd(productPath, "/") + "/configuration/config.ini");
        if (!forceUpdate && configIniFile.exists()) {
            return;
        }

        List<String> commandList = new ArrayList<String>();
        // The launcher jar must be among the plugins copied by initP2Plugins, otherwise the child
        // JVM cannot start.
        String classpath = StringUtils.stripEnd(p2InstallerPath, "/")
                + "/plugins/org.eclipse.equinox.launcher_1.5.200.v20180922-1751.jar";
        commandList.add("java"); //$NON-NLS-1$
        commandList.add("-ea"); //$NON-NLS-1$
        commandList.add("-Xms512m"); //$NON-NLS-1$
        commandList.add("-Xmx2000m"); //$NON-NLS-1$
        commandList.add("-Dfile.encoding=UTF-8"); //$NON-NLS-1$
        commandList.add("-Dosgi.requiredJavaVersion=1.8"); //$NON-NLS-1$
        commandList.add("-XX:+UseG1GC"); //$NON-NLS-1$
        commandList.add("-XX:+UseStringDeduplication"); //$NON-NLS-1$
        commandList.add("-XX:MinHeapFreeRatio=10"); //$NON-NLS-1$
        commandList.add("-XX:MaxHeapFreeRatio=20"); //$NON-NLS-1$
        commandList.add("-XX:+HeapDumpOnOutOfMemoryError"); //$NON-NLS-1$
        commandList.add("-cp"); //$NON-NLS-1$
        commandList.add(classpath);
        commandList.add("org.eclipse.core.launcher.Main"); //$NON-NLS-1$
        commandList.add("-application"); //$NON-NLS-1$
        commandList.add("org.eclipse.equinox.p2.director"); //$NON-NLS-1$
        commandList.add("-installIU"); //$NON-NLS-1$
        commandList.add("org.talend.tup.feature.feature.group"); //$NON-NLS-1$
        if (isRemoteUpdatesite) {
            commandList.add("-repository"); //$NON-NLS-1$
            commandList.add(updatesite);
        } else {
            commandList.add("-repository"); //$NON-NLS-1$
            // A local site is passed as a file: URI because the director's -repository option
            // expects a URI, not a plain path.
            commandList.add(new File(updatesite).toURI().toString());
        }
        commandList.add("-destination"); //$NON-NLS-1$
        commandList.add(productPath);
        commandList.add("-tag");
        commandList.add("cmdline");
        commandList.add("-profile"); //$NON-NLS-1$
        commandList.add("profile"); //$NON-NLS-1$
        // The target OS and windowing system come from target.os, so the installed native
        // fragments match that platform rather than the build machine.
        commandList.add("-p2.os");
        commandList.add(platform.getOs());
        commandList.add("-p2.ws");
        commandList.add(platform.getWs());
        // Cleaning happens before the director runs and before config.ini is written, so a wiped
        // folder is then rebuilt by the following steps.
        cleanInstallation();
        mvnLogger.debug("Executing command:" + String.join(" ", commandList));
        this.errorFlow = new StringBuilder();
        // Both output streams are drained on their own threads so the director never stalls on a
        // full pipe buffer. A non-zero exit status fails the install with the collected error output.
        Process process = Runtime.getRuntime().exec(commandList.toArray(new String[] {}), null, new File(p2InstallerPath));
        new StreamGobbler(process.getInputStream(), "INFO").start();
        StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
        errorGobbler.start();
        int exitCode = process.waitFor();
        // Joining the error reader makes sure errorFlow holds all stderr output before it is read;
        // the info reader is not joined and may still be logging.
        errorGobbler.join();
        if (exitCode != 0) {
            throw new MojoFailureException("CommandLine installation failed with exit code " + exitCode + ": " + errorFlow);
        }
        mvnLogger.info("CommandLine installation finished.");
    }

    /**
     * Decides whether the product folder must be wiped before a fresh install and, if so, empties
     * it while keeping the folder itself.
     */
    private void cleanInstallation() {
        mvnLogger.info("Checking existing installation");
        if (!installerClean) {
            // an installation without the TUP feature plugin has to be cleaned first
            File plugins = new File(StringUtils.stripEnd(productPath, "/") + "/plugins");
            // If the plugins folder does not exist there is nothing to inspect and installerClean
            // keeps its configured value.
            if (plugins.exists() && plugins.isDirectory()) {
                boolean found = false;
                File[] pluginFiles = plugins.listFiles();
                for (File f : pluginFiles) {
                    if (f.isFile() && StringUtils.startsWith(FilenameUtils.getBaseName(f.getName()), TUP_FEATURE_FLAG)) {
                        found = true;
                        break;
                    }
                }
                // For example a plugins folder holding only "x.core_1.0.jar" finds no marker, so
                // installerClean becomes true and the folder is emptied below.
                installerClean = !found;
            }
        }

        mvnLogger.info("Checking existing installation, cleaning required: " + installerClean);
        if (installerClean) {
            try {
                File productDir = new File(productPath);
                if (productDir.exists() && productDir.isDirectory()) {
                    FileUtils.cleanDirectory(productDir);
                    mvnLogger.info("Clean existing installation finished");
                }
            } catch (IOException e) {
                mvnLogger.error(e);
            }
        }
    }

    /**
     * Under forceUpdate the bundles.info is always rewritten, but an existing config.ini is kept
     * so earlier edits such as the component settings survive.
     */
    private void syncCommandlineConfiguration() throws MojoFailureException {
        File configIniFile = new File(StringUtils.stripEnd(productPath, "/") + "/configuration/config.ini");
        if (forceUpdate || !configIniFile.exists()) {
            mvnLogger.info("Synchronize commandline configration files...");
            URL configURL = P2Installer.class.getClassLoader().getResource("commandline/config.ini");
            if (!configIniFile.exists()) {
                transferFile(configURL, configIniFile);
            }
            URL bundlesInfoURL = P2Installer.class.getClassLoader().getResource("commandline/bundles.info");
            File bundleInfoFile = new File(
                    StringUtils.stripEnd(productPath, "/") + "/configuration/org.talend.configurator/bundles.info");
            transferFile(bundlesInfoURL, bundleInfoFile);
        }
        // The backup is taken once, the first time it is missing, so it holds the config.ini as it
        // stood on that run.
        File configBakFile = new File(StringUtils.stripEnd(productPath, "/") + "/configuration/config.ini.bak");
        if (!configBakFile.exists()) {
            try {
                // If config.ini is still missing here, the copy fails and the install stops with a
                // backup error.
                FilesUtils.copyFile(configIniFile, configBakFile);
            } catch (IOException e) {
                throw new MojoFailureException("Backup config.ini file failed", e);
            }
        }

    }

    /**
     * Patches already present in the patches folder are never fetched again, even under
     * forceUpdate, because only the file name is compared.
     */
    public void copyPatchFile() throws Exception {
        if (patchPath == null || patchPath.length == 0) {
            return;
        }
        mvnLogger.info("Resolve patch file...");
        // Replaces the default authenticator set for the license, so patch downloads use the patch
        // credentials.
        if (patchUser != null && patchPassword != null) {
            setupCredential(patchUser, patchPassword);
        }

        for (String source : patchPath) {
            String patchName;
            if (source.startsWith("http")) {
                patchName = StringUtils.substringAfterLast(source, "/");
            } else {
                patchName = new File(source).getName();
            }
            File target = new File(productPath).toPath().resolve("patches").resolve(patchName).toFile();
            if (!target.exists()) {
                transferFile(source, target);
            }
        }
    }

    /**
     * Runs only when a component repository URL is set; it merges the five settings into the
     * product's config.ini.
     */
    private void setupComponentNexusProperties() {
        if (StringUtils.isNotBlank(compNexusUrl)) {
            File configIniFile = new File(StringUtils.stripEnd(productPath, "/") + "/configuration/config.ini");
            mvnLogger.info("Setup Component Nexus properties...");
            Properties properties = new Properties();
            try (FileReader reader = new FileReader(configIniFile)) {
                properties.load(reader);
            } catch (IOException e) {
                mvnLogger.error(e);
            }
            properties.setProperty("components.nexus.url", compNexusUrl);
            properties.setProperty("components.nexus.repository", compNexusRepository);
            properties.setProperty("components.nexus.repository.snapshot", compNexusSnapshotRepository);
            properties.setProperty("components.nexus.user", compNexusUser);
            properties.setProperty("components.nexus.pass", compNexusPassword);
            try (FileWriter writer = new FileWriter(configIniFile)) {
                properties.store(writer, "Update by P2 Installer");
            } catch (IOException e) {
                mvnLogger.error(e);
            }
        }
    }

    /**
     * Strings starting with "http" are downloaded, other strings are read as local paths, and URLs
     * are streamed as classpath resources; a source of any other type copies nothing.
     */
    private void transferFile(Object source, File target) throws MojoFailureException {
        mvnLogger.debug("Transfer from: " + source + " to: " + target.getAbsolutePath());
        try {
            if (source instanceof String) {
                if (((String) source).startsWith("http")) {
                    URL url = new URL((String) source);
                    URLConnection conn = url.openConnection();
                    // The 3000 ms limit only bounds opening the connection, not the read of the
                    // body.
                    conn.setConnectTimeout(3000);
                    FilesUtils.copyFile(conn.getInputStream(), target);
                } else {
                    FilesUtils.copyFile(new File((String) source), target);
                }
            } else if (source instanceof URL) {
                FilesUtils.copyFile(((URL) source).openStream(), target);
            }
        } catch (IOException e) {
            throw new MojoFailureException("Transfer " + source + " failed", e);
        }
    }

    /**
     * The anonymous authenticator captures both values, and password must be non-null because its
     * characters are copied on each request.
     */
    private void setupCredential(final String username, final String password) {
        Authenticator.setDefault(new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password.toCharArray());
            }

        });
    }

    /**
     * Rebuilds the installer's bundles.info from a local plugins folder: for each listed bundle it
     * copies the matching jar and writes the list back with the version found.
     */
    public static void main(String[] args) throws Exception {
        Set<BundleInfo> bundleList = new LinkedHashSet<BundleInfo>();
        String path = P2Installer.class.getClassLoader().getResource("p2installer/bundles.info").getPath();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(path)))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                BundleInfo bundleInfo = new BundleInfo(line);
                bundleList.add(bundleInfo);
            }
        }

        String updateSite = "D:\\Build\\Talend_Full_Studio_p2_repository-20190308_1937-V7.2.1SNAPSHOT\\plugins";
        File pluginsFolder = new File(updateSite);
        List<File> plugins = Arrays.asList(pluginsFolder.listFiles());
        Iterator<BundleInfo> iterator = bundleList.iterator();
        while (iterator.hasNext()) {
            BundleInfo bundleInfo = iterator.next();
            File lastestVersion = null;
            for (File plugin : plugins) {
                // Jar names are compared as plain strings, so of "a_1.9.0.jar" and "a_1.10.0.jar"
                // the first is kept as the greater one.
                if (plugin.getName().startsWith(bundleInfo.getBundleId() + "_")) {
                    if (lastestVersion == null) {
                        lastestVersion = plugin;
                    } else {
                        if (plugin.getName().compareTo(lastestVersion.getName()) > 0) {
                            lastestVersion = plugin;
                        }
                    }
                }
            }
            // Bundles with no jar in the folder are dropped from the list and so are missing from
            // the rewritten file.
            if (lastestVersion == null) {
                System.out.println("didn't find bundle:" + bundleInfo.getBundleId());
                iterator.remove();
                continue;
            }
            FilesUtils.copyFile(lastestVersion, new File("E:/installer/plugins/" + lastestVersion.getName()));
            // For example "a.b_1.2.3.jar" loses ".jar" and then everything up to the last "_",
            // which leaves version "1.2.3".
            String version = StringUtils.removeEnd(lastestVersion.getName(), ".jar");
            version = StringUtils.substringAfterLast(version, "_");
            String oldVersion = bundleInfo.getBundleVersion();
            bundleInfo.setBundleVersion(version);
            // The location has the old version text replaced by the new one, so a path ending in
            // "a.b_1.0.0.jar" now ends in "a.b_1.2.3.jar".
            bundleInfo.setBundleLocation(bundleInfo.getBundleLocation().replace(oldVersion, version));
        }
        BufferedWriter writer = new BufferedWriter(
                new FileWriter("E:/installer/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"));
        // These two header lines are the ones that initP2Plugins skips by their leading "#".
        writer.write("#encoding=UTF-8\n");
        writer.write("#version=1\n");
        for (BundleInfo bundleInfo : bundleList) {
            writer.write(bundleInfo.toString() + "\n");
        }
        writer.flush();
        writer.close();
    }

    /**
     * An inner class, so each reader thread writes to the enclosing installer's logger and, for
     * stderr, to its errorFlow.
     */
    class StreamGobbler extends Thread {

        private InputStream in;

        /**
         * Either "INFO" or "ERROR"; any other value reads the stream to the end without logging
         * it.
         */
        private String type;

        StreamGobbler(InputStream in, String type) {
            this.in = in;
            this.type = type;
        }

        @Override
        public void run() {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while ((line = br.readLine()) != null) {
                    switch (type) {
                    case "INFO":
                        // The director's own level tag is removed because the Maven logger prints
                        // its own.
                        mvnLogger.info(line.replace("[INFO]", ""));
                        break;
                    case "ERROR":
                        mvnLogger.error(line.replace("[ERROR]", ""));
                        // Lines are appended without a separator, so the failure message shows
                        // stderr as one run of text.
                        errorFlow.append(line);
                    default:
                        break;
                    }
                }
            } catch (IOException e) {
                mvnLogger.error(e);
            }
        }
    }

}
