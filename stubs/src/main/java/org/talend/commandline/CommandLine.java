// Stand-in for the commandline application: runs the commands of a script file, or serves them over
// TCP on the loopback address (one line per command, answered by "OK" or "FAILED <message>").
package org.talend.commandline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CommandLine {

    private final Path workspace;

    private final Path installDir;

    private String project;

    public CommandLine(Path workspace, Path installDir) {
        this.workspace = workspace.toAbsolutePath();
        this.installDir = installDir;
    }

    public int start(List<String> args, Map<String, String> options) throws IOException {
        if (args.size() == 2 && args.get(0).equals("scriptFile")) {
            for (String line : Files.readAllLines(Path.of(args.get(1)))) {
                if (!line.isBlank() && execute(line) != null) {
                    System.out.println("CI_MSG:EXIT");
                    return 1;
                }
            }
            return 0;
        }
        if (args.size() == 1 && args.get(0).equals("startServer")) {
            int port = Integer.parseInt(options.getOrDefault("-p", "8002"));
            try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
                System.out.println("Commandline server listening on " + server.getLocalSocketAddress());
                while (true) {
                    try (Socket socket = server.accept();
                            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                        for (String line; (line = in.readLine()) != null;) {
                            String error = execute(line);
                            out.println(error == null ? "OK" : "FAILED " + error.replaceAll("\\s*[\\r\\n]+\\s*", " "));
                        }
                    } catch (IOException e) {
                        System.out.println("Connection failed: " + e);
                    }
                }
            }
        }
        System.out.println("Usage: -data <workspace> (scriptFile <file> | startServer -p <port>)");
        return 1;
    }

    /** Runs one command line and prints it with its outcome; returns the error, or null on success. */
    private String execute(String line) {
        System.out.println("Command: " + line);
        try {
            System.out.println("  " + run(parse(line)));
            return null;
        } catch (Exception e) {
            String error = e.getMessage() != null ? e.getMessage() : e.toString();
            System.out.println("  Command failed: " + error);
            return error;
        }
    }

    private String run(Map<String, String> command) throws Exception {
        String name = command.get("");
        switch (name) {
        case "initLocal":
            Files.createDirectories(workspace);
            return "Local workspace " + workspace + " initialized";
        case "createProject":
            String projectName = required(command, "pn");
            Path file = Files.createDirectories(workspace.resolve(projectName)).resolve("talend.project");
            Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<xmi:XMI xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:TalendProperties=\"urn:commandline:properties\">\n"
                    + "  <TalendProperties:Project label=\"" + xml(projectName)
                    + "\" technicalLabel=\"" + xml(projectName.toUpperCase().replaceAll("[^A-Z0-9_]", "_"))
                    + "\" language=\"" + xml(command.getOrDefault("pl", "java"))
                    + "\" description=\"" + xml(command.getOrDefault("pd", ""))
                    + "\" local=\"true\" productVersion=\"" + xml(productVersion()) + "\"/>\n</xmi:XMI>\n");
            return "Project " + projectName + " created in " + file.getParent();
        case "logonProject":
            String logon = required(command, "pn");
            if (!Files.isRegularFile(workspace.resolve(logon).resolve("talend.project"))) {
                throw new IOException("Project " + logon + " not found in workspace " + workspace);
            }
            project = logon;
            return "Logged on project " + project;
        case "logoffProject":
            project = null;
            return "Logged off";
        case "detectCVE":
            checkLogon();
            Path report = workspace.resolve(command.getOrDefault("rf", "cvereport.csv"));
            if (!Files.isDirectory(report.getParent())) {
                throw new IOException("Report folder does not exist: " + report.getParent());
            }
            String header = Files.exists(report) ? "" : "project,cveIndexFile,fromVersion,toVersion,includeNotFixed\n";
            String row = Stream.of(project, command.getOrDefault("ci", ""), command.getOrDefault("from", ""),
                    command.getOrDefault("to", ""), command.getOrDefault("inf", "false")).map(CommandLine::csv)
                    .collect(Collectors.joining(","));
            Files.writeString(report, header + row + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return "CVE report of project " + project + " written to " + report;
        // This stub changes no file and only echoes the filter, while the commandline command of
        // this name regenerates the project's pom files.
        case "regenerateAllPoms":
            checkLogon();
            return "Regenerated the poms of project " + project
                    + (command.containsKey("if") ? " for items " + command.get("if") : "");
        default:
            throw new IllegalArgumentException("Unknown command: " + name);
        }
    }

    /** Reads `name -opt "argument" -flag`: a flag maps to "true"; "" maps to the command name. */
    private static Map<String, String> parse(String line) {
        Map<String, String> command = new LinkedHashMap<>();
        String option = null;
        int i = 0;
        while (i < line.length()) {
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
                continue;
            }
            StringBuilder token = new StringBuilder();
            boolean quoted = line.charAt(i) == '"';
            if (quoted) {
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) {
                        i++;
                    }
                    token.append(line.charAt(i));
                }
                if (i++ >= line.length()) {
                    throw new IllegalArgumentException("Unclosed quote in: " + line);
                }
            } else {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    token.append(line.charAt(i++));
                }
            }
            if (command.isEmpty()) {
                command.put("", token.toString());
            } else if (!quoted && token.charAt(0) == '-') {
                option = token.substring(1);
                command.put(option, "true");
            } else if (option != null) {
                command.put(option, token.toString());
                option = null;
            } else {
                throw new IllegalArgumentException("Unexpected argument: " + token);
            }
        }
        return command;
    }

    private static String required(Map<String, String> command, String option) {
        String value = command.get(option);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing option -" + option);
        }
        return value;
    }

    private void checkLogon() {
        if (project == null) {
            throw new IllegalStateException("No project logged on");
        }
    }

    private String productVersion() throws IOException {
        Path file = installDir == null ? null : installDir.resolve(".eclipseproduct");
        Properties product = new Properties();
        if (file != null && Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                product.load(in);
            }
        }
        return product.getProperty("version", "");
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String csv(String value) {
        return value.matches("(?s).*[,\"\\n].*") ? '"' + value.replace("\"", "\"\"") + '"' : value;
    }
}
