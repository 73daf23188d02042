/*
 * Runs a commandline script file in a child JVM by adding a scriptFile argument and the script's
 * absolute path to the command that Run builds, and turns an exec result of -1 into a failed goal.
 * The output is checked against the errors set for script runs.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.talend.jobbuilder.model.ERuntimeError;

/**
 * Runs a commandline script in a child JVM, its output going to the Maven log and the workspace's
 * log file.
 */
class RunScript extends Run {

    private final File scriptFile;

    RunScript(JobBuilder mojo, File scriptFile) {
        super(mojo);
        this.scriptFile = scriptFile;
    }

    @Override
    Result doRun() throws MojoFailureException, MojoExecutionException {
        // This is done before exec so the run's output can also be written to the workspace's log
        // file.
        initLogFile();
        if (new RuntimeExecutor(this).exec() == -1) {
            throw new MojoFailureException("Failed to run the commandline script " + scriptFile);
        }
        return Result.SUCCESS;
    }

    @Override
    List<ERuntimeError> getErrorsToCheck() {
        return ERuntimeError.getErrorsForScriptRun();
    }

    @Override
    String getApplication() {
        return "org.talend.commandline.CommandLine";
    }

    @Override
    List<String> getExecutionCommand() throws MojoFailureException {
        List<String> commandList = super.getExecutionCommand();
        // These are appended after the base command, so the commandline reads the path as the
        // value of scriptFile.
        commandList.add("scriptFile");
        commandList.add(scriptFile.getAbsolutePath());
        return commandList;
    }
}
