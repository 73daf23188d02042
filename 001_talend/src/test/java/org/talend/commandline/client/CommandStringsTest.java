/*
 * Pins the exact text written by two commandline client commands: each given option becomes -name
 * "value", a true flag becomes a bare option, and options not given are left out.
 */
package org.talend.commandline.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.commandline.client.command.extension.DetectCVECommand;
import org.talend.commandline.client.command.extension.RegenerateAllPomsCommand;

class CommandStringsTest {

    @Test
    void optionsAreWrittenOnlyWhenGiven() {
        // The index file is passed as " cve.idx " and is expected back trimmed.
        assertEquals("detectCVE -ci \"cve.idx\" -rf \"/tmp/report.csv\" -from \"7.3.1\" -to \"8.0.1\" -inf \"true\"",
                new DetectCVECommand(" cve.idx ", "/tmp/report.csv", "7.3.1", "8.0.1", "true").writeToString());

        assertEquals("regenerateAllPoms", new RegenerateAllPomsCommand().writeToString());
        // -wd is written only when the flag is true; the false case below leaves it out.
        assertEquals("regenerateAllPoms -if \"label=job1\" -wd", new RegenerateAllPomsCommand("label=job1", true).writeToString());
        assertEquals("regenerateAllPoms -if \"label=job1\"", new RegenerateAllPomsCommand("label=job1", false).writeToString());
    }
}
