package org.talend.ci.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.logging.Log;

public final class Utils {

    private Utils() {
    }

    /**
     * Copies every resource under the folder of the plugin jar (or of the classes folder when the
     * plugin runs from it) into the target path, keeping the paths below the folder.
     */
    public static void copyFromJar(String folder, Path targetPath) throws IOException, URISyntaxException {
        // Leading and trailing slashes are stripped, so "/conf/" and "conf" both give "conf/"; the
        // trailing slash keeps a sibling such as "config" from matching.
        String prefix = StringUtils.strip(folder, "/") + "/";
        // This is the plugin jar, or a classes folder when the plugin runs from one; the branches
        // below handle each.
        File location = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (location.isDirectory()) {
            Path source = location.toPath().resolve(prefix);
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Relativizing keeps the subfolders below the folder; copyFile creates missing
                    // parent folders.
                    FileUtils.copyFile(file.toFile(), targetPath.resolve(source.relativize(file).toString()).toFile());
                }
            }
            return;
        }
        try (JarFile jar = new JarFile(location)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Folder entries are skipped; copyInputStreamToFile creates the parent folders.
                if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, targetPath.resolve(entry.getName().substring(prefix.length())).toFile());
                    }
                }
            }
        }
    }

    /**
     * A URL (anything with a scheme, such as http: or file:) comes back unchanged; a local path
     * becomes its file: URI.
     */
    public static String formatUriStr(String uriOrPath) {
        // The scheme needs at least two characters, so a drive path such as "C:\site" is not taken
        // as a URL and becomes a file: URI.
        if (uriOrPath.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
            return uriOrPath;
        }
        return new File(uriOrPath).toURI().toString();
    }

    /**
     * Base64 of "user:password" for Basic authentication, or null without a user.
     */
    public static String getBasicAuthCredentials(String uri, String[] userAndPwd, Log log) {
        // A blank user gives null, so no credentials are built.
        if (userAndPwd == null || StringUtils.isBlank(userAndPwd[0])) {
            return null;
        }
        // Only the user is logged, never the password.
        log.debug("Using the credentials of user " + userAndPwd[0] + " for " + uri);
        // A missing or null password becomes empty: { "user" } encodes "user:".
        String password = userAndPwd.length > 1 ? StringUtils.defaultString(userAndPwd[1]) : "";
        return Base64.getEncoder().encodeToString((userAndPwd[0] + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
