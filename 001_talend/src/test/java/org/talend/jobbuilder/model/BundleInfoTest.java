/*
 * Builds BundleInfo from comma-separated bundle lines (symbolic name, version, location, start
 * level, start flag) and checks unpacking. A location ending with a slash marks a folder bundle,
 * whose jar unpack() is expected to extract into a folder with the jar's base name and then
 * delete. A location ending in .jar keeps the bundle packed and leaves its jar in place.
 */
package org.talend.jobbuilder.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundleInfoTest {

    @TempDir
    Path dir;

    @Test
    void bundleWithFolderLocationIsUnpackedNextToItsJar() throws Exception {
        // The trailing slash on the location is what makes this bundle one to unpack.
        String line = "org.eclipse.equinox.launcher.gtk,1.2.0,plugins/org.eclipse.equinox.launcher.gtk_1.2.0/,4,false";
        BundleInfo info = new BundleInfo(line);
        assertTrue(info.isUnpack());

        File jar = dir.resolve("org.eclipse.equinox.launcher.gtk_1.2.0.jar").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("lib/native.so"));
            zip.write(42);
        }
        // The folder comes from the jar name without .jar:
        // org.eclipse.equinox.launcher.gtk_1.2.0.jar unpacks into
        // org.eclipse.equinox.launcher.gtk_1.2.0/.
        info.setTargetLocation(jar);
        info.unpack();
        assertFalse(jar.exists());
        // One byte was written to the entry, so size 1 shows its content was extracted, not just
        // its name.
        assertEquals(1, Files.size(dir.resolve("org.eclipse.equinox.launcher.gtk_1.2.0/lib/native.so")));
    }

    @Test
    void bundleWithJarLocationStaysPacked() throws Exception {
        BundleInfo info = new BundleInfo("a.b,1.0,plugins/a.b_1.0.jar,4,true");
        assertFalse(info.isUnpack());
        File jar = Files.createFile(dir.resolve("a.b_1.0.jar")).toFile();
        info.setTargetLocation(jar);
        info.unpack();
        assertTrue(jar.exists());
    }
}
