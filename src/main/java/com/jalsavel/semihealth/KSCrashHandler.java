/*
 * Installs one process-wide uncaught-exception handler that logs the crash with the thread name
 * and then passes it to the handler that was installed before it, so the platform's normal crash
 * handling still runs.
 */
package com.jalsavel.semihealth;

import android.content.Context;

import com.jalsavel.semihealth.util.KSLog;

/**
 * 未捕获异常处理：写入日志后交给系统默认的处理器
 */
public class KSCrashHandler implements Thread.UncaughtExceptionHandler {

	private static KSCrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private KSCrashHandler() {
	}

	public static synchronized KSCrashHandler getInstance() {
		if (instance == null) {
			instance = new KSCrashHandler();
		}
		return instance;
	}

	/** 设为当前的未捕获异常处理器；多次调用只登记一次 */
	public void init(Context context) {
		// The identity check stops a second call from saving this object as its own previous
		// handler, which would make uncaughtException call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		KSLog.printException("程序崩溃 thread:" + thread.getName(), ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
