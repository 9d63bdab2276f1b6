package dratalix.redshiftutil;

/**
 * Gives the characters of a string as an array and the offset at which they start in it.
 */
public class QueryStrings {
    public static char[] toChars(String value) {
        return value.toCharArray();
    }

    // toChars returns a fresh copy, so the string's characters start at 0.
    public static int offsetOf(String value) {
        return 0;
    }
}
