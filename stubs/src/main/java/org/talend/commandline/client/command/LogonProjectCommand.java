// Replacement for the commandline client library's logonProject command.
package org.talend.commandline.client.command;

import org.talend.commandline.client.util.CommandStringBuilder;

public class LogonProjectCommand implements IJavaCommand {

    private final String projectName;

    private final String userLogin;

    private final String userPassword;

    private final boolean generateTemplates;

    public LogonProjectCommand(String projectName, String userLogin, String userPassword, boolean generateTemplates) {
        this.projectName = projectName;
        this.userLogin = userLogin;
        this.userPassword = userPassword;
        this.generateTemplates = generateTemplates;
    }

    @Override
    public String writeToString() {
        CommandStringBuilder builder = new CommandStringBuilder("logonProject").addOptionWithArgument("pn", projectName);
        if (userLogin != null) {
            builder.addOptionWithArgument("ul", userLogin);
        }
        if (userPassword != null) {
            builder.addOptionWithArgument("up", userPassword);
        }
        if (generateTemplates) {
            builder.addOption("gt");
        }
        return builder.toString();
    }
}
