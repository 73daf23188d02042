/*
 * Holds one bundle entry read from a comma-separated line of id, version, location, start level
 * and auto-start flag, and writes it back in the same order through toString. The unpack flag is
 * derived from the location, while the target file is set separately and must be in place before
 * unpack() has any effect.
 */
package org.talend.jobbuilder.model;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.talend.utils.io.FilesUtils;

public class BundleInfo {

    private String bundleId;

    private String bundleVersion;

    private String bundleLocation;

    private int startLevel;

    private boolean autoStart;

    private boolean unpack;// can be detected by bundleLocation ends with '/'

    private File targetLocation;// can not be read from map config

    public BundleInfo() {

    }

    /**
     * Needs at least five comma-separated fields: fewer throw ArrayIndexOutOfBoundsException,
     * extra ones are ignored, and a non-numeric fourth field throws NumberFormatException.
     * Boolean.valueOf gives false for anything but "true" in any case, so
     * "a,1.0,plugins/a/,4,TRUE" yields start level 4, auto-start true and unpack true.
     */
    public BundleInfo(String line) {
        String[] fragments = line.split(",");
        this.bundleId = fragments[0];
        this.bundleVersion = fragments[1];
        this.bundleLocation = fragments[2];
        this.startLevel = Integer.valueOf(fragments[3]);
        this.autoStart = Boolean.valueOf(fragments[4]);
        this.unpack = bundleLocation.endsWith("/");
    }

    public String getBundleId() {
        return this.bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public String getBundleLocation() {
        return bundleLocation;
    }

    public void setBundleLocation(String bundleLocation) {
        this.bundleLocation = bundleLocation;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public void setStartLevel(int startLevel) {
        this.startLevel = startLevel;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isUnpack() {
        return unpack;
    }

    public void setUnpack(boolean unpack) {
        this.unpack = unpack;
    }

    public File getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(File targetLocation) {
        this.targetLocation = targetLocation;
    }

    /**
     * Does nothing unless the flag is set and the target file exists. For example, /x/a_1.0.jar is
     * extracted into the sibling folder /x/a_1.0, and the archive is then removed.
     */
    public void unpack() throws Exception {
        if (this.unpack && this.targetLocation != null && this.targetLocation.exists()) {
            String folderName = StringUtils.removeEnd(this.targetLocation.getName(), ".jar");
            FilesUtils.unzip(this.targetLocation.getAbsolutePath(),
                    this.targetLocation.getParentFile().toPath().resolve(folderName).toString());
            this.targetLocation.delete();
        }
    }

    @Override
    public String toString() {
        // Uses the same field order the line constructor reads, so the result parses back. The
        // target file is not included, and unpack is derived again from the location.
        return this.bundleId + "," + this.bundleVersion + "," + this.bundleLocation + "," + this.startLevel + "," + this.autoStart;
    }

}
