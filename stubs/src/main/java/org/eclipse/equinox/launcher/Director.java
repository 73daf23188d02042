// Stand-in for the p2 director application: checks that every repository holds content.jar, then
// "installs" by placing the launcher jar in <destination>/plugins and writing config.ini.
package org.eclipse.equinox.launcher;

import java.io.IOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

class Director {

    static int install(Map<String, String> options, Path jar) throws IOException {
        long start = System.currentTimeMillis();
        // Unlike the p2 director, which also reads metadata from content.xml or compositeContent
        // files, this stub accepts a repository only when content.jar is present.
        for (String repository : options.getOrDefault("-repository", "").split(",")) {
            if (!hasContent(repository.trim())) {
                System.out.println("No repository found at " + repository + ".");
                System.out.println("Installation failed.");
                return 1;
            }
        }
        Path destination = Path.of(options.get("-destination")).toAbsolutePath();
        Path plugins = Files.createDirectories(destination.resolve("plugins"));
        Path target = plugins.resolve(jar.getFileName().toString());
        if (Files.isRegularFile(jar) && !(Files.exists(target) && Files.isSameFile(jar, target))) {
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
        String ius = options.getOrDefault("-installIU", "");
        // The p2 director resolves and installs these units from the repositories; this stub only
        // prints each name and copies its own jar into plugins.
        for (String iu : ius.split(",")) {
            System.out.println("Installing " + iu + ".");
        }
        Path configIni = destination.resolve("configuration").resolve("config.ini");
        if (!Files.exists(configIni)) {
            Files.createDirectories(configIni.getParent());
            Properties config = new Properties();
            config.setProperty("osgi.install.area", destination.toUri().toString());
            config.setProperty("eclipse.application", "org.talend.commandline.CommandLine");
            config.setProperty("eclipse.p2.profile", options.getOrDefault("-profile", "profile"));
            config.setProperty("installed.ius", ius);
            try (Writer writer = Files.newBufferedWriter(configIni)) {
                config.store(writer, "Written by the p2 director");
            }
        }
        System.out.println("Operation completed in " + (System.currentTimeMillis() - start) + " ms.");
        return 0;
    }

    /** A repository is a folder or zip holding content.jar, or a URL that serves it. */
    private static boolean hasContent(String repository) {
        try {
            if (repository.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(repository.replaceAll("/+$", "") + "/content.jar")
                        .openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(30_000);
                try {
                    return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } finally {
                    connection.disconnect();
                }
            }
            Path path = repository.startsWith("file:") ? Path.of(URI.create(repository)) : Path.of(repository);
            if (Files.isRegularFile(path)) {
                try (ZipFile zip = new ZipFile(path.toFile())) {
                    return zip.getEntry("content.jar") != null;
                }
            }
            return Files.isRegularFile(path.resolve("content.jar"));
        } catch (Exception e) {
            System.out.println(e);
            return false;
        }
    }
}
