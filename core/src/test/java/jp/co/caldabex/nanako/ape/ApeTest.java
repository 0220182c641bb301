package jp.co.caldabex.nanako.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.caldabex.tools.Tools;
import jp.co.caldabex.tools.Tools.Result;

import org.junit.Test;

/**
 * The APE edition's monthly count: the rollover periods (MonthlyCalendar) and the batch mains.
 * The counts are kept encrypted with the licence cipher (CipherData extends License); without the
 * licence key file (none is made) MonthlyData and AccountList refuse with exit 1.
 */
public class ApeTest {

    /**
     * Builds the calendar for the date y-m-d with periods starting on day from, then checks the
     * three dates it reports as yyyy-MM-dd strings.
     */
    private static void period(int y, int m, int d, int from, String thisFrom, String thisTo, String nextFrom)
            throws Exception {
        MonthlyCalendar mc = new MonthlyCalendar(y, m, d, from);
        assertEquals(thisFrom, mc.getThisFrom());
        assertEquals(thisTo, mc.getThisto());
        assertEquals(nextFrom, mc.getNextFrom());
    }

    /** A period runs from the FROM day to the day before it one month later; the next starts after it. */
    @Test
    public void rolloverPeriods() throws Exception {
        period(2026, 12, 1, 1, "2026-12-01", "2026-12-31", "2027-01-01");
        period(2027, 3, 15, 15, "2027-03-15", "2027-04-14", "2027-04-15");
        // FROM 31 in a short month: the period ends on the month's last day
        period(2027, 1, 31, 31, "2027-01-31", "2027-02-28", "2027-03-01");
        // FROM 30 with an end of March 31: moved back two days
        period(2027, 3, 1, 30, "2027-03-01", "2027-03-29", "2027-03-30");
    }

    /** initDB and daily need the licence cipher for the counts: refused (exit 1), no period written. */
    @Test
    public void monthlyDataRefusedWithoutLicenceKey() throws Exception {
        // Both tables are emptied first, so the zero count below shows that the refused initDB
        // wrote nothing, whatever earlier runs left.
        Tools.sql("DELETE FROM monthly_info", "DELETE FROM max_register");
        Result r = Tools.run(null, "jp.co.caldabex.nanako.ape.MonthlyData", "initDB");
        assertEquals(r.toString(), 1, r.exit);
        assertEquals("0", Tools.value("SELECT count(*) FROM monthly_info"));
        // A run with no argument is refused as well, with its own message and the same exit code.
        Result none = Tools.run(null, "jp.co.caldabex.nanako.ape.MonthlyData");
        assertEquals(1, none.exit);
        assertTrue(none.out, none.out.contains("No input parameter"));
    }

    /** AccountList YYYYMM DD of a period without counts: CMR902, exit 1. */
    @Test
    public void accountListWithoutCounts() throws Exception {
        // The period 200001 with day 01 has no counts, so the refusal must name CMR902.
        Result r = Tools.run(null, "jp.co.caldabex.nanako.ape.AccountList", "200001", "01");
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.out, r.out.contains("CMR902"));
    }
}
