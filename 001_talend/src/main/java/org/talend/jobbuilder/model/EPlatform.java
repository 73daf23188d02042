package org.talend.jobbuilder.model;

import org.apache.commons.lang3.StringUtils;

/**
 * The p2 os and ws of each target platform.
 */
public enum EPlatform {
    WINDOWS("win32", "win32"),
    LINUX("linux", "gtk"),
    MACOSX("macosx", "cocoa");

    private final String os;

    private final String ws;

    EPlatform(String os, String ws) {
        this.os = os;
        this.ws = ws;
    }

    public String getOs() {
        return os;
    }

    public String getWs() {
        return ws;
    }

    /**
     * The platform named by targetOs (its p2 os or a name such as "windows", "linux", "mac"), or
     * the running one when targetOs is blank.
     */
    public static EPlatform getPlatformInfo(String targetOs) {
        // A blank targetOs falls back to the os.name of the Maven JVM.
        String name = StringUtils.isBlank(targetOs) ? System.getProperty("os.name") : targetOs;
        name = name.toLowerCase();
        // "win32" and "windows" both match, as do "macosx" and "darwin". Anything else, "linux" or
        // an unknown name, gives LINUX.
        if (name.startsWith("win")) {
            return WINDOWS;
        }
        if (name.startsWith("mac") || name.startsWith("darwin")) {
            return MACOSX;
        }
        return LINUX;
    }
}
