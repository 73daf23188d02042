// Stand-in for the old Eclipse launcher entry point: hands on to the equinox launcher stand-in.
package org.eclipse.core.launcher;

public class Main {

    public static void main(String[] args) throws Exception {
        org.eclipse.equinox.launcher.Main.main(args);
    }
}
