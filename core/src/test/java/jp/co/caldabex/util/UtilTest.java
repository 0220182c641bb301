/*
 * Checks small helpers inside this JVM: CSV formatting and parsing, the mapping of CP932 forms to
 * JIS characters, LIKE escaping for SQL, ID lists for IN clauses, the 16-byte base-32 form and
 * ValidationException's error list.
 */
package jp.co.caldabex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.LinkedHashMap;

import jp.co.caldabex.nanako.util.Conversion;

import org.junit.Test;

public class UtilTest {

    @Test
    public void csvLineSurvivesFormatterAndTokenizer() {
        // The items contain a comma, quotes, an empty string and null; the tokenizer must return
        // each one, with null coming back as "".
        CSVFormatter csvf = new CSVFormatter();
        csvf.addItem("a,b");
        csvf.addItem("say \"hi\"");
        csvf.addItem("");
        csvf.addItem(null);
        CSVTokenizer token = new CSVTokenizer(csvf.getLine());
        assertEquals(4, token.countTokens());
        assertEquals("a,b", token.nextToken());
        assertEquals("say \"hi\"", token.nextToken());
        assertEquals("", token.nextToken());
        assertEquals("", token.nextToken());
        assertFalse(token.hasMoreTokens());
    }

    @Test
    public void tokenizerKeepsEmptyFieldsOfPlainLine() {
        // The trailing comma counts as a fourth, empty field: x, "", y, "".
        CSVTokenizer token = new CSVTokenizer("x,,y,");
        assertEquals(4, token.countTokens());
        token.nextToken();
        assertEquals("", token.nextToken());
    }

    @Test
    public void cp932FormsBecomeJisAndDatabaseStringsToo() {
        assertEquals("\u301C\u2212a", Cp932.toJIS("\uFF5E\uFF0Da"));
        assertEquals("\u301C", UnicodeConversion.btoa.convert("\uFF5E"));
        // A stream that gives "ab" and then throws IOException; convert must return null instead
        // of passing the failure on.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()), new InputStream() {
            public int read() throws IOException { throw new IOException("gone"); }
        });
        assertNull(UnicodeConversion.btoa.convert(broken));
    }

    @Test
    public void sqlEscapeForLikeEscapesWildcardsAndQuotes() {
        // In the source, "\\\\" is two backslash characters, so % and _ each get two backslashes
        // in front and the quote is doubled.
        assertEquals("50\\\\%\\\\_o''k", Utilities.SQLEscape4Search("50%_o'k"));
    }

    @Test
    public void idListForInClause() {
        // A null array gives the fallback value as its only entry.
        assertEquals("1,100", Utilities.getArrayInt2String(new int[] {1, 100}, -1));
        assertEquals("-1", Utilities.getArrayInt2String(null, -1));
        LinkedHashMap<Integer, String> groups = new LinkedHashMap<Integer, String>();
        groups.put(5, "a");
        groups.put(2, "b");
        // The IDs come back in the map's insertion order: 5, then 2.
        assertArrayEquals(new int[] {5, 2}, Utilities.getGroupIdList(groups));
    }

    @Test
    public void myBase32RoundTripsSixteenBytes() {
        byte[] data = new byte[16];
        for (int i = 0; i < data.length; i++) {
            // Spreads values over negative and positive bytes; i = 0 gives -100, and i = 15 gives
            // 455, which as a byte is 455 - 512 = -57.
            data[i] = (byte) (i * 37 - 100);
        }
        String text = Conversion.ByteArrayToMyBase32String(data);
        // 16 bytes are 128 bits, and 128 / 5 = 25.6, so 26 characters.
        assertEquals(26, text.length());
        assertArrayEquals(data, Conversion.MyBase32StringToByteArray(text));
    }

    @Test
    public void clearedErrorListIsEmpty() {
        ValidationException ex = new ValidationException("SYS019");
        // After clearing, the count is zero and first() finds no entry.
        ex.clearErrorList();
        assertEquals(0, ex.getErrorSize());
        assertFalse(ex.first());
    }
}
