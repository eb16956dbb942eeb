package com.zalvovan.log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogManager {

	/**
	 * One background thread that runs the queued log work in the order it was put.
	 */
	static class LogThread {
		/**
		 * One worker thread, so tasks run one at a time in the order they were put. A marker task
		 * put last therefore runs after everything before it.
		 */
		private final ExecutorService executor = Executors.newSingleThreadExecutor();

		static LogThread getInstance() {
			return LogThreadHolder.instance;
		}

		void put(Runnable runnable) {
			executor.execute(runnable);
		}

		private static class LogThreadHolder {
			static final LogThread instance = new LogThread();
		}
	}
}
