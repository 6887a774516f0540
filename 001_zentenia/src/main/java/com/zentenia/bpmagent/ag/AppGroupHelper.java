/*
 * Selects the application groups that apply to this agent and matches application names against
 * their patterns. `init` keeps each configured group that either lists no instance ids or lists
 * this agent's `instanceId`. For each kept group it splits the pattern text into `PatternRule`s.
 * It then swaps the whole result into the volatile static `patterns` array and stamps `initTime`.
 * The id lookups read that shared array without locking. An empty config list leaves the previous
 * groups in place.
 */
package com.zentenia.bpmagent.ag;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.config.AgentConfig.PatternRule;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.java.util.ArrayList;

import java.util.Iterator;
import java.util.List;

public class AppGroupHelper {
	/**
	 * Replaced as a whole by `init`, never edited in place, so a reader sees either the old array
	 * or the new one.
	 */
	private static volatile AppGroup[] patterns;
	/**
	 * Stays 0 until the first `init` call that receives a non-empty config list.
	 */
	private static volatile long initTime;
	
	private static class AppGroup {
		private long id;
		private PatternRule[] ptRules;
		
		private AppGroup(long id, String pattern) {
			this.id = id;
			// CR, comma and space all become separators, so "a, b c" turns into "a\n\nb\nc" and
			// splits into "a", "", "b", "c"; the empty piece is dropped below.
			pattern = pattern.replace("\r", "\n").replace(",", "\n").replace(" ", "\n");
			String[] ptList = pattern.split("\\n");
			if (ptList == null || ptList.length == 0) {
				return;
			}
			ArrayList<PatternRule> rules = new ArrayList<>();
			for (String pt : ptList) {
				if (pt.length() > 0) rules.add(new PatternRule(pt));
			}
			// If every piece was empty, `ptRules` stays null and `isMatched` answers false for any
			// name.
			if (rules.size() > 0) {
				this.ptRules = rules.toArray(new PatternRule[rules.size()]);
			}
		}
		
		public boolean isMatched(String appName) {
			if (this.ptRules == null) {
				return false;
			}
			for (PatternRule rule : this.ptRules) {
				if (rule.isMatched(appName)) {
					return true;
				}
			}
			return false;
		}
	}
	
	public static void init(Logger logger, GPB.AppGroupConfig appGroupConf) {
		List<GPB.AnAppGroupConfig> confs = appGroupConf.getConfigsList();
		if (confs == null || confs.size() == 0) {
			return;
		}
		logger.info("[AG] received {} app groups", confs.size());
		
		long myInstId = AgentConfig.getConfig().instanceId;
		ArrayList<AppGroup> ptList = new ArrayList<>();
		
		for (Iterator<GPB.AnAppGroupConfig> itor = confs.iterator(); itor.hasNext();) {
			GPB.AnAppGroupConfig conf = itor.next();
			List<Long> insts = conf.getInstanceIdsList();
			// if instanceIds.length is zero, it means it generally monitors the applications
			if (insts != null && insts.size() > 0) {
				// 1. Check instanceIds and apply
				for (Iterator<Long> iItor = insts.iterator(); iItor.hasNext();) {
					long instId = iItor.next();
					if (myInstId == instId) {
						ptList.add(new AppGroup(conf.getId(), conf.getPat()));
						logger.info("[AG] my app group. id: {} pt: {}", conf.getId(), conf.getPat());
						// Stop at the first match, so a group that lists this instance twice is
						// still added only once.
						break;
					}
				}
			} else {
				// 2. Generally apply
				ptList.add(new AppGroup(conf.getId(), conf.getPat()));
				logger.info("[AG] my app group. id: {} pt: {}", conf.getId(), conf.getPat());
			}
		}
		
		// A single volatile write publishes the finished array to concurrent readers.
		patterns = ptList.toArray(new AppGroup[ptList.size()]);
		initTime = System.currentTimeMillis();
	}
	
	public static long[] getAppGroupIds() {
		if (patterns == null) return null;
		try {
			long[] ids = new long[patterns.length];
			// Each reference to `patterns` re-reads the field, so a concurrent `init` can swap
			// arrays mid-loop; the catch below restarts the whole read when that happens.
			for (int idx = -1; ++idx < patterns.length;) {
				ids[idx] = patterns[idx].id;
			}
			return ids;
		} catch (ArrayIndexOutOfBoundsException ae) {
			return getAppGroupIds();
		} catch (NullPointerException ne) {
			return null;
		}
	}
	
	public static long[] getAppGroupIds(String appName) {
		if (patterns == null) return null;
		try {
			// Sized for the worst case where every group matches; with 3 groups and 2 matches, the
			// 2 ids are copied into a length-2 array.
			long[] matched = new long[patterns.length];
			int count = 0;
			for (int idx = -1; ++idx < patterns.length;) {
				AppGroup ag = patterns[idx];
				if (ag.isMatched(appName)) {
					matched[count++] = ag.id;
				}
			}
			// Answers null rather than an empty array when nothing matches.
			if (count == 0) return null;
			
			long[] ids = new long[count];
			System.arraycopy(matched, 0, ids, 0, count);
			return ids;
		} catch (ArrayIndexOutOfBoundsException ae) {
			return getAppGroupIds(appName);
		} catch (NullPointerException ne) {
			return null;
		}
	}
	
	public static long getInitTime() {
		return initTime;
	}
}
