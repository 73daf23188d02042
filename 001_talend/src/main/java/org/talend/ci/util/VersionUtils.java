/*
 * Checks whether the installed command line product is new enough for the projects in a workspace,
 * and formats per-project version summaries. The workspace entry point reads each project's
 * talend.project into a map of folder name to {branding, version} and hands it to the map-based
 * check. That check takes the product version from a local .eclipseproduct or from the p2 update
 * source, keeps the projects newer than it, then drops those covered by the highest version listed
 * in the configured update sites' patch.properties. If any remain, it fails the build. Instances
 * made through create carry the logger every method writes to.
 */
package org.talend.ci.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.util.StringUtils;
import org.talend.jobbuilder.JobBuilder;
import org.talend.jobbuilder.model.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VersionUtils {

    /**
     * Field separator inside a talend.patch* value in .eclipseproduct; getProductVersion takes the
     * second field as the patch name.
     */
    private static final String RECORD_SEPERATOR = ",";

    /**
     * Prefix of the .eclipseproduct keys scanned for a patch entry matching the product version.
     */
    private static final String PRE_TALEND_PATCH = "talend.patch";

    /**
     * Banner placed before and after the incompatibility message so it stands out in the build
     * log.
     */
    private final static String enclosure = "\n*****************************************************\n";

    private static final String MASKED_VALUE = "******";

    /**
     * Case-insensitive. Group 1 is the delimiter (dash, whitespace, comma, slash, semicolon or
     * line start), group 2 a key holding a sensitive word, optionally prefixed by -D, and group 3
     * the value up to whitespace, comma or semicolon. For example "-Xmx1g -Drepo.password=abc,x"
     * becomes "-Xmx1g -Drepo.password=******,x".
     */
    private static final Pattern EMBEDDED_SENSITIVE_PROPERTY_PATTERN = Pattern.compile(
            "(?i)([\\-\\s,/;]|^)((?:-D)?[^\\s=]*?(?:password|passwd|pwd|secret|token|credential)[^\\s=]*)=([^\\s,;]+)");

    /**
     * Only assigned by create; every logging call in this class goes through it.
     */
    private Log logger;

    public static VersionUtils create(Log logger) {
        VersionUtils versionUtils = new VersionUtils();
        versionUtils.logger = logger;
        return versionUtils;
    }

    /**
     * Skips folders without talend.project. A project whose version lookup throws is logged and
     * left out of the map, so it never takes part in the comparison.
     */
    public void checkCompatiable(final JobBuilder mojo, final String cmdlineWorkspace, String productPath)
            throws MojoExecutionException  {
        final File workspace = new File(cmdlineWorkspace);
        final Map<String, String[]> proj2Versions = Collections.synchronizedMap(new HashMap<String, String[]>());

        // listFiles returns null if the workspace is missing or unreadable. Only subfolders that
        // contain talend.project are treated as projects.
        File[] folders = workspace.listFiles(File::isDirectory);
        if (folders == null) {
            throw new MojoExecutionException("Invalid or not existing workspace directory: " + workspace);
        }
        Stream.of(folders).forEach(file -> {
            File talendProjectFile = new File(file, "talend.project"); //$NON-NLS-1$
            if (talendProjectFile.isFile() && talendProjectFile.exists()) {
                try {
                    // Key is the folder name, value is {branding, version} from getProjectVersion.
                    proj2Versions.put(file.getName(), getProjectVersion(file));
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }});

        checkCompatiable(mojo, proj2Versions, productPath);
    }

    /**
     * Returns {branding, version} parsed from the productVersion attribute of talend.project; both
     * are empty strings when that attribute cannot be read.
     */
    public String[] getProjectVersion(File file) {
        return splitProductVersionAndBranding(getProjectVersionWithBranding(file));
    }

    /**
     * The product version comes from product.path (user property) or the given path, else from
     * mojo.p2Update, else a built-in default. Throws MojoExecutionException when some project is
     * newer than both the product and every version listed by the update sites.
     */
    public void checkCompatiable(final JobBuilder mojo, Map<String, String[]> proj2Versions, String productPath)
            throws MojoExecutionException {
        final MavenSession session = mojo.session;
        String[] productVersion = null;

        // Property values go through maskedProperties so credentials passed on the command line
        // are not written to the log.
        logger.info("user props: " + maskedProperties(session.getUserProperties()) +
                ", sys props: " + maskedProperties(session.getSystemProperties()) +
                ", proj2Versions: " + proj2Versions.toString() +
                ", productPath: " + productPath);

        String prop_productPath = productPath; 
        // A product.path user property takes precedence over the productPath argument.
        if(session.getUserProperties().containsKey("product.path")) {
            prop_productPath = session.getUserProperties().getProperty("product.path");  
        }
        String ppath = Paths.get(prop_productPath,".eclipseproduct").toAbsolutePath().toString();
        if (new File(ppath).exists()) {
            try {
                productVersion = getProductVersion(ppath, mojo);
            } catch (IOException e) {
                throw new MojoExecutionException("Failed to read " + ppath + ": " + e.getMessage(), e);
            }
        } else {
            // no .eclipseproduct in the product path: read the version from the p2 update source
            productVersion = new String[2];
            // Fallback version used when neither a URL nor a local .eclipseproduct provides one;
            // productVersion[0] (the patch name) stays null in this branch.
            productVersion[1] = "8.9.0";
            String originP2 = mojo.p2Update;
            if (StringUtils.isNotBlank(originP2)) {
                // Covers both http and https. The trailing slash matters because URI resolution
                // replaces the last path segment: a base ending in ".../site" would otherwise
                // resolve to a sibling of site instead of a file inside it.
                if (originP2.startsWith("http")) {
                    // P2 Source is URL
                    if (!originP2.endsWith("/")) {
                        originP2 = originP2 + "/";
                    }
                    try {
                        String productUrl = new URL(originP2).toURI().resolve(".eclipseproduct").toString();
                        // No credentials are sent here. A non-2xx status or read error is logged
                        // and the default version is kept.
                        try (InputStream openStream = HttpUtils.openStream(productUrl, null, logger)) {
                            Properties prop = new Properties();
                            prop.load(openStream);
                            String productFileVersion = prop.getProperty("version");
                            if(productFileVersion!=null && !"".equals(productFileVersion)) {
                                productVersion[1] = productFileVersion;
                            }
                        }
                    } catch (IOException | URISyntaxException ioe) {

                        logger.error(ioe.getMessage());
                    }
                } else if (new File(originP2).isDirectory() && new File(originP2, ".eclipseproduct").exists()) {
                    try {
                        productVersion = getProductVersion(new File(originP2, ".eclipseproduct").getAbsolutePath(), mojo);
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                    }
                }
            }
        }
        // If getProductVersion found no version, productVersion[1] may be null here. An entry with
        // a blank version also stays null.
        Version prodVersion = new Version(productVersion[1]);
        // Map to save all project which version is greater than studio version
        Map<String, Version> greaterThanStudioMap = new HashMap<String, Version>();
        // check the difference between project version and studio version
        for (String proj : proj2Versions.keySet()) {
            // Index 1 is the version part. Only projects strictly greater than the product are
            // collected; equal versions pass.
            Version projVersion = new Version(proj2Versions.get(proj)[1]);
            if (projVersion.compareTo(prodVersion) > 0) {
                greaterThanStudioMap.put(proj, projVersion);
            }
        }

        // if there are projects greater than studio version,
        // ensure the user update configuration is set to match at least the highest version of the workspace projects.
        if (greaterThanStudioMap.size() > 0) {
            
            // Lookup order: user talend.studio.p2.update, else user patch.path; if still empty,
            // the same two keys in system properties. For example, a user patch.path with a system
            // talend.studio.p2.update uses the user patch.path.
            String prop_p2update = session.getUserProperties().getProperty("patch.path");
            if(session.getUserProperties().containsKey("talend.studio.p2.update")) {
                prop_p2update = session.getUserProperties().getProperty("talend.studio.p2.update");
            }
            if (StringUtils.isEmpty(prop_p2update)) {
                prop_p2update = session.getSystemProperties().getProperty("patch.path");
                if(session.getSystemProperties().containsKey("talend.studio.p2.update")) {
                    prop_p2update = session.getSystemProperties().getProperty("talend.studio.p2.update");
                }
            }
            
            // Only logged: with no update source, every project newer than the product stays in
            // the map and the build fails below.
            if(StringUtils.isEmpty(prop_p2update)) {
                logger.error("prop_p2update is empty!");
            }

            // Patch name paired with the highest update-site version; used in the message only
            // when the product version itself is empty.
            String higestMonthly = "";
            if (StringUtils.isNotBlank(prop_p2update)) {
                // get all versions of p2source update sites
                Map<String, String> p2updateVersions = getP2updateVersions(prop_p2update.split(","), mojo);
                logger.info("size of p2updateVersions: " + p2updateVersions.size());
                Version highestInUpdate = null;
                for (String p2updateVersion : p2updateVersions.keySet()) {
                    // A site whose patch.properties lacks product.version is stored under a null
                    // key and is skipped here.
                    if (p2updateVersion != null) {
                        Version updateVersion = new Version(p2updateVersion);
                        if (highestInUpdate == null || updateVersion.compareTo(highestInUpdate) > 0) {
                            highestInUpdate = updateVersion;
                            higestMonthly = p2updateVersions.get(p2updateVersion);
                        }
                    }
                }

                // remove all elements that are not greater than highestInUpdate
                if(highestInUpdate != null) {
                    // Removes projects the update sites can already serve. For example, with a
                    // product at 8.0.1 and sites listing 8.0.3, a project at 8.0.2 is removed and
                    // one at 8.0.4 remains.
                    for (Iterator<String> iterator = greaterThanStudioMap.keySet().iterator(); iterator.hasNext();) {
                        Version projectVersion = greaterThanStudioMap.get(iterator.next());
                        if (projectVersion.compareTo(highestInUpdate) <= 0) {
                            iterator.remove();
                        }
                    }
                }
            }
            //now, check if highest versions of all projects greater than updatesource highest version
            if (greaterThanStudioMap.size() > 0) {
                // May be null when .eclipseproduct had no version entry. The highest patch name is
                // then shown instead.
                String talendcmdVersion = productVersion[1];
                if (StringUtils.isEmpty(talendcmdVersion)) {
                    talendcmdVersion = higestMonthly;
                }

                StringBuilder msg = new StringBuilder();
                msg.append(enclosure).append("The Talend Commandline version " + talendcmdVersion
                        + " is older than project version. Use -Dtalend.studio.p2.update"
                        + " to change the update URL to match or supersede the project version and try again.\n")
                        .append(enclosure);
                throw new MojoExecutionException(msg.toString());
            }
        } 
    }

    /**
     * Returns "{}" for null or empty input. Otherwise it copies only entries whose key and value
     * are both strings (stringPropertyNames), masking as it goes, and never alters the session's
     * own Properties.
     */
    private String maskedProperties(Properties properties) {
        if (properties == null || properties.isEmpty()) {
            return "{}";
        }
        Properties maskedProperties = new Properties();
        for (String name : properties.stringPropertyNames()) {
            maskedProperties.setProperty(name, maskPropertyValue(name, properties.getProperty(name)));
        }
        return maskedProperties.toString();
    }

    /**
     * A key naming a sensitive word hides the whole value. Otherwise only key=value pairs embedded
     * in the value are masked, such as JVM options held in one property.
     */
    private String maskPropertyValue(String key, String value) {
        if (value == null) {
            return null;
        }
        String normalizedKey = key == null ? "" : key.toLowerCase();
        if (containsSensitiveKeyword(normalizedKey)) {
            return MASKED_VALUE;
        }
        return maskEmbeddedSensitiveAssignments(value);
    }

    /**
     * Plain substring test on the lowercased key, so keys like db.pwd.file or apiToken match.
     */
    private boolean containsSensitiveKeyword(String text) {
        return text.contains("password") || text.contains("passwd") || text.contains("pwd")
                || text.contains("secret") || text.contains("token") || text.contains("credential");
    }

    /**
     * The replacement rebuilds delimiter and key but drops group 3, the value. quoteReplacement
     * keeps any $ or \ in the key from being read as a group reference.
     */
    private String maskEmbeddedSensitiveAssignments(String value) {
        Matcher matcher = EMBEDDED_SENSITIVE_PROPERTY_PATTERN.matcher(value);
        StringBuffer maskedValue = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(maskedValue,
                    Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + "=" + MASKED_VALUE));
        }
        matcher.appendTail(maskedValue);
        return maskedValue.toString();
    }

    /**
     * Maps product.version to patch.name from each source's patch.properties. Sources may be
     * http(s) URLs (with basic auth), local directories, or files ending in "zip"
     * (case-sensitive). Other entries are ignored, and read failures are logged and skipped. When
     * two sites list the same version, the one read later wins.
     */
    private Map<String, String> getP2updateVersions(String[] p2Uris, JobBuilder mojo) throws MojoExecutionException {
        Map<String, String> p2updateVersions = new HashMap<String, String>();
        for (String p2uri : p2Uris) {
            if (p2uri.startsWith("http")) {
                // P2 Source is URL
                if (!p2uri.endsWith("/")) {
                    // Trailing slash added for the same URI-resolution reason as in
                    // checkCompatiable.
                    p2uri = p2uri + "/";
                }
                try {
                    String patchUrl = new URL(p2uri).toURI().resolve("patch.properties").toString();
                    // When credentials is non-empty, HttpUtils sends it as a Basic Authorization
                    // header.
                    String credentials = Utils.getBasicAuthCredentials(p2uri, mojo.getP2UserAndPwd(p2uri), mojo.getLog());
                    try (InputStream openStream = HttpUtils.openStream(patchUrl, credentials, logger)) {
                        Properties prop = new Properties();
                        prop.load(openStream);
                        p2updateVersions.put(prop.getProperty("product.version"), prop.getProperty("patch.name"));
                    }
                } catch (IOException | URISyntaxException ioe) {
                    logger.error(ioe.getMessage());
                }
            } else {
                File updatefile = new File(p2uri);
                if (updatefile.isDirectory()) {
                    File patchProps = updatefile.toPath().resolve("patch.properties").toFile();
                    try (BufferedReader reader = Files.newBufferedReader(patchProps.toPath(), StandardCharsets.UTF_8)) {
                        Properties prop = new Properties();
                        prop.load(reader);
                        p2updateVersions.put(prop.getProperty("product.version"), prop.getProperty("patch.name"));
                    } catch (IOException ioe) {
                        logger.error(ioe.getMessage());
                    }
                } else if (updatefile.isFile() && p2uri.endsWith("zip")) {
                    try (ZipFile zipfile = new ZipFile(updatefile)) {
                        // Looks only at the archive root. A missing entry becomes a
                        // FileNotFoundException, logged by the catch below.
                        ZipEntry entry = zipfile.getEntry("patch.properties");
                        if (entry == null) {
                            throw new FileNotFoundException("No patch.properties in " + updatefile);
                        }
                        try (InputStream openStream = zipfile.getInputStream(entry)) {
                            Properties prop = new Properties();
                            prop.load(openStream);
                            p2updateVersions.put(prop.getProperty("product.version"), prop.getProperty("patch.name"));
                        }
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                    }
                }
            }
        }
        return p2updateVersions;
    }

    /**
     * Produces "name (branding | monthly | version)" for one project folder via buildPatternMsg.
     */
    public String buildMessage(File projectFile) {
        String monthly = getMonthlyVersion(projectFile);
        String[] bv = getProjectVersion(projectFile);
        String branding = bv[0];
        String version = bv[1];
        return buildPatternMsg(projectFile.getName(), branding, monthly, version);
    }

    /**
     * get the last monthly patch name
     */
    public String getMonthlyVersion(File projFile) {
        // Returns "" when the prefs file is missing or cannot be read. It returns null when the
        // file exists but has no last.patch key.
        String monthlyPatch = "";
        File preffile = projFile.toPath().resolve(".settings").resolve("org.talend.core.tis.prefs").toFile();
        if (preffile.exists()) {
            try (BufferedReader reader = Files.newBufferedReader(preffile.toPath(), StandardCharsets.UTF_8)) {
                Properties prop = new Properties();
                prop.load(reader);
                monthlyPatch = prop.getProperty("last.patch");
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return monthlyPatch;
    }

    /**
     * parse talend.project file to get version with branding
     */
    public String getProjectVersionWithBranding(File projFile) {
        // Stays "" when talend.project is missing, fails to parse, or lacks a
        // TalendProperties:Project element. A missing attribute also gives "", since DOM
        // getAttribute returns an empty string.
        String fullProductVersion = "";
        // search the talend.project file
        File talendProjectFile = new File(projFile, "talend.project"); //$NON-NLS-1$
        Document document = null;
        if (talendProjectFile.exists()) {
            DocumentBuilder builder;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                builder = factory.newDocumentBuilder();
                document = builder.parse(talendProjectFile);
            } catch (Exception e) {
                logger.error("Failed to parse " + talendProjectFile, e); //$NON-NLS-1$ 
            }
        }
        if (document != null) {
            // The factory is not namespace-aware, so the prefixed element name is matched
            // literally. Only the first such element is read.
            NodeList children = document.getElementsByTagName("TalendProperties:Project"); //$NON-NLS-1$
            if (children.getLength() > 0) {
                Element projItem = (Element) children.item(0);
                // full version string including the branding
                fullProductVersion = projItem.getAttribute("productVersion");
            }
        }
        return fullProductVersion;
    }

    /**
     * Callers in this class pass non-null text, because getProjectVersionWithBranding returns ""
     * rather than null. With no part matching the version pattern, the version is "" and the
     * branding is the whole string.
     */
    public String[] splitProductVersionAndBranding(String fullProductVersion) {
        StringBuffer versionStr = new StringBuffer();
        if (fullProductVersion != null) {
            String[] splitStr = fullProductVersion.split("-");
            // Finds (not full-matches) a part holding three dot-separated number groups. From the
            // first such part on, every part is rejoined with "-". Example:
            // "Brand-Name-7.3.1.20200219_1130-SNAPSHOT" gives the version
            // "7.3.1.20200219_1130-SNAPSHOT".
            Pattern pattern = Pattern.compile("((\\d+\\.){2}\\d.*)");
            boolean find = false;
            for (String str : splitStr) {
                if (find) {
                    versionStr.append("-").append(str);
                } else {
                    Matcher matcher = pattern.matcher(str);
                    if (matcher.find()) {
                        find = true;
                        versionStr.append(str);
                    }
                }
            }
        }
        // Continuing the example, removing the version leaves "Brand-Name-", and the trailing dash
        // is cut to give "Brand-Name".
        String branding = fullProductVersion.replace(versionStr.toString(), "");
        if (branding.endsWith("-")) {
            branding = branding.substring(0, branding.length() - 1);
        }
        return new String[] { branding, versionStr.toString() };
    }

    /**
     * get the monthly patch name and the version of the current product
     */
    public String[] getProductVersion(String eclipseProduct, JobBuilder mojo) throws IOException, MojoExecutionException {
        // Element 0 is the patch name and element 1 the version; either can stay null when no
        // source provides it.
        String[] productVersion = new String[2];
        File eclipseProductFile = new File(eclipseProduct);
        if (eclipseProduct != null && eclipseProductFile.exists()) {
            try (FileInputStream in = new FileInputStream(eclipseProductFile)) {
                Properties prop = new Properties();
                prop.load(in);
                String productFileVersion = prop.getProperty("version");
                if(productFileVersion!=null && !"".equals(productFileVersion)) {
                    productVersion[1] = productFileVersion;
                }
                // look up the talend.patch entry matching the product version
                Set<Object> keySet = prop.keySet();
                // Any talend.patch* value containing the product version supplies its second comma
                // field as the patch name. For example, with version 8.0.1 the value
                // "8.0.1,PatchA" yields "PatchA". Key iteration order is unspecified, so with
                // several matches the last one visited wins.
                for (Object key : keySet) {
                    String patchKey = key.toString();
                    if (patchKey.startsWith(PRE_TALEND_PATCH)) {
                        String property = prop.getProperty(patchKey);
                        if (property.contains(productFileVersion)) {
                            String[] values = property.split(RECORD_SEPERATOR);
                            productVersion[0] = values[1];
                        }
                    }
                }
            }
            // read the patch name from the p2update site when can't get it from eclipseProduct
            if (productVersion[0] == null) {
                // Fallback source: configuration/.settings/org.talend.studiolite.p2.core.prefs
                // beside the .eclipseproduct. The file part of its talendUpdateSite URL is used as
                // a local path, so only an update site reachable on disk can supply the patch
                // name.
                File cmdInstallPathFile = new File(eclipseProduct).getParentFile();
                File file = cmdInstallPathFile.toPath().resolve("configuration").resolve(".settings")
                        .resolve("org.talend.studiolite.p2.core.prefs").toFile();
                if (file.exists()) {
                    try (FileInputStream in = new FileInputStream(file)) {
                        Properties prop = new Properties();
                        prop.load(in);
                        String talendUpdateSite = prop.getProperty("talendUpdateSite");
                        if (StringUtils.isNotBlank(talendUpdateSite)) {
                            String updateSitePath = new URL(talendUpdateSite).getFile();
                            Map<String, String> p2updateVersions =getP2updateVersions(new String[] { updateSitePath }, mojo);
                            // Looked up by the product version; a null version, or one the site
                            // does not list, leaves the patch name null.
                            productVersion[0] = p2updateVersions.get(productVersion[1]);
                        }
                    }
                }
            }
        }
        return productVersion;
    }

    /**
     * Example: ("P", "BR", "M1", "8.0.1") gives "P (BR | M1 | 8.0.1)". A null argument is appended
     * as the text "null".
     */
    public static String buildPatternMsg(String projectName, String branding, String monthly, String version) {
        return new StringBuilder().append(projectName).append(" (").append(branding).append(" | ").append(monthly)
                .append(" | ").append(version).append(")").toString();
    }
}
