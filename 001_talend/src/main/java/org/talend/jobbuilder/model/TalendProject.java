package org.talend.jobbuilder.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A project folder of the commandline workspace, with the names of the projects it references and
 * its level in the reference tree (0 for a project that nothing references).
 */
public class TalendProject {

    private final String name;

    /**
     * Live list: callers add references through getReferences.
     */
    private final List<String> references = new ArrayList<>();

    /**
     * 0 until setLevel is called.
     */
    private int level;

    /**
     * @param name the project name; the folder's name when null
     */
    public TalendProject(File projectFolder, String name) {
        // With a null name, projectFolder must not be null.
        this.name = name != null ? name : projectFolder.getName();
    }

    public String getName() {
        return name;
    }

    public List<String> getReferences() {
        return references;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
