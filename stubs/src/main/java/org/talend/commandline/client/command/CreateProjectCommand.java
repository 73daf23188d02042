// Replacement for the commandline client library's createProject command.
package org.talend.commandline.client.command;

import org.talend.commandline.client.util.CommandStringBuilder;

public class CreateProjectCommand implements IJavaCommand {

    private final String projectName;

    private final String description;

    private final String language;

    private final String author;

    public CreateProjectCommand(String projectName, String description, String language, String author) {
        this.projectName = projectName;
        this.description = description;
        this.language = language;
        this.author = author;
    }

    @Override
    public String writeToString() {
        CommandStringBuilder builder = new CommandStringBuilder("createProject").addOptionWithArgument("pn", projectName);
        if (description != null) {
            builder.addOptionWithArgument("pd", description);
        }
        if (language != null) {
            builder.addOptionWithArgument("pl", language);
        }
        if (author != null) {
            builder.addOptionWithArgument("pa", author);
        }
        return builder.toString();
    }
}
