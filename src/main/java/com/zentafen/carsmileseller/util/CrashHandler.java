/*
 * Single shared handler for uncaught exceptions: init installs it as the process-wide default and
 * remembers the handler that was there before. On a crash it first writes the stack trace to a
 * time-stamped file, then passes the exception on to that earlier handler.
 */
package com.zentafen.carsmileseller.util;

import com.zentafen.carsmileseller.config.Constant;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to a file under Constant.errorLogPath, then
 * hands the exception on to the handler that was set before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	/**
	 * The handler that was installed before init; null when there was none.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	/**
	 * Synchronized so two threads calling this at once still share one instance.
	 */
	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make this handler its own previous one.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfo(ex);
		// With no earlier handler, the exception stops here after it has been logged.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Throwable ex) {
		PrintWriter writer = null;
		try {
			// Any failure while writing the log is caught, so logging never replaces the original
			// crash with a new exception.
			File dir = new File(Constant.errorLogPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Millisecond precision keeps two crashes in the same second from writing to the same
			// file name.
			String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.getDefault()).format(new Date());
			File file = new File(dir, "crash-" + time + ".log");
			// FileWriter without append creates the file or replaces one with the same name.
			writer = new PrintWriter(new FileWriter(file));
			ex.printStackTrace(writer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
