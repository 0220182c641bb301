package jp.co.caldabex.util;

/**
 * Builds one CSV line: each item in double quotes, quotes in it doubled, items joined by commas.
 */
public class CSVFormatter {

    private final StringBuilder line = new StringBuilder();
    private boolean first = true;

    /**
     * null is written as "", and a"b as "a""b".
     */
    public void addItem(String item) {
        if (!first) {
            line.append(',');
        }
        first = false;
        line.append('"');
        if (item != null) {
            line.append(item.replace("\"", "\"\""));
        }
        line.append('"');
    }

    /** @return the line, without line end */
    public String getLine() {
        return line.toString();
    }
}
