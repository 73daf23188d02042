// Replacement for the commandline client library's command type: a command that writes itself as
// the line the commandline parses.
package org.talend.commandline.client.command;

public interface IJavaCommand {

    String writeToString();
}
