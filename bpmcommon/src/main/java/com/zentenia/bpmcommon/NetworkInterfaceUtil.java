package com.zentenia.bpmcommon;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * The host's addresses and MAC addresses from java.net.NetworkInterface, and the host and port
 * of a JDBC URL. MACs read "XX:XX:XX:XX:XX:XX". A null logger is allowed.
 */
public class NetworkInterfaceUtil {

	public static class IpAndPort {
		public String ip;
		public int port;
	}

	private static final Map<String, IpAndPort> ipAndPortCache = new ConcurrentHashMap<String, IpAndPort>();

	/** host[:port] after "//" or "@" (oracle thin), up to the first '/', ';', '?' or ':'-led sid. */
	private static final Pattern JDBC_HOST = Pattern.compile("(?://|@(?://)?)(\\[[^\\]]+\\]|[^:/;?,\\[]+)(?::(\\d+))?");

	/** The addresses of the interfaces that are up, IPv4 first, loopback last; null on failure. */
	public static List<String> getIps(Logger logger) {
		try {
			List<String> v4 = new ArrayList<String>();
			List<String> other = new ArrayList<String>();
			List<String> loop = new ArrayList<String>();
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					String ip = a.getHostAddress();
					int zone = ip.indexOf('%');
					if (zone > 0)
						ip = ip.substring(0, zone);
					if (a.isLoopbackAddress())
						loop.add(ip);
					else if (a instanceof Inet4Address)
						v4.add(ip);
					else
						other.add(ip);
				}
			}
			v4.addAll(other);
			v4.addAll(loop);
			return v4;
		} catch (Exception e) {
			if (logger != null)
				logger.error("cannot read network interfaces. {}", e.toString());
			return null;
		}
	}

	/** The MACs of all interfaces that have one, or null when there is none. */
	public static String[] getAllMacAddresses(Logger logger) {
		List<String> macs = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				String mac = getMacByBytes(ni.getHardwareAddress());
				if (mac != null && !macs.contains(mac))
					macs.add(mac);
			}
		} catch (Exception e) {
			if (logger != null)
				logger.error("cannot read MAC addresses. {}", e.toString());
		}
		return macs.isEmpty() ? null : macs.toArray(new String[macs.size()]);
	}

	/** The first address of the interface whose MAC is mac (any letter case), or null. */
	public static InetAddress getAddressByMac(Logger logger, String mac) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (mac.equalsIgnoreCase(getMacByBytes(ni.getHardwareAddress()))) {
					List<InetAddress> addrs = Collections.list(ni.getInetAddresses());
					for (InetAddress a : addrs) {
						if (a instanceof Inet4Address)
							return a;
					}
					return addrs.isEmpty() ? null : addrs.get(0);
				}
			}
		} catch (Exception e) {
			if (logger != null)
				logger.error("cannot find address of MAC {}. {}", mac, e.toString());
		}
		return null;
	}

	/** The MAC of the interface that holds address, or null. */
	public static String getMacByAddress(Logger logger, InetAddress address) {
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(address);
			return ni == null ? null : getMacByBytes(ni.getHardwareAddress());
		} catch (Exception e) {
			if (logger != null)
				logger.error("cannot find MAC of {}. {}", address, e.toString());
			return null;
		}
	}

	/** Upper-case hex bytes joined by ':'; null for null, empty or all-zero bytes. */
	public static String getMacByBytes(byte[] b) {
		if (b == null || b.length == 0)
			return null;
		boolean zero = true;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (b[i] != 0)
				zero = false;
			if (i > 0)
				sb.append(':');
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return zero ? null : sb.toString();
	}

	/** The bytes of a literal IPv4 or IPv6 address, without DNS; null otherwise. */
	public static byte[] getBytesByAddress(String ip) {
		if (ip == null)
			return null;
		ip = ip.trim();
		if (!ip.matches("[0-9.]+") && ip.indexOf(':') < 0)
			return null;
		try {
			return InetAddress.getByName(ip).getAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The host and port of a JDBC URL, or null when it names none. Localhost reads 127.0.0.1;
	 * other names are resolved only with useDns. A missing port is the database's default.
	 */
	public static IpAndPort findIpAndPort(String jdbcUrl, boolean useDns, boolean enableCache) {
		if (jdbcUrl == null)
			return null;
		String key = jdbcUrl + '|' + useDns;
		if (enableCache) {
			IpAndPort cached = ipAndPortCache.get(key);
			if (cached != null)
				return cached;
		}
		Matcher m = JDBC_HOST.matcher(jdbcUrl);
		if (!jdbcUrl.startsWith("jdbc:") || !m.find())
			return null;
		IpAndPort r = new IpAndPort();
		String host = m.group(1);
		if (host.startsWith("["))
			host = host.substring(1, host.length() - 1);
		r.port = m.group(2) != null ? Integer.parseInt(m.group(2)) : defaultPort(jdbcUrl);
		if ("localhost".equalsIgnoreCase(host)) {
			r.ip = "127.0.0.1";
		} else if (useDns) {
			InetAddress a = Util.getAddress(host);
			r.ip = a == null ? host : a.getHostAddress();
		} else {
			r.ip = host;
		}
		if (enableCache)
			ipAndPortCache.put(key, r);
		return r;
	}

	private static int defaultPort(String url) {
		String u = url.toLowerCase();
		if (u.startsWith("jdbc:mysql") || u.startsWith("jdbc:mariadb"))
			return 3306;
		if (u.startsWith("jdbc:postgresql"))
			return 5432;
		if (u.startsWith("jdbc:oracle"))
			return 1521;
		if (u.startsWith("jdbc:sqlserver") || u.startsWith("jdbc:jtds"))
			return 1433;
		if (u.startsWith("jdbc:db2"))
			return 50000;
		if (u.startsWith("jdbc:h2"))
			return 9092;
		return 0;
	}
}
