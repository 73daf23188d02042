/*
 * Checks P2Installer against a stub update site inside a temporary folder. The tests cover a full
 * install with a license, a patch and Component Nexus settings, a director run that fails, and the
 * standalone main that rebuilds bundles.info. Each test builds the installer from a property map
 * rather than from a Maven session.
 */
package org.talend.ci.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class P2InstallerTest {

    @TempDir
    Path dir;

    private static Properties load(Path file) throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(file.toFile())) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Builds the installer's properties with the product and p2 installer folders under the test's
     * temporary folder, so each test starts from an empty install. forceUpdate and installer.clean
     * are off, and log output goes to the console.
     */
    private Map<String, Object> properties(String updatesite) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("product.path", dir.resolve("product").toString());
        properties.put("p2Installer.path", dir.resolve("p2installer").toString());
        properties.put("updatesite.path", updatesite);
        properties.put("forceUpdate", false);
        properties.put("installer.clean", false);
        properties.put("maven.logger", new SystemStreamLog());
        return properties;
    }

    @Test
    void installsFromTheUpdateSite() throws Exception {
        Path product = dir.resolve("product");
        Path license = Files.writeString(dir.resolve("license.txt"), "licensed");
        Path patch = Files.writeString(dir.resolve("Patch_1.zip"), "patch");
        // The update site is given under its older name, updatesite.path, and the patch goes in as
        // a one-item array.
        Map<String, Object> properties = properties(new File("../stubs/target/updatesite").getAbsolutePath());
        properties.put("patch.path", new String[] { patch.toString() });
        properties.put("license.path", license.toString());
        properties.put("components.nexus.url", "http://127.0.0.1:8081/nexus");
        properties.put("components.nexus.repository", "releases");
        properties.put("components.nexus.repository.snapshot", "snapshots");
        properties.put("components.nexus.user", "user");
        properties.put("components.nexus.pass", "pass");

        new P2Installer(properties).installCommandline();

        assertTrue(Files.isRegularFile(product.resolve("plugins/org.eclipse.equinox.launcher_1.5.200.v20180922-1751.jar")));
        // The install leaves a config.ini.bak next to config.ini, and config.ini carries the Nexus
        // repository given above.
        assertTrue(Files.isRegularFile(product.resolve("configuration/config.ini.bak")));
        assertEquals("releases", load(product.resolve("configuration/config.ini")).getProperty("components.nexus.repository"));
        Properties eclipseProduct = load(product.resolve(".eclipseproduct"));
        assertEquals("org.talend.rcp.branding.generic.product", eclipseProduct.getProperty("id"));
        // The product id and version are read back from the installed .eclipseproduct as
        // properties.
        assertEquals("8.0.1.20240105_1200", eclipseProduct.getProperty("version"));
        // The license file is copied to product/license, and the patch goes into product/patches
        // under its own name.
        assertEquals("licensed", Files.readString(product.resolve("license")));
        assertEquals("patch", Files.readString(product.resolve("patches/Patch_1.zip")));
    }

    @Test
    void aFailedDirectorRunFailsTheInstall() throws Exception {
        // a site with the installer's plugins but no content.jar: the director refuses it
        String launcher = "plugins/org.eclipse.equinox.launcher_1.5.200.v20180922-1751.jar";
        Path site = dir.resolve("site");
        Files.createDirectories(site.resolve("plugins"));
        Files.copy(Path.of("../stubs/target/updatesite").resolve(launcher), site.resolve(launcher));

        // The director's exit code 1 shows up in the failure message, and no config.ini exists
        // afterwards, so the install stops before it configures the product.
        MojoFailureException e = assertThrows(MojoFailureException.class, () -> new P2Installer(properties(site.toString())).installCommandline());
        assertTrue(e.getMessage().contains("exit code 1"));
        assertFalse(Files.exists(dir.resolve("product/configuration/config.ini")));
    }

    @Test
    void mainRebuildsBundlesInfoFromAPluginsFolder() throws Exception {
        // the plugins folder that main names, as the relative path it is on this system
        String classFile = new String(P2InstallerTest.class.getResourceAsStream("P2Installer.class").readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher folder = Pattern.compile("D:\\\\Build[^\\x00-\\x1f]*\\\\plugins").matcher(classFile);
        assertTrue(folder.find());
        Path plugins = Files.createDirectories(dir.resolve(folder.group()));
        Files.createFile(plugins.resolve("org.eclipse.equinox.launcher_1.5.9.jar"));
        Files.createFile(plugins.resolve("org.eclipse.equinox.launcher_1.6.0.v2024.jar"));
        // The installer folder is two levels above the simpleconfigurator folder created here.
        // main runs with the temporary folder as its working directory, so the relative paths land
        // inside it.
        Path installer = Files.createDirectories(dir.resolve("E:/installer/configuration/org.eclipse.equinox.simpleconfigurator")).resolve("../..");

        Process main = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), P2Installer.class.getName())
                .directory(dir.toFile()).inheritIO().start();
        // Of the two launcher jars, 1.6.0.v2024 is copied and bundles.info lists it alone, not
        // 1.5.9. Its one line gives symbolic name, version, location, start level 4 and autostart
        // false.
        assertEquals(0, main.waitFor());
        assertTrue(Files.isRegularFile(installer.resolve("plugins/org.eclipse.equinox.launcher_1.6.0.v2024.jar")));
        assertEquals("#encoding=UTF-8\n#version=1\norg.eclipse.equinox.launcher,1.6.0.v2024,plugins/org.eclipse.equinox.launcher_1.6.0.v2024.jar,4,false\n",
                Files.readString(installer.resolve("configuration/org.eclipse.equinox.simpleconfigurator/bundles.info")));
    }
}
