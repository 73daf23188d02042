// Replacement for the commandline client library's initLocal command: opens the local workspace.
package org.talend.commandline.client.command;

import org.talend.commandline.client.util.CommandStringBuilder;

public class InitLocalCommand implements IJavaCommand {

    @Override
    public String writeToString() {
        return new CommandStringBuilder("initLocal").toString();
    }
}
