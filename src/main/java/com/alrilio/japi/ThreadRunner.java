package com.alrilio.japi;

/**
 * Support Class for Concurrent Test
 */
class ThreadRunner {

	/** Thread list */
	Thread[] threads;

	public void runConcurrently(int threadCount, Runnable runnable) {
		// Every thread runs the same Runnable instance, so all of them share its fields.
		threads = new Thread[threadCount];
		// 1. 스레드를 먼저 모두 생성한다.
		for (int i = 0; i < threadCount; i++) {
			threads[i] = new Thread(runnable);
		}

		// 2. 생성된 스레드를 모두 시작한다.
		for (int i = 0; i < threadCount; i++) {
			threads[i].start();
		}

		for (int i = 0; i < threadCount; i++) {
			try {
				// This returns after each thread is joined. An interrupt skips only that thread's
				// wait.
				threads[i].join();
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}
}
