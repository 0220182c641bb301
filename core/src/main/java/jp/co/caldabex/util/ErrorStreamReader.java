package jp.co.caldabex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the standard error of a process to its end on a thread of its own, so that a command
 * which fills its error pipe does not block while its standard output is read.
 */
public class ErrorStreamReader extends Thread {

	private final BufferedReader reader;
	private final StringBuffer text = new StringBuffer();
	private IOException error;

	/** Starts reading the error stream of the process. */
	public ErrorStreamReader(Process process) {
		reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		// Reading starts at once, so the error pipe is drained while the caller reads standard
		// output.
		start();
	}

	public void run() {
		try {
			int c;
			// Bytes are decoded with the platform default charset.
			while ((c = reader.read()) != -1) {
				text.append((char) c);
			}
		} catch (IOException ex) {
			error = ex;
		}
	}

	/**
	 * Waits for the end of the error stream, closes it and gives what it held; an error of the
	 * read is thrown here.
	 */
	public String getText() throws IOException, InterruptedException {
		// join() makes the text and error written by run() visible here.
		join();
		reader.close();
		if (error != null) {
			throw error;
		}
		return text.toString();
	}
}
