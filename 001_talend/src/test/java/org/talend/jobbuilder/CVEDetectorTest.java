package org.talend.jobbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.jobbuilder.model.TalendProject;

class CVEDetectorTest {

    @TempDir
    Path workspace;

    private void project(String name, String... references) throws Exception {
        Path folder = Files.createDirectories(workspace.resolve(name).resolve(".settings"));
        Files.writeString(folder.resolveSibling("talend.project"), "<Project/>");
        StringBuilder json = new StringBuilder("{\"reference_projects\":[");
        for (String reference : references) {
            json.append("{\"project\":\"").append(reference).append("\"},");
        }
        Files.writeString(folder.resolve("reference_projects.settings"), json.append("]}").toString().replace(",]", "]"));
    }

    @Test
    void referencedProjectsComeFirstAndTheFilterKeepsMatchingNames() throws Exception {
        project("APP", "LIB", "CORE");
        project("CORE");
        project("LIB", "CORE");
        project("TOOLS");
        CVEDetector detector = new CVEDetector();
        detector.commandlineWorkspace = workspace.toString();
        detector.initializeProjectList();
        assertEquals("CORE", detector.talendProjectList.get(0).getName());
        assertEquals("LIB", detector.talendProjectList.get(1).getName());

        detector.projectFilter = "(APP|LIB)";
        detector.initializeProjectList();
        assertEquals("[LIB, APP]", detector.talendProjectList.stream().map(TalendProject::getName).toList().toString());
    }
}
