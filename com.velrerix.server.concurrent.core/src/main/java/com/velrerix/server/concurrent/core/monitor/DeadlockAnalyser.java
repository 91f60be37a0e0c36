/*
 * Asks the JVM's thread MXBean which threads are deadlocked, then follows each thread's lock owner
 * to split them into separate cycles. Each cycle is returned as a Deadlock whose text names every
 * member, the lock it waits for and that lock's owner.
 */
package com.velrerix.server.concurrent.core.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the cycles of threads that each wait for a lock another thread of the cycle holds.
 */
public final class DeadlockAnalyser {

	private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

	public Deadlock[] findDeadlocks() {
		long[] ids = this.threadBean.findDeadlockedThreads();
		// findDeadlockedThreads returns null, not an empty array, when there is no deadlock.
		if (ids == null) {
			return new Deadlock[0];
		}
		Map<Long, ThreadInfo> infos = new HashMap<Long, ThreadInfo>();
		for (ThreadInfo info : this.threadBean.getThreadInfo(ids)) {
			// getThreadInfo gives null for a thread that is no longer alive, and such threads are
			// left out.
			if (info != null) {
				infos.put(info.getThreadId(), info);
			}
		}
		List<Deadlock> deadlocks = new ArrayList<Deadlock>();
		Set<Long> seen = new HashSet<Long>();
		for (long id : ids) {
			// Follow the lock owners until a thread repeats: from that thread on the chain is a cycle.
			List<Long> chain = new ArrayList<Long>();
			Long current = id;
			// Stops at a thread outside the deadlocked set (an owner id of -1 included), at one
			// already placed in an earlier cycle, or at one already in this chain. If 1 waits for
			// 2, 2 for 3 and 3 for 2, the chain is [1, 2, 3] and current ends at 2, so start is 1
			// and the cycle is [2, 3].
			while (infos.containsKey(current) && !seen.contains(current) && !chain.contains(current)) {
				chain.add(current);
				current = infos.get(current).getLockOwnerId();
			}
			seen.addAll(chain);
			int start = chain.indexOf(current);
			// A negative start means the walk ended outside the chain, so no new cycle was found.
			if (start >= 0) {
				List<ThreadInfo> cycle = new ArrayList<ThreadInfo>();
				for (Long member : chain.subList(start, chain.size())) {
					cycle.add(infos.get(member));
				}
				deadlocks.add(new Deadlock(cycle));
			}
		}
		return deadlocks.toArray(new Deadlock[deadlocks.size()]);
	}

	/**
	 * One cycle of deadlocked threads.
	 */
	public static final class Deadlock {

		private final List<ThreadInfo> threads;

		private Deadlock(List<ThreadInfo> threads) {
			this.threads = threads;
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder("Deadlock:");
			for (ThreadInfo thread : this.threads) {
				text.append(" '").append(thread.getThreadName()).append("' waits for ").append(thread.getLockName())
					.append(" held by '").append(thread.getLockOwnerName()).append("';");
			}
			return text.toString();
		}
	}
}
