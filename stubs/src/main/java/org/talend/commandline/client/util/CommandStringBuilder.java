// Replacement for the commandline client library's command writer: `name -opt "argument" -flag`.
// Arguments are written as given; the commandline reads a backslash in them as an escape.
package org.talend.commandline.client.util;

public class CommandStringBuilder {

    private final StringBuilder builder;

    public CommandStringBuilder(String commandName) {
        builder = new StringBuilder(commandName);
    }

    public CommandStringBuilder addOption(String option) {
        builder.append(" -").append(option);
        return this;
    }

    public CommandStringBuilder addOptionWithArgument(String option, String argument) {
        addOption(option);
        builder.append(" \"").append(argument).append('"');
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
