/*
 * Installs the command line from a p2 origin or an update site, as a Maven goal that needs no pom.
 * It then optionally copies a user-supplied encryption key file into the installed product's
 * configuration folder. The workspace defaults to the current directory. A missing key file or a
 * failed copy does not stop the build; both are only logged.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.talend.utils.io.FilesUtils;

/**
 * Use commandline installer to install Talend/TOS studio installer based
 * features
 */
@Mojo(name = "install", requiresProject = false)
public class CmdlineInstaller extends JobBuilder {

	@Parameter(required = false, property = "workspace")
	protected String workSpace;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {

		if (StringUtils.isEmpty(workSpace)) {
			workSpace = new File("").getAbsolutePath();
		}
		commandlineWorkspace = workSpace;
		getLog().info("commandlineWorkspace: " + new File(commandlineWorkspace).getAbsolutePath());
		
		
		getLog().info("");
		getLog().info("*****************************************************");
		
		// At least one of p2Origin and updatesitePath must be non-blank, and a whitespace-only
		// value counts as blank.
		if(StringUtils.isBlank(p2Origin) && StringUtils.isBlank(updatesitePath)) {
			throw new MojoFailureException("talend.studio.p2.base is required.");
		}
		
		installerClean = true;
		installCommandline();

		// Resolve encryption.keys.file
		final String userKeyPath = session.getUserProperties().getProperty("studio.encryption.keys.file");
		if (StringUtils.isNotBlank(userKeyPath)) {
			getLog().info("Resolve encryption key file...");
			// copy to <studio>/configuration
			File source = new File(userKeyPath);
			if (!source.exists()) {
				getLog().error("File doesn't exist: " + userKeyPath);
			}else {
				// Trailing slashes on productPath are stripped first, so /opt/studio/ gives
				// /opt/studio/configuration/studio.keys.
				File target = new File(StringUtils.stripEnd(productPath, "/") + "/configuration/studio.keys");
				// Any existing studio.keys is removed before the copy.
				if (target.exists()) {
					target.delete();
				}
				try {
					getLog().debug("Transfer from: "+source+ " to: " + target.getAbsolutePath());
					FilesUtils.copyFile(source, target);
				} catch (IOException e) {
					getLog().error(e);
				}
			}
		}
		
		getLog().info("*****************************************************");
	}

}
