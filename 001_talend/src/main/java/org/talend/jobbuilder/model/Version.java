package org.talend.jobbuilder.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A product version "major.minor.micro" with an optional qualifier after a '.' or '-', for example
 * "8.0.1.20240105_1200"; text before the first number is passed over, and text without a number is
 * all qualifier. Numbers compare as numbers and qualifiers as text, a missing qualifier first. A null
 * or blank version is lower than any other.
 */
public class Version implements Comparable<Version> {

    /**
     * "8.0.1.20240105_1200" gives 8, 0, 1 and qualifier "20240105_1200"; "8.1" gives 8, 1, 0 with
     * no qualifier. find() skips leading text, so "V8.0" reads as 8.0.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:[.-](.*))?");

    private final String text;

    private final int[] numbers = new int[3];

    private String qualifier = "";

    public Version(String text) {
        this.text = StringUtils.trimToNull(text);
        if (this.text != null) {
            Matcher matcher = PATTERN.matcher(this.text);
            if (!matcher.find()) {
                // With no digit at all, the numbers stay 0.0.0.
                qualifier = this.text;
                return;
            }
            for (int i = 0; i < numbers.length; i++) {
                // A number past the int range, such as "99999999999", throws
                // NumberFormatException.
                numbers[i] = matcher.group(i + 1) == null ? 0 : Integer.parseInt(matcher.group(i + 1));
            }
            qualifier = StringUtils.defaultString(matcher.group(4));
        }
    }

    @Override
    public int compareTo(Version other) {
        if (text == null || other.text == null) {
            // Two null versions are equal, and a null version is lower than any other. A null
            // Version object throws.
            return (text == null ? 0 : 1) - (other.text == null ? 0 : 1);
        }
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] != other.numbers[i]) {
                return Integer.compare(numbers[i], other.numbers[i]);
            }
        }
        // Qualifiers compare as text: "RC10" is lower than "RC9". "8" and "8.0.0" compare equal.
        return qualifier.compareTo(other.qualifier);
    }

    @Override
    public String toString() {
        // Gives "null" for a null or blank version.
        return String.valueOf(text);
    }
}
