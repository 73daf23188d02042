/*
 * Runs CVEDetector against a temporary workspace of fake projects, each a folder holding
 * talend.project and a .settings/reference_projects.settings JSON that lists the projects it
 * references. One test expects initializeProjectList to put referenced projects ahead of the
 * projects that reference them, and to keep only names that match projectFilter. The other test
 * calls the private server-mode run through reflection against a one-connection socket that plays
 * the commandline server. It expects the talend.project files rewritten by a createProject to be
 * restored once a later command fails.
 */
package org.talend.jobbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.jobbuilder.model.TalendProject;

class CVEDetectorTest {

    @TempDir
    Path workspace;

    /**
     * project("APP", "LIB", "CORE") writes
     * {"reference_projects":[{"project":"LIB"},{"project":"CORE"}]}; the final replace drops the
     * trailing comma, and with no references the list is [].
     */
    private void project(String name, String... references) throws Exception {
        Path folder = Files.createDirectories(workspace.resolve(name).resolve(".settings"));
        // resolveSibling puts talend.project in the project folder, next to .settings rather than
        // inside it.
        Files.writeString(folder.resolveSibling("talend.project"), "<Project/>");
        StringBuilder json = new StringBuilder("{\"reference_projects\":[");
        for (String reference : references) {
            json.append("{\"project\":\"").append(reference).append("\"},");
        }
        Files.writeString(folder.resolve("reference_projects.settings"), json.append("]}").toString().replace(",]", "]"));
    }

    @Test
    void referencedProjectsComeFirstAndTheFilterKeepsMatchingNames() throws Exception {
        project("APP", "LIB", "CORE");
        project("CORE");
        project("LIB", "CORE");
        project("TOOLS");
        CVEDetector detector = new CVEDetector();
        detector.commandlineWorkspace = workspace.toString();
        detector.initializeProjectList();
        // CORE references nothing, so it comes first; LIB needs only CORE, and APP, which needs
        // both, comes after them.
        assertEquals("CORE", detector.talendProjectList.get(0).getName());
        assertEquals("LIB", detector.talendProjectList.get(1).getName());

        // The filter is a regular expression: (APP|LIB) drops CORE and TOOLS, yet LIB still
        // precedes APP because APP references it.
        detector.projectFilter = "(APP|LIB)";
        detector.initializeProjectList();
        assertEquals("[LIB, APP]", detector.talendProjectList.stream().map(TalendProject::getName).toList().toString());
    }

    @Test
    void aFailingServerCommandRestoresTheProjectFilesAndDisconnects() throws Exception {
        project("A");
        project("B");
        CVEDetector detector = new CVEDetector();
        detector.commandlineWorkspace = workspace.toString();
        detector.initializeProjectList();
        // Port 0 takes any free port; the backlog of 1 and the loopback address suffice for the
        // single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            detector.commandlineHost = server.getInetAddress().getHostAddress();
            detector.commandlinePort = server.getLocalPort();
            // The method is private, so it is reached by reflection and run on another thread
            // while this thread answers as the server.
            Method run = CVEDetector.class.getDeclaredMethod("executeByServerCommandline");
            run.setAccessible(true);
            CompletableFuture<Throwable> failure = CompletableFuture.supplyAsync(() -> {
                try {
                    run.invoke(detector);
                    return null;
                } catch (InvocationTargetException e) {
                    return e.getCause();
                } catch (ReflectiveOperationException e) {
                    return e;
                }
            });
            try (Socket socket = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                // The timeout stops a stalled exchange from hanging the test.
                socket.setSoTimeout(10_000);
                // One command per line, each answered by OK or by FAILED and a message.
                assertEquals("initLocal", in.readLine());
                out.println("OK");
                // the first createProject rewrites the project files, as the commandline does (both, whichever comes
                // first); the second fails
                assertTrue(in.readLine().startsWith("createProject"));
                Files.writeString(workspace.resolve("A/talend.project"), "created");
                Files.writeString(workspace.resolve("B/talend.project"), "created");
                out.println("OK");
                assertTrue(in.readLine().startsWith("createProject"));
                out.println("FAILED disk full");
                // null means the client closed the connection after the failure instead of sending
                // more commands.
                assertNull(in.readLine());
            }
            // The exception is expected to end with the server's reply.
            assertTrue(failure.get().getMessage().endsWith(": FAILED disk full"));
        }
        // Both files, changed by the one successful createProject, must be back to their original
        // content.
        assertEquals("<Project/>", Files.readString(workspace.resolve("A/talend.project")));
        assertEquals("<Project/>", Files.readString(workspace.resolve("B/talend.project")));
    }
}
