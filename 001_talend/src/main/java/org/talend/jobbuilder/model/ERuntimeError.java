/*
 * Pairs known runtime output messages with an optional friendlier message and a delay flag. The
 * static methods return the subset of entries to check for each kind of run: script run,
 * command-line upgrade and p2 install.
 */
package org.talend.jobbuilder.model;

import java.util.Arrays;
import java.util.List;

public enum ERuntimeError {
    FATAL("Error: A fatal exception has occurred", null, true),

    LAUNCHER("Error: Could not find or load main class org.eclipse.core.launcher.Main", null, true),

    /**
     * This is the only entry with a friendly message; every other entry passes null.
     */
    LICENSE1("Fetch License From Administrator!", "Please set up a valid license for commandline first!", false), //$NON-NLS-1$ //$NON-NLS-2$

    LICENSE2("java.lang.Exception: License is not found, or expired", null, true), //$NON-NLS-1$

    APPLICATION(
            "java.lang.IllegalStateException: Unable to acquire application service. Ensure that the org.eclipse.core.runtime bundle is resolved and started (see config.ini).", //$NON-NLS-1$
            null, true),

    P2INSTALL("Installation failed.", null, true), CODEGEN("CI_MSG:EXIT", null, false);

    private String originalError;

    private String friendlyError;

    private boolean delay;

    private ERuntimeError(String error, String friendlyError, boolean delay) {
        this.originalError = error;
        this.friendlyError = friendlyError;
        this.delay = delay;
    }

    /**
     * Script runs check CODEGEN but not P2INSTALL, and upgrades do the reverse. Each call returns
     * a new fixed-size list, so adding to it throws UnsupportedOperationException.
     */
    public static List<ERuntimeError> getErrorsForScriptRun() {
        return Arrays.asList(FATAL, LAUNCHER, APPLICATION, LICENSE1, LICENSE2, CODEGEN);
    }

    public static List<ERuntimeError> getErrorsForUpgradeCmdline() {
        return Arrays.asList(FATAL, LAUNCHER, APPLICATION, LICENSE1, LICENSE2, P2INSTALL);
    }

    /**
     * Omits both license entries, unlike the other two sets.
     */
    public static List<ERuntimeError> getErrorsForP2Install() {
        return Arrays.asList(FATAL, LAUNCHER, APPLICATION, P2INSTALL);
    }

    public String getOriginalError() {
        return originalError;
    }

    /**
     * Returns null for every entry except LICENSE1, so callers must handle a missing message.
     */
    public String getFriendlyError() {
        return friendlyError;
    }

    public boolean isDelay() {
        return delay;
    }
}
