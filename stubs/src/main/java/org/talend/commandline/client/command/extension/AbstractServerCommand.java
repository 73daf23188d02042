// Replacement for the commandline client library's base of extension commands: holds the option
// values of a parsed command.
package org.talend.commandline.client.command.extension;

import java.util.HashMap;
import java.util.Map;

import org.talend.commandline.client.command.IJavaCommand;

public abstract class AbstractServerCommand implements IJavaCommand {

    private final Map<String, Object> values = new HashMap<>();

    public Object getValue(String key) {
        return values.get(key);
    }

    public boolean getBooleanValue(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    @Override
    public String toString() {
        return writeToString();
    }
}
