package jp.co.caldabex.nanako.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.caldabex.util.ErrorStreamReader;

/**
 * Runs an outside command and gives back the lines it writes.
 */
public class ProcExec {

    /**
     * @param command the command line
     * @return its output lines; one null element when it could not be run
     */
    public static String[] execute(String command) {
        String[] result = new String[1];
        try {
            Process proc = Runtime.getRuntime().exec(command);
            ErrorStreamReader err = new ErrorStreamReader(proc);
            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
            proc.waitFor();
            err.getText();
            result = lines.toArray(new String[lines.size()]);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }
}
