/*
 * Feeds Eclipse log lines one at a time to EntryLogFilter and checks what it keeps of an !ENTRY
 * block. For an OSGi "could not resolve module" entry it should report the entry as resolved and
 * as an unresolved-module entry, and drop the stack frames. It should also fold the unresolved
 * requirements into one [ERROR] line of distinct module names, capped at ten. An entry without a
 * stack should end at a blank line and yield an empty block.
 */
package org.talend.jobbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EntryLogFilterTest {

    private static EntryLogFilter feed(List<String> lines) {
        EntryLogFilter filter = new EntryLogFilter();
        for (String line : lines) {
            filter.feed(line);
        }
        return filter;
    }

    /**
     * Each module is named twice, once by Require-Bundle with a version attribute and once by
     * Import-Package, so a single mention in the result shows that duplicates are merged and
     * attributes cut; the trailing "[ERROR]" line ends the entry.
     */
    private static List<String> unresolvedEntry(int modules) {
        List<String> lines = new ArrayList<>(List.of("!ENTRY org.eclipse.osgi 4 0 2024-01-01 12:00:00.000",
                "!MESSAGE Bundle x was not resolved.", "!STACK 0",
                "org.osgi.framework.BundleException: Could not resolve module: x [12]"));
        for (int i = 0; i < modules; i++) {
            lines.add("  Unresolved requirement: Require-Bundle: m" + i + "; bundle-version=\"1.0\"");
            lines.add("  Unresolved requirement: Import-Package: m" + i);
        }
        lines.add("\tat org.eclipse.osgi.container.Module.start(Module.java:463)");
        lines.add("[ERROR]");
        return lines;
    }

    @Test
    void unresolvedModulesAreListedOnceAndCutAfterTen() {
        EntryLogFilter filter = feed(unresolvedEntry(2));
        assertTrue(filter.isEntryResolved());
        assertTrue(filter.isUnresolvedModuleEntry());
        assertEquals(List.of("!ENTRY org.eclipse.osgi 4 0 2024-01-01 12:00:00.000", "!MESSAGE Bundle x was not resolved.",
                "!STACK 0", "org.osgi.framework.BundleException: Could not resolve module: x [12]",
                "[ERROR]Unresolved requirement: m0, m1", "[ERROR]"), filter.getFilteredStackBlock());

        List<String> block = feed(unresolvedEntry(12)).getFilteredStackBlock();
        // With 12 modules, m0 to m9 are listed and m10 and m11 become "..."; index 4 is the line
        // after the four header lines.
        assertEquals("[ERROR]Unresolved requirement: m0, m1, m2, m3, m4, m5, m6, m7, m8, m9, ...", block.get(4));
    }

    @Test
    void entryWithoutStackEndsAtBlankLineAndIsNotShortened() {
        EntryLogFilter filter = feed(List.of("!ENTRY org.eclipse.core 2 0 2024-01-01", "!MESSAGE a warning", ""));
        assertTrue(filter.isEntryResolved());
        assertFalse(filter.isUnresolvedModuleEntry());
        // An entry with no stack is expected to leave no filtered lines at all.
        assertEquals(List.of(), filter.getFilteredStackBlock());
    }
}
