package org.talend.jobbuilder.model;

import java.util.List;

public class Constants {

    private Constants() {
    }

    /**
     * Opens the JDK internals that the commandline's bundles reach by reflection on Java 17.
     */
    public static final List<String> JAVA17_ARGS = List.of(
            "--add-opens=java.base/java.lang=ALL-UNNAMED",
            "--add-opens=java.base/java.lang.reflect=ALL-UNNAMED",
            "--add-opens=java.base/java.io=ALL-UNNAMED",
            "--add-opens=java.base/java.net=ALL-UNNAMED",
            "--add-opens=java.base/java.util=ALL-UNNAMED",
            "--add-opens=java.base/sun.nio.ch=ALL-UNNAMED");

    /**
     * "\r\n" on Windows and "\n" elsewhere.
     */
    public static final String LINE = System.lineSeparator();
}
