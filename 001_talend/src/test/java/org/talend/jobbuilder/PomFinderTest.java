/*
 * Writes minimal pom.xml files under jobs/<artifactId>, walks the folder with PomFinder as a
 * FileVisitor, and checks getSortedProjects. Each project should come after the projects it
 * depends on, a dependency outside the set should be ignored, and a cycle should give an empty
 * list.
 */
package org.talend.jobbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PomFinderTest {

    @TempDir
    Path dir;

    /**
     * Every pom has groupId g and version 1 and depends on g:<dependency>:1, so generated poms
     * refer to each other by artifactId alone.
     */
    private void pom(String artifactId, String dependency) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("jobs").resolve(artifactId));
        Files.writeString(folder.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>"
                + artifactId + "</artifactId><version>1</version><dependencies><dependency><groupId>g</groupId><artifactId>"
                + dependency + "</artifactId><version>1</version></dependency></dependencies></project>");
    }

    private List<String> sorted() throws Exception {
        PomFinder finder = new PomFinder(new SystemStreamLog());
        Files.walkFileTree(dir, finder);
        return finder.getSortedProjects().stream().map(MavenProject::getArtifactId).toList();
    }

    @Test
    void projectsComeInReactorOrderAndACycleGivesNone() throws Exception {
        pom("a_job", "c_routine");
        pom("b_job", "a_job");
        pom("c_routine", "external");
        // c_routine depends only on the outside artifact, so it leads; a_job needs c_routine and
        // b_job needs a_job.
        assertEquals(List.of("c_routine", "a_job", "b_job"), sorted());

        // Rewriting c_routine to depend on b_job closes the loop c_routine, b_job, a_job,
        // c_routine.
        pom("c_routine", "b_job");
        assertEquals(List.of(), sorted());
    }
}
