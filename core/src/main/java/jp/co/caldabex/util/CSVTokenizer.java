package jp.co.caldabex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Splits one CSV line into its fields: commas separate, a field in double quotes may hold commas
 * and "" for a quote, and an empty field comes back as "".
 */
public class CSVTokenizer {

    private final List<String> tokens = new ArrayList<String>();
    private int index = 0;

    /**
     * A quote switches quoted mode anywhere in a field and is dropped, so a"b,c"d gives the one
     * field ab,cd; inside quotes, "" gives one quote.
     */
    public CSVTokenizer(String line) {
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch != '"') {
                    field.append(ch);
                } else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                tokens.add(field.toString());
                field.setLength(0);
            } else {
                field.append(ch);
            }
        }
        // The last field is always added, so a trailing comma gives a final "" and an empty line
        // gives one "" field.
        tokens.add(field.toString());
    }

    /**
     * The number of fields of the whole line, read or not: the callers test the column count of a
     * line after reading its first fields (User.convertCSV2Model: 19 = login ID column present,
     * VgroupMemberImport: 17 = user ID and 16 group levels).
     */
    public int countTokens() {
        return tokens.size();
    }

    public boolean hasMoreTokens() {
        return index < tokens.size();
    }

    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        return tokens.get(index++);
    }
}
