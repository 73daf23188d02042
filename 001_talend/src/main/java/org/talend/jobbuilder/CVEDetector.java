/*
 * Runs the detectCVE command against each Talend project found in a workspace, as a Maven goal
 * that needs no pom. execute resolves the report path and workspace, builds an ordered project
 * list, checks compatibility, sets the command-line configuration and installs the command line.
 * It then sends commands either to a running command-line server or to a generated local script,
 * chosen by generationType. Both paths log on to each project in list order, run one
 * DetectCVECommand built from the same five parameters, and log off. Referenced projects are
 * always placed before the projects that reference them.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.talend.ci.util.VersionUtils;
import org.talend.commandline.client.CommandLineJavaClient;
import org.talend.commandline.client.command.CreateProjectCommand;
import org.talend.commandline.client.command.IJavaCommand;
import org.talend.commandline.client.command.InitLocalCommand;
import org.talend.commandline.client.command.LogoffProjectCommand;
import org.talend.commandline.client.command.LogonProjectCommand;
import org.talend.commandline.client.command.extension.DetectCVECommand;
import org.talend.jobbuilder.model.TalendProject;
import org.talend.utils.json.JSONArray;
import org.talend.utils.json.JSONObject;

/**
 * Parameters are filled from the named Maven properties, and execute rewrites cveReportFilePath
 * and workSpace before use. includeNotFixed is passed on as text, so with its default "false" the
 * inf option is still written into every detect command.
 */
@Mojo(name = "detectCVE", requiresProject = false)
public class CVEDetector extends JobBuilder {

    /**
     * The CVE index file that the detection reads.
     */
    @Parameter(required = false, property = "cveIndexFilePath")
    protected String cveIndexFilePath;

    /**
     * The detected CVElist result is written to the report file.
     */
    @Parameter(required = false, property = "cveReportFilePath", defaultValue = "./cvereport.csv")
    protected String cveReportFilePath;
    
    /**
     * the fromVersion of project to be logoned. To decide whether the version is above this parameter. The default value is an empty string which means all above all version.
     */
    @Parameter(required = false, property = "fromVersion")
    protected String fromVersion;

    
    /**
     * To decide whether the version is under this parameter.
     */
    @Parameter(required = false, property = "versionTo")
    protected String versionTo;
    
    /**
     *To decide does the result show the unfixable components. The default value is false which means not show the unfixable components. 
     */
    @Parameter(required = false, property = "includeNotFixed", defaultValue = "false")
    protected String includeNotFixed = "false";
    
    /**
     * If set the value, all projects in this folder will be treated as valid TDI projects and imported them into
    Commandline workspace (will create them). If not set, will treat current folder as workspace. If this directory is not
    workspace, will work failed.
     */
    @Parameter(required = false, property = "workspace")
    protected String workSpace;

    /**
     * If set, only import projects with matched name.
     */
    @Parameter(required = false, property = "projectFilter")
    protected String projectFilter;
    
    
    /**
     * Read once when the class loads. Its only use is a case-insensitive check for "win" when
     * deciding whether to double backslashes.
     */
    private static String OS = System.getProperty("os.name");
    
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        
        // A relative report path is made absolute against the Maven process's working directory.
        // For example, ./cvereport.csv run from /build becomes /build/./cvereport.csv, so the path
        // no longer depends on the working directory of whichever process reads it.
        File f = new File(cveReportFilePath);
        if(!f.isAbsolute()) {
            cveReportFilePath = f.getAbsolutePath();
        }
        
        // On Windows, each backslash in the report path is doubled before the path goes into
        // command text, so C:\b\r.csv becomes C:\\b\\r.csv. Paths without backslashes are left as
        // they are.
        if(StringUtils.containsIgnoreCase(OS, "win") && StringUtils.contains(cveReportFilePath, "\\")) {
            cveReportFilePath = cveReportFilePath.replace("\\", "\\\\");
        }
        
        // An unset workspace means the current directory, which must then itself hold the project
        // folders.
        if(StringUtils.isEmpty(workSpace)) {
            workSpace = new File("").getAbsolutePath();
        }
        // initializeProjectList reads commandlineWorkspace, so it is assigned before the project
        // scan.
        commandlineWorkspace = workSpace;
        getLog().info(
                "commandlineWorkspace: " + new File(commandlineWorkspace).getAbsolutePath());
        getLog().info("*****************************************************");
        initializeProjectList();
        
        this.checkCompatiable();
        try {
            setConfigToCommandline();
        } catch (IOException e) {
            throw new MojoFailureException("Set ci-setting info failed.", e);
        }
        installCommandline();

        // The comparison is case-sensitive. Any other generationType runs neither path, so the
        // goal ends after installation without detecting anything.
        if (generationType.equals("server")) {
            executeByServerCommandline();
        } else if (generationType.equals("local")) {
            executeByLocalCommandline();
        }
    }
    
    /**
     * Builds talendProjectList from the workspace's direct subfolders that contain a
     * talend.project file; other subfolders are only logged. Projects are keyed by name, so a
     * later folder with the same project name replaces an earlier one. A missing workspace
     * directory fails with MojoExecutionException. An empty result only logs a warning and leaves
     * the list empty, and both execute paths then return at once.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void initializeProjectList() throws MojoExecutionException {
        getLog().info("List projects from:" + commandlineWorkspace);
        Map<String, TalendProject> projectMap = new HashMap<>();
        File workspace = new File(commandlineWorkspace);
        if (workspace != null && workspace.isDirectory()) {
            Stream.of(workspace.listFiles(File::isDirectory)).forEach(file -> {
                File talendProjectFile = new File(file, "talend.project");
                if (talendProjectFile.isFile() && talendProjectFile.exists()) {
                    TalendProject project = new TalendProject(file, null);
                    projectMap.put(project.getName(), project);
                    
                    // References come from the reference_projects array in
                    // .settings/reference_projects.settings, taking the "project" string of each
                    // entry. A missing file means no references. An unreadable or malformed file
                    // is logged, and the project is kept without the references not yet read.
                    File refSettingsFile = file.toPath().resolve(".settings").resolve("reference_projects.settings").toFile();
                    if(refSettingsFile.exists()) {
                        try {
                            String jsonStr = new String(Files.readAllBytes(refSettingsFile.toPath()));
                            if(!jsonStr.isEmpty()) {
                                JSONObject obj = new JSONObject(jsonStr);
                                JSONArray refProjects =  obj.getJSONArray("reference_projects");
                                for(int i=0;i<refProjects.length();i++) {
                                    project.getReferences().add(refProjects.getJSONObject(i).getString("project"));
                                }
                            }
                       } catch (Exception e1) {
                           //skip json parse errors
                           getLog().error("Failed to read " + refSettingsFile.getAbsolutePath());
                       }
                    }
                    getLog().info("  Found project:" + VersionUtils.create(getLog()).buildMessage(file));
                } else {
                    getLog().info("  Not valid folder (no talend project) in:" + file.getName());
                }
            });
            // Every project is used as a root with level 0, so each one ends with the length of
            // the longest reference chain leading to it from any other project.
            projectMap.values().forEach(
                    project -> this.findReferencedLevel(project, projectMap, 0));
            // Sorted by level, highest first, so a project is listed after every project it
            // references. For example, if A references B and B references C, the levels are A 0, B
            // 1, C 2, giving the order C, B, A. Equal levels keep the map's iteration order.
            talendProjectList =
                    projectMap.values().stream().sorted((p1, p2) -> p2.getLevel() - p1.getLevel())
                            .collect(Collectors.toList());
            if (talendProjectList.isEmpty()) {
                getLog().warn(new RuntimeException("No valid talend projects"));
            } else {
                getLog().info("");
                getLog().info("Generate Order:");
                getLog().info("");
                talendProjectList.forEach(p -> getLog().info("  |--" + p.getName()));
                // The filter runs after sorting, so the kept projects stay in order. It must match
                // the whole name: "proj.*" keeps projA, but "ab" does not keep abc. An invalid
                // pattern throws PatternSyntaxException, which is not caught here.
                if (!StringUtils.isEmpty(projectFilter)) {
                    getLog().info("");
                    getLog().info("projectFilter: " + projectFilter);
                    Pattern pattern = Pattern
                            .compile(projectFilter);
                    talendProjectList = talendProjectList.stream()
                            .filter(prj -> pattern.matcher(prj.getName()).matches())
                            .collect(Collectors.toList());
                    getLog().info("");
                    getLog().info("Project list after filter:");
                    talendProjectList.forEach(p -> getLog().info("  |--" + p.getName()));
                }
            }
            // Checked again because the filter can empty a list that was not empty before.
            if (talendProjectList.isEmpty()) {
                getLog().warn(new RuntimeException("No valid talend projects"));
            }
        }else {
            throw new MojoExecutionException("Invalid or not existing workspace directory");
        }
    }
    
    @Override
    protected void checkCompatiable() throws MojoFailureException, MojoExecutionException {
        VersionUtils.create(getLog()).checkCompatiable(this, this.commandlineWorkspace, this.productPath);
    }
    
    /**
     * Raises the project's level to at least count, then walks its references one level deeper.
     * Referenced names that are not in the map are ignored, so projects outside the workspace take
     * no level.
     */
    private void findReferencedLevel(TalendProject project,
            Map<String, TalendProject> projectMap, int count) {
        // a project referenced from several places keeps its deepest level
        project.setLevel(Math.max(project.getLevel(), count));
        project.getReferences().stream().filter(p -> projectMap.containsKey(p))
                .forEach(p -> this.findReferencedLevel(projectMap.get(p),
                        projectMap, count + 1));
    }
    
    private void executeByServerCommandline()
            throws MojoExecutionException, MojoFailureException {
        // With no projects, no connection is opened and no command is sent.
        if(talendProjectList.isEmpty()) {
            return;
        }
        CommandLineJavaClient client = new CommandLineJavaClient(this.commandlineHost,
                this.commandlinePort);
        try {
            client.connect();
        } catch (Exception e) {
            throw new MojoFailureException("Can't connect to Commandline server : "
                    + client.getHostname() + " with port: " + client.getPort(), e);
        }
        try {
            // The session is initialised first. Every project is then created in the command-line
            // workspace over its existing folder before any logon, followed by one logoff once all
            // are created.
            this.addCommandAndCheck(client, new InitLocalCommand());
            getLog().info("");
            getLog().info("Creating the detected projects for Commandline workspace.");
            // Project files are backed up before the create commands and restored in the finally
            // block, so they are put back even when a create step throws.
            Map<File, File> backupFilesMap = backupProjectFile();
            try {
                for (TalendProject project : this.talendProjectList) {
                    this.addCommandAndCheck(client, new CreateProjectCommand(project.getName(),
                            "from CI Builder", "java", this.commandlineUser));
                    getLog().info("  Created project (base on existing folder): " + project.getName());
                }
                this.addCommandAndCheck(client, new LogoffProjectCommand());
            } finally {
                restoreProjectFile(backupFilesMap);
            }

            getLog().info("");
            getLog().info("*****************************************************");
            getLog().info("Starting to detectCVE");

            
            // Each project gets its own logon, detect and logoff, in talendProjectList order. All
            // of them use the same report path and options.
            for (TalendProject project : this.talendProjectList) {
                getLog().info(" Logon project");
                this.addCommandAndCheck(client, new LogonProjectCommand(project.getName(),
                        this.commandlineUser, null, true));
                getLog().info("detectCVE...");
                DetectCVECommand cmd = new DetectCVECommand(cveIndexFilePath, cveReportFilePath, fromVersion, this.versionTo, this.includeNotFixed);
                this.addCommandAndCheck(client, cmd);
                getLog().info("cmd" + cmd + " finished successfully");
                getLog().info("Logoff project");
                this.addCommandAndCheck(client, new LogoffProjectCommand());
            }

            getLog().info("");
            getLog().info("Finished to run detectCVE");
            getLog().info("*****************************************************");
        } finally {
            // A failed disconnect is only logged, so it cannot replace an exception thrown by the
            // steps above.
            try {
                client.disconnect();
            } catch (IOException e) {
                getLog().error(e);
            }
        }
    }
    
    /**
     * Builds the whole command list first and runs it as one generated script: a single
     * InitLocalCommand, then logon, detect and logoff for each project in order. Unlike the server
     * path, there is no project creation step. prepareLocalExcution is called only when there are
     * projects.
     */
    @SuppressWarnings("deprecation")
    private void executeByLocalCommandline()
            throws MojoExecutionException, MojoFailureException {
        if(talendProjectList.isEmpty()) {
            return;
        }
        prepareLocalExcution();
        List<IJavaCommand> commands = new ArrayList<>();
        getLog().info("");
        getLog().info("*****************************************************");
        getLog().info("Starting to detectCVE");
        getLog().info("Generating commandline script...");
        commands.add(new InitLocalCommand());
        for (TalendProject project : talendProjectList) {
            commands.add(new LogonProjectCommand(project.getName(), this.commandlineUser,
                    null, true));
           
                DetectCVECommand cmd = new DetectCVECommand(cveIndexFilePath, cveReportFilePath, fromVersion, this.versionTo, this.includeNotFixed);
                commands.add(cmd);
                commands.add(new LogoffProjectCommand());
                getLog().info("added command: " + cmd);
            
        }

        getLog().info("Commandline script generated");
        getLog().info("Executing script...");
        generateScriptAndRun(commands);
        getLog().info("Script execution finished.");

        getLog().info("Successfully detectCVE");
        getLog().info("*****************************************************");
    }
}
