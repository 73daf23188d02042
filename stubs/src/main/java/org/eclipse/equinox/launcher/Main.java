// Stand-in for the Eclipse equinox launcher of the commandline product: reads "-application" and
// runs the p2 director or the commandline stand-in from the jar it was started from.
package org.eclipse.equinox.launcher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.commandline.CommandLine;

public class Main {

    /** Launcher options without a value; every other "-option" takes the next argument. */
    private static final Set<String> FLAGS = Set.of("-consolelog", "-roaming", "-noSplash", "-clean");

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        List<String> appArgs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-")) {
                appArgs.add(args[i]);
            } else if (!FLAGS.contains(args[i]) && i + 1 < args.length) {
                options.put(args[i], args[++i]);
            }
        }
        Path jar = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String application = options.getOrDefault("-application", "");
        int code;
        switch (application) {
        case "org.eclipse.equinox.p2.director":
            code = Director.install(options, jar);
            break;
        case "org.talend.commandline.CommandLine":
            Path workspace = Path.of(options.getOrDefault("-data", "workspace"));
            code = new CommandLine(workspace, jar.getParent().getParent()).start(appArgs, options);
            break;
        default:
            System.err.println("Application \"" + application + "\" could not be found in the registry.");
            code = 13;
        }
        System.exit(code);
    }
}
