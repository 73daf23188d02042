/*
 * Checks the version gate that VersionUtils applies before a build. The product version comes from
 * an .eclipseproduct file written into a temporary product folder, and Maven user properties come
 * from a session built by hand. One test expects secret values to be masked in the logged
 * properties. One pins how a branding prefix is split from a version. The last expects a project
 * newer than the product to be refused unless talend.studio.p2.update points at a patch folder
 * whose product.version covers it.
 */
package org.talend.ci.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.jobbuilder.CVEDetector;
import org.talend.jobbuilder.JobBuilder;

class VersionUtilsTest {

    @TempDir
    Path product;

    /**
     * Holds every info message in the order it was logged; the masking test reads only the first
     * one.
     */
    private final List<String> logged = new ArrayList<>();

    /**
     * Only info(CharSequence) is overridden, so info lines are captured instead of printed, while
     * the other levels still go to the console as SystemStreamLog does.
     */
    private final SystemStreamLog log = new SystemStreamLog() {
        @Override
        public void info(CharSequence content) {
            logged.add(content.toString());
        }
    };

    /**
     * Builds a CVEDetector, typed as JobBuilder, whose session carries the given user properties;
     * the MavenSession constructor with a null container is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private JobBuilder mojo(String... userProperties) {
        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        // Arguments are read as key, value pairs: mojo("a", "1", "b", "2") sets a=1 and b=2, while
        // an odd count fails on userProperties[i + 1].
        for (int i = 0; i < userProperties.length; i += 2) {
            request.getUserProperties().setProperty(userProperties[i], userProperties[i + 1]);
        }
        JobBuilder mojo = new CVEDetector();
        mojo.session = new MavenSession(null, request, null, List.of());
        return mojo;
    }

    @Test
    void secretsAreMaskedInTheLoggedProperties() throws Exception {
        // An empty project map leaves no project version to compare, so this call matters only for
        // what it logs.
        Files.writeString(product.resolve(".eclipseproduct"), "version=8.0.1");
        // Secrets appear in three shapes: a property named like a password, a -D option inside
        // jvm.arguments, and a key=value inside a comma and semicolon separated argLine; the
        // neighbours -Xmx1g, a and b must come through unchanged.
        JobBuilder mojo = mojo("license.remote.password", "pw1", "jvm.arguments", "-Dhttp.proxyPassword=pw2 -Xmx1g",
                "argLine", "a,api.token=pw3;b");
        VersionUtils.create(log).checkCompatiable(mojo, Map.of(), product.toString());

        String message = logged.get(0);
        assertTrue(message.contains("license.remote.password=******"), message);
        assertTrue(message.contains("-Dhttp.proxyPassword=****** -Xmx1g"), message);
        assertTrue(message.contains("a,api.token=******;b"), message);
        // (?s) lets the dot cross line breaks, so none of pw1, pw2 or pw3 may appear anywhere in a
        // multi-line message.
        assertFalse(message.matches("(?s).*pw[123].*"), message);
    }

    @Test
    void brandingIsSplitFromTheVersion() {
        VersionUtils utils = VersionUtils.create(log);
        // The split falls at the hyphen before the version, so "Studio Cloud-8.0.1-20230101" gives
        // "Studio Cloud" and "8.0.1-20230101"; a value with no version gives an empty second
        // element.
        assertArrayEquals(new String[] { "Studio Cloud", "8.0.1-20230101" }, utils.splitProductVersionAndBranding("Studio Cloud-8.0.1-20230101"));
        assertArrayEquals(new String[] { "Studio", "" }, utils.splitProductVersionAndBranding("Studio"));
    }

    @Test
    void aProjectNewerThanTheProductNeedsAnUpdateSiteThatCoversIt() throws Exception {
        // The product is dated 20240105 and the patch 20240405; project OLD (20231201) is older
        // than both, while NEW (20240301) lies between them.
        Files.writeString(product.resolve(".eclipseproduct"), "version=8.0.1.20240105_1200");
        Path patch = Files.createDirectories(product.resolve("patch"));
        Files.writeString(patch.resolve("patch.properties"), "product.version=8.0.1.20240405_1200\npatch.name=Patch_0405");
        Map<String, String[]> projects = Map.of("OLD", new String[] { "Studio", "8.0.1.20231201_1200" }, "NEW",
                new String[] { "Studio", "8.0.1.20240301_1200" });

        // With no update site given, NEW alone is enough to fail the check.
        MojoExecutionException e = assertThrows(MojoExecutionException.class,
                () -> VersionUtils.create(log).checkCompatiable(mojo(), projects, product.toString()));
        assertTrue(e.getMessage().contains("version 8.0.1.20240105_1200 is older than project version."));

        // Pointing the update property at the patch folder raises the limit to 20240405, so NEW
        // passes.
        VersionUtils.create(log).checkCompatiable(mojo("talend.studio.p2.update", patch.toString()), projects, product.toString());
        // 8.0.2 lies beyond the patch version as well, so even the patch folder cannot cover it.
        Map<String, String[]> newer = Map.of("NEWER", new String[] { "Studio", "8.0.2" });
        assertThrows(MojoExecutionException.class, () -> VersionUtils.create(log)
                .checkCompatiable(mojo("talend.studio.p2.update", patch.toString()), newer, product.toString()));
    }
}
