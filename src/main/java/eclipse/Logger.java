/*
 * Writes timestamped lines to a fixed log file, which is truncated when the Logger is created.
 * Every error, at creation or while writing, is swallowed, so logging never interrupts the caller.
 */
package eclipse;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class Logger {
	private FileOutputStream m_File;
	private SimpleDateFormat dateformat;
	
	Logger() {
		try{
			m_File = new FileOutputStream("c:\\EclipseLink.log");
			dateformat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		} catch (Exception e) {
			
		}
	}
	
	void Log(String s) {
		try {
			StringBuffer buf = new StringBuffer();
			buf.append(dateformat.format(new Date()));
			buf.append(" : ");
			buf.append(s);
			buf.append("\r\n");
			
			m_File.write(buf.toString().getBytes());
		} catch (Exception e) {}
	}
}
