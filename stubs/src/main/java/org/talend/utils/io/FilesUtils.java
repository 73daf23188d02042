// Replacement for the file helpers of the product's utility library: copies that create parent
// folders, and unzip.
package org.talend.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public final class FilesUtils {

    private FilesUtils() {
    }

    public static void copyFile(File source, File target) throws IOException {
        FileUtils.copyFile(source, target);
    }

    /**
     * Copies the whole stream into the target file and closes the stream.
     */
    public static void copyFile(InputStream source, File target) throws IOException {
        FileUtils.copyInputStreamToFile(source, target);
    }

    public static void unzip(String zipFile, String targetFolder) throws IOException {
        Path target = new File(targetFolder).toPath();
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                Path entryPath = target.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    try (InputStream in = zip.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, entryPath.toFile());
                    }
                }
            }
        }
    }
}
