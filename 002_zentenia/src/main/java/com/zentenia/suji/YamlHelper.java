package com.zentenia.suji;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.HashMap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

/**
 * yaml helper.
 * ${com.zentenia.java.util.Map} is recommended as return value as possible
 * since configuration file is not large most cases
 *
 */
public class YamlHelper {
	
	private YamlHelper() {
		;
	}

	/*
	 * public Static Methods
	 */

	/**
	 * Returns yaml text as ${Map&gt;String, Object&lt;}
	 * 
	 * @param logger
	 * @param yamlTxt yaml text
	 * @return iff yamlTxt is malformed, returns null
	 */
	public static Map<String, Object> getYaml(Logger logger, String yamlTxt) {
		// Null text also returns null, so null does not tell malformed input apart from missing
		// input.
		try {
			return getYaml(yamlTxt);
		} catch (Exception e) {
			LogUtil.logException(logger, e, "{} {}", e.getMessage(), yamlTxt);
			return null;
		}
	}

	/**
	 * Returns yaml file as ${Map&gt;String, Object&lt;}
	 * 
	 * @param logger
	 * @param yamlFile yaml file
	 * @return iff yamlFile is malformed, returns null
	 */
	public static Map<String, Object> getYaml(Logger logger, File yamlFile) {
		try {
			return getYaml(yamlFile);
		} catch (Exception e) {
			LogUtil.logException(logger, e, "{} {}", e.getMessage(), yamlFile.getAbsolutePath());
			return null;
		}
	}

	/**
	 * Returns yaml text as ${Map&gt;String, Object&lt;}
	 * 
	 * @param yamlTxt yaml text
	 * @return
	 * @exception Exception iff yamlTxt is malformed
	 */
	public static Map<String, Object> getYaml(String yamlTxt) throws Exception {
		if (yamlTxt == null)
			return null;

		try {
			// copy the parsed k/v pairs into our own map
			Yaml yaml = new Yaml();
			Map<String, Object> map = new HashMap<>();
			// Empty text loads as null and yields an empty map. A top-level scalar or list fails
			// the Map cast and is reported as malformed.
			Map<String, Object> yamlMap = (Map<String, Object>) yaml.load(yamlTxt);
			if (yamlMap != null)
				map.putAll(yamlMap);

			return map;
		} catch (Exception e) {
			throw new Exception("malformed yaml: " + yamlTxt);
		}
	}

	/**
	 * Returns system props starting with ${com.zentenia.suji.} as
	 * ${Map&gt;String, Object&lt;} e.g. com.zentenia.suji.core.class.skip.regex
	 * -&gt; core.class.skip.regex
	 * 
	 * @return
	 */
	public static Map<String, Object> getSystemYaml() throws Exception {
		Hashtable<String, Object> map = new Hashtable<>();
		Properties jvmProps = System.getProperties();
		Iterator<Map.Entry<Object, Object>> propItor = jvmProps.entrySet().iterator();
		String PROP_PREFIX = "com.zentenia.suji.";
		while (propItor.hasNext()) {
			Map.Entry<Object, Object> prop = propItor.next();
			String keyStr = prop.getKey().toString();
			if (keyStr.startsWith(PROP_PREFIX)) {
				String key = keyStr.substring(PROP_PREFIX.length());
				Object value = prop.getValue();
				// System properties set through put may hold non-String values; an Integer is kept
				// as is.
				if (value instanceof Integer) {
					map.put(key, value);
				} else {
					String valueStr = prop.getValue().toString();
					// Only unsigned digit strings become Integer: "007" becomes 7, while "-5"
					// stays a String. Digits beyond int range also stay a String.
					if (java.util.regex.Pattern.matches("^([0-9]+)$", valueStr)) {
						try {
							map.put(key, new Integer(valueStr));
						} catch (NumberFormatException e) {
							map.put(key, valueStr);
						}
					} else {
						map.put(key, valueStr);
					}
				}
			}
		}
		// No matching property gives null, not an empty map, so callers must check for null.
		if (map.size() == 0)
			return null;

		return map;
	}

	/**
	 * Returns yaml file as ${Map&gt;String, Object&lt;}
	 * 
	 * @param yamlFile
	 * @return
	 * @exception Exception iff yamlFile is malformed
	 */
	public static Map<String, Object> getYaml(File yamlFile) throws Exception {
		if (yamlFile == null)
			return null;

		try (InputStream is = new FileInputStream(yamlFile)) {
			// copy the parsed k/v pairs into our own map
			Yaml yaml = new Yaml();
			Map<String, Object> map = new HashMap<>();
			Map<String, Object> yamlMap = (Map<String, Object>) yaml.load(is);
			if (yamlMap != null)
				map.putAll(yamlMap);

			return map;
		} catch (FileNotFoundException e) {
			// This catch must precede the general one, because FileNotFoundException is a subclass
			// of Exception.
			throw new Exception("no such file: " + yamlFile.getAbsolutePath());
		} catch (Exception e) {
			throw new Exception("malformed file: " + yamlFile.getAbsolutePath(), e);
		}

	}

	/**
	 * @param o instance to dump
	 * @return
	 */
	public static String dump(Object o) {
		Yaml yaml = new Yaml();
		return yaml.dump(o);
	}

	/**
	 * @param m
	 * @param k
	 * @return
	 */
	public static Object get(Map<String, Object> m, String k, Object defValue) {
		// A null map yields null, not defValue.
		if (m == null)
			return null;

		Object v = m.get(k);
		if (v == null)
			return defValue;

		return v;
	}

	/**
	 * @param m
	 * @param k
	 * @return
	 */
	public static Object get(Map<String, Object> m, String k) {
		if (m == null)
			return null;

		return m.get(k);
	}

	/**
	 * @param m
	 * @param k
	 * @return
	 */
	public static String getString(Map<String, Object> m, String k) {
		return getString(m, k, null);
	}

	/**
	 * If a jvm property whose name is ${com.zentenia.$k} exists, return the
	 * value. Otherwise return the value searched by ${k} in the Map if value is
	 * not ${String} type, convert to String
	 * 
	 * @param m
	 * @param k key name of a property e.g. core.trace.detect.threadstarted
	 * @return
	 */
	public static String getString(Map<String, Object> m, String k, String defValue) {
		String value;
		if (m == null) {
			value = defValue;
		} else {
			Object v = m.get(k);
			if (v instanceof String) {
				value = (String) v;
			} else if (v == null) {
				value = defValue;
			} else {
				value = v.toString();
			}
		}
		// The looked-up JVM property name is "com.zentenia." + k, e.g. k core.trace.x is read
		// as com.zentenia.core.trace.x, not under the "com.zentenia.suji." prefix used by
		// getSystemYaml. The map value or default is passed as the fallback.
		return AgentUtil.JVM.getProperty("com.zentenia." + k, value);
	}

	public static Boolean getBoolean(Map<String, Object> m, String k, Boolean defValue) {
		Boolean value;
		if (m == null) {
			value = defValue;
		} else {
			Object v = m.get(k);
			if (v instanceof Boolean) {
				value = (Boolean) v;
			} else if (v instanceof String) {
				// "1" / "0" / true / false
				String s = (String) v;
				if ("1".equals(s)) {
					value = Boolean.TRUE;
				} else if ("0".equals(s)) {
					value = Boolean.FALSE;
				} else {
					try {
						// Boolean.valueOf does not throw. Any string other than "true" in any case
						// gives FALSE, so "yes" yields FALSE, not defValue.
						value = Boolean.valueOf((String) v);
					} catch (Exception e) {
						value = defValue;
					}
				}
			} else if (v instanceof Integer) {
				// Only 1 and 0 map to a boolean. Any other Integer, and any Long, falls back to
				// defValue.
				int i = ((Integer) v).intValue();

				if (i == 1) {
					value = Boolean.TRUE;
				} else if (i == 0) {
					value = Boolean.FALSE;
				} else {
					value = defValue;
				}
			} else {
				value = defValue;
			}
		}

		return AgentUtil.JVM.getProperty("com.zentenia." + k, value);
	}

	/**
	 * @param m
	 * @param k
	 * @param defValue
	 * @return
	 */
	public static Integer getInt(Map<String, Object> m, String k, Integer defValue) {
		return getInt(m, k, defValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * @param m
	 * @param k
	 * @param defValue
	 * @param minValue
	 * @param maxValue
	 * @return
	 */
	public static Integer getInt(Map<String, Object> m, String k, Integer defValue, int minValue, int maxValue) {
		Integer value;
		if (m == null) {
			value = defValue;
		} else {
			Object v = m.get(k);
			if (v instanceof Integer) {
				value = (Integer) v;
			} else if (v instanceof Short) {
				value = ((Short) v).intValue();
			} else if (v instanceof Byte) {
				value = ((Byte) v).intValue();
			} else if (v instanceof Long) {
				// A Long is clamped before narrowing. With the default bounds, 5000000000 becomes
				// 2147483647 instead of the wrapped intValue 705032704.
				Long l = (Long) v;
				if (l.longValue() < minValue) {
					value = minValue;
				} else if (l.longValue() > maxValue) {
					value = maxValue;
				} else {
					value = l.intValue();
				}
			} else if (v instanceof String) {
				try {
					// Strings like "12.5" or "1e3" fail to parse and give defValue.
					value = Integer.valueOf((String) v);
				} catch (Exception e) {
					value = defValue;
				}
			} else {
				value = defValue;
			}
		}
		// The range check runs after the JVM property lookup, so the looked-up value is clamped
		// too. With min 1 and max 10, 50 yields 10.
		value = AgentUtil.JVM.getProperty("com.zentenia." + k, value);
		if (value == null)
			return null;

		if (value.intValue() < minValue) {
			return minValue;
		}
		if (value.intValue() > maxValue) {
			return maxValue;
		}
		return value;
	}

	/**
	 * @param m
	 * @param k
	 * @param defValue
	 * @return
	 */
	public static Float getFloat(Map<String, Object> m, String k, Float defValue) {
		return getFloat(m, k, defValue, -Float.MAX_VALUE, Float.MAX_VALUE);
	}

	/**
	 * @param m
	 * @param k
	 * @param defValue
	 * @param minValue
	 * @param maxValue
	 * @return
	 */
	public static Float getFloat(Map<String, Object> m, String k, Float defValue, float minValue, float maxValue) {
		// A null map returns defValue directly, with no property lookup and no clamping, unlike
		// getInt.
		if (m == null)
			return defValue;

		Object v = m.get(k);
		Float value;
		if (v instanceof Float) {
			value = (Float) v;
		} else if (v instanceof Double) {
			Double d = (Double) v;
			// A Double is clamped against float bounds before conversion. With the default bounds,
			// 1e40 yields Float.MAX_VALUE rather than Infinity.
			if (d.doubleValue() < minValue) {
				value = minValue;
			} else if (d.doubleValue() > maxValue) {
				value = maxValue;
			} else {
				value = d.floatValue();
			}
		} else if (v instanceof Long) {
			// Conversion to float rounds integers above 2^24, e.g. 16777217 becomes 16777216.
			value = ((Long) v).floatValue();
		} else if (v instanceof Integer) {
			value = ((Integer) v).floatValue();
		} else if (v instanceof Short) {
			value = ((Short) v).floatValue();
		} else if (v instanceof Byte) {
			value = ((Byte) v).floatValue();
		} else if (v instanceof String) {
			try {
				value = Float.valueOf((String) v);
			} catch (Exception e) {
				value = defValue;
			}
		} else {
			value = defValue;
		}
		value = AgentUtil.JVM.getProperty("com.zentenia." + k, value);
		if (value == null)
			return null;

		if (value.floatValue() < minValue) {
			return minValue;
		}
		if (value.floatValue() > maxValue) {
			return maxValue;
		}
		return value;
	}

	/**
	 * @param m
	 * @param k
	 * @param defValue
	 * @return
	 */
	public static Double getDouble(Map<String, Object> m, String k, Double defValue) {
		return getDouble(m, k, defValue, -Double.MAX_VALUE, Double.MAX_VALUE);
	}

	/**
	 * @param m
	 * @param k
	 * @param defValue
	 * @param minValue
	 * @param maxValue
	 * @return
	 */
	public static Double getDouble(Map<String, Object> m, String k, Double defValue, double minValue, double maxValue) {
		// A null map returns defValue directly, with no property lookup and no clamping.
		if (m == null)
			return defValue;

		Object v = m.get(k);
		Double value;
		if (v instanceof Double) {
			value = (Double) v;
		} else if (v instanceof Float) {
			value = ((Float) v).doubleValue();
		} else if (v instanceof Long) {
			value = ((Long) v).doubleValue();
		} else if (v instanceof Integer) {
			value = ((Integer) v).doubleValue();
		} else if (v instanceof Short) {
			value = ((Short) v).doubleValue();
		} else if (v instanceof Byte) {
			value = ((Byte) v).doubleValue();
		} else if (v instanceof String) {
			try {
				value = Double.valueOf((String) v);
			} catch (Exception e) {
				value = defValue;
			}
		} else {
			value = defValue;
		}

		value = AgentUtil.JVM.getProperty("com.zentenia." + k, value);
		if (value == null)
			return null;

		if (value.doubleValue() < minValue) {
			return minValue;
		}
		if (value.doubleValue() > maxValue) {
			return maxValue;
		}
		return value;
	}

	/**
	 * @param m
	 * @param k
	 * @param defValue
	 * @return
	 */
	public static Long getLong(Map<String, Object> m, String k, Long defValue) {
		return getLong(m, k, defValue, Long.MIN_VALUE, Long.MAX_VALUE);
	}

	/**
	 * @param m
	 * @param k
	 * @param defValue
	 * @param minValue
	 * @param maxValue
	 * @return
	 */
	public static Long getLong(Map<String, Object> m, String k, Long defValue, Long minValue, Long maxValue) {
		// A null map returns defValue directly, without the property lookup.
		if (m == null)
			return defValue;

		Object v = m.get(k);
		Long value;

		if (v == null) {
			value = defValue;
		} else if (v instanceof Long) {
			value = (Long) v;
		} else if (v instanceof Integer) {
			value = ((Integer) v).longValue();
		} else if (v instanceof Short) {
			value = ((Short) v).longValue();
		} else if (v instanceof Byte) {
			value = ((Byte) v).longValue();
		} else if (v instanceof String) {
			try {
				value = Long.valueOf((String) v);
			} catch (Exception e) {
				value = defValue;
			}
		} else {
			value = defValue;
		}
		value = AgentUtil.JVM.getProperty("com.zentenia." + k, value);
		if (value == null)
			return null;

		if (minValue != null && value.longValue() < minValue.longValue()) {
			return minValue;
		}
		if (maxValue != null && value.longValue() > maxValue.longValue()) {
			return maxValue;
		}
		return value;
	}

	/**
	 * Returns the value of ${k} as an array; a single value is wrapped in a
	 * one-element array
	 * 
	 * @param m
	 * @param k
	 * @return
	 */
	public static Object[] getList(Map<String, Object> m, String k) {
		if (m == null)
			return null;

		Object v = m.get(k);
		if (v == null)
			return null;

		if (v instanceof List) {
			return ((List<?>) v).toArray();
		} else {
			return new Object[] { v };
		}
	}

	/**
	 * @param logger
	 * @param yamlTxt
	 * @param key
	 * @param valueObj
	 * @return
	 */
	public static String set(Logger logger, String yamlTxt, String key, Object valueObj) throws Exception {
		Map<String, Object> m = null;
		try {
			m = YamlHelper.getYaml(yamlTxt);
		} catch (Exception e) {
			throw new Exception("error adding yaml key value", e);
		}

		String value = null;

		// String values are double-quoted so that text like "true" or "123" stays a string when
		// re-read. Other values use toString.
		if (valueObj instanceof String) {
			value = "\"" + valueObj + "\"";
		} else {
			value = valueObj.toString();
		}

		if (m.containsKey(key)) {
			// Every line holding the key followed by a colon is rewritten, nested ones included.
			// Indentation and anything after the colon are dropped, so "  port: 80 # x" becomes
			// "port: 8080".
			Pattern pt = Pattern.compile("^(\\s)*" + Pattern.quote(key) + "(\\s)*:");

			StringBuilder rtnYamlBd = new StringBuilder();
			// Bytes and reader both use the platform default charset, so the text round-trips
			// unchanged.
			InputStream is = new ByteArrayInputStream(yamlTxt.getBytes());
			Reader rd = new InputStreamReader(is);
			BufferedReader brd = new BufferedReader(rd);

			String lineStr;
			Matcher m0;
			boolean first = true;
			while ((lineStr = brd.readLine()) != null) {
				// Lines are rejoined with "\n". CRLF input comes back with LF only, and a trailing
				// newline is dropped.
				if (!first) {
					rtnYamlBd.append("\n");
				} else {
					first = false;
				}

				m0 = pt.matcher(lineStr);
				if (m0.find()) {
					rtnYamlBd.append(m0.group(0).trim() + " " + value);
				} else {
					rtnYamlBd.append(lineStr);
				}
			}
			return rtnYamlBd.toString();
		} else {
			// An absent key is appended as a new top-level line at the end.
			return yamlTxt.concat("\n").concat(key).concat(": ").concat(value);
		}
	}
}
