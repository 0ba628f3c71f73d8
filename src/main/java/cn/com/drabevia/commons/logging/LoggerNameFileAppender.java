/*
 * Log4j writer appender that sends each event to a file whose path comes from the event's logger
 * name, optionally rewritten by a regular-expression replacement. For example, regexp "\\." and
 * replacement "/" turn logger "a.b.C" into the file "a/b/C". It keeps one open file, always opened
 * in append mode, and switches the writer when an event targets another path or the current file
 * has vanished.
 */
package cn.com.drabevia.commons.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

public class LoggerNameFileAppender extends WriterAppender {
	
	protected String loggerNameRegexp;
	protected String loggerNameReplacement;

	private Map loggerNameToFileNameMap = new HashMap();

	private String currentFileName;

	public LoggerNameFileAppender() {
		super();
		setEncoding("gbk");
	}

	public void append(LoggingEvent event) {
		String loggerName = event.getLoggerName();
		// The derived path is cached per logger, so a later change to the regexp does not affect
		// loggers already seen.
		String fileName = (String) loggerNameToFileNameMap.get(loggerName);
		if (fileName == null) {
			// Both settings must be non-null and non-empty; otherwise the logger name itself is
			// the path.
			if (loggerNameRegexp != null && loggerNameReplacement != null && loggerNameRegexp.length() != 0 && loggerNameReplacement.length() != 0) {
				fileName = loggerName.replaceAll(loggerNameRegexp, loggerNameReplacement);
			} else {
				fileName = loggerName;
			}
			loggerNameToFileNameMap.put(loggerName, fileName);
		}

		if (currentFileName != null) {
			File file = new File(currentFileName);
			// 当前的文件被删除，则关闭当前的流，重新创建
			if (!file.exists()) {
				currentFileName = null;
			}
		}

		if (currentFileName == null || !currentFileName.equals(fileName)) {
			currentFileName = fileName;

			try {
				String encoding = getEncoding();
				if (encoding == null) {
					encoding = "GBK";
				}
				
				checkFileDir();
				setWriter(new OutputStreamWriter(new FileOutputStream(fileName,
						true), encoding));
			} catch (UnsupportedEncodingException e) {
				// On failure the event is dropped and currentFileName is cleared, so the next
				// event tries to open the file again.
				e.printStackTrace();
				currentFileName = null;
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				currentFileName = null;
				return;
			}

		}

		super.append(event);
	}

	private void checkFileDir() {
		File parent = new File(currentFileName).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}
	
	public String getLoggerNameRegexp() {
		return loggerNameRegexp;
	}

	public String getLoggerNameReplacement() {
		return loggerNameReplacement;
	}

	public void setLoggerNameRegexp(String loggerNameRegexp) {
		this.loggerNameRegexp = loggerNameRegexp;
	}

	public void setLoggerNameReplacement(String loggerNameReplacement) {
		this.loggerNameReplacement = loggerNameReplacement;
	}
	

}
