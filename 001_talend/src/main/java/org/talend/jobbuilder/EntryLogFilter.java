/*
 * Recognises Eclipse log entries (!ENTRY, !MESSAGE, !STACK) in a child process's output, one line
 * at a time, and condenses the ones that report unresolved modules. A caller passes each line to
 * feed(), which records the entry, message and stack header lines and collects every later line
 * until the entry ends; isEntryResolved() then turns true. All state lives in the instance, so one
 * filter serves one stream. clear() must run before the next entry is tracked, and feed() also
 * calls it on each new entry line. getFilteredStackBlock() builds the condensed block from the
 * saved lines.
 */
package org.talend.jobbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class EntryLogFilter {
    /**
     * Matches an entry header that has a word after !ENTRY and then a number followed by
     * whitespace, e.g. "!ENTRY org.foo 4 0 ..."; a line without that numeric field does not start
     * an entry.
     */
    private static final Pattern ENTRY = Pattern.compile("^.*\\s*!ENTRY\\s+\\S+\\s+(\\d+)\\s"); //$NON-NLS-1$ //$NON-NLS-2$ //NO-SONAR
    private static final Pattern MESSAGE = Pattern.compile("^.*\\s*!MESSAGE\\s+.*"); //$NON-NLS-1$
    private static final Pattern STACK = Pattern.compile("^.*\\s*!STACK\\s+.*"); //$NON-NLS-1$
    /**
     * A line ends an entry when nothing but an optional [INFO] or [ERROR] tag and whitespace
     * remains, so "[ERROR] " closes an entry just as a blank line does.
     */
    private static final Pattern END_OF_ENTRY = Pattern.compile("^(\\[INFO\\]|\\[ERROR\\])?\\s*$"); //$NON-NLS-1$
    private static final Pattern AT_MODULE_FRAME = Pattern.compile("^(\\[INFO\\]|\\[ERROR\\])?\\s*at\\s+.*$"); //$NON-NLS-1$
    /**
     * Captures the name after a header such as "Require-Bundle:" and stops before any ';'
     * attributes: "Unresolved requirement: Require-Bundle: a.b; bundle-version=1" yields "a.b".
     */
    private static final Pattern UNRESOLVED_REQUIREMENT_BUNDLE =
            Pattern.compile("^(\\[INFO\\]|\\[ERROR\\])?\\s*Unresolved requirement:\\s*[\\w-]+:\\s*(?<module>[\\w\\.-]+)(;.*)?$"); //$NON-NLS-1$
    private static final String MODULE_GROUP = "module"; //$NON-NLS-1$
    private static final String UNRESOLVED_MODULE_MARKER = "Could not resolve module:"; //$NON-NLS-1$
    private static final String UNRESOLVED_MODULE_MESSAGE = "Unresolved requirement: "; //$NON-NLS-1$
    /**
     * Caps how many distinct names are listed; with 12 found, the first 10 are joined and ", ..."
     * is appended.
     */
    private static final int MAX_UNRESOLVED_REQUIREMENTS = 10;
    private static final String MORE_UNRESOLVED_REQUIREMENTS_SUFFIX = "..."; //$NON-NLS-1$
    private static final String MODULE_SEPARATOR = ", "; //$NON-NLS-1$
    private static final String EMPTY = ""; //$NON-NLS-1$
    private String entryLine;
    private String messageLine;
    private String stackLine;
    private String endOfEntryLine;
    private final List<String> stackBlock = new ArrayList<>();
    private boolean isEntry = false;
    private boolean isStackBlock = false;
    /**
     * True when the previous stack-block line was an "at ..." frame; an end line closes a stack
     * block only right after such a frame, so blank lines between the header and its frames stay
     * in the block.
     */
    private boolean justSawStackFrame;
    private boolean isEntryResolved = false;

    public String getEntryLine() {
        return entryLine;
    }

    public boolean isEntry() {
        return isEntry;
    }

    public boolean isEntryResolved() {
        return isEntryResolved;
    }

    /**
     * Scans only the lines collected after the !STACK header, not the entry or message lines.
     */
    public boolean isUnresolvedModuleEntry() {
        return stackBlock.stream().anyMatch(l -> l.contains(UNRESOLVED_MODULE_MARKER));
    }

    private boolean isEndOfEntry(final String line) {
        return line.trim().isEmpty() || END_OF_ENTRY.matcher(line).find();
    }

    private boolean isStackAtModuleFrame(final String line) {
        return AT_MODULE_FRAME.matcher(line).find();
    }

    public void clear() {
        isEntry = false;
        isStackBlock = false;
        justSawStackFrame = false;
        isEntryResolved = false;
        entryLine = null;
        messageLine = null;
        stackLine = null;
        endOfEntryLine = null;
        stackBlock.clear();
    }

    /**
     * Returns whether the current entry is complete. An entry without a !STACK line ends at its
     * first end line. An entry with a stack ends at the first end line that directly follows an
     * "at" frame. A line seen outside any entry only updates the recorded end line.
     */
    boolean feed(final String line) {
        if (ENTRY.matcher(line).find()) {
            // A new header discards whatever the previous entry held, even if that entry never
            // resolved.
            clear();
            isEntry = true;
            entryLine = line;
            return isEntryResolved;
        }
        if (MESSAGE.matcher(line).find()) {
            messageLine = line;
            return isEntryResolved;
        }
        if (STACK.matcher(line).find()) {
            stackLine = line;
            isStackBlock = true;
            return isEntryResolved;
        }
        final boolean isEndOfEntry = isEndOfEntry(line);
        if (isEndOfEntry) {
            endOfEntryLine = line;
        }
        if (isEntry && isEndOfEntry && stackLine == null) {
            isEntryResolved = true;
            return isEntryResolved;
        }
        // Every non-header line after !STACK goes into the block, including the closing end line.
        if (isStackBlock) {
            stackBlock.add(line);
            if (isEndOfEntry && justSawStackFrame) {
                isEntryResolved = true;
                return isEntryResolved;
            }
            justSawStackFrame = isStackAtModuleFrame(line);
        }
        return isEntryResolved;
    }

    /**
     * Returns an empty list unless an entry is active and its stack contains "Could not resolve
     * module:". Otherwise it returns the entry, message and stack lines, then the marker lines and
     * one summary line, then the end line if one was seen.
     */
    public List<String> getFilteredStackBlock() {
        if (isEntry && isUnresolvedModuleEntry()) {
            final List<String> filteredStackBlock = new ArrayList<>();
            filteredStackBlock.add(entryLine);
            filteredStackBlock.add(messageLine);
            filteredStackBlock.add(stackLine);
            filteredStackBlock.addAll(getSimplifiedUnresolvedModuleStack());
            if (endOfEntryLine != null) {
                filteredStackBlock.add(endOfEntryLine);
            }
            return filteredStackBlock;
        }
        return List.of();
    }

    private List<String> getSimplifiedUnresolvedModuleStack() {
        final List<String> stackHeaderLines =
                stackBlock.stream()
                        .filter(l -> l.contains(UNRESOLVED_MODULE_MARKER))
                        .toList();
        List<String> unresolvedModules =
                stackBlock.stream()
                        .map(UNRESOLVED_REQUIREMENT_BUNDLE::matcher)
                        .filter(Matcher::find)
                        .map(matcher -> matcher.group(MODULE_GROUP))
                        .distinct()
                        .toList();
        final boolean bundlesLimit = unresolvedModules.size() > MAX_UNRESOLVED_REQUIREMENTS;
        if (bundlesLimit) {
            unresolvedModules =
                    unresolvedModules.stream()
                            .limit(MAX_UNRESOLVED_REQUIREMENTS)
                            .toList();
        }
        final List<String> simplifiedStackError = new ArrayList<>(stackHeaderLines);
        if (!unresolvedModules.isEmpty()) {
            // The end line's [INFO]/[ERROR] tag, if any, prefixes the summary so it keeps the same
            // level: with end line "[ERROR]" and modules a, b the result is "[ERROR]Unresolved
            // requirement: a, b".
            final String unresolvedModulePrefix = endOfEntryLine != null ? endOfEntryLine : EMPTY;
            final String unresolvedModulesMessage =
                    unresolvedModulePrefix
                            .concat(UNRESOLVED_MODULE_MESSAGE)
                            .concat(String.join(MODULE_SEPARATOR, unresolvedModules))
                            .concat(bundlesLimit ? MODULE_SEPARATOR.concat(MORE_UNRESOLVED_REQUIREMENTS_SUFFIX) : EMPTY);
            simplifiedStackError.add(unresolvedModulesMessage);
        }
        return simplifiedStackError;
    }
}
