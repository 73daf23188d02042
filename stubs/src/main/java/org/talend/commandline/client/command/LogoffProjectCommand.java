// Replacement for the commandline client library's logoffProject command.
package org.talend.commandline.client.command;

import org.talend.commandline.client.util.CommandStringBuilder;

public class LogoffProjectCommand implements IJavaCommand {

    @Override
    public String writeToString() {
        return new CommandStringBuilder("logoffProject").toString();
    }
}
