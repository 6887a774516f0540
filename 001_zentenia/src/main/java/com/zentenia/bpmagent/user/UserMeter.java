/*
 * Tracks users by UUID, keeping first and last access times and the agent ids of the latest call,
 * and derives concurrent-user counts from that table. processUserHistory records an access under
 * the given UUID or, without one, under a UUID built from the IP bytes, and it moves an IP-keyed
 * entry to the real UUID once one arrives. getConcurrentUserCountAndReset drops entries idle
 * before a point in time, counts the rest that began by then and publishes that set.
 * getAgCCurrentUserCounts tallies the published set per agent id, so its result reflects the most
 * recent count call.
 */
package com.zentenia.bpmagent.user;

import com.zentenia.bpmcommon.UUID;
import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.java.util.HashSet;
import com.zentenia.java.util.concurrent.ConcurrentHashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class UserMeter {
	/**
	 * Holder idiom: the instance is created on the first getInstance call, guarded by class
	 * initialization.
	 */
	private static class LazyHolder {
		private static final UserMeter instance = new UserMeter();
	}

	public static final UserMeter getInstance() {
		return LazyHolder.instance;
	}
	
	private final ConcurrentHashMap<UUID, UserHistory> userHistoryTable = new ConcurrentHashMap<UUID, UserHistory>();
	/**
	 * Replaced whole on each count call; volatile so readers see the newly published set.
	 */
	private volatile HashSet<UserHistory> ccrntUsersHistory = new HashSet<UserHistory>();
	
	public UUID processUserHistory(long accessTime, UUID uuid, String ip, long[] agIds) {
		UserHistory history = null;
		if(uuid != null){
			 history = userHistoryTable.get(uuid);
			 if (history != null) {
				history.setCallTime(accessTime);
			 } else {
				if(ip != null){
					// The entry started under the IP key, before a UUID existed, is taken out so
					// that the same history, with its firstCallTime, goes on under the UUID.
					history = userHistoryTable.remove(UUID.fromBytes(ip.getBytes()));
				}
				if(history != null){
					history.setCallTime(accessTime);
				}else{
					history = new UserHistory(accessTime);
				}
				// putIfAbsent leaves in place any entry already stored under this uuid.
				userHistoryTable.putIfAbsent(uuid, history);
			 }
			 history.setAgIds(agIds);
			 return uuid;
		}else{
			if(ip != null){
				// The same IP always yields the same UUID bytes, so repeat calls without a UUID
				// reach one entry.
				uuid = UUID.fromBytes(ip.getBytes());
				history = userHistoryTable.get(uuid);
				if(history != null){
					history.setCallTime(accessTime);
					history.setAgIds(agIds);
					return uuid;
				}
				history = new UserHistory(accessTime);
				history.setAgIds(agIds);
				userHistoryTable.putIfAbsent(uuid, history);
				// On the first access from an IP a history is recorded but UUID.zero is returned;
				// later calls from that IP return the IP-derived uuid.
				return UUID.zero;
			}else{
				return UUID.zero;
			}
		}
		
	}
	
	public int getConcurrentUserCountAndReset(final long pointTime) {
		HashSet<UserHistory> ccrntSet = new HashSet<UserHistory>();
		ArrayList<UUID> toRemove = new ArrayList<UUID>();
		Iterator<Map.Entry<UUID, UserHistory>> historyItor = userHistoryTable.entrySet().iterator();
		while(historyItor.hasNext()) {
			Map.Entry<UUID, UserHistory> history = historyItor.next();
			// With pointTime 1000: last call 900 is removed; first 950 and last 1100 is counted;
			// first 1050 is kept but not counted.
			if (history.getValue().lastCallTime.get() < pointTime) {
				toRemove.add(history.getKey());
				continue;
			}else if(history.getValue().firstCallTime <= pointTime) {
				ccrntSet.add(history.getValue());
			}
		}
		// Removal runs after the scan, using the collected keys.
		if(toRemove.size() > 0) {
			for (UUID uid : toRemove) {
				userHistoryTable.remove(uid);
			}
		}
		ccrntUsersHistory = ccrntSet;
		return ccrntSet.size();
	}
	
	public HashMap<Long, int[]> getAgCCurrentUserCounts() {
		final HashMap<Long, int[]> coutingMap = new HashMap<Long, int[]>();
		final Iterator<UserHistory> crntList = ccrntUsersHistory.iterator();
		while(crntList.hasNext()) {
			long[] agIds = crntList.next().lastAgIds;
			if(agIds == null) continue;
			// A user whose last agIds are {1, 2} adds one to the counts of both 1 and 2; each
			// count is an int[1] that is bumped in place, so no second put is needed.
			for(long id : agIds) {
				int[] count = coutingMap.get(id);
				if(count == null){
					count = new int[1];
					coutingMap.put(id, count);
				}
				count[0]++;
			}
		}
		return coutingMap;
	}

	private class UserHistory {
		private final long firstCallTime;
		private AtomicLong lastCallTime;
		private long[] lastAgIds = null;
			
		private UserHistory(long callTime) {
			firstCallTime = callTime;
			lastCallTime = new AtomicLong(callTime);
		}
		/**
		 * The last call time only moves forward: the loop retries until it stores callTime or
		 * finds that a time at least as late is already stored.
		 */
		private void setCallTime(long callTime) {
			long lastTime = lastCallTime.get();
			if(callTime > lastTime) {
				while(!lastCallTime.compareAndSet(lastTime, callTime)) {
					lastTime = lastCallTime.get();
					if (callTime <= lastTime)
						break;
				}
			}
		}
		
		private void setAgIds(long[] ids) {
			// Overwritten by every call regardless of its access time, so these are the ids of the
			// last call processed.
			lastAgIds = ids;
		}
	}
}
