/*
 * Walks a directory tree as a file visitor, building an effective Maven model for each file named
 * pom.xml and keeping a MavenProject for each one. After the walk, getSortedProjects orders the
 * collected projects by their inter-project dependencies. Build failures are logged and skipped,
 * and the walk goes on past unreadable entries.
 */
package org.talend.jobbuilder;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Model;
import org.apache.maven.model.building.DefaultModelBuilderFactory;
import org.apache.maven.model.building.DefaultModelBuildingRequest;
import org.apache.maven.model.building.ModelBuilder;
import org.apache.maven.model.building.ModelBuildingRequest;
import org.apache.maven.model.building.ModelBuildingResult;
import org.apache.maven.model.building.ModelProblem;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.DuplicateProjectException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectSorter;
import org.codehaus.plexus.util.dag.CycleDetectedException;

public class PomFinder extends SimpleFileVisitor<Path> {

    private static DefaultModelBuilderFactory BUILDER_FACTORY = new DefaultModelBuilderFactory();

    /**
     * One static builder is shared by every instance and every visit.
     */
    private static ModelBuilder BUILDER = BUILDER_FACTORY.newInstance();

    /**
     * Grows across visits and is never cleared, so reusing one finder for a second walk keeps the
     * earlier projects.
     */
    private List<MavenProject> mavenProjects = new ArrayList<>();

    private Log logger;

    public PomFinder(final Log logger) {
        this.logger = logger;
    }

    public List<MavenProject> getSortedProjects() {
        try {
            // ProjectSorter places each project after the projects it depends on.
            return new ProjectSorter(mavenProjects).getSortedProjects();
        } catch (CycleDetectedException e) {
            logger.error(e);
        } catch (DuplicateProjectException e) {
            logger.error(e);
        }
        // On a cycle or a duplicate project, an empty list is returned rather than a partial
        // order.
        return new ArrayList<>();
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        // The match is exact and case-sensitive, so names like POM.xml or pom-dev.xml are skipped.
        if (StringUtils.equals("pom.xml", FilenameUtils.getName(file.toFile().getName()))) {
            try {
                ModelBuildingRequest mbr = new DefaultModelBuildingRequest();
                mbr.setPomFile(file.toFile());
                ModelBuildingResult res = BUILDER.build(mbr);
                // Non-fatal problems are only logged and the model is still added; a failing build
                // throws and is caught below.
                if (!res.getProblems().isEmpty()) {
                    for (ModelProblem p : res.getProblems()) {
                        logger.info("prolem: " + p.toString() + " for " + file);
                    }
                }
                Model model = res.getEffectiveModel();
                mavenProjects.add(new MavenProject(model));
                logger.info("add maven project: " + model);
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        return FileVisitResult.CONTINUE;
    }
}
