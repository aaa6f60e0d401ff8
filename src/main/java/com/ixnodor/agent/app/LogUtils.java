package com.ixnodor.agent.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's log. Console lines carry the same tag as UploadSymbolFileManager's output. Once
 * initLogConfig has opened the log file, every line goes there too. The file lies in the temp
 * directory and is named after the plugin mode; with the new-file flag each run gets a file of
 * its own, stamped with its start time, otherwise one file per mode is appended to.
 */
public class LogUtils {

	public enum PluginMode {
		Ant
	}

	private static final String TAG = "[IXNODOR] ";

	private static PluginMode pluginMode = PluginMode.Ant;
	private static boolean newFile = false;
	private static boolean logEnable = false;
	private static PrintStream logFile = null;

	public static void setPluginMode(PluginMode mode) {
		pluginMode = mode;
	}

	public static void setNewFile(boolean isNewFile) {
		newFile = isNewFile;
	}

	/**
	 * Switches the ILog lines on or off.
	 */
	public static void setLog(boolean isLogEnable) {
		logEnable = isLogEnable;
	}

	public static synchronized void initLogConfig() {
		String name = "ixnodor-" + pluginMode.name().toLowerCase();
		if (newFile) {
			name += "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		}
		File file = new File(System.getProperty("java.io.tmpdir"), name + ".log");
		try {
			logFile = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
			Log("Log file : " + file.getAbsolutePath(), true);
		} catch (Exception e) {
			Log("Log file " + file.getAbsolutePath() + " could not be opened : " + e, true);
		}
	}

	/**
	 * Logs msg only while setLog(true) is in force.
	 */
	public static void ILog(String msg) {
		if (logEnable) {
			Log(msg, true);
		}
	}

	/**
	 * Writes msg to the log file, once one is open, and to the console when console is true.
	 */
	public static synchronized void Log(String msg, boolean console) {
		if (console) {
			System.out.println(TAG + msg);
		}
		if (logFile != null) {
			logFile.println(TAG + msg);
		}
	}
}
