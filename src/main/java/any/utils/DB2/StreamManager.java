package any.utils.DB2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Class asynchronously reads the InputStream into a list of trimmed, non-empty lines.
 */

public class StreamManager extends Thread {

	private InputStream input = null;
	private String encoding = null;
	private String type = null;
	private ArrayList outlines = null;
	private IOException ioException = null;

	/**
	 * Constructor - initialize member properties.
	 * 
	 * @param input Is the inputStream to read.
	 * @param type Is the type of commmand returning the inputStream.
	 */
	public StreamManager(InputStream input, String type) {
		this(input, null, type);
	}
	
	/**
	 * Constructor - initialize member properties.
	 * 
	 * @param input Is the inputStream to read.
	 * @param encoding Is the encoding used in server response.
	 * @param type Is the type of commmand returning the inputStream.
	 */
	public StreamManager(InputStream input, String encoding, String type) {
		this.input = input;
		this.encoding = encoding;
		this.type = type;
	}
		
	/**
	 * Last command ouput lines.
	 * @return ArrayList containing the last command output lines.
	 */
	public ArrayList getOutputLines() {
		// Null until run has created the list.
		return outlines;
	}
	
	/**
	 * The exception encountered while reading the stream, if any.
	 * @return java.io.IOException 
	 */
	public IOException getException() {
		return ioException;
	}
	
	public boolean isEmpty() {
		return outlines == null || outlines.isEmpty();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		
		try {
			
			// Initialize an appropriate stream reader.
			InputStreamReader ir = null;
			
			// Without an encoding the platform default charset is used. An unknown encoding name
			// is caught below as an IOException.
			if (encoding == null) {
				
				ir = new InputStreamReader(input);
			} else {
				
				ir = new InputStreamReader(input, encoding);
			}
		
			BufferedReader br = new BufferedReader(ir);
	
			if(null != br) {
				outlines = new ArrayList();
			}
			
			String line = null;
			
			// Read and process the lines...
			while ((line = br.readLine()) != null) {
				// Lines are trimmed and blank ones dropped, so callers never see empty entries.
				line = line.trim();
				
				
				if (line.equalsIgnoreCase("")) {
					continue;
				}
				
				outlines.add(line);
			}

		} catch (IOException ioe) {
			// Reading stops at the first I/O error, and the lines read so far stay in outlines.
			// Read the results only after the thread has finished, e.g. after join().
			this.ioException = ioe;
		}
	}
}
