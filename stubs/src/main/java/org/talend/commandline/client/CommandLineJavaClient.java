// Replacement for the commandline client library's TCP client: sends one command line at a time to
// a commandline server and reads its one-line outcome, `OK` or `FAILED <message>`.
package org.talend.commandline.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.talend.commandline.client.command.IJavaCommand;

public class CommandLineJavaClient {

    private final String hostname;

    private final int port;

    private Socket socket;

    private BufferedReader reader;

    private PrintWriter writer;

    public CommandLineJavaClient(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public void connect() throws IOException {
        socket = new Socket(hostname, port);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Runs the command on the server and waits for its outcome; a failure comes back as an
     * IOException carrying the server's message.
     */
    public void execute(IJavaCommand command) throws IOException {
        writer.println(command.writeToString());
        String outcome = reader.readLine();
        if (outcome == null) {
            throw new IOException("Connection closed by the commandline server");
        }
        if (!outcome.equals("OK")) {
            throw new IOException(outcome);
        }
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }
}
