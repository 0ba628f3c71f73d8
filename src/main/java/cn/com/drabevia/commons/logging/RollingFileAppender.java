/*
 * Log4j's size-rolling file appender with GBK as the default encoding, which creates missing
 * parent directories and reopens the configured file after it has been deleted.
 */
package cn.com.drabevia.commons.logging;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 增强的RollingFileAppender
 * 
 * <pre>
 * 增加的功能为：文件一旦被删除，日志会再次输出到原有配置的文件中
 * </pre>
 * 
 */
public class RollingFileAppender extends
		org.apache.log4j.RollingFileAppender {

	private File writingFile;

	public RollingFileAppender() {
		setEncoding("gbk");
	}

	/**
	 * 确保日志文件所在的目录存在
	 */
	protected void checkFile() {
		// setFile builds it from the path it opens; otherwise it is built from fileName.
		if (writingFile == null) {
			writingFile = new File(fileName);
		}
		File parent = writingFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	public synchronized void setFile(String fileName, boolean append,
			boolean bufferedIO, int bufferSize) throws IOException {
		// The path is recorded before checkFile, so directory creation follows every file opened
		// here, including reopens from append.
		writingFile = new File(fileName);
		checkFile();
		super.setFile(fileName, append, bufferedIO, bufferSize);
	}

	public void append(LoggingEvent event) {
		if (writingFile == null) {
			writingFile = new File(fileName);
		}
		// Checked on every event. A deleted file is reopened truncated; if that fails, the error
		// is logged and the event still goes to the superclass.
		if (!writingFile.exists()) {
			try {
				setFile(fileName, false, bufferedIO, bufferSize);
			} catch (IOException e) {
				LogLog.error("setFile(" + fileName + ", false) call failed.",
						e);
			}

		}
		super.append(event);
	}
}
