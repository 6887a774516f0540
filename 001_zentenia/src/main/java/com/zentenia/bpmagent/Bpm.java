/*
 * Bpm is the agent core: it resolves this host's identity, registers with a manager, installs the
 * returned rules, and then serves the hooks that instrumented code calls. create() works out the
 * MAC address, agent IP, host number and instance name, then posts them to the manager's /init
 * endpoint. If that fails it falls back to conf/last.config.yaml. It then validates the
 * configuration, pushes the class filters and rules into SujiMain, and builds the single Bpm,
 * whose constructor publishes Bpm.instance. Every hook delegates to a per-thread Tracer2 from
 * localTracer, or to a resource meter, and localTracer needs Bpm.instance, so no hook may run
 * before create() succeeds. After start() launches the WebSocketHandler and PerfValueCollector,
 * transaction-end events feed summary counters with get-and-reset accessors, and a static ticket
 * queue, drained by a TicketManager thread, moves waiting session tickets into an entered map.
 */
package com.zentenia.bpmagent;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.zentenia.bpmagent.collection.CollectionObjMeter;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.config.UpdateCallbackIf;
import com.zentenia.bpmagent.dump.Dump;
import com.zentenia.bpmagent.dump.DumpObject;
import com.zentenia.bpmagent.file.FileResMeter;
import com.zentenia.bpmagent.http.HttpHelper;
import com.zentenia.bpmagent.http.HttpOnHost;
import com.zentenia.bpmagent.http.HttpResMeter;
import com.zentenia.bpmagent.jdbc.ConnectionHandler;
import com.zentenia.bpmagent.jdbc.PoolHandler;
import com.zentenia.bpmagent.jdbc.ResultSetHandler;
import com.zentenia.bpmagent.jdbc.StatementHandler;
import com.zentenia.bpmagent.jmx.JMXInfoHandler;
import com.zentenia.bpmagent.jndi.JNDIHandler;
import com.zentenia.bpmagent.resource.CommonResourceMeter;
import com.zentenia.bpmagent.sap.SapResMeter;
import com.zentenia.bpmagent.socket.SocketInputStreamWrapper;
import com.zentenia.bpmagent.socket.SocketOutputStreamWrapper;
import com.zentenia.bpmagent.socket.SocketResMeter;
import com.zentenia.bpmagent.spring.SpringProfilingHelper;
import com.zentenia.bpmagent.system.SigarHelper;
import com.zentenia.bpmagent.system.SystemHelper;
import com.zentenia.bpmagent.thread.ThreadHelper;
import com.zentenia.bpmagent.thread.ThreadMeter;
import com.zentenia.bpmagent.topology.TopologyMeta;
import com.zentenia.bpmagent.tp.TpResMeter;
import com.zentenia.bpmagent.util.WeakRefernceHolder;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.GUID;
import com.zentenia.bpmcommon.HttpUtil;
import com.zentenia.bpmcommon.NetworkInterfaceUtil;
import com.zentenia.bpmcommon.UUID;
import com.zentenia.bpmcommon.Util;
import com.zentenia.bpmcommon.loader.ResourceHelper;
import com.zentenia.bpmcommon.log.CommonLogger;
import com.zentenia.bpmcommon.meta.LibMeta;
import com.zentenia.bpmcommon.util.DateUtil;
import com.zentenia.bpmcommon.util.FileUtil;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.java.util.HashSet;
import com.zentenia.java.util.LocalObjectIf;
import com.zentenia.java.util.concurrent.ConcurrentHashMap;
import com.zentenia.java.util.concurrent.ConcurrentLinkedQueue;
import com.zentenia.suji.AgentEntryPoint;
import com.zentenia.suji.ClassChecker;
import com.zentenia.suji.Config;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.Rule;
import com.zentenia.suji.SujiMain;
import com.zentenia.suji.SujiMainBase;
import com.zentenia.suji.SujiUtil;
import com.zentenia.suji.YamlHelper;
import com.zentenia.suji.clazz.ClassInfo;
import com.zentenia.suji.clazz.MethodInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

public class Bpm extends BpmBase {
    /**
     * The static config is obtained with an update callback that overwrites this field on every
     * onUpdate, so each hook reads whatever configuration is current at the moment of its call.
     * Methods that compare several thresholds in one pass copy it into a local variable first, so
     * a single call never mixes two configurations.
     */
    private static AgentConfig config = AgentConfig.getConfig(
            new UpdateCallbackIf() {
                @Override
                public void onUpdate(AgentConfig config) {
                    Bpm.config = config;
                }
            });

    //..... initialization

    public static Bpm create(Object... args) {
        // Only the exact pair (LoggerContext, Map) is accepted; any other argument shape falls
        // through to the final return null without logging anything. The Map is the local settings
        // and is written back to: macAddress, agentIp and initProtocolVersion are put into it, so
        // the caller's map ends up holding the resolved values.
        if ((args != null) && (args.length == 2)
                && ((args[0] instanceof LoggerContext)
                && (args[1] instanceof Map))) {
            LoggerContext lc = (LoggerContext) args[0];
            Logger logger = lc.getLogger("bpm");
            logger.info("bpm main logger created");
            // CommonLogger is initialised first so that shared helpers such as YamlHelper and
            // NetworkInterfaceUtil, which receive this same logger, write to the "bpm" logger from
            // the start of creation.
            CommonLogger.init(logger);

            // already created ?
            if (BpmBase.instance != null) {
                // A second creation is refused while BpmBase.instance is set, so at most one agent
                // core can register with the manager from this JVM.
                LogUtil.shouldNotHappen(logger, "Bpm already created.");
                return null;
            }

            @SuppressWarnings("unchecked") Map<String, Object> cfgLocal = (Map<String, Object>) args[1];
            // lastConfigs stays null when the file is missing or unparsable. Every later use of it
            // checks for null, so a first run simply skips the host-change check, the saved host
            // number and the rule-version comparison.
            Map<String, Object> lastConfigs = null;

            // read the last configuration yaml
            File lastConfigFile = new File(new File(Config.repoDir)
                    .getAbsolutePath().concat("/conf/last.config.yaml"));
            // last.config.yaml under repoDir/conf holds the configuration saved by an earlier run.
            // Its macAddress, agentIp, instanceId, hostNum and rules feed the checks below, and
            // its full text becomes the configuration when /init yields nothing. An I/O error
            // aborts creation, but a file that parses to null is only logged and then ignored.
            if (lastConfigFile.exists()) {
                logger.info("The last configuration exists. {}",
                        lastConfigFile.getAbsolutePath());
                try {
                    String yamlText = new String(FileUtil.read(lastConfigFile));
                    lastConfigs = YamlHelper.getYaml(logger, yamlText);
                } catch (IOException e) {
                    logger.error("unable to read previous configuration. {}",
                            lastConfigFile.getAbsolutePath());
                    return null;
                }
                if (lastConfigs == null) {
                    logger.info("Invalid yaml format. {}",
                            lastConfigFile.getAbsolutePath());
                    // just skip it.
                }
            }

            // managerEndpoint is the highest priority. ( init url )

            String managerEndpoint = null;
            {
                final String ckEndpoint = YamlHelper.getString(cfgLocal,
                        "managerEndpoint");
                if (ckEndpoint == null) {
                    logger.error("no {} in config.",
                            "managerEndpoint");
                    return null;
                }
                if (!ckEndpoint.toLowerCase().startsWith("http")) {
                    managerEndpoint = "http://" + ckEndpoint;
                } else {
                    managerEndpoint = ckEndpoint;
                }
                logger.info("manager endpoint {}", managerEndpoint);
            }

            // load wasPort in config.
            int wasPort = YamlHelper.getInt(cfgLocal,
                    "wasPort", 0);
            // wasPort falls back to 0 when absent. Only a negative value aborts, so 0 is a legal
            // port here and is sent and substituted into the instance name as "0".
            if (wasPort < 0) {
                logger.error("missing or invalid {} in config.",
                        "wasPort");
                return null;
            }

            // This block must leave macAddress and allMacAddresses set. Every path that cannot do
            // so returns null, including an unknown hostIdentifier, so the code after the block
            // can rely on both values being present.
            String macAddress = null, agentIp = null;
            String[] allMacAddresses;
            {
                // Identify agent by Mac(default) or Ip.
                String ckAgentIdentifier = YamlHelper.getString(cfgLocal,
                        "hostIdentifier", "mac");
                // ip does not necessarily have a one-to-one relationship.
                final String ckAgentIp = YamlHelper.getString(cfgLocal,
                        "agentIp");
                final String ckMacAddress = YamlHelper.getString(cfgLocal,
                        "macAddress");
                // validateAgentIp defaults to true. When it is false, a failure to list local IPs
                // is only a warning and a literal agentIp is accepted without checking that any
                // interface owns it.
                final boolean validateAgentIp = YamlHelper.getBoolean(cfgLocal,
                        "validateAgentIp", true);

                logger.info("Agent Identifier: {}", ckAgentIdentifier);
                logger.info("Agent IP Validation: {}", validateAgentIp);

                // A configured agentIp is resolved against the local interface addresses before
                // the identifier mode is considered, so both "mac" and "ip" modes see the same
                // validated agentIp.
                if (ckAgentIp != null) {
                    // checks if it's a valid IP or RE.
                    final List<String> ips = NetworkInterfaceUtil.getIps(logger);
                    if (ips == null) {
                        if (validateAgentIp) {
                            logger.error("Can't get all ip addresses.");
                            return null;
                        } else {
                            logger.warn("Can't get all ip addresses.");
                        }
                    }
                    // The labelled block lets the pattern loop stop at the first local address
                    // that Pattern.matches accepts; that test requires the whole address to match,
                    // not a substring. On the literal branch the configured address is kept only
                    // when validation is off or the interface list contains it. If neither branch
                    // yields an address, creation fails just below.
                    ipSearch:
                    {
                        if (ckAgentIp.contains("\\.")) {
                            if (ips != null) {
                                // yes. agentIp is actually "regex"
                                for (String ip : ips) {
                                    if (Pattern.matches(ckAgentIp, ip)) {
                                        logger.debug(
                                                "ip matched regex: {} ip: {}",
                                                ckAgentIp, ip);
                                        agentIp = ip;
                                        break ipSearch;
                                    }
                                }
                            }
                        } else {
                            if (validateAgentIp) {
                                if (ips.contains(ckAgentIp)) {
                                    agentIp = ckAgentIp;
                                }
                            } else {
                                agentIp = ckAgentIp;
                            }
                        }
                    }
                    if (agentIp == null) {
                        logger.error(
                                "Invalid param. no matching ip address. {}. {}",
                                "agentIp", ckAgentIp);
                        return null;
                    }
                }
                // In "mac" mode, NetworkInterfaceUtil is asked for every MAC first, and
                // SigarHelper is tried only when that returns null. A Sigar failure is caught and
                // logged so it cannot escape create(), and an empty or missing list ends creation.
                if (ckAgentIdentifier.equalsIgnoreCase("mac")) {
                    allMacAddresses = NetworkInterfaceUtil
                            .getAllMacAddresses(logger);
                    if (allMacAddresses == null) {   // get mac address by sigar.
                        try {
                            allMacAddresses = SigarHelper.getInstace().getAllMacAddress();
                        } catch (Throwable t) {
                            logger.error("Can't get all mac addresses by sigar. {}", t.getMessage());
                        }
                    }
                    if ((allMacAddresses == null) || (allMacAddresses.length == 0)) {
                        logger.error("Can't get all mac addresses.");
                        return null;
                    }
                    if (ckMacAddress != null) {
                        // A configured macAddress is either a pattern matched against each local
                        // MAC or a literal compared case-insensitively. On a literal match the
                        // configured spelling is kept, and it is upper-cased afterwards in any
                        // case.
                        if (ckMacAddress.contains("\\.")) {
                            // yes. it is "regex"
                            for (String mac : allMacAddresses) {
                                if (Pattern.matches(ckMacAddress, mac)) {
                                    logger.info("mac matched. regex: {} mac: {}",
                                            ckMacAddress, mac);
                                    macAddress = mac;
                                    break;
                                }
                            }
                        } else {
                            for (String mac : allMacAddresses) {
                                if (ckMacAddress.equalsIgnoreCase(mac)) {
                                    logger.info("mac matched. mac: {}", mac);
                                    // The configured value is stored instead of the interface's
                                    // own text. The case-insensitive match guarantees that they
                                    // differ at most in letter case, which the later toUpperCase
                                    // removes.
                                    macAddress = ckMacAddress;
                                    break;
                                }
                            }
                        }
                        if (macAddress == null) {
                            logger.error(
                                    "Invalid param. no matching mac address. {}. {}",
                                    "macAddress", ckMacAddress);
                            return null;
                        }
                        // When agentIp was not configured, the IP is taken from the interface that
                        // owns the chosen MAC, through NetworkInterfaceUtil first and SigarHelper
                        // second. Util.getAddress turns Sigar's string result into an InetAddress.
                        if (agentIp == null) {
                            InetAddress addr = NetworkInterfaceUtil.getAddressByMac(logger, macAddress);
                            if (addr == null) {
                                try {
                                    String macIp = SigarHelper.getInstace().getIpAddressByMac(macAddress);
                                    addr = Util.getAddress(macIp);
                                } catch (Throwable t) {
                                    logger.error("Can't get ip address. by sigar. {} {}", t.getMessage(), macAddress);
                                }
                            }
                            if (addr != null) {
                                agentIp = addr.getHostAddress();
                                logger.info("get agent ip {}. by mac: {}. {}",
                                        agentIp, macAddress);
                            }
                        }
                        // With macAddress configured, an IP is mandatory: either agentIp was given
                        // and validated, or it had to be derivable from the MAC.
                        if (agentIp == null) {
                            logger.error("Can't get ip address. by mac: {}",
                                    macAddress);
                            return null;
                        }
                    } else { // identified by ip, mac not specified.
                        // No macAddress is configured here, so the MAC is looked up from the
                        // interface that owns agentIp, with SigarHelper as the fallback. A failure
                        // to resolve either the address or the MAC ends creation.
                        InetAddress addr = Util.getAddress(agentIp);
                        if (addr == null) {
                            logger.error(
                                    "Invalid param. can't get InetAddress. from {}",
                                    ckAgentIp);
                            return null;
                        }
                        macAddress = NetworkInterfaceUtil.getMacByAddress(logger, addr);
                        if (macAddress == null) {   // get mac address by sigar.
                            try {
                                macAddress = SigarHelper.getInstace().getMacAddressByIp(agentIp);
                            } catch (Throwable t) {
                                logger.error("Can't get mac addresses by sigar. {}", t.getMessage());
                            }
                        }
                        if (macAddress == null) {
                            logger.error(
                                    "Can't get mac address. ip: {}",
                                    agentIp);
                            return null;
                        }
                    }
                } else if (ckAgentIdentifier.equalsIgnoreCase("ip")) {
                    // In "ip" mode no interface MAC is used. A MAC-like identifier is built as
                    // "00:00:" followed by what NetworkInterfaceUtil.getMacByBytes makes of the
                    // address bytes, and it becomes the only entry sent as allMacAddresses.
                    final InetAddress addr = Util.getAddress(agentIp);
                    if (addr == null) {
                        logger.error("Invalid param. {}. {}",
                                "agentIp", ckAgentIp);
                        return null;
                    }
                    macAddress = "00:00:"
                            + NetworkInterfaceUtil
                            .getMacByBytes(addr.getAddress());
                    allMacAddresses = new String[]{macAddress};
                    logger.info(
                            "mac generated from ip address. {}. {}",
                            macAddress, agentIp);
                } else {
                    logger.error("unknown identifier mode. {}",
                            ckAgentIdentifier);
                    return null;
                }
            }
            if (agentIp == null) {
                // agentIp is optional.
                agentIp = "0.0.0.0";
            }
            // Upper-casing makes the comparison with the saved macAddress and the "macAddress[n]"
            // extraction independent of how the MAC was spelled, for example "00:1a:2b" becomes
            // "00:1A:2B".
            macAddress = macAddress.toUpperCase();

            // fill config values.
            cfgLocal.put("macAddress", macAddress);
            // The resolved values are written into cfgLocal so that they survive the merge with
            // the manager reply and reach AgentConfig.initialize.
            cfgLocal.put("agentIp", agentIp);
            logger.info("{} = {}, {} = {}", "macAddress",
                    macAddress, "agentIp", agentIp);

            // verify mac and ip
            int instanceId = 0;  // zero means no instance id to override.
            if (lastConfigs != null) {
                // if there was a last configuration (last.config.yaml)
                //   if the mac or the IP has changed, get the original instanceId
                //   if nothing has changed, it is considered to be the same agent.

                final String lastMacAddr = YamlHelper.getString(lastConfigs, "macAddress");
                final String lastAgentIp = YamlHelper.getString(lastConfigs, "agentIp");

                if (!macAddress.equals(lastMacAddr) || !agentIp.equals(lastAgentIp)) {
                    // if at least one changes
                    instanceId = YamlHelper.getInt(lastConfigs, "instanceId", 0);
                    logger.info("Host information has changed. ID = {},  (Mac = {}, IP = {}) -> (Mac = {}, IP = {})",
                            instanceId, lastMacAddr, lastAgentIp, macAddress, agentIp);
                }
            }

            // check permissions required by suji.
            if (!AgentConfig.havePermission(logger)) {
                // Permissions are checked only after identity resolution, so configuration errors
                // in the identity settings are reported first.
                logger.error("No permission error {}");
                return null;
            }

            // take the host number.
            // last config file has priority.
            int ckHostNum = -2;
            // Host number priority is: saved hostNum when it is 0 or more, then the "hostNum"
            // local setting, either as an index expression or as a plain integer. -2 is the
            // sentinel meaning "unspecified".
            if (lastConfigs != null) {
                int lastHostNum = YamlHelper.getInt(lastConfigs, "hostNum", ckHostNum);
                if (lastHostNum >= 0)
                    ckHostNum = lastHostNum;
            }
            // if no host number in the last config, read host number from cfgLocal
            if (ckHostNum < 0) {
                // read host number
                String ckHostNumStr = YamlHelper.getString(cfgLocal, "hostNum");
                if (ckHostNumStr != null) {
                    Matcher ipNumMatcher = Pattern.compile("^agentIp\\[([0-3])\\]$").matcher(ckHostNumStr);
                    if (ipNumMatcher.find()) {
                        int ipIdx = Integer.parseInt(ipNumMatcher.group(1));
                        String[] spIps = agentIp.split("\\.");
                        ckHostNum = Integer.parseInt(spIps[ipIdx]);
                        logger.info("The host number was extracted from ip. {}", ckHostNum);
                    } else {
                        Matcher macNumMatcher = Pattern.compile("^macAddress\\[([0-5])\\]$").matcher(ckHostNumStr);
                        if (macNumMatcher.find()) {
                            int macIdx = Integer.parseInt(macNumMatcher.group(1));
                            String[] spMacs = macAddress.split(":");
                            ckHostNum = Integer.parseInt(spMacs[macIdx], 16);
                            logger.info("The host number was extracted from mac. {}", ckHostNum);
                        }
                    }
                }
                if (ckHostNum < 0) {
                    // The plain integer read passes the current value, still negative, as the
                    // fallback, so a missing or unreadable value keeps the -2 sentinel.
                    ckHostNum = YamlHelper.getInt(cfgLocal, "hostNum", ckHostNum);
                }
            }

            // Only values below -2 are rejected. A configured -1 passes through as the host
            // number, and because the instance-name substitution writes a number only when it is 0
            // or more, "${hostNum}" then becomes an empty string.
            if (ckHostNum < -2) {
                logger.error("invalid host number {}", ckHostNum);
                return null;
            }

            // create host number if it is not specified.
            final int hostNum;
            if (ckHostNum == -2) {
                // An unspecified host number is replaced by Util.getRandomId(999). The number is
                // random per start unless it is stored in the saved configuration and read back
                // from there on the next run.
                hostNum = Util.getRandomId(999);
                logger.info("generated host number: {}", hostNum);
            } else {
                hostNum = ckHostNum;
            }
            logger.info("{} {}", "hostNum", hostNum);

            // instance name
            String ckInstanceName = YamlHelper.getString(cfgLocal,
                    "instanceName", "");
            // replace in the long/shorthand format. ( agentIp[#], macAddress[#] )
            {
                ckInstanceName = ckInstanceName.replace(
                        "${agentIp}", agentIp);
                ckInstanceName = ckInstanceName.replace(
                        "${wasPort}",
                        String.valueOf(wasPort));
                ckInstanceName = ckInstanceName.replace(
                        "${hostNum}",
                        hostNum >= 0 ? String.valueOf(hostNum) : "");
                ckInstanceName = ckInstanceName
                        .replace(
                                "${instanceId}",
                                instanceId >= 0 ? String
                                        .valueOf(instanceId) : "");
                // ${TIME} uses the start time in MMddHHmmss form, so an instance name containing
                // it differs on every start.
                ckInstanceName = ckInstanceName.replace("${TIME}", DateUtil
                        .getCurrentTime("MMddHHmmss"));
                {
                    String[] spIps = agentIp.split("\\.");
                    for (int idx = 0; idx < spIps.length; idx++) {
                        String tgStr = String.format("${%s[%d]}",
                                "agentIp", idx);
                        ckInstanceName = ckInstanceName.replace(tgStr, spIps[idx]);
                    }
                }
                {
                    String[] spMacs = macAddress.split(":");
                    for (int idx = 0; idx < spMacs.length; idx++) {
                        String tgStr = String.format("${%s[%d]}",
                                "macAddress", idx);
                        ckInstanceName = ckInstanceName.replace(tgStr, spMacs[idx]);
                    }
                }
            }
            final String instanceName = ckInstanceName;
            logger.info("{} {}", "instanceName", instanceName);

            String groupName = YamlHelper.getString(cfgLocal, "group", "");
            String adminId = YamlHelper.getString(cfgLocal, "adminId", "");
            // updateAMInfo (default 0) is forwarded unchanged in the newer /init request only; it
            // is not interpreted here.
            int updateAMInfo = YamlHelper.getInt(cfgLocal, "updateAMInfo", 0);
            int hyperthreaded = YamlHelper.getInt(cfgLocal, "ht", 1);
            // "ht" multiplies the processor count and must be at least 1. For example 8 available
            // processors with ht=2 report numCores=16.
            if (hyperthreaded < 1) {
                logger.error("missing or invalid {} in config.", "ht");
                return null;
            }

            int numCores = Runtime.getRuntime().availableProcessors()
                    * hyperthreaded;
            // checkCurrentAgentByPing defaults to 1 and is passed through to the manager as sent.
            int agentDupChkMode = YamlHelper.getInt(cfgLocal,
                    "checkCurrentAgentByPing", 1);
            String additionalConfig = YamlHelper.getString(cfgLocal,
                    "additionalConfig", "");

            // The build number from the library metadata decides the default initProtocolVersion.
            // The default-rule versions start at 0, which means "no default rules"; that keeps the
            // comparisons against the saved and the received rules switched off.
            LibMeta.Version version = LibMeta.getVersion(Bpm.class);
            final int buildNum = version.getBuild();
            String defRuleText = null;
            int defRulePkgVer = 0;    // package version of the default rules
            int defRuleVer = 0;        // rule version ($Revision )

            // initProtocolVersion selects the init protocol.
            //  - below 1074, the agent connects with the old parameters and may be redirected by the manager.
            //  - otherwise, it posts the extended parameters (and the default rules if newer) to managerEndpoint.
            //  - if not given, the build number is used and kept in the config.
            int initProtocolVersion = YamlHelper.getInt(cfgLocal, "initProtocolVersion", -1);
            // When initProtocolVersion is not configured it becomes the build number, or 1074 for
            // build 0, and is stored back into cfgLocal so the merged configuration carries the
            // value that was actually used.
            if (initProtocolVersion < 0) {
                initProtocolVersion = (buildNum == 0) ? 1074 : buildNum;
                cfgLocal.put("initProtocolVersion", initProtocolVersion);
            }
            logger.info("initProtocolVersion: {}", initProtocolVersion);
            String regRuleText = null;
            final String initParam;
            if (initProtocolVersion < 1074) { // default endpoint
                // get port info from managerEndpoint.
                // if it null. exit entire init process.
                final URL mUrl = HttpUtil.getURL(logger, managerEndpoint);
                if (mUrl == null) {
                    logger.error("invalid {}. {}", "managerEndpoint", managerEndpoint);
                    return null;
                }
                int port = mUrl.getPort();
                if (port == -1)
                    port = 80;
                int managerPort = port;

                // collects parameters.
                try {
                    // The form body is key=value pairs joined by '&', with text values URL-encoded
                    // and every MAC address joined by commas in the last field, for example
                    // "...&managerPort=9000&allMacAddresses=00%3A1A%3A2B%3A3C%3A4D%3A5E". The same
                    // initParam string is reused later for the redirect request and for the
                    // WebSocketHandler.
                    StringBuilder sb = new StringBuilder();
                    sb.append("version").append('=').append(5).append('&');
                    sb.append("wasPort").append('=').append(wasPort).append('&');
                    sb.append("agentIp").append('=')
                            .append(URLEncoder.encode(agentIp, "UTF-8")).append('&');
                    sb.append("macAddress").append('=')
                            .append(URLEncoder.encode(macAddress, "UTF-8")).append('&');
                    sb.append("hostNum").append('=').append(hostNum)
                            .append('&');
                    sb.append("adminId").append('=')
                            .append(URLEncoder.encode(adminId, "UTF-8")).append('&');
                    sb.append("numCores").append('=')
                            .append(numCores).append('&');
                    sb.append("managerPort").append('=')
                            .append(managerPort).append('&');
                    sb.append("allMacAddresses")
                            .append('=');
                    {
                        boolean first = true;
                        for (String m : allMacAddresses) {
                            if (first) {
                                first = false;
                            } else {
                                sb.append(',');
                            }
                            sb.append(URLEncoder.encode(m, "UTF-8"));
                        }
                    }
                    // initParam is final and is assigned exactly once on each branch. Any encoding
                    // failure returns null before it is used.
                    initParam = sb.toString();
                } catch (Exception e) {
                    LogUtil.logException(logger, e, "while constructing param.");
                    return null;
                }
            } else {
                // collects parameters.
                try {
                    // The newer request adds instanceName, group, updateAMInfo, agentBuild ("b"
                    // plus the build number), checkCurrentAgentByPing, additionalConfig and
                    // overrideInstanceId. The last one is an empty value whenever instanceId is 0,
                    // and it may get a rules field appended after the MAC list.
                    StringBuilder sb = new StringBuilder();
                    sb.append("version").append('=').append(5).append('&');
                    sb.append("wasPort").append('=').append(wasPort).append('&');
                    sb.append("agentIp").append('=')
                            .append(URLEncoder.encode(agentIp, "UTF-8")).append('&');
                    sb.append("macAddress").append('=')
                            .append(URLEncoder.encode(macAddress, "UTF-8")).append('&');
                    sb.append("hostNum").append('=').append(hostNum)
                            .append('&');
                    sb.append("instanceName").append('=')
                            .append(URLEncoder.encode(instanceName, "UTF-8")).append('&');
                    sb.append("group").append('=')
                            .append(URLEncoder.encode(groupName, "UTF-8")).append('&');
                    sb.append("adminId").append('=')
                            .append(URLEncoder.encode(adminId, "UTF-8")).append('&');
                    sb.append("numCores").append('=')
                            .append(numCores).append('&');
                    sb.append("updateAMInfo").append('=')
                            .append(updateAMInfo).append('&');
                    sb.append("agentBuild").append('=')
                            .append("b" + version.getBuild()).append('&');
                    sb.append("checkCurrentAgentByPing").append('=')
                            .append(agentDupChkMode).append('&');
                    sb.append("additionalConfig").append('=')
                            .append(URLEncoder.encode(additionalConfig, "UTF-8")).append('&');
                    // overrideInstanceId carries the saved id only when the host changed and that
                    // id is positive; otherwise the key is present but empty.
                    sb.append("overrideInstanceId").append('=')
                            .append((instanceId > 0) ? instanceId : "").append('&');
                    sb.append("allMacAddresses").append('=');
                    {
                        boolean first = true;
                        for (String m : allMacAddresses) {
                            if (first) {
                                first = false;
                            } else {
                                sb.append(',');
                            }
                            sb.append(URLEncoder.encode(m, "UTF-8"));
                        }
                    }
                    logger.debug("init url query: {}", sb.toString());
                    // load default rules text file.
                    // rules can be null.
                    defRuleText = ResourceHelper.getResource(Bpm.class.getClassLoader(), "def.rules.yaml");
                    // The bundled def.rules.yaml is optional. Its versions come from Meta.Pkg and
                    // Meta.$Revision, with Meta.Revision as the fallback, via
                    // StringUtil.exportNumber. A -1 result is logged and kept, which then stops
                    // the revision from counting as newer.
                    if (defRuleText != null) {
                        logger.info("Read default yaml completed.");
                        Map<String, Object> defRules = YamlHelper.getYaml(logger, defRuleText);
                        if (defRules == null) {
                            logger.info("Invalid yaml format. def.rules.yaml");
                        } else {
                            String pkgValue = YamlHelper.getString(defRules, "Meta.Pkg");
                            if (pkgValue != null) {
                                defRulePkgVer = StringUtil.exportNumber(pkgValue, 0);
                                if (defRulePkgVer == -1)
                                    logger.error("Invalid version string. {}", pkgValue);
                            }
                            String verValue = YamlHelper.getString(defRules, "Meta.$Revision");
                            if (verValue == null)
                                verValue = YamlHelper.getString(defRules, "Meta.Revision");
                            if (verValue != null) {
                                defRuleVer = StringUtil.exportNumber(verValue, 0);
                                if (defRuleVer == -1)
                                    logger.error("Invalid version string. {}", verValue);
                            }
                            logger.info("Default rules version: package: {}, revision: {}", defRulePkgVer, defRuleVer);
                        }
                    }

                    // compare version of rules.
                    if (defRuleVer > 0) {
                        // compare version of rules in last.config.yaml
                        int lastRulePkgVer = 0;
                        int lastRuleVer = 0;
                        // Only the "rules" map inside the saved configuration is inspected, and
                        // only its Meta.$Revision key is read. Without saved rules both values
                        // stay 0, so any default revision above 0 counts as newer.
                        if (lastConfigs != null) {
                            @SuppressWarnings("unchecked") Map<String, Object> lastRules = (Map<String, Object>) lastConfigs
                                    .get("rules");
                            if (lastRules != null) {
                                String pkgValue = YamlHelper.getString(lastRules,
                                        "Meta.Pkg");
                                if (pkgValue != null) {
                                    lastRulePkgVer = StringUtil.exportNumber(pkgValue, 0);
                                    if (lastRulePkgVer == -1)
                                        logger.error("Invalid version string. {}", pkgValue);
                                }
                                String verValue = YamlHelper.getString(lastRules, "Meta.$Revision");
                                if (verValue != null) {
                                    lastRuleVer = StringUtil.exportNumber(verValue, 0);
                                    if (lastRuleVer == -1)
                                        logger.error("Invalid version string. {}", verValue);
                                }
                                logger.info("Last rules version: package: {}, revision: {}", lastRulePkgVer, lastRuleVer);
                            }
                        }
                        // if default version is latest, use the default rule. It will be applied via URL parameter.
                        if ((defRulePkgVer != lastRulePkgVer) || (defRuleVer > lastRuleVer)) {
                            // need to update rules.
                            logger.info("Update rule. given: {} {} -> defult: {} {}", lastRulePkgVer, lastRuleVer, defRulePkgVer, defRuleVer);
                            // Default rules are sent when the package versions differ or the
                            // default revision is higher. Example: default pkg 3 rev 120 against
                            // saved pkg 3 rev 118 sends them; default 3/125 against saved 3/130
                            // does not; default 3/100 against saved 2/200 does, because the
                            // package differs.
                            regRuleText = defRuleText;
                        }
                    }
                    // The rules are appended as "&rules=" after the MAC list, prefixed with a "#
                    // <current time>" comment line, and only when the text still parses as YAML.
                    // regRuleText being non-null also marks "a rules update was attempted" for the
                    // fallback decision after /init.
                    if (regRuleText != null) {
                        logger.debug("Update Rules [{}]",
                                regRuleText);
                        if (YamlHelper.getYaml(logger, regRuleText) == null) {
                            logger.error("Invalid yaml format. \\n[{}]",
                                    regRuleText);
                        } else {
                            try {
                                String cmt = String.format("# %s \n", DateUtil.getCurrentTime(DateUtil.TRACE_FORMATTER));
                                sb.append('&').append("rules")
                                        .append('=').append(URLEncoder.encode(cmt + regRuleText, "UTF-8"));
                            } catch (Exception e) {
                                logger.error("failed to load default rules. error: {}", e.getMessage());
                            }
                        }
                    }
                    initParam = sb.toString();
                } catch (Exception e) {
                    LogUtil.logException(logger, e, "while constructing param.");
                    return null;
                }
            }

            // if the was is jeus, the logging manager system property should
            // be cleared temporarily.
            String orgLogManager = null;
            // When the logging-manager system property names one specific manager class, it is
            // cleared for the duration of the /init exchange and restored afterwards. Any other
            // value is left untouched.
            final String logMgrProp = System.getProperty("java.util.logging.manager");
            if (logMgrProp != null) {
                if ("jeus.util.logging.JeusLogManager".equals(logMgrProp)) {
                    orgLogManager = logMgrProp;
                    System.clearProperty("java.util.logging.manager");
                }
            }

            // call /init
            String initUrl = String.format("%s%s", managerEndpoint,
                    "/init");
            // Connect and read timeouts default to 5000 ms and 60000 ms and apply to each /init
            // attempt, including the single redirect request.
            final int connTimeOut = YamlHelper.getInt(cfgLocal,
                    "httpConnTimeOut", 5000);
            final int readTimeOut = YamlHelper.getInt(cfgLocal,
                    "httpReadTimeOut", 60000);

            HttpUtil.Response res = null;
            String cfgText = null;
            final long INIT_MAX_WAIT_TIME = 15000L;        // 15seconds
            final long INIT_WAIT_SLEEP = 2000L;        // 2seconds
            final int INIT_MAX_TRY_CNT = 5;

            // The retry loop ends on the first non-empty successful body, on a successful but
            // empty body, after 5 failures, or once the 15 s deadline has passed at a failure.
            // Example with instant failures: attempts at about 0, 2, 4, 6 and 8 s, and the fifth
            // failure stops the loop. With 5 s connect timeouts the deadline is hit first, after
            // three or four attempts.
            int failCount = 0;
            final long INIT_MAX_TIME = System.currentTimeMillis() + INIT_MAX_WAIT_TIME;
            while (true) {
                res = HttpUtil.doPost(logger, initUrl, initParam,
                        connTimeOut, readTimeOut);
                if (res == null) {
                    logger.error(
                            "could not init with manager at {}",
                            initUrl);
                } else if (res.isSuccessful()) {
                    String content = res.content;

                    // A successful response whose body is empty or blank stops the loop without a
                    // retry and leaves cfgText null. The saved-configuration fallback below then
                    // decides what happens.
                    if ((content != null) && (content.trim().length() > 0)) {
                        cfgText = content.trim();
                        logger.debug("config received: \n[{}]",
                                content);
                        break;
                    }

                    logger.error(
                            "could not init with manager at {}, staus: {} msg [{}]",
                            initUrl, res.code, res.content);
                    break; // just stop ( reponse was correct. but the content was wrong )
                } else {
                    logger.error(
                            "could not init with manager at {}, staus: {} msg [{}]",
                            initUrl, res.code, res.content);
                }
                // connection failed. retry.

                // exceeded retrycount, break;
                if (++failCount >= INIT_MAX_TRY_CNT) {
                    logger.info("exceeded initial connection attempts. max: {}", INIT_MAX_TRY_CNT);
                    break;
                }
                // time out
                if (System.currentTimeMillis() < INIT_MAX_TIME) {
                    try {
                        logger.info("wait for retry. {} {} ms", failCount + 1, INIT_WAIT_SLEEP);
                        Thread.sleep(INIT_WAIT_SLEEP);
                    } catch (InterruptedException e) {
                        // retry at once.
                    }
                } else {
                    logger.info("Initial connection timeout. max: {} ms", INIT_MAX_WAIT_TIME);
                    break;
                }
            }
            // if temporarily changed the system property, set it again.
            if (orgLogManager != null) {
                // The logging-manager property is restored before any result is examined, so every
                // return path that follows leaves it as it was found.
                System.setProperty("java.util.logging.manager",
                        orgLogManager);
            }
            ///////////////////////////// process response of /init
            if (cfgText == null) {
                // if connection failed, but no need to update rules, try to use
                // last.config
                if (regRuleText != null) {
                    // we try to change the rules but failed by http connection error.
                    logger.error("failed to register instances or update rules. not integrated with agent");
                    return null; // fail
                }
                // The saved file is used only when no rules update was attempted. It is parsed
                // exactly like a manager reply, so it must contain transactionIdStart,
                // issueIdStart and rules, or creation stops further down.
                if (!lastConfigFile.exists()) {
                    logger.error("Local configuration not found. not integrated with agent");
                    return null; // fail
                } else {
                    try {
                        byte[] bytes = FileUtil.read(lastConfigFile);
                        cfgText = new String(bytes);
                        logger.info("last config loaded");
                        logger.debug("loaded config: \n[{}]", cfgText);
                    } catch (IOException e) {
                        logger.info(
                                "failed to load local configuration. not integrated with agent. error: {}",
                                e.getMessage());
                        // continue to check. if null, following's code will return null.
                    }
                }
            }
            if (cfgText == null) {
                logger.error("Configuration not found. not integrated with agent");
                return null;
            }

            Map<String, Object> configMap = YamlHelper.getYaml(logger,
                    cfgText);
            if (configMap == null) {
                logger.error(
                        "cannot parse config result obtained from manager. {}",
                        cfgText);
                return null;
            }

            // merge config from initializer.
            Map<String, Object> cfgMap = new HashMap<String, Object>();
            // Local settings go in first and the manager's keys overwrite them. For example a
            // local wasPort 8080 and a manager wasPort 9090 yield 9090, while purely local keys
            // such as macAddress survive.
            cfgMap.putAll(cfgLocal);
            cfgMap.putAll(configMap);

            // Under the older protocol, managerEndpoint in the merged map comes from the manager
            // reply or, when the reply lacks it, from the local copy. The second /init is a single
            // GET carrying initParam in the query string, sent without retries, and its parsed
            // reply replaces cfgMap outright rather than being merged with cfgLocal.
            if (initProtocolVersion < 1074) { // default endpoint
                String me = YamlHelper.getString(cfgMap, "managerEndpoint");
                if (me != null) { // redirected.
                    managerEndpoint = me;
                    logger.info("redirected to: {}", managerEndpoint);
                    // send init ( again )
                    initUrl = String.format("%s%s?%s",
                            managerEndpoint, "/init",
                            initParam);
                    cfgText = HttpUtil.getStringResponse(logger,
                            initUrl, connTimeOut, readTimeOut);
                    if (cfgText == null) {
                        logger.error(
                                "could not init with manager at {}",
                                initUrl);
                        return null;
                    } else {
                        logger.debug("config received: \n{}",
                                cfgText);
                    }

                    // parse again.
                    cfgMap = YamlHelper.getYaml(logger,
                            cfgText);
                    if (cfgMap == null) {
                        logger.error(
                                "cannot parse config obtained from manager. {}",
                                cfgText);
                        return null;
                    }
                }
            }

            // required credential. check !credential
            String credential = YamlHelper.getString(cfgMap,
                    "credential");
            {
                // credential may be null.
                logger.info("init credential {}", (credential == null) ? "<none>" : "<given>");
            }
            // A credential is demanded only when the last /init response was successful. A
            // configuration read from the saved file, after a null or failed response, is accepted
            // without one.
            if ((credential == null)
                    && ((res != null) && res.isSuccessful())) {
                logger.error("No credentials!! not integrated with agent");
                return null;
            }

            // AgentConfig.initialize receives the merged map. A false result ends creation,
            // relying on initialize to have logged the reason.
            if (!AgentConfig.initialize(logger, cfgMap)) {
                return null;
            }
            // check agent status !!
            logger.info("set agent initial status: {}", config.status);

            // Status 0 means the manager did not accept this agent, and nothing further is set up.
            if (config.status == 0) {
                logger.error("The agent is not applied. status: {}", config.status);
                return null;
            }

            // transactionIdStart is given by the manager
            final long transactionIdStart = YamlHelper.getLong(cfgMap,
                    "transactionIdStart", -1L);
            // transactionIdStart must be positive; the -1 fallback makes a missing key fail here
            // as well. The same rule applies to issueIdStart below, and each value seeds its own
            // IdGen.
            if (transactionIdStart <= 0L) {
                logger.error("cannot get {} from config. {}",
                        "transactionIdStart",
                        cfgMap.get("transactionIdStart"));
                return null;
            }
            IdGen ig = new IdGen(transactionIdStart);

            // issueIdStart is given by the manager
            final long issueIdStart = YamlHelper.getLong(cfgMap,
                    "issueIdStart", -1L);
            if (issueIdStart <= 0L) {
                logger.error("cannot get {} from config. {}",
                        "issueIdStart",
                        cfgMap.get("issueIdStart"));
                return null;
            }
            IdGen ig2 = new IdGen(issueIdStart);

            // The GUID sequence is keyed by the instance id from the applied configuration, as a
            // string, and starts counting at 0.
            final String instanceIdStr = String.valueOf(config.instanceId);
            GUID.initSequence(instanceIdStr, 0L);

            // check the preload parameter   ( type of List -> ArrayList )
            final String[] preload;
            // preload accepts only a list. Non-string entries are logged and dropped, so ["a/B",
            // 5] keeps just "a/B", and any non-list value becomes an empty array. The names are
            // kept for postInit rather than handed to SujiMain.
            Object preloadVal = cfgMap.get("preload");
            if (preloadVal instanceof List<?>) {
                List<?> preloadList = (List<?>) preloadVal;
                ArrayList<String> names = new ArrayList<String>();
                for (Object item : preloadList) {
                    if (!(item instanceof String)) {
                        logger.error(
                                "invalid {} in config. invalid value ignored. {}",
                                "preload", SujiUtil.objShortInfo(item));
                        continue;
                    }
                    names.add((String) item);
                }
                preload = new String[names.size()];
                names.toArray(preload);
            } else {
                if (preloadVal != null) {
                    logger.error(
                            "invalid {} in config. {}. setting it to empty String[]",
                            "preload", SujiUtil.objShortInfo(preloadVal));
                }
                preload = new String[0];
            }
            // set value on suji
            final String[] retransform;
            // retransform follows the same normalisation as preload, but the result goes straight
            // to SujiMain.
            Object retransformVal = cfgMap.get("retransform");
            if (retransformVal instanceof List<?>) {
                List<?> list = (List<?>) retransformVal;
                ArrayList<String> names = new ArrayList<String>();
                for (Object item : list) {
                    if (!(item instanceof String)) {
                        logger.error(
                                "invalid {} in config. invalid value ignored. {}",
                                "retransform", SujiUtil.objShortInfo(item));
                        continue;
                    }
                    names.add((String) item);
                }
                retransform = new String[names.size()];
                names.toArray(retransform);
            } else {
                if (retransformVal != null) {
                    logger.error(
                            "invalid {} in config. {}. setting it to empty String[]",
                            "retransform", SujiUtil.objShortInfo(retransformVal));
                }
                retransform = new String[0];
            }
            SujiMain.instance.setRetransform(retransform);

            // set inclusion and exclusion
            ArrayList<ClassChecker> checkers = new ArrayList<ClassChecker>();
            // An absent inclusion leaves SujiMain's inclusion untouched, whereas a non-list value
            // aborts creation. Each element, whatever its shape, is handed to ClassChecker.create.
            Object inclusionVal = cfgMap.get("inclusion");
            if (inclusionVal != null) {
                if (!(inclusionVal instanceof List<?>)) {
                    logger.error("invalid {} in config. {}", "inclusion",
                            SujiUtil.objShortInfo(inclusionVal));
                    return null;
                }
                List<?> list = (List<?>) inclusionVal;
                for (Iterator<?> chkItor = list.iterator(); chkItor
                        .hasNext(); ) {
                    checkers.add(ClassChecker.create(logger, chkItor.next()));
                }
                ClassChecker[] checkerArr = new ClassChecker[checkers.size()];
                checkerArr = checkers.toArray(checkerArr);
                SujiMain.instance.setInclusion(checkerArr);
            }

            // A fresh list is required here; otherwise the exclusion array would also contain
            // every inclusion checker built above.
            checkers = new ArrayList<ClassChecker>();
            Object exclusionVal = cfgMap.get("exclusion");
            if (exclusionVal != null) {
                if (!(exclusionVal instanceof List<?>)) {
                    logger.error("invalid {} in config. {}", "exclusion",
                            SujiUtil.objShortInfo(exclusionVal));
                    return null;
                }
                List<?> list = (List<?>) exclusionVal;
                for (Iterator<?> chkItor = list.iterator(); chkItor
                        .hasNext(); ) {
                    checkers.add(ClassChecker.create(logger, chkItor.next()));
                }
                ClassChecker[] checkerArr = new ClassChecker[checkers.size()];
                checkerArr = checkers.toArray(checkerArr);
                SujiMain.instance.setExclusion(checkerArr);
            }

            final Rule[] rulesGiven;
            {
                // Rules are mandatory. Their absence is treated as an internal error and a non-map
                // value as a configuration error, and both stop creation.
                Object rulesVal = cfgMap.get("rules");
                if (rulesVal == null) {
                    LogUtil.shouldNotHappen(logger,
                            "manager didn't give rules.");
                    return null;
                }
                @SuppressWarnings("unchecked") Map<String, Object> rules;
                try {
                    rules = (Map<String, Object>) cfgMap.get("rules");
                } catch (ClassCastException e) {
                    logger.error("invalid {} in config. {}",
                            "rules",
                            SujiUtil.objShortInfo(rulesVal));
                    return null;
                }
                // are version of the rules wrong ? ( wrong version, use default )
                if (defRulePkgVer > 0) {
                    // When bundled default rules carry a package version, the manager's rules are
                    // checked the same way as the saved ones. A different package or an older
                    // revision swaps in the parsed default text. Example: the manager sends pkg 2
                    // rev 200 while the default is pkg 3 rev 100, so the defaults are used.
                    int givenRulePkgVer = 0;
                    int givenRuleVer = 0;
                    String pkgValue = YamlHelper.getString(rules, "Meta.Pkg");
                    if (pkgValue != null) {
                        givenRulePkgVer = StringUtil.exportNumber(pkgValue, 0);
                        if (givenRulePkgVer == -1)
                            logger.error("Invalid version string. {}", pkgValue);
                    }
                    String verValue = YamlHelper.getString(rules, "Meta.$Revision");
                    if (verValue != null) {
                        givenRuleVer = StringUtil.exportNumber(verValue, 0);
                        if (givenRuleVer == -1)
                            logger.error("Invalid version string. {}", verValue);
                    }

                    if ((defRulePkgVer != givenRulePkgVer) || (defRuleVer > givenRuleVer)) {
                        // need to update rules.
                        logger.info("Incompatible rules received. load the default rules. given: {} {} -> defult: {} {}", givenRulePkgVer, givenRuleVer, defRulePkgVer, defRuleVer);
                        rules = YamlHelper.getYaml(logger, defRuleText);
                    }
                }

                // The rules actually installed as system rules are whichever map survived the
                // version check; an unreadable rule set is fatal.
                rulesGiven = Rule.readRules(logger, rules);
                if (rulesGiven == null) {
                    logger.error("cannot parse rules.");
                    return null; // critical
                }
                SujiMain.instance.setSystemRules(rulesGiven);
                logger.info("set system-defined profile {}", rulesGiven.length);
            }

            {
                // Each user-defined profiling property contributes its rule; the map keys are not
                // used here. The collected rules replace SujiMain's user-defined rule set in one
                // call.
                Map<String, UserDefinedProfilingProperty> udp = UserDefinedProfilingProperty.createMap(logger,
                        cfgMap.get("userDefinedProfiling"));
                ArrayList<Rule> rules = new ArrayList<Rule>();
                for (UserDefinedProfilingProperty v : udp.values()) {
                    rules.add(v.rule);
                }
                SujiMain.instance.setUserDefRules(rules.toArray(new Rule[rules.size()]));
                logger.info("set user-defined profile {}", rules.size());
            }


            // create websocket handler
            final WebSocketHandler wsh = WebSocketHandler.create(logger, managerEndpoint, initParam);
            // The WebSocketHandler gets the final endpoint, possibly the redirected one, together
            // with the same initParam used for /init. It is only created here and is started later
            // by start().
            if (wsh == null) {
                logger.error("cannot created WebSocketHandler.");
                return null; // critical
            }

            // create value collector,
            final PerfValueCollector pvc = new PerfValueCollector(logger, wsh);

            // The constructor publishes Bpm.instance. Hooks that call localTracer.get() can work
            // only after this point.
            Bpm bpm = new Bpm(logger, preload, ig, ig2, wsh, pvc);
            logger.info("BPM created.");

            return bpm;
        }
        // Reached only when the arguments are not the (LoggerContext, Map) pair.
        return null;
    }

    /**
     * postInit loads LocalObjectIf and every preload name, with '/' turned into '.' so that
     * "a/b/C" loads "a.b.C". It then loads the native libraries listed under libraryPath through
     * SystemHelper. Every failure is logged and skipped, so the method always returns true.
     */
    public boolean postInit() {

        new StatusMarker();
        // create tracer for the current thread.
        new Tracer2(logger, this, Thread.currentThread());

        // preloading.
        try {
            Class.forName("com.zentenia.java.util.LocalObjectIf");
        } catch (ClassNotFoundException e1) {
            logger.error("cannot preload class: com.zentenia.java.util.LocalObjectIf. ignored");
        }
        for (String s : preload) {
            try {
                Class.forName(s.replace('/', '.'));
            } catch (ClassNotFoundException e) {
                logger.error("cannot preload class: {}. ignored", s);
            }
        }
        logger.info("postInit preloaded {} classes", preload.length);

        // preload system library defined in configuration
        // this method is called after agent is registered at the manager server.
        AgentConfig config = AgentConfig.getConfig();
        // This reads a fresh AgentConfig.getConfig() into a local that shadows the static field,
        // and is skipped entirely when it returns null.
        if (config != null) {
            String[] libPathList = config.getList("libraryPath");
            if ((libPathList != null) && (libPathList.length > 0)) {
                try {
                    SystemHelper.loadSystemLibrary(libPathList);
                } catch (Throwable t) {
                    logger.error("Failed to preload. error: {}", t.getMessage());
                }
            }
        }

        return true;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    //..... OnHost
    OnHostBase getOnHost() {
        // The first call triggers LazyHolder's class initialisation, which the JVM performs once,
        // under its own lock. The result, which can be null, is then fixed for the life of the
        // class.
        return LazyHolder.instance;
    }

    /**
     * LazyHolder tries three ways to obtain an OnHostBase: attach onhost.jar from libDir to the
     * loader that defined HttpServlet and load OnHost from it; inject the jar's classes directly
     * into that loader; or fall back to HttpOnHost.
     */
    private static class LazyHolder {
        static final OnHostBase instance;

        static {
            OnHostBase oh = null;
            try {
                String jarName = new File(config.libDir).getAbsolutePath().concat("/onhost.jar");
                // HttpServlet is resolved through the context class loader of whichever thread
                // first calls getOnHost. OnHost is then defined in the loader that owns
                // HttpServlet, so it links against that same servlet API.
                ClassLoader contextCL = Thread.currentThread().getContextClassLoader();
                // try servlet class loader
                Class<?> clazz = contextCL.loadClass("javax.servlet.http.HttpServlet");
                ClassLoader servletCL = clazz.getClassLoader();
                if (ClassLoaderUtil.addJarToClasspath(servletCL, jarName)) {
                    BpmBase.instance.info("added onhost lib to the classpath. {}", jarName);
                    Class<?> ohClass = servletCL.loadClass("com.zentenia.bpm.onhost.OnHost");
                    Constructor<?> cons = ohClass.getConstructor();
                    oh = (OnHostBase) cons.newInstance();
                }
                // The direct-injection path runs only when the classpath route produced no
                // instance, and it requires the returned class map to contain OnHost.
                if (oh == null) {
                    // add the onhost classes to the servlet class loader directly.
                    Map<String, Class<?>> classesMap = ClassLoaderUtil.addClassToClassLoader(servletCL, jarName);
                    if (classesMap != null) {
                        BpmBase.instance.info("added on host classes to the classloader. {}", jarName);
                        Class<?> ohClass = classesMap.get("com.zentenia.bpm.onhost.OnHost");
                        if (ohClass != null) {
                            Constructor<?> cons = ohClass.getConstructor();
                            oh = (OnHostBase) cons.newInstance();
                        }
                    }
                }
                if (oh == null) {
                    // onhost module not supported. use http onhost.
                    BpmBase.instance.warn("failed to add onhost. use httpOnhost.");
                    oh = new HttpOnHost();
                }
            } catch (Throwable t) {
                // Any Throwable, for example HttpServlet missing from the context loader, is
                // logged rather than rethrown, so class initialisation never fails. The finally
                // block still stores whatever oh holds, which is null if the failure came before
                // the HttpOnHost fallback.
                BpmBase.instance.error("critical error while preparing OnHost. {}", t);
            } finally {
                instance = oh;
                if (oh != null) {
                    BpmBase.instance.info("OnHostBase instance initialized. {}", SujiUtil.objShortInfo(oh));
                }
            }
        }
    }


    /**
     * start() casts its arguments to GPB.PDType and Tracer2.DetailInfo. A wrong type raises an
     * exception that is logged and turned into null, and end() then ignores that null.
     */
    public Object start(Object pdType, Object name, Object args,
                        Object detailInfo) {
        try {
            return localTracer.get().start((GPB.PDType) pdType, name, args,
                    (Tracer2.DetailInfo) detailInfo);
        } catch (Throwable t) {
            logger.error("Internal error. Cause : " + t.getMessage(), t);
            return null;
        }
    }

    public Object startUpdate(Object tracedData, Object name, Object args,
                              Object detailInfo) {
        try {
            return localTracer.get().startUpdate(tracedData, name, args,
                    (Tracer2.DetailInfo) detailInfo);
        } catch (Throwable t) {
            logger.error("Internal error. Cause : " + t.getMessage(), t);
            return null;
        }
    }

    @Override
    public void end(Object tracedData, Object rtn, Object detailInfo) {
        // A null tracedData means the matching start recorded nothing, so end returns without
        // touching the tracer or the section type.
        if (tracedData == null) {
            return;
        }

        try {
            Tracer2 tracer = localTracer.get();
            // GPB.PDType value means rtn==null && detailInfo ==null && end was skipped.
            if (!(tracedData instanceof GPB.PDType)) {
                tracer.end(tracedData, null, rtn, (Tracer2.DetailInfo) detailInfo, 0L);
            }
            // The section type is reset even for the PDType marker. The marker exists precisely so
            // that a section opened without a trace is still closed here.
            tracer.setSectionType(null);
        } catch (Throwable t) {
            logger.error("Internal error. Cause : " + t.getMessage(), t);
        }
    }

    @Override
    public void endByException(Object tracedData, Throwable e) {
        // Same contract as end(): null is a no-op, a PDType marker only resets the section, and
        // anything else is ended with the throwable.
        if (tracedData == null) {
            return;
        }

        try {
            Tracer2 tracer = localTracer.get();
            // GPB.PDType means rtn==null && detailInfo ==null. end was skipped.
            if (!(tracedData instanceof GPB.PDType)) {
                tracer.end(tracedData, e, null, null, 0L);
            }
            tracer.setSectionType(null);
        } catch (Throwable t) {
            logger.error("Internal error. Cause : " + t.getMessage(), t);
        }
    }

    // ....... session tracing

    public void createdSession(Object session) {
    }

    // when web session destroyed while user waits, delete the session waiting.
    public void destroyedSession(Object session) {
        OnHostBase ohInstance = getOnHost();
        if (ohInstance == null) {
            return;
        }
        try {

            // The ticket is stored on the web session under "__Z_BPM_PLC_TICKET". A missing
            // attribute gives null, which destroyedTicket ignores, and a wrong type is caught and
            // logged with the session id.
            SessionTicket ticket = (SessionTicket) ohInstance.getSessionAttribute(session, "__Z_BPM_PLC_TICKET");
            destroyedTicket(ticket);
        } catch (Throwable t) {
            String sessionId = ohInstance.getSessionId(session);
            logger.error("[PLC] internal error: {}. session: {}", t.getMessage(), sessionId);
        }
    }

    /**
     * A ticket leaving STANDBY or ENTERED frees its slot for the first valid waiting ticket.
     * Example: the queue holds A (WAITING, expired) and B (WAITING): A is polled and marked
     * EXPIRED, B becomes STANDBY and the counter goes up by one, then the destroyed ticket is
     * removed and the counter goes down by one, leaving it unchanged.
     */
    static void destroyedTicket(SessionTicket destroyTicket) {
        if (destroyTicket == null)
            return;
        try {
            Status status = destroyTicket.status;
            // A ticket still in the queue is removed from it. NONE and EXPIRED tickets return at
            // once. Whichever path is taken, the finally block leaves the ticket EXPIRED.
            if (status == Status.WAITING) {
                // destroyed in the waiting state. just remove it from the queue.
                waitingQueue.remove(destroyTicket);
                return;
            } else if (status != Status.STANDBY && status != Status.ENTERED) {
                return;
            }
            // destroy TK.
            if (enteredTicketMap.contains(destroyTicket)) {

                // take the next ticket from the waiting queue and put it into the entered ticketMap so that it can enter
                try {
                    // The loop promotes at most one ticket. It skips tickets in the wrong state
                    // and those past expireTime, consuming them from the queue, and stops at the
                    // first promotion or when the queue is empty.
                    while (true) {
                        SessionTicket nextTicket = (SessionTicket) waitingQueue.poll();
                        if (nextTicket == null)
                            break;
                        if (nextTicket.status != Status.WAITING) { // invalid state.
                            instance.error(
                                    "[PLC][TKMGMT] Invalid ticket. the wrong ticket was found in the waitingQueue. status: {} ",
                                    nextTicket.status);
                            continue;
                        }
                        // check the Timeout.
                        if (System.currentTimeMillis() >= nextTicket.expireTime) {
                            nextTicket.status = Status.EXPIRED;
                            continue;
                        }
                        // The counter is raised before the ticket is made visible in the map. If
                        // storing fails, both the counter and the ticket's status are rolled back
                        // and the search moves on to the next waiting ticket.
                        enteredCounter.incrementAndGet(); // increase.
                        try {
                            nextTicket.status = Status.STANDBY;
                            enteredTicketMap.put(nextTicket, nextTicket);
                            // here we didn't check that if the user is really in the session.
                            break;
                        } catch (Throwable t) { // errors, rollback
                            enteredCounter.decrementAndGet(); // decrease
                            nextTicket.status = Status.EXPIRED;
                            instance.error("[PLC][TKMGMT] internal error. {}", t.getMessage());
                            // do not break for find the next.
                        }
                    }
                } catch (Exception e) {
                    instance.error("[PLC][TKMGMT] internal error: {}", e.getMessage());
                }

                // remove User Session
                if (enteredTicketMap.remove(destroyTicket) != null) {
                    enteredCounter.decrementAndGet(); // decrease counter
                }
            }
        } catch (Exception e) {
            instance.error("[PLC][TKMGMT] internal error: {}", e.getMessage());
        } finally {
            destroyTicket.status = Status.EXPIRED;
        }
    }

    /**
     * These statics form the shared ticket state. ticketNumber numbers tickets as they are queued,
     * enteredCounter tracks the entered map, and the queue holds tickets waiting for a slot; every
     * field is reached by static methods and by the TicketManager thread.
     */
    static volatile AtomicInteger ticketNumber = new AtomicInteger();
    static volatile AtomicInteger enteredCounter = new AtomicInteger();
    static volatile ConcurrentHashMap<Object, SessionTicket> enteredTicketMap = new ConcurrentHashMap<Object, SessionTicket>();
    static volatile ConcurrentLinkedQueue<SessionTicket> waitingQueue = new ConcurrentLinkedQueue<SessionTicket>();

    /**
     * Tickets key enteredTicketMap by themselves. hashCode is the queue number, while equals is
     * inherited, so two tickets are equal only when they are the same object.
     */
    public static class SessionTicket {
        static Thread instance;
        public Status status = Status.NONE;
        public long expireTime = 0L;
        public int number = 0;

        // the ticket manager starts only when the user limit is enabled.
        static {
            // The TicketManager thread starts during SessionTicket's class initialisation, and
            // only if plcUserThreshold is above 0 at that moment. Raising the threshold later does
            // not start it. It is a daemon thread in BPM_GROUP, so it does not hold the JVM open
            // and the shutdown hook can find it.
            if (Bpm.config.plcUserThreshold > 0) {
                instance = new Thread(BpmBase.BPM_GROUP, new TicketManager(), "[BPM] PLCTkMgmt");
                instance.setDaemon(true);
                instance.setPriority(Bpm.config.priority);
                instance.start();
                Bpm.instance.logger.info("[PLC] Initalized Ticket Manager");
            }
        }

        @Override
        public int hashCode() {
            return number;
        }
    }

    /**
     * The number is assigned before the ticket is queued, so its hashCode is fixed before it can
     * ever reach enteredTicketMap. The first ticket gets 1.
     */
    public static void addWaitingQueue(SessionTicket ticket) {
        ticket.number = ticketNumber.incrementAndGet();
        waitingQueue.add(ticket);
    }

    /**
     * destroyedTicket acts only on WAITING, STANDBY and ENTERED tickets; NONE and EXPIRED ones are
     * ignored, and every ticket it handles ends as EXPIRED.
     */
    public enum Status {
        NONE,
        WAITING,
        STANDBY,
        ENTERED,
        EXPIRED
    }

    // periodically destroys the expired entered tickets.
    public static class TicketManager implements Runnable {
        @Override
        public void run() {
            // Each pass sleeps for plcManagerInterval, reread every time so configuration updates
            // apply. A threshold of 0 or less skips the scan. Otherwise every entered ticket whose
            // expireTime is not after now is destroyed: expireTime 1000 at now 1000 gives
            // remaining 0 and is destroyed. Errors are logged and the loop continues.
            while (true) {
                try {
                    Thread.sleep(Bpm.config.plcManagerInterval);
                } catch (InterruptedException e) {
                }
                int plcUserThreshold = Bpm.config.plcUserThreshold;
                if (plcUserThreshold <= 0) {
                    continue;
                }
                try {
                    long now = System.currentTimeMillis();
                    Iterator<Map.Entry<Object, SessionTicket>> itor = Bpm.enteredTicketMap.entrySet().iterator();
                    while (itor.hasNext()) {
                        SessionTicket ticket = itor.next().getValue();
                        long remaining = ticket.expireTime - now;
                        if (remaining <= 0L) {
                            try {
                                Bpm.destroyedTicket(ticket);
                            } catch (Exception e) {
                                Bpm.instance.error("[PLC][TKMGMT] internal error: {}", e.getMessage());
                            }
                        }
                    }
                    int waitingCnt = Bpm.waitingQueue.size();
                    if (waitingCnt > 0) {
                        Bpm.instance.debug("[PLC][TKMGMT] wating: {}", waitingCnt);
                    }
                } catch (Throwable t) {
                    Bpm.instance.error("[PLC][TKMGMT] internal error: {}", t.getMessage());
                }
            }
        }
    }

    public void servletContextInitialized(Object servletContext) {
        OnHostBase instance = getOnHost();
        if (instance != null) {
            // The elapsed value is measured from the time start() recorded. When OnHostBase could
            // not be prepared, only the error is logged.
            logger.info("servletContextInitialized. context: {} ({}). elapsed: {} msec",
                    instance.getServletContextName(servletContext), SujiUtil.objShortInfo(servletContext),
                    System.currentTimeMillis() - started);
        } else {
            // just log it
            logger.error("CRITICAL: OnHostBase init failed.");
        }
    }

    public void exceptionInServletContextInitialized(Throwable t,
                                                     Object object, Object object2) {
        LogUtil.logException(logger, t, "exception in servletContextInitialized: {} {}", object, object2);
    }

    /**
     * The servlet request and response are passed as the args array of a servlet-type trace; when
     * servlet tracing is off, null is returned so the matching end does nothing.
     */
    public Object startServlet(Object httpReq, Object httpRes) {
        if (!config.traceServlet) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.servlet, null,
                new Object[]{httpReq, httpRes}, null);
    }

    public void traceServletReqParameters(Object httpReq) {
        if (!config.traceServlet) {
            return;
        }
        localTracer.get().traceHttpReqParameters(httpReq);
    }

    public Object enterInclude(Object httpReq, Object httpRes) {
        // include, forward and service all ask the current transaction's response state for a
        // handle. The handle returned here must come back to the matching exit method, which
        // verifies its type before using it.
        ResponseStateCommon state = localTracer.get().getResState();
        if (state != null) // null when the transaction has already ended.
            return state.enterInclude(httpReq, httpRes);
        return null;
    }

    public void exitInclude(Object resState, Throwable t) {
        if (resState != null) {
            if (!(resState instanceof ResponseStateCommon)) {
                LogUtil.shouldNotHappen(logger, "{}", SujiUtil.objShortInfo(resState));
                return;
            }
            ((ResponseStateCommon) resState).exit(t);
        }
    }

    public Object enterForward(Object httpReq,
                               Object httpRes) {
        ResponseStateCommon state = localTracer.get().getResState();
        if (state != null) // null when the transaction has already ended.
            return state.enterForward(httpReq, httpRes);
        return null;
    }

    public void exitForward(Object resState, Throwable t) {
        if (resState != null) {
            if (!(resState instanceof ResponseStateCommon)) {
                LogUtil.shouldNotHappen(logger, "{}", SujiUtil.objShortInfo(resState));
                return;
            }
            ((ResponseStateCommon) resState).exit(t);
        }
    }

    public Object enterService(
            Object httpReq,
            Object httpRes) {
        ResponseStateCommon state = localTracer.get().getResState();
        if (state != null) // null when the transaction has already ended.
            return state.enterService(httpReq, httpRes);
        return null;
    }

    public void exitService(Object resState, Throwable t) throws IOException {
        if (resState != null) {
            if (!(resState instanceof ResponseStateCommon)) {
                LogUtil.shouldNotHappen(logger, "{}", SujiUtil.objShortInfo(resState));
                return;
            }
            ((ResponseStateCommon) resState).exitService(t);
        }
    }

    /**
     * A handle that is not a ResponseStateCommon, including null, is reported and yields null
     * instead of a response wrapper.
     */
    public Object getResWrapper(Object resState) {
        if (!(resState instanceof ResponseStateCommon)) {
            LogUtil.shouldNotHappen(logger, "{}", SujiUtil.objShortInfo(resState));
            return null;
        }
        ResponseStateCommon state = (ResponseStateCommon) resState;
        return state.getResWrapper();
    }

    // ....... JDBC
    @Override
    public Object dataSourceGetConnection() {
        // The connection-pool hook is gated by traceJdbcConnPool. The other JDBC hooks delegate
        // directly to ConnectionHandler, StatementHandler and ResultSetHandler, which apply their
        // own checks.
        if (!config.traceJdbcConnPool)
            return null;
        return localTracer.get().start(GPB.PDType.jdbcDataSourceGetConn, null, null, null);
    }

    public Object poolGetConnection() {
        // Pool and driver connections use begin/end pairs: the object returned by the begin call
        // must be handed to the matching end call along with the obtained Connection.
        return ConnectionHandler.doPoolGetConnectionBegin();
    }

    @Override
    public Object poolGetConnectionEnd(Object tracedData, Object pooledConn, boolean traceConnObj) {
        return ConnectionHandler.doPoolGetConnectionEnd(tracedData, (Connection) pooledConn, traceConnObj);
    }

    public void jdbcPoolCreated(Object ds, Object pool) {
        PoolHandler.doPoolCreate(ds, pool);
    }

    public void setJdbcObjectPool(Object ds, Object pool) {
        PoolHandler.doSetPoolObject(ds, pool);
    }

    public Object driverConnection() {
        return ConnectionHandler.doDriverConnectBegin();
    }

    public void driverConnectionEnd(Object tracedData, Object conn, boolean traceConnObj) {
        ConnectionHandler.doDriverConnectEnd(tracedData, (Connection) conn, traceConnObj);
    }

    @Override
    public void connectionClose(Object conn) {
        ConnectionHandler.doClose(conn);
    }

    @Override
    public Object connectionCommit() {
        return ConnectionHandler.doCommitBegin();
    }

    @Override
    public Object connectionRollback() {
        return ConnectionHandler.doRollbackBegin();
    }

    /**
     * Plain, prepared and callable statement creation share doCreateStmtBegin and differ only in
     * the PDType passed.
     */
    @Override
    public Object stmtCreate(Object conn, boolean wrapStmt) {
        return ConnectionHandler.doCreateStmtBegin(GPB.PDType.jdbcStmtCreate, conn, wrapStmt);
    }

    @Override
    public Object stmtCreateEnd(Object tracedData, Object conn, Object stmt, Object sql, boolean wrapStmt) {
        return ConnectionHandler.doCreateStmtEnd(tracedData, stmt, sql, wrapStmt);
    }

    @Override
    public void stmtClose(Object stmt) {
        StatementHandler.doClose(stmt);
    }

    @Override
    public Object stmtExecute(Object stmt, Object sql) {
        return StatementHandler.doExecuteBegin(stmt, sql);
    }

    @Override
    public Object stmtExecuted(Object tracedData, Object rsSet, boolean wrapRs) {
        return StatementHandler.doExecuteEnd(tracedData, rsSet, wrapRs);
    }

    @Override
    public void stmtExecutedByException(Object tracedData, Throwable e) {
        StatementHandler.doExecuteEndByException(tracedData, e);
    }

    @Override
    public Object stmtExecuteUpdate(Object stmt, Object sql) {
        return StatementHandler.doExecuteUpdateBegin(stmt, sql);
    }

    @Override
    public Object stmtExecuteBatch(Object stmt) {
        return StatementHandler.doExecuteBatchBegin(stmt);
    }

    @Override
    public Object stmtAddBatch(Object stmt, Object sql) {
        return StatementHandler.doAddBatchBegin(stmt, sql);
    }

    @Override
    public Object stmtExecuteQuery(Object stmt, Object sql) {
        return StatementHandler.doExecuteQueryBegin(stmt, sql);
    }

    @Override
    public Object stmtGetResultSet(Object stmt) {
        return StatementHandler.doGetResultSetBegin(stmt);
    }

    @Override
    public Object stmtGetResultSetEnd(Object tracedData, Object rsSet, boolean wrapRs) {
        return StatementHandler.doGetResultSetEnd(tracedData, rsSet, wrapRs);
    }

    @Override
    public Object stmtGetMoreResults1(Object stmt) {
        return StatementHandler.doGetMoreResults1Begin(stmt);
    }

    @Override
    public Object stmtGetMoreResults2(Object stmt, int current) {
        return StatementHandler.doGetMoreResults2Begin(stmt, current);
    }

    @Override
    public Object pstmtCreate(Object conn, boolean wrapStmt) {
        return ConnectionHandler.doCreateStmtBegin(GPB.PDType.jdbcPstmtCreate, conn, wrapStmt);
    }

    @Override
    public void setPstmtParam(Object stmt, int index, Object value) {
        StatementHandler.doSetParam(stmt, index, value);
    }

    @Override
    public Object cstmtCreate(Object conn, boolean wrapStmt) {
        return ConnectionHandler.doCreateStmtBegin(GPB.PDType.jdbcCstmtCreate, conn, wrapStmt);
    }

    @Override
    public Object resultSetFetch(Object rs) {
        // The instance-wide fetch count grows only when ResultSetHandler returns a trace object,
        // and it is drained through getFetchCountAndReset.
        Object tracedData = ResultSetHandler.doFetch(rs);
        if (tracedData != null) {
            instanceIts.incrementFetchCount();
        }
        return tracedData;
    }

    @Override
    public void resultSetClose(Object rs) {
        ResultSetHandler.doClose(rs);
    }

    // ....... File
    public Object fileInputCreate(Object stream) {
        if (!config.traceFile) {
            return null;
        }
        // A stream that is already registered in FileResMeter is not traced again, so only the
        // first creation of a given stream object is recorded.
        if (FileResMeter.instance.isContains(stream)) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.fileOpenR, null, null, null);
    }

    public void fileStreamCreated(Object tracedData, Object stream, Object file) {
        if (tracedData == null) {
            return;
        }
        FileResMeter.FileObjInfo fileInfo;
        // The path is taken from a String or from File.getAbsolutePath(). Any other file argument
        // leaves fileInfo null, and the trace still ends.
        if (file instanceof String) {
            fileInfo = FileResMeter.instance.addResource(stream, (String) file);
        } else if (file instanceof File) {
            fileInfo = FileResMeter.instance.addResource(stream, ((File) file).getAbsolutePath());
        } else {
            fileInfo = null;
        }
        // fileInfo may null due to resource meter full.
        localTracer.get().end(tracedData, null, null, fileInfo, 0L);
    }

    public void fileStreamClose(Object stream) {
        FileResMeter.instance.removeResource(stream);
    }

    public Object fileOutputCreate(Object stream) {
        if (!config.traceFile) {
            return null;
        }
        if (FileResMeter.instance.isContains(stream)) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.fileOpenW, null, null, null);
    }

    public void fileStreamAccess(Object stream) {
        if (!config.traceFile) {
            return;
        }
        // Access only refreshes lastAccTime for streams already in the meter; unknown streams are
        // ignored.
        FileResMeter.FileObjInfo fileInfo = FileResMeter.instance.getResource(stream);
        if (fileInfo != null) {
            fileInfo.lastAccTime = System.currentTimeMillis();
        }
    }

    // ....... Socket
    public Object socketConnect() {
        if (!config.traceSocket) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.socketConnect, null, null, null);
    }

    public void socketConnected(Object tracedData, Object socket) {
        Tracer2 tracer = localTracer.get();
        // The socket is registered as a client socket and tagged with the tracer's current section
        // type, so sockets opened inside a traced call carry that call's type.
        SocketResMeter.SocketObjInfo socketInfo = SocketResMeter.instance.addResource(socket, true);
        if (socketInfo != null) {
            socketInfo.socketType = SocketResMeter.SocketObjInfo.SocketType.client;
            socketInfo.setType(tracer.getSectionType());
        }
        tracer.end(tracedData, null, null, socketInfo, 0L);
    }

    public InputStream socketInputCreated(
            Object tracedData,
            Object socket,
            Object stream) {
        // The raw stream is wrapped together with its Socket, and the wrapper is what the
        // instrumented code receives in place of the original stream.
        return new SocketInputStreamWrapper((Socket) socket,
                (InputStream) stream);
    }

    public OutputStream socketOutputCreated(
            Object tracedData,
            Object socket,
            Object stream) {
        return new SocketOutputStreamWrapper((Socket) socket,
                (OutputStream) stream);
    }

    // when socket is closed, metering rescource will be removed.
    public Object socketClose(Object socket) {
        // Closing always unregisters the socket and never starts a trace, so null is returned.
        SocketResMeter.instance.removeResource(socket);
        return null;
    }

    // ...... SUJI
    public void createdThrowable(Object throwable) {
        //. when Throwable is created, it is saved. when the top Transaction meets the error,
        //. the saved Exception is used to send message to the server.
        if (config.exceptionTraceLevel >= 2) {
            // Each created Throwable is handed to the thread's tracer only at exceptionTraceLevel
            // 2 or higher, for use when the transaction ends with an error.
            localTracer.get().setException(throwable);
        }

    }

    // ....... SUJI

    // addObjToCollection
    public void addObjToCollection(Object collection) {
        // if the collection size threshold is set to 0
        //   no collection usage trace is done.
        final int threshold = config.collSizeThreshold;
        // A threshold of 0 switches collection tracing off before any per-thread state is touched.
        if (threshold == 0) // skip
            return;

        // This method is for tracing the big sized collection.
        // it is called every time a collection object is changed.
        // the status marker prevents re-entrance while the collection is being checked.
        final StatusMarker status = statusMarker.get();

        // The marker is per thread, and the finally block resets it. The size lookup and meter
        // calls below may themselves modify collections and re-enter this hook; the flag turns
        // those nested calls into no-ops.
        if (status.inPendColl)
            return;

        try {
            status.inPendColl = true;

            // agent's own collections are skipped.
            if (collection instanceof LocalObjectIf)
                return;

            // Collections below the threshold return before any meter lookup. With a threshold of
            // 10000, a collection reaching 10000 elements is the first one examined.
            final int currentSize = CollectionObjMeter.invokeGetSize(collection);
            if (currentSize < threshold) // check current size
                return;


            GPB.IssueType onIssueType = null;

            // now, search the meter if it contains the obj.

            CollectionObjMeter.CollectionObjInfo collInfo = (CollectionObjMeter.CollectionObjInfo) CollectionObjMeter.instance.getResource(collection);

            // The first sighting of a large collection registers it and raises a bigColl issue. A
            // full meter returns null and the collection is skipped.
            if (collInfo == null) {    // a new collection is detected
                // if the meter is full. no chance to create. skip it.
                collInfo = CollectionObjMeter.instance.addResource(collection);
                if (collInfo == null)
                    return;
                onIssueType = GPB.IssueType.bigColl;
                collInfo.onTrace = true;
            } else {
                //  if onCheck, check the new size against the next expand size.
                if (collInfo.onCheck) {
                    // onCheck is consumed on the first access after it was set. Only if the
                    // meter's recorded size has reached nextExpandIssueSize is an expandingColl
                    // issue raised.
                    collInfo.onCheck = false;   // disable check it.
                    int nextExpandSize = collInfo.nextExpandIssueSize;
                    if (nextExpandSize > 0
                            && collInfo.getSize() >= nextExpandSize) {
                        onIssueType = GPB.IssueType.expandingColl;
                        collInfo.onTrace = true;
                    }
                }
            }

            collInfo.lastAccTime = System.currentTimeMillis();

            // onTrace is cleared after one stack capture, so each issue records a single call
            // stack, stamped with the access time and the current transaction id and application
            // when one is active.
            if (collInfo.onTrace) {
                collInfo.onTrace = false;   // disable check. we will dump the stack.
                collInfo.stack = new Throwable("Zenius CallTrace");
                collInfo.stackTime = collInfo.lastAccTime;

                // Set tr in trace if Tracer's trID is not zero.

                Tracer2 tracer = localTracer.get();
                if (tracer.getTrId() > 0) {
                    collInfo.lastAccTrId = tracer.getTrId();
                    collInfo.lastAccApp = tracer.getApplication();
                }
            }

            if (onIssueType != null)
                localTracer.get().setIssueToCurrntTraced(
                        CollectionObjMeter.instance.sendIssue(collInfo, onIssueType));

        } catch (Throwable e) {
            // ignored.
        } finally {
            // Every Throwable from this hook was swallowed above, and the flag is cleared here on
            // every path, so the instrumented collection operation is never disturbed.
            status.inPendColl = false;
        }
    }

    public Object ejbBeanCall(String methodFullName, Object args) {
        // The bean and remote calls trace the method name and arguments; the local, local-home and
        // remote-home variants start an unnamed trace. All are gated by traceEjb.
        if (!config.traceEjb) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.ejbBean, methodFullName, args, null);
    }

    public Object ejbLocalCall(String methodFullName, Object args) {
        if (!config.traceEjb) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.ejbLocal, null, null, null);
    }

    public Object ejbRemoteCall(String methodFullName, Object args) {
        if (!config.traceEjb) {
            return null;
        }
        return localTracer.get()
                .start(GPB.PDType.ejbRemote, methodFullName, args, null);
    }

    public Object ejbLocalHomeCall(String methodFullName, Object args) {
        if (!config.traceEjb) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.ejbLocalHome, null, null, null);
    }

    public Object ejbRemoteHomeCall(String methodFullName, Object args) {
        if (!config.traceEjb) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.ejbRemoteHome, null, null, null);
    }

    // spring
    public Object startSpringBean(String methodFullName, Object args) {
        if (!config.traceSpring) {
            return null;
        }
        // All five Spring hooks make the same user-defined start: it cannot open a transaction,
        // allows child traces and is not forced.
        return localTracer.get().startUserDefined(false, true, false, methodFullName, args);
    }

    public Object startSpringComponent(String methodFullName, Object args) {
        if (!config.traceSpring) {
            return null;
        }
        return localTracer.get().startUserDefined(false, true, false, methodFullName, args);
    }

    public Object startSpringController(String methodFullName, Object args) {
        if (!config.traceSpring) {
            return null;
        }
        return localTracer.get().startUserDefined(false, true, false, methodFullName, args);
    }

    public Object startSpringService(String methodFullName, Object args) {
        if (!config.traceSpring) {
            return null;
        }
        return localTracer.get().startUserDefined(false, true, false, methodFullName, args);
    }

    public Object startSpringRepository(String methodFullName, Object args) {
        if (!config.traceSpring) {
            return null;
        }
        return localTracer.get().startUserDefined(false, true, false, methodFullName, args);
    }

    /**
     * The reflective getBeanClassName method is cached from the first bean definition seen and
     * reused for every later object.
     */
    private Method getBeanClassNameMethod = null;

    public Object transformSpringBean(Object beanDefinition) {
        if (getBeanClassNameMethod == null) {
            try {
                getBeanClassNameMethod = beanDefinition.getClass().getMethod("getBeanClassName");
            } catch (Throwable t) {
                logger.warn("[Spring] failed to get method. {}. obj: {}", t.getMessage(), SujiUtil.objShortInfo(beanDefinition));
                return null;
            }
        }
        try {
            String beanClazz = (String) getBeanClassNameMethod.invoke(beanDefinition);
            // The class is skipped when the name is null, when it has already been marked, or when
            // it is under org.springframework. It is marked before the transform is attempted, so
            // a failed transform is not retried.
            if ((beanClazz != null)
                    && !SpringProfilingHelper.isTransfom(beanClazz)
                    && !beanClazz.startsWith("org.springframework")) {
                SpringProfilingHelper.setTransformation(beanClazz);
                transformSpringBean(beanClazz);
            }
        } catch (Throwable t) {
            logger.warn("[Spring] failed to get classname. {}. method:{} obj: {}", t.getMessage(), getBeanClassNameMethod, SujiUtil.objShortInfo(beanDefinition));
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private boolean transformSpringBean(String className) {
        Rule springBeanRule = null;

        // create transform rules and add it to the list. Spring Profiling instrumentation is done during retransform.
        try {
            // SpringProfilingHelper builds the rule, which is registered as a temporary rule only
            // for this retransform. The finally block clears the temporary rules whether the
            // retransform succeeded, failed or was never attempted.
            springBeanRule = SpringProfilingHelper.create(logger, className);
            if (springBeanRule != null) {
                SujiMain.instance.addTemporaryRules(className, new Rule[]{springBeanRule});
                logger.info("[BPM][retransform] on retransform. type: spring, class: {}", SujiUtil.toInternalName(className));
                SujiMain.instance.retransform(className);
                return true;
            } else {
                logger.error("[Spring] failed to create rule. class: {}", className);
            }
        } catch (Throwable t) {
            logger.warn("[Spring] failed to transform class. class: {}", className);
            return false;
        } finally {
            // remove temporary rules list.
            SujiMain.instance.clearTemporaryRules();
        }
        return false;
    }

    public Object startUserDefined(boolean canStartTransaction,
                                   boolean allowChild, boolean forceTrace, String methodFullName, Object args) {
        if (!config.traceUserDef) {
            return null;
        }
        return localTracer.get().startUserDefined(canStartTransaction,
                allowChild, forceTrace, methodFullName, args);
    }

    /**
     * Stack tracing runs even when profiling is false, so a method can be recorded for its call
     * stack without starting a trace.
     */
    public Object startUserDefinedWithStack(boolean profiling, boolean canStartTransaction, boolean traceCallStack, String className, String methodFullName, Object args) {
        if (!config.traceUserDef) {
            return null;
        }
        if (traceCallStack) {
            traceCallStack(className, methodFullName);
        }
        if (!profiling) {
            return null;
        }
        return localTracer.get()
                .startUserDefined(canStartTransaction, true, false, methodFullName, args);
    }

    private void traceCallStack(String className, String methodFullName) {
        // The traced-method lookup uses the part of methodFullName after the class. When class or
        // method information is absent, that is logged and nothing is recorded.
        ClassInfo info = SujiMain.instance.getClassInfo(className);
        if (info == null) {
            // never happen.
            LogUtil.shouldNotHappen(logger,
                    "no class information. class: {}", className);
            return;
        }

        MethodInfo methodInfo = info
                .getTracedMethod(convertMethodNameToSig(methodFullName));
        if (methodInfo == null) {
            // never happen. only declared in interface may happen.
            LogUtil.shouldNotHappen(logger,
                    "no method information. class: {}, method: {}", className,
                    methodFullName);
            return;
        }
        // isCheckTrace is turned off before the stack is stored, so a method's call stack is
        // captured once. The stack is filtered on "com.zentenia" and cut to stackDepthLimit
        // frames.
        if (methodInfo.isCheckTrace()) {
            methodInfo.setCheckTrace(false);
            methodInfo
                    .setStack(StringUtil.getFilteredStack(
                            new CallStackTracer().getStackTrace(),
                            "com.zentenia", config.stackDepthLimit));
        }
    }

    // returns the part after '#' (or the first '.') of the full method name.
    // e.g. java/net/HttpURLConnection.connect
    private String convertMethodNameToSig(String fullMethodName) {
        // A '#' takes precedence over the first '.'. "a/b/C#m(I)V" yields "m(I)V",
        // "java/net/HttpURLConnection.connect" yields "connect", and a name containing neither is
        // returned unchanged.
        int begin = fullMethodName.indexOf("#");
        if (begin == -1)
            begin = fullMethodName.indexOf(".");

        if (begin < 0)
            return fullMethodName;
        else
            return fullMethodName.substring(begin + 1).trim();
    }

    // ...... JMX
    public void createdMBeanServer(Object beanServer) {
        JMXInfoHandler.addServer((MBeanServer) beanServer, logger);
    }

    // ...... JNDI
    public Object jndiLookup(Object lookupName) {
        return JNDIHandler.jndiLookupBegin(lookupName);
    }

    public Object jndiLookupEnd(Object tracedData, Object rtnObj) {
        return JNDIHandler.jndiLookupEnd(tracedData, rtnObj);
    }

    // ....... HTTP

    /**
     * Tracing when HttpURLConnection is created. registers the connection
     * and sets the tracing headers on it.
     */
    public void httpCreated(Object httpConn, URL url) {
        if (!config.traceHttpConn) {
            return;
        }
        Tracer2 tracer = localTracer.get();
        // skip it when already inside an http connect.

        Tracer2.TracedData crntTraced = tracer.getCurrentTraced();
        // Connections created inside an ongoing httpConnect trace are not registered, and an
        // object already in the meter is not registered twice.
        if ((crntTraced != null) && (crntTraced.pdp.type == GPB.PDType.httpConnect)) {
            return;
        }
        HttpResMeter meter = HttpResMeter.instance;
        HttpResMeter.HttpObjInfo httpInfo;
        httpInfo = meter.getResource(httpConn);
        if (httpInfo != null) // if already exists, skip it.
            return;

        HttpURLConnection httpUrlConn = (HttpURLConnection) httpConn;

        String method = HttpHelper.getMethod(httpUrlConn, logger);
        // When the hook supplies no URL, the connection's own URL is used as both key and target
        // for the meter.
        if (url == null) { // this is very rare case
            url = httpUrlConn.getURL(); // get url from the connection.
        }
        // Registration stores the thread's GUID on the resource and writes the tracing headers:
        // GUID, caller id, the target node key and, when the topology knows that node, its edge
        // id. A full meter returns null and no headers are set.
        httpInfo = meter.addResource(httpConn, url, url, method, true);
        if (httpInfo != null) {
            httpInfo.guid = tracer.getGUID();
            // set header
            HttpHelper.setHeader((HttpURLConnection) httpConn,
                    "__Z_BPM_GUID", httpInfo.guid.toString(),
                    logger);
            HttpHelper.setHeader((HttpURLConnection) httpConn,
                    "__Z_BPM_CALLER_ID",
                    httpInfo.globalId.toString(), logger);

            // The node key is the HTTP node type, a '/', and the target's authority, so calls to
            // the same host and port share one key.
            String toNodeKey = GPB.NodeType.ntHttp + "/" + httpInfo.getAuthority();
            HttpHelper.setHeader((HttpURLConnection) httpConn
                    , "__Z_BPM_CALL_NODE_KEY"
                    , toNodeKey
                    , logger);
            GPB.EdgeInfo edge = TopologyMeta.getEdgeInfo(toNodeKey);
            if (edge != null) { // right side is always <remote>
                HttpHelper.setHeader((HttpURLConnection) httpConn
                        , "__Z_BPM_CALL_EDGE_ID"
                        , String.valueOf(edge.getId())
                        , logger);
            }
        }
    }

    /**
     * tracing of connect() method of HttpURLConnection instance.
     */
    public Object httpConnect(Object httpConn) {
        if (!config.traceHttpConn) {
            return null;
        }
        Tracer2 tracer = localTracer.get();
        // Inside an httpConnect section, nested connect calls return null and are left to the
        // outer call. An unregistered connection still opens the section and returns the PDType
        // marker, so httpConnected resets it.
        if (tracer.getSectionType() == GPB.PDType.httpConnect) {
            return null;
        }

        HttpResMeter.HttpObjInfo httpInfo = HttpResMeter.instance.getResource(httpConn);
        Object tracedData = null;
        if (httpInfo != null) {
            tracedData = tracer.start(GPB.PDType.httpConnect, httpConn
                    .getClass().getName(), null, httpInfo);
        }
        tracer.setSectionType(GPB.PDType.httpConnect);

        if (tracedData != null) {
            return tracedData;
        }
        // not traced, but the section is marked so that end() is still called.
        return GPB.PDType.httpConnect;
    }

    public void httpConnected(Object tracedData, Object httpObj) {
        if (tracedData == null) {
            return;
        }
        Tracer2 tracer = localTracer.get();
        // GPB.PDType value means rtn==null && detailInfo ==null && end was
        // skipped.
        if (tracedData != GPB.PDType.httpConnect) {
            // An identity comparison with the marker separates "section only" from a real trace;
            // only a real trace is ended before the section is cleared.
            tracer.end(tracedData, null, null, null, 0L);
        }
        tracer.setSectionType(null);
    }

    // returns object info
    public Object httpClientExecute(Object clientObj, Object uriReqObj) {
        if (!config.traceHttpConn) {
            return null;
        }
        Tracer2 tracer = localTracer.get();
        if (tracer.getSectionType() == GPB.PDType.httpConnect) {
            return null;
        }
        HttpResMeter.HttpObjInfo httpInfo = null;

        HttpResMeter meter = HttpResMeter.instance;
        // The meter is keyed by the client object. A client seen before reuses its stored info,
        // and only a new client has its URL and method read from the request.
        httpInfo = meter.getResource(clientObj);

        if (httpInfo == null) {
            // get URI
            URL url = HttpHelper.getURLFromApacheHttpUriReq(uriReqObj, logger);
            String method = HttpHelper.getMethodFromApacheUriReq(uriReqObj, logger);
            httpInfo = meter.addResource(clientObj, uriReqObj, url, method, true);
        }
        Object tracedData = null;
        if (httpInfo != null) {
            tracedData = tracer.start(GPB.PDType.httpConnect, null, null, httpInfo);
        }

        tracer.setSectionType(GPB.PDType.httpConnect);

        // set header
        if (tracedData != null) {
            // The headers are written only when a trace started, so untraced requests leave the
            // outgoing request unchanged.
            HttpHelper.setHeader2ApacheUriReq(uriReqObj, "__Z_BPM_GUID"
                    , httpInfo.guid.toString(), logger);
            HttpHelper.setHeader2ApacheUriReq(uriReqObj, "__Z_BPM_CALLER_ID"
                    , httpInfo.globalId.toString(), logger);
            String toNodeKey = GPB.NodeType.ntHttp + "/" + httpInfo.getAuthority();
            HttpHelper.setHeader2ApacheUriReq(
                    uriReqObj, "__Z_BPM_CALL_NODE_KEY"
                    , toNodeKey
                    , logger);
            GPB.EdgeInfo edge = TopologyMeta.getEdgeInfo(toNodeKey);
            if (edge != null) { // right side is always <remote>
                HttpHelper.setHeader2ApacheUriReq(
                        uriReqObj, "__Z_BPM_CALL_EDGE_ID"
                        , String.valueOf(edge.getId())
                        , logger);
            }
            return tracedData;
        }
        // not traced, but the section is marked so that end() is still called.
        return GPB.PDType.httpConnect;
    }

    // returns object info
    public Object httpClientExecuteMethod(Object httpClient, Object args) {
        if (!config.traceHttpConn) {
            return null;
        }

        Tracer2 tracer = localTracer.get();
        if (tracer.getSectionType() == GPB.PDType.httpConnect) {
            return null;
        }
        // args must be a non-empty Object[]. null or an empty array returns null without opening a
        // section, so the matching end does nothing.
        if (args == null) {
            return null;
        }
        Object[] argArray = (Object[]) args;
        if (argArray.length == 0) {
            return null;
        }

        Object httpMethodObj = HttpHelper.exportApacheHttpMethod(argArray, logger);

        HttpResMeter.HttpObjInfo httpInfo = null;

        HttpResMeter meter = HttpResMeter.instance;
        httpInfo = meter.getResource(httpClient);

        if (httpInfo == null) {
            // get URI
            URL url = HttpHelper.getURLFromApacheHttpMethod(httpMethodObj, logger);
            String method = HttpHelper.getMethodFromApacheHttpMethod(httpMethodObj, logger);
            httpInfo = meter.addResource(httpClient, httpMethodObj, url, method, true);
        }
        Object tracedData = null;
        if (httpInfo != null) {
            tracedData = tracer.start(GPB.PDType.httpConnect, null, null, httpInfo);
        }

        tracer.setSectionType(GPB.PDType.httpConnect);

        // set header
        if (tracedData != null) {
            HttpHelper.setHeader2ApacheHttpMethod(httpMethodObj, "__Z_BPM_GUID"
                    , httpInfo.guid.toString(), logger);
            HttpHelper.setHeader2ApacheHttpMethod(httpMethodObj, "__Z_BPM_CALLER_ID"
                    , httpInfo.globalId.toString(), logger);
            String toNodeKey = GPB.NodeType.ntHttp + "/" + httpInfo.getAuthority();
            HttpHelper.setHeader2ApacheHttpMethod(
                    httpMethodObj, "__Z_BPM_CALL_NODE_KEY"
                    , toNodeKey
                    , logger);
            GPB.EdgeInfo edge = TopologyMeta.getEdgeInfo(toNodeKey);
            if (edge != null) { // right side is always <remote>
                HttpHelper.setHeader2ApacheHttpMethod(
                        httpMethodObj, "__Z_BPM_CALL_EDGE_ID"
                        , String.valueOf(edge.getId())
                        , logger);
            }
            return tracedData;
        }
        // not traced, but the section is marked so that end() is still called.
        return GPB.PDType.httpConnect;
    }


    // returns object info
    public Object httpRequestExecute(
            Object httpRequest) {
        if (!config.traceHttpConn) {
            return null;
        }
        Tracer2 tracer = localTracer.get();
        if (tracer.getSectionType() == GPB.PDType.httpConnect) {
            return null;
        }

        HttpResMeter.HttpObjInfo httpInfo = null;

        HttpResMeter meter = HttpResMeter.instance;
        // Here the request object is both the meter key and the request description, so every new
        // request object is registered separately.
        httpInfo = meter.getResource(httpRequest);

        if (httpInfo == null) {
            // get URI
            URL url = HttpHelper.getURLFromGoogleHttpReq(httpRequest, logger);
            String method = HttpHelper.getMethodFromGoogleHttpReq(httpRequest, logger);
            httpInfo = meter.addResource(httpRequest, httpRequest, url, method, true);
        }
        Object tracedData = null;
        if (httpInfo != null) {
            tracedData = tracer.start(GPB.PDType.httpConnect, null, null, httpInfo);
        }
        tracer.setSectionType(GPB.PDType.httpConnect);
        // set header
        if (tracedData != null) {
            tracer.setSectionType(GPB.PDType.httpConnect);

            HttpHelper.setHeader2GoogleHttpReq(httpRequest
                    , "__Z_BPM_GUID"
                    , httpInfo.guid.toString()
                    , logger);
            HttpHelper.setHeader2GoogleHttpReq(httpRequest
                    , "__Z_BPM_CALLER_ID"
                    , httpInfo.globalId.toString()
                    , logger);
            String toNodeKey = GPB.NodeType.ntHttp + "/" + httpInfo.getAuthority();
            HttpHelper.setHeader2GoogleHttpReq(
                    httpRequest, "__Z_BPM_CALL_NODE_KEY"
                    , toNodeKey
                    , logger);
            GPB.EdgeInfo edge = TopologyMeta.getEdgeInfo(toNodeKey);
            if (edge != null) { // right side is always <remote>
                HttpHelper.setHeader2GoogleHttpReq(
                        httpRequest, "__Z_BPM_CALL_EDGE_ID"
                        , String.valueOf(edge.getId())
                        , logger);
            }
            return tracedData;
        }
        // not traced, but the section is marked so that end() is still called.
        return GPB.PDType.httpConnect;
    }

    /**
     * The connection leaves the meter even when HTTP tracing is off, so entries registered while
     * tracing was on are still released.
     */
    public Object httpDisconnect(Object httpConn) {
        HttpResMeter.instance.removeResource(httpConn);

        if (!config.traceHttpConn) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.httpDisconnect, null, null, null);
    }

    public Object httpGetContent(Object initiator) {
        if (!config.traceHttpConn) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.httpGetContent, null, null, null);
    }

    /**
     * Only futures created inside an HTTP section are registered, tagged with the HTTP type, so
     * the later result retrieval can be told apart.
     */
    public void initAsyncFuture(Object future) {
        Tracer2 tracer = localTracer.get();
        if (tracer.getSectionType() == GPB.PDType.http) {
            CommonResourceMeter.CommonObjInfo resource = CommonResourceMeter.instance.addResource(future, false);
            if (resource != null)
                resource.setType(GPB.PDType.http);
        }
    }

    final String ASYNC_GET_RESULT = "ASYNC GET RESULT";

    /**
     * The future is removed from the meter when its result is requested. An HTTP-tagged future is
     * traced as HTTP named "ASYNC GET RESULT"; any other future becomes a user-defined trace whose
     * name carries its class.
     */
    public Object startAsyncGetResult(Object future) {
        CommonResourceMeter.CommonObjInfo objInfo = CommonResourceMeter.instance.removeResource(future);
        if ((objInfo != null) && (objInfo.pdType == GPB.PDType.http)) {
            return localTracer.get().start(GPB.PDType.http, ASYNC_GET_RESULT, null, null);
        } else {
            return localTracer.get().startUserDefined(false, true, false, ASYNC_GET_RESULT + ", Class = " + future.getClass().getName(), null);
        }
    }

    public void endAsyncGetResult(Object tracedData, Object rtnObj) {
        if (tracedData != null) {
            localTracer.get().end(tracedData, null, rtnObj, null, 0L);
        }
    }

    // .... TUXEDO
    // the returned value is passed to end(). if nothing is traced, the section type is
    // returned so that end() still resets the section.
    public Object tpCall(String methodName, String svc, Object res) {
        if (!config.traceTp) {
            return null;
        }

        Tracer2 tracer = localTracer.get();
        // The tp hooks share the section rule: a call nested inside the same section type returns
        // null, and one that starts no trace returns its PDType marker so tpSvcCreated or end
        // still resets the section.
        if (tracer.getSectionType() == GPB.PDType.tp) {
            return null;
        }
        Object tracedData = tracer.start(GPB.PDType.tp, methodName, null, null);

        tracer.setSectionType(GPB.PDType.tp);

        if (tracedData != null) {
            return tracedData;
        }
        return GPB.PDType.tp;
    }

    public Object tpConnect(String svc, Object initiator) {
        if (!config.traceTp) {
            return null;
        }
        Tracer2 tracer = localTracer.get();
        if (tracer.getSectionType() == GPB.PDType.tpConnect) {
            return null;
        }
        Object tracedData = tracer.start(GPB.PDType.tpConnect, svc, null, null);
        tracer.setSectionType(GPB.PDType.tpConnect);

        if (tracedData != null) {
            return tracedData;
        }
        return GPB.PDType.tpConnect;
    }

    public Object tpSyncCall(String svc, Object initiator) {
        if (!config.traceTp) {
            return null;
        }

        Tracer2 tracer = localTracer.get();
        if (tracer.getSectionType() == GPB.PDType.tpSyncCall) {
            return null;
        }
        Object tracedData = tracer.start(GPB.PDType.tpSyncCall, svc, null, null);
        tracer.setSectionType(GPB.PDType.tpSyncCall);

        if (tracedData != null) {
            return tracedData;
        }
        return GPB.PDType.tpSyncCall;
    }

    public Object tpAsyncCall(String svc, Object initiator) {
        if (!config.traceTp) {
            return null;
        }

        Tracer2 tracer = localTracer.get();
        if (tracer.getSectionType() == GPB.PDType.tpAsyncCall) {
            return null;
        }
        Object tracedData = tracer.start(GPB.PDType.tpAsyncCall, svc, null, null);
        tracer.setSectionType(GPB.PDType.tpAsyncCall);

        if (tracedData != null) {
            return tracedData;
        }
        return GPB.PDType.tpAsyncCall;
    }

    public Object tpGetrply(Object initiator) {
        if (!config.traceTp) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.tpGetrply, null, null, null);
    }

    /**
     * The resource leaves the tp meter before the tracing check, for the same reason as
     * httpDisconnect.
     */
    public Object tpTerm(Object initiator) {
        TpResMeter.instance.removeResource(initiator);

        if (!config.traceTp) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.tpTerm, null, null, null);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void tpSvcCreated(Object tracedData, Object res) {
        // Only a real trace is ended, and it is ended with the newly registered tp resource as its
        // detail; the marker only clears the section.
        if (tracedData == null) {
            return;
        }
        Tracer2 tracer = localTracer.get();
        // GPB.PDType value means rtn==null && detailInfo ==null && end was
        // skipped.
        if (!(tracedData instanceof GPB.PDType)) {
            tracer.end(tracedData, null, null, TpResMeter.instance.addResource(res, true), 0L);
        }
        tracer.setSectionType(null);
    }

    /**
     * When the first registration returns null, a second one is attempted, and its result is
     * discarded.
     */
    public void tpSvcCreated2(Object res) {
        if (config.traceTp) {
            TpResMeter.TpObjInfo tpInfo = TpResMeter.instance.addResource(res, true);
            if (tpInfo == null) { // not added
                TpResMeter.instance.addResource(res, true); // try to add it once more.
            }
        }
    }

    // .... SAP

    public Object sapCall(String methodName) {
        // The sap hooks follow the tp section rule. sapConnectionCreated compares only against the
        // sapConnect marker, so it must be paired with sapConnect.
        if (!config.traceSap) {
            return null;
        }
        Tracer2 tracer = localTracer.get();
        if (tracer.getSectionType() == GPB.PDType.sap) {
            return null;
        }
        Object tracedData = tracer.start(GPB.PDType.sap, methodName, null, null);
        tracer.setSectionType(GPB.PDType.sap);
        if (tracedData != null) {
            return tracedData;
        }
        return GPB.PDType.sap;
    }

    public Object sapConnect(Object initiator) {
        if (!config.traceSap) {
            return null;
        }
        Tracer2 tracer = localTracer.get();
        if (tracer.getSectionType() == GPB.PDType.sapConnect) {
            return null;
        }
        Object tracedData = tracer.start(GPB.PDType.sapConnect, null, null, null);
        tracer.setSectionType(GPB.PDType.sapConnect);
        if (tracedData != null) {
            tracer.setSectionType(GPB.PDType.sapConnect);
            return tracedData;
        }
        return GPB.PDType.sapConnect;
    }

    public Object sapExecute(Object initiator) {
        if (!config.traceSap) {
            return null;
        }
        Tracer2 tracer = localTracer.get();
        if (tracer.getSectionType() == GPB.PDType.sapExecute) {
            return null;
        }

        Object tracedData = tracer.start(GPB.PDType.sapExecute, null, null, null);
        tracer.setSectionType(GPB.PDType.sapExecute);
        if (tracedData != null) {
            return tracedData;
        }
        return GPB.PDType.sapExecute;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sapConnectionCreated(Object tracedData, Object resource) {
        if (tracedData == null) {
            return;
        }
        Tracer2 tracer = localTracer.get();
        // GPB.PDType value means rtn==null && detailInfo ==null && end was
        // skipped.
        if (tracedData != GPB.PDType.sapConnect) {
            // The connection resource is registered in SapResMeter only when a real trace is
            // ended; the marker path registers nothing.
            tracer.end(tracedData, null, null, SapResMeter.instance.addResource(resource, true), 0L);
        }
        tracer.setSectionType(null);
    }

    /**
     * The resource leaves the meter before the tracing check, so it is released even when SAP
     * tracing is off.
     */
    public Object sapDisconnect(Object res) {
        SapResMeter.instance.removeResource(res);

        if (!config.traceSap) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.sapDisconnect, null, null, null);
    }

    // ..... BATCHJOB

    public Object startBatchJob(Object initiator, String methodFullName,
                                Object args) {
        // Batch jobs are gated by the user-defined switch, not by a switch of their own.
        if (!config.traceUserDef) {
            return null;
        }
        return localTracer.get().start(GPB.PDType.batchJob, methodFullName, args, null);
    }

    // ..... OTHERS
    public void createdThread(Object thread) {
        // The creating thread's id is recorded as the parent of the new thread.
        ThreadMeter.ThreadMeta info = ThreadMeter.instance.addResource((Thread) thread);
        if (info != null) {
            info.pId = Thread.currentThread().getId();
        }
    }

    /**
     * A thread missing from the meter at start time, for example because the meter was full when
     * it was created, gets a second registration attempt.
     */
    public void startedThread(Object thread) {
        ThreadMeter.ThreadMeta threadInfo = ThreadMeter.instance.getResource((Thread) thread);
        if (threadInfo == null) { // if not added. try again.
            threadInfo = ThreadMeter.instance.addResource((Thread) thread);
        }
        if (threadInfo != null) {
            threadInfo.startedTime = System.currentTimeMillis();
        }
    }

    public void setUUID(Object value) {
        localTracer.get().setUUID(value);
    }

    public void setGUID(Object value) {
        localTracer.get().setGUID(value);
    }

    /* ---[ Various Diagnosis ]---------------------------------------------------------------------------------------------------------------------------*/

    // log available methods:
    // debug,info,warn,error,exception

    /**
     * output debug level message
     */
    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    @Override
    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    @Override
    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    @Override
    public void error(String format, Object... args) {
        // Errors go through LogUtil with the caller's stack attached; the other log levels pass
        // straight to the logger.
        LogUtil.logWithCallstack(logger, LogUtil.ERROR, format, args);
    }

    public void exception(Throwable t, String format, Object... args) {
        LogUtil.logException(logger, t, format, args);
    }

    @SuppressWarnings("rawtypes")
    public void internalDebug1(Object o) {
        if (o == null)
            return;
        Class c = o.getClass();
        if (c.isArray()) {
            logger.debug("INTERNAL DEBUG array of {}", c.getComponentType());
            Object[] a = (Object[]) o;
            int i = 0;
            for (Object item : a) {
                logger.debug("INTERNAL DEBUG {}: {}", i, SujiUtil.objShortInfo(item));
                i++;
            }
        } else if (o instanceof Collection) {
            logger.debug("INTERNAL DEBUG Collection ( {} )", o.getClass());
            int i = 0;
            for (Object item : (Collection) o) {
                logger.debug("INTERNAL DEBUG OBJ {}: {}", i, SujiUtil.objShortInfo(item));
                i++;
            }
        } else {
            logger.debug("INTERNAL DEBUG OBJ {} {}", SujiUtil.objShortInfo(o), (o == null) ? "<null>" : o.toString());
        }
    }

    public void internalDebug2() {
        logger.debug("INTERNAL DEBUG MESSAGE2");
    }

    public void internalDebug3(Object initiator, Object res, Object arg1,
                               Object arg2) {
        LogUtil.logWithCallstack(logger, LogUtil.DEBUG,
                "INTERNAL DEBUG MESSAGE3 {} {} {} {}", SujiUtil.objShortInfo(initiator), SujiUtil.objShortInfo(res),
                SujiUtil.objShortInfo(arg1), SujiUtil.objShortInfo(arg2));
    }

    public void internalDebug4(Object initiator, Object res, Object arg1,
                               Object arg2) {
        logger.debug("INTERNAL DEBUG MESSAGE4 {} {} {} {}", SujiUtil.objShortInfo(initiator), SujiUtil.objShortInfo(res),
                SujiUtil.objShortInfo(arg1), SujiUtil.objShortInfo(arg2));
    }

    @SuppressWarnings("rawtypes")
    public void internalDebug5(Object o) {
        if (o == null)
            return;
        Class c = o.getClass();
        if (c.isArray()) {
            logger.debug("INTERNAL DEBUG array of {}", c.getComponentType());
            Object[] a = (Object[]) o;
            int i = 0;
            for (Object item : a) {
                logger.debug("INTERNAL DEBUG {}: {} {}", i,
                        SujiUtil.objShortInfo(item), (item == null) ? "<null>"
                                : item.toString());
                i++;
            }
        } else if (o instanceof Collection) {
            logger.debug("INTERNAL DEBUG Collection ( {} )", o.getClass());
            int i = 0;
            for (Object item : (Collection) o) {
                logger.debug("INTERNAL DEBUG OBJ {}: {} {}", i,
                        SujiUtil.objShortInfo(item), (item == null) ? "<null>"
                                : item.toString());
                i++;
            }
        } else {
            logger.debug("INTERNAL DEBUG OBJ {} {}", SujiUtil.objShortInfo(o),
                    (o == null) ? "<null>" : o.toString());
        }
    }

    /*	--[ Transaction events ]---------------------------------------------------------------------------------------------------------------------------*/

    void onTransactionBegin(long[] agIds) {
        // Each transaction start is counted in both instance summaries and in the summary of every
        // application group listed, creating group summaries on demand.
        instanceIts.incrementReqCount();
        instanceIts2.incrementReqCount();
        if (agIds != null) {
            for (long agId : agIds) {
                InternalTrSummaryByAg aits = getAgTrSummary(agId);
                if (aits != null) {
                    aits.incrementReqCount();
                }
            }
        }
    }

    void onTransactionEnd(long elapsed, long[] agIds) {
        // The elapsed bucket follows the three thresholds. With thresholds 1000, 3000 and 8000 ms,
        // elapsed 2500 falls in bucket 1 and elapsed 9000 in bucket 3. The same bucket index is
        // given to every summary.
        AgentConfig currentConfig = config;
        // index of the elapsed time range
        int elapIdx;
        if (elapsed < currentConfig.activeTrElapsedThreshold1) {
            elapIdx = 0;
        } else if (elapsed < currentConfig.activeTrElapsedThreshold2) {
            elapIdx = 1;
        } else if (elapsed < currentConfig.activeTrElapsedThreshold3) {
            elapIdx = 2;
        } else {
            elapIdx = 3;
        }
        instanceIts.addResponse(elapIdx, elapsed);
        instanceIts2.addResponse(elapIdx, elapsed);
        if (agIds != null) {
            for (long agId : agIds) {
                // The group summary is fetched with a plain get, so an end for a group without a
                // summary, never begun or already removed, is not counted.
                InternalTrSummaryByAg aits = appGroupItsMap.get(agId);
                if (aits != null) {
                    aits.addResponse(elapIdx, elapsed);
                }
            }
        }
    }

    void onTransactionEnd(GPB.TransactionData.Builder txBuilder, long[] agIds) {
        // The transaction is sent to the manager before the local counters are updated, using the
        // elapsed time stored in the builder.
        wsh.send(txBuilder);
        onTransactionEnd(txBuilder.getElapsed(), agIds);
    }

    // true if more issues than the limit were raised in the current counting period.
    public boolean exceededIssueLimit() {
        // A limit of 0 disables counting. Past the limit, the first caller to see that 10 s have
        // passed since the period began, and to win the compare-and-set, starts a new period with
        // the count set to 1. Example with limit 100: the 101st issue 12 s into the period resets
        // and passes, while the 101st at 5 s returns true.
        int limit = config.issueCountLimit;
        if (limit == 0) {
            return false;
        }
        int count = issueCount.incrementAndGet();
        if (count <= limit) {
            return false;
        }
        long startedAt = issueCountStartedAt.get();
        long now = System.currentTimeMillis();
        if ((now - startedAt > ISSUE_LIMIT_COUNT_TIME) && issueCountStartedAt.compareAndSet(startedAt, now)) {
            // a new counting period starts.
            issueCount.set(1);
            if (count - limit > 1) {
                logger.warn("Issue collection limit exceeded. {} > {}", count, limit);
            }
            return false;
        }
        return true;
    }

    public void onIssue(GPB.Issue.Builder issue) {
        wsh.send(issue);
        logger.debug("[ISSUE] Sent issue. id: {}, type: {}, tid: {}, msg: {}",
                issue.getId(), issue.getType(), issue.getTrId(), issue.getMsg());
    }

    void onPlc() {
        // plcCount is a plain int incremented by onPlc and read and zeroed by getPlcCountAndReset.
        plcCount++;
    }

    int getPlcCountAndReset() {
        int count = plcCount;
        plcCount = 0;
        return count;
    }

    void onExternalCall() {
        instanceIts2.incrementExtCallCount();
    }

    void onNewAgentNodeInfo(GPB.AgentNodeInfo agentNode) {
        wsh.send(agentNode);
    }

    /*	--[ Summary about Active Transactions ]-------------------------------------------------------------------------------------------------------------*/

    class InternalTrSummaryByAg {
        /**
         * Per application group: requests are counted atomically, while responses go into four
         * elapsed buckets plus a running total of response time, and each value has a
         * read-and-reset accessor.
         */
        private final long id;
        private volatile AtomicInteger reqCount = new AtomicInteger();
        private volatile int[] resCountByElpased = new int[4];
        private volatile AtomicLong resTime = new AtomicLong();

        public InternalTrSummaryByAg(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        /**
         * Request Count 값 증가
         */
        public void incrementReqCount() {
            reqCount.incrementAndGet();
        }

        /**
         * 응답시간 구간별 회수 증가 및 응답시간 누적
         */
        public synchronized void addResponse(int trIdx, long elpased) {
            // addResponse and the bucket swap share the object lock, so an increment cannot land
            // in an array that has already been handed out and replaced.
            resCountByElpased[trIdx]++;
            resTime.addAndGet(elpased);
        }

        /**
         * RequestCount 값 반환하고 다시 0으로 초기화
         */
        public int getReqCountAndReset() {
            return reqCount.getAndSet(0);
        }

        /**
         * 응답시간 구간별 트랜젝션 회수를 담은 배열을 반환하고 다시 초기화
         */
        public synchronized int[] getResCountByElpasedAndReset() {
            int[] counts = resCountByElpased;
            resCountByElpased = new int[4];
            return counts;
        }

        public long getResTimeAndReset() {
            return resTime.getAndSet(0L);
        }
    }


    class InternalTrSummary2Inveral1 {
        /**
         * This instance-wide summary is the one that also counts result-set fetches; its bucket
         * array is guarded like the per-group one.
         */
        private volatile AtomicInteger reqCount = new AtomicInteger();
        private volatile int[] resCountByElpased = new int[4];
        private volatile AtomicLong resTime = new AtomicLong();
        private volatile AtomicInteger fetchCount = new AtomicInteger();

        public InternalTrSummary2Inveral1() {
        }

        /**
         * Request Count 값 증가
         */
        public void incrementReqCount() {
            reqCount.incrementAndGet();
        }

        /**
         * FetchCount값 증가
         */
        public void incrementFetchCount() {
            fetchCount.incrementAndGet();
        }

        /**
         * 응답시간 구간별 회수 증가 및 응답시간 누적
         */
        public synchronized void addResponse(int trIdx, long elpased) {
            resCountByElpased[trIdx]++;
            resTime.addAndGet(elpased);
        }

        /**
         * RequestCount 값 반환하고 다시 0으로 초기화
         */
        public int getReqCountAndReset() {
            return reqCount.getAndSet(0);
        }

        /**
         * 응답시간 구간별 트랜젝션 회수를 담은 배열을 반환하고 다시 초기화
         */
        public synchronized int[] getResCountByElpasedAndReset() {
            int[] counts = resCountByElpased;
            resCountByElpased = new int[4];
            return counts;
        }

        /**
         * 누적 응답시간 반환하고 다시 초기화
         */
        public long getResTimeAndReset() {
            return resTime.getAndSet(0L);
        }

        /**
         * FetchCount 값 반환하고 다시 초기화
         */
        public int getFetchCountAndReset() {
            return fetchCount.getAndSet(0);
        }
    }


    class InternalTrSummary4Interval10 {
        /**
         * The second instance summary ignores the bucket index and keeps only totals, plus the
         * external-call count, all in atomics.
         */
        private volatile AtomicInteger reqCount = new AtomicInteger();
        private volatile AtomicInteger resCount = new AtomicInteger();
        private volatile AtomicLong resTime = new AtomicLong();
        private volatile AtomicInteger extCallCount = new AtomicInteger();

        public InternalTrSummary4Interval10() {
        }

        /**
         * Request Count 값 증가
         */
        public void incrementReqCount() {
            reqCount.incrementAndGet();
        }

        /**
         * ExternalCall Count 값 증가
         */
        public void incrementExtCallCount() {
            extCallCount.incrementAndGet();
        }

        /**
         * 응답 회수 증가 및 응답시간 누적
         */
        public void addResponse(int trIdx, long elpased) {
            resCount.incrementAndGet();
            resTime.addAndGet(elpased);
        }

        /**
         * ExternalCall Count 값 반환하고 다시 초기화
         */
        public int getExtCallCountAndReset() {
            return extCallCount.getAndSet(0);
        }

        /**
         * RequestCount 값 반환하고 다시 초기화
         */
        public int getReqCountAndReset() {
            return reqCount.getAndSet(0);
        }

        /**
         * ResponseCount 값 반환하고 다시 초기화
         */
        public int getResCountAndReset() {
            return resCount.getAndSet(0);
        }

        /**
         * 누적 응답시간 반환하고 다시 초기화
         */
        public long getResTimeAndReset() {
            return resTime.getAndSet(0L);
        }
    }

    InternalTrSummary2Inveral1 getInstaceTrSummary() {
        return instanceIts;
    }

    InternalTrSummary4Interval10 getInstaceTrSummary4Interval2() {
        return instanceIts2;
    }

    InternalTrSummaryByAg getAgTrSummary(long id) {
        // putIfAbsent settles a race: when two threads create a summary for the same id, both end
        // up with the one that got into the map first.
        InternalTrSummaryByAg its = appGroupItsMap.get(id);
        if (its == null) {
            InternalTrSummaryByAg newIts = new InternalTrSummaryByAg(id);
            its = appGroupItsMap.putIfAbsent(id, newIts);
            if (its == null) {
                return newIts;
            }
        }
        return its;
    }

    void removeInstaceTrSummary(long id) {
        appGroupItsMap.remove(Long.valueOf(id));
    }

    /**
     * issueChkSw flips on every getActiveCounts call, so long-running transactions are checked for
     * issues on every other call only.
     */
    private boolean issueChkSw = true;

    // [0] active, [1..4] by elapsed range, [5] users
    int[] getActiveCounts(long now) {
        // result holds: [0] active transactions, [1] to [4] counts per elapsed range, and [5]
        // distinct client ids. Tracers with no start time or with a dead thread are skipped. The
        // active count is also cached for getLastActiveTransCount.
        AgentConfig currentConfig = config;
        int[] result = new int[6];
        HashSet<UUID> userMap = new HashSet<UUID>();
        Tracer2[] tracers = getAllTracer();
        // issues of the long-running transactions are checked every other call.
        issueChkSw = !issueChkSw;
        for (Tracer2 tr : tracers) {
            if (tr == null) {
                continue;
            }
            long startedAt = tr.getTrStartTime();
            if (startedAt == 0L) {
                continue;
            }
            Thread thread = tr.getThread();
            if (thread == null || !thread.isAlive()) {
                continue;
            }
            result[0]++;
            long elapsed = now - startedAt;
            if (elapsed < currentConfig.activeTrElapsedThreshold1) {
                result[1]++;
            } else if (elapsed < currentConfig.activeTrElapsedThreshold2) {
                result[2]++;
            } else if (elapsed < currentConfig.activeTrElapsedThreshold3) {
                result[3]++;
            } else {
                result[4]++;
                // Only transactions beyond the third threshold are checked for issues, and only on
                // calls where the switch is true.
                if (issueChkSw) {
                    tr.checkIssues();
                }
            }
            UUID uuid = tr.getClientId();
            if (uuid != null) {
                userMap.add(uuid);
            }
        }
        lastActTransCount = result[0];
        result[5] = userMap.size();
        return result;
    }

    /**
     * The list is a field that every call clears and refills, and the result is copied into a new
     * array.
     */
    private final ArrayList<Tracer2.ActiveToplogyInfo> actTopologyList = new ArrayList<Tracer2.ActiveToplogyInfo>();

    Tracer2.ActiveToplogyInfo[] getActiveTopologyInfos(long now) {
        actTopologyList.clear();
        Tracer2[] tracers = getAllTracer();
        for (Tracer2 tr : tracers) {
            Thread thread = tr.getThread();
            if (thread != null && thread.isAlive()) {
                Tracer2.ActiveToplogyInfo actTopology = tr.getActiveTopologyInfo();
                if (actTopology != null) {
                    actTopologyList.add(actTopology);
                }
            }
        }
        return actTopologyList.toArray(new Tracer2.ActiveToplogyInfo[actTopologyList.size()]);
    }

    public Thread getActTransactionThread(long trId) {
        Tracer2[] tracers = getAllTracer();
        if (tracers == null || tracers.length == 0) {
            return null;
        }
        for (Tracer2 tracer : tracers) {
            // The first tracer whose current transaction id matches is used; its thread is
            // returned.
            if (tracer.getTrId() == trId) {
                return tracer.getThread();
            }
        }
        return null;
    }

    public GPB.ResActiveTr.Builder getActTransactionData() {
        return getActTransactionData(null);
    }

    public GPB.ResActiveTr.Builder getActTransactionData(List<GPB.OneEdgeInfo> edgeFilter) {
        // The three builders are reused across tracers; each tracer's entry is added and then
        // cleared so no field carries over to the next one.
        GPB.ResActiveTr.Builder actTrBuilder = GPB.ResActiveTr.newBuilder();
        GPB.ResActiveProfileInfo.Builder actProfileBuilder = GPB.ResActiveProfileInfo.newBuilder();
        GPB.ResActiveTrInfo.Builder actTrInfoBuilder = GPB.ResActiveTrInfo.newBuilder();
        Tracer2[] tracers = getAllTracer();
        for (Tracer2 tracer : tracers) {
            Tracer2.ActiveTransactionInfo actTrnsInfo = tracer.getActiveTransactionInfo();
            if (actTrnsInfo == null) {
                continue;
            }
            long myId = config.instanceId;
            if (edgeFilter != null && edgeFilter.size() > 0) {
                // only the transactions on the filtered edges are reported.
                boolean matched = false;
                for (GPB.OneEdgeInfo filter : edgeFilter) {
                    // A filter whose target is this instance selects incoming transactions by
                    // callerEdgeId. One whose source is this instance selects outgoing ones by
                    // profileCallEdgeId, and any other filter is logged and skipped. The first
                    // filter that matches sets source and target and ends the search; a
                    // transaction matching no filter is left out.
                    if (filter.getTargetAgentId() == myId) {
                        // incoming edge
                        if (actTrnsInfo.callerEdgeId != filter.getEdgeId()) {
                            continue;
                        }
                        matched = true;
                        actTrInfoBuilder.setSource(StringUtil.getString(actTrnsInfo.clientIp, "<Unknown>"));
                        GPB.EdgeInfo callerEdgeInfo = TopologyMeta.getEdgeInfo(actTrnsInfo.callerEdgeId);
                        if (callerEdgeInfo != null && callerEdgeInfo.getIp() != null) {
                            actTrInfoBuilder.setTarget(callerEdgeInfo.getIp());
                        } else {
                            actTrInfoBuilder.setTarget(config.agentIp);
                        }
                    } else {
                        if (filter.getSourceAgentId() != myId) {
                            logger.warn("Ignore the filter. my: {}, filter: [{}] --[{}]--> [{}]",
                                    myId, filter.getSourceAgentId(), filter.getEdgeId(), filter.getTargetAgentId());
                            continue;
                        }
                        // outgoing edge
                        if (actTrnsInfo.profileCallEdgeId != filter.getEdgeId()) {
                            continue;
                        }
                        matched = true;
                        actTrInfoBuilder.setSource(config.agentIp);
                        GPB.EdgeInfo callerEdgeInfo = TopologyMeta.getEdgeInfo(actTrnsInfo.profileCallEdgeId);
                        if (callerEdgeInfo != null && callerEdgeInfo.getIp() != null) {
                            actTrInfoBuilder.setTarget(callerEdgeInfo.getIp());
                        } else {
                            actTrInfoBuilder.setTarget(actTrnsInfo.profileCallEdgeInfo);
                        }
                    }
                    break;
                }
                if (!matched) {
                    continue;
                }
            }
            actTrInfoBuilder.setId(actTrnsInfo.tid).setAppName(actTrnsInfo.appName).setCreatedAt(actTrnsInfo.startTime)
                    .setElapsed(actTrnsInfo.elapsed).setCpuTime(actTrnsInfo.cpuTime).setSqlCount(actTrnsInfo.sqlCount)
                    .setSqlTime(actTrnsInfo.sqlTime).setFetchCount(actTrnsInfo.fetchCount)
                    .setExternalTime(actTrnsInfo.extTime).setExternalCount(actTrnsInfo.extCount)
                    .setHttpMethod(actTrnsInfo.httpd).setBrowser(actTrnsInfo.browser).setThreadId(actTrnsInfo.threadId)
                    .setThreadName(actTrnsInfo.threadName).setThreadState(actTrnsInfo.threadStat)
                    .setStackTrace(ThreadHelper.getThreadStackData(actTrnsInfo.stack))
                    .setClientIp(StringUtil.getString(actTrnsInfo.clientIp, "<Unknown>"))
                    .setActiveProfile(actProfileBuilder.clear().setTyp(actTrnsInfo.profileType)
                            .setInfo(actTrnsInfo.profileInfo).setElapsed((int) actTrnsInfo.profileElpased)
                            .setDbInfo(StringUtil.getString(actTrnsInfo.jdbcURL, "")));
            actTrBuilder.addTr(actTrInfoBuilder);
            actTrInfoBuilder.clear();
        }
        return actTrBuilder;
    }

    int getLastActiveTransCount() {
        return lastActTransCount;
    }

    /**
     * The snapshot is taken while holding the tracer's lock, and valid is true only when the
     * tracer had an active transaction at that moment.
     */
    private static class TransactionDump implements DumpObject {
        Tracer2.ActiveTransactionInfo actTrnsInfo;
        Dump.StackTraceDump stack;
        boolean valid = false;

        TransactionDump(Tracer2 tracer) {
            synchronized (tracer) {
                actTrnsInfo = tracer.getActiveTransactionInfo();
                if (actTrnsInfo != null) {
                    stack = new Dump.StackTraceDump(0L, actTrnsInfo.stack);
                    valid = true;
                }
            }
        }

        public boolean isValid() {
            return valid;
        }

        @Override
        public String getDumpText() {
            // The text has an [INFO] part, an [ACTIVE] part for the current profile and a [STACK]
            // part taken from the captured stack.
            if (!valid) {
                return null;
            }
            StringBuilder data = new StringBuilder();
            data.append("[INFO]").append("\n").append("\n");
            data.append("\"").append(actTrnsInfo.appName).append("\"")
                    .append(", TX_ID: ").append(actTrnsInfo.tid).append("\n");
            data.append("IP=").append(actTrnsInfo.clientIp)
                    .append(", Method: ").append(actTrnsInfo.httpd)
                    .append(", Browser: ").append(actTrnsInfo.browser).append("\n").append("\n");
            data.append("Thread: ").append(actTrnsInfo.threadName)
                    .append("(ID: ").append(actTrnsInfo.threadId).append(")")
                    .append(", ").append(actTrnsInfo.threadStat).append("\n").append("\n");
            data.append("Started: ").append(actTrnsInfo.startTime)
                    .append(", Elapsed: ").append(actTrnsInfo.elapsed)
                    .append(", CPU: ").append(actTrnsInfo.cpuTime)
                    .append(", SQL: ").append(actTrnsInfo.sqlCount)
                    .append(", SQL-Time: ").append(actTrnsInfo.sqlTime)
                    .append(", Fetch: ").append(actTrnsInfo.fetchCount)
                    .append(", External: ").append(actTrnsInfo.extCount)
                    .append(", External-Time: ").append(actTrnsInfo.extTime).append("\n").append("\n");
            data.append("[ACTIVE]").append("\n").append("\n");
            data.append(actTrnsInfo.profileType)
                    .append(", Elapsed: ").append(actTrnsInfo.profileElpased).append("\n").append("\n");
            data.append(actTrnsInfo.profileInfo).append("\n")
                    .append(actTrnsInfo.jdbcURL == null ? "" : actTrnsInfo.jdbcURL);
            data.append("[STACK]").append("\n").append("\n").append(stack.getDumpText());
            return data.toString();
        }
    }

    public Dump getActTransactionDump() {
        // Only tracers with an active transaction at capture time are added to the dump.
        Dump dump = new Dump("ACTIVE TRANSACTION DUMP");
        Tracer2[] tracers = getAllTracer();
        for (Tracer2 tracer : tracers) {
            TransactionDump txDump = new TransactionDump(tracer);
            if (txDump.isValid()) {
                dump.add(txDump);
            }
        }
        return dump;
    }

    /**
     * The marker is per thread, so the collection hook's re-entry flag on one thread never blocks
     * another.
     */
    private static final ThreadLocal<StatusMarker> statusMarker = new ThreadLocal<StatusMarker>() {
        @Override
        protected StatusMarker initialValue() {
            return new StatusMarker();
        }
    };

    // per-thread flags
    private static class StatusMarker {
        public boolean inPendColl = false;
    }

    // returns the transaction id, or a negative error code.
    long processE2EReport(long now, Map<String, String[]> params) {
        // Each of trId, ld and fr must appear exactly once and parse as a number. Failures return
        // -1 to -6 in parameter order (-1 missing trId, -2 bad trId, and so on). Example:
        // trId=123, ld=850, fr=300 sends a report and returns 123, while trId=abc returns -2.
        String[] values = params.get("trId");
        if (values == null || values.length != 1) {
            logger.error("no {} or too many {} in E2EReport", "trId", "trId");
            return -1L;
        }
        long id = Util.parseLong(values[0], -1L);
        if (id <= 0L) {
            logger.error("invalid {} in E2EReport. {}", "trId", values[0]);
            return -2L;
        }

        values = params.get("ld");
        if (values == null || values.length != 1) {
            logger.error("no {} or too many {} in E2EReport", "ld", "ld");
            return -3L;
        }
        int ld = Util.parseInt(values[0], -1);
        if (ld < 0) {
            logger.error("invalid {} in E2EReport. {}", "ld", values[0]);
            return -4L;
        }

        values = params.get("fr");
        if (values == null || values.length != 1) {
            logger.error("no {} or too many {} in E2EReport", "fr", "fr");
            return -5L;
        }
        int fr = Util.parseInt(values[0], -1);
        if (fr < 0) {
            logger.error("invalid {} in E2EReport. {}", "fr", values[0]);
            return -6L;
        }

        wsh.send(GPB.E2EReport.newBuilder().setId(id).setCreatedAt(now).setLoadTime(ld).setFrontendTime(fr));
        return id;
    }


    /* --[ Internal properties ]-------------------------------------------------------------------------------------------------------------------------*/


    private long started = 0L;
    /**
     * lastActTransCount is refreshed by getActiveCounts; plcCount is the counter behind onPlc.
     */
    private int lastActTransCount = 0;
    private int plcCount = 0;

    /*	--[ Variables ]------------------------------------------------------------------------------------------------------------------------------------*/

    private final Logger logger;
    private final String[] preload;

    private final WebSocketHandler wsh;
    private final PerfValueCollector pvc;

    /**
     * ISSUE_LIMIT_COUNT_TIME is the 10 s minimum length of a counting period in
     * exceededIssueLimit. The start timestamp begins at construction and the count at 0.
     */
    private final long ISSUE_LIMIT_COUNT_TIME = 10000L;
    private final AtomicLong issueCountStartedAt = new AtomicLong(System.currentTimeMillis());
    private final AtomicInteger issueCount = new AtomicInteger(0);

    // tracers by thread
    private final WeakRefernceHolder<Thread, Tracer2> tracerHolder;
    /**
     * Two instance-wide summaries share every transaction event but are drained independently;
     * appGroupItsMap holds one summary per application-group id.
     */
    private final InternalTrSummary2Inveral1 instanceIts = new InternalTrSummary2Inveral1();
    private final InternalTrSummary4Interval10 instanceIts2 = new InternalTrSummary4Interval10();
    private final ConcurrentHashMap<Long, InternalTrSummaryByAg> appGroupItsMap = new ConcurrentHashMap<Long, InternalTrSummaryByAg>();


    /**
     * single instance of this class
     */
    public static Bpm instance = null;

    /*--[ Id Generator]---------------------------------------------------------------------------------------------------------------------------------*/

    public final IdGen ig;
    public final IdGen ig2;

    /*	--[ Constructor ]----------------------------------------------------------------------------------------------------------------------------------*/

    private Bpm(Logger logger, String[] preload, IdGen ig, IdGen ig2, WebSocketHandler wsh, PerfValueCollector pvc) {
        this.logger = logger; // logger for BPM.Agent.
        this.preload = preload;
        this.ig = ig;
        this.ig2 = ig2;

        this.wsh = wsh;
        this.pvc = pvc;

        //.  store tracers to the weak reference holder.
        tracerHolder = new WeakRefernceHolder<Thread, Tracer2>(logger);

        // Publishing instance is the last effective step of construction, and localTracer's
        // initialValue depends on it.
        instance = this;

        try {
            Class.forName("java.util.ConcurrentModificationException");
        } catch (ClassNotFoundException e) {
        }
    }

    // a tracer per thread. each new tracer is registered to the tracer holder.
    private static final ThreadLocal<Tracer2> localTracer = new ThreadLocal<Tracer2>() {
        // The first get() on a thread creates its Tracer2 and registers it in tracerHolder under
        // that thread. A tracer previously stored under the same thread is replaced, and the
        // replacement is logged when that tracer still knows its thread.
        @Override
        protected Tracer2 initialValue() {
            Thread currentThread = Thread.currentThread();
            Tracer2 newTracer = new Tracer2(Bpm.instance.logger, Bpm.instance, currentThread);
            Tracer2 oldTracer = Bpm.instance.tracerHolder.put(currentThread, newTracer);
            if (oldTracer != null) {
                Thread oldThread = oldTracer.getThread();
                if (oldThread != null) {
                    Bpm.instance.logger.error("duplicate tracer. old [ {}, id={}, isAlive={} ], new [ {}, id={}, isAlive={} ]. ",
                            SujiUtil.objShortInfo(oldThread), oldThread.getId(), oldThread.isAlive(),
                            SujiUtil.objShortInfo(currentThread), currentThread.getId(), currentThread.isAlive());
                }
            }
            return newTracer;
        }
    };

    public boolean start() {
        logger.info("BPM starts");
        // started is also what servletContextInitialized measures from.
        started = System.currentTimeMillis();
        long delay = config.svcStartDelay;
        // The daemon timer first runs after svcStartDelay and then every second. The first run
        // that finds SujiMain initialised, or that comes more than 60 s after start, starts the
        // WebSocketHandler and, 2 s later, the PerfValueCollector, then cancels the timer so this
        // happens only once.
        final Timer launcher = new Timer("[BPM] SVC launcher", true);
        // the services start when suji is initialized, or after MAX_DELAY at the latest.
        launcher.scheduleAtFixedRate(new TimerTask() {
            private final long MAX_DELAY = 60000L;

            @Override
            public void run() {
                SujiMainBase suji = SujiMainBase.instance;
                if ((suji != null && suji.isInitialized())
                        || (System.currentTimeMillis() - started > MAX_DELAY)) {
                    wsh.start();
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                    }
                    pvc.start();
                    logger.info("[Launcher] service launcher terminated.");
                    launcher.cancel();
                }
            }
        }, delay, 1000L);
        // The shutdown hook is registered right after the launcher is scheduled, so it is in place
        // even before the services have started.
        initShutdownHook();
        logger.info("[Launcher] service launcher started.");

        LibMeta.Version bpmAgentVersion = LibMeta.getVersion(Bpm.class);
        LibMeta.Version bpmCommVersion = LibMeta.getVersion(GPB.class);
        LibMeta.Version sujiVersion = LibMeta.getVersion(SujiMain.class);
        String banner = "                                                           \n  _____              _               ___    ____  __  ___ \t\n /__  /  ___  ____  (_)_  _______   /   |  / __ \\/  |/  /\t\n   / /  / _ \\/ __ \\/ / / / / ___/  / /| | / /_/ / /|_/ / \n  / /__/  __/ / / / / /_/ (__  )  / ___ |/ ____/ /  / / \t\n /____/\\___/_/ /_/_/\\__,_/____/  /_/  |_/_/   /_/  /_/ \t\n                                                        \t\n                                    Example Corp.\t\n";
        // The banner and versions are written both through AgentEntryPoint.initialLog and to the
        // bpm logger.
        AgentEntryPoint.initialLog("\n%s\n", new Object[]{banner});
        AgentEntryPoint.initialLog("bpmagent   v%s", new Object[]{bpmAgentVersion.getVersion()});
        AgentEntryPoint.initialLog("bpmcommon  v%s", new Object[]{bpmCommVersion.getVersion()});
        AgentEntryPoint.initialLog("suji       v%s", new Object[]{sujiVersion.getVersion()});
        logger.info("\n{}\n", banner);
        logger.info("bpmagent   v{}", bpmAgentVersion.getVersion());
        logger.info("bpmcommon  v{}", bpmCommVersion.getVersion());
        logger.info("suji       v{}", sujiVersion.getVersion());
        logger.info("LET'S GO!");
        return true;
    }

    public static Tracer2 getTracer() {
        return localTracer.get();
    }

    public Tracer2[] getAllTracer() {
        try {
            ArrayList<Tracer2> tracers = new ArrayList<Tracer2>();
            // Null values from the weak holder are dropped. On any error the method returns null
            // instead of an array.
            for (Tracer2 tracer : tracerHolder.values()) {
                if (tracer != null) {
                    tracers.add(tracer);
                }
            }
            return tracers.toArray(new Tracer2[tracers.size()]);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            return null;
        }
    }

    // shuts down the agent daemons on JVM shutdown.
    void initShutdownHook() {
        // At JVM shutdown, the threads in BPM_GROUP are enumerated into an array sized from
        // activeCount(). Unfilled slots stay null and fail the instanceof test, and every
        // BpmDaemon found is asked to shut down.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println("[BPM] shutdown. terminate service..");
                int threadCount = BpmBase.BPM_GROUP.activeCount();
                Thread[] threads = new Thread[threadCount];
                BpmBase.BPM_GROUP.enumerate(threads);
                for (Thread thread : threads) {
                    if (thread instanceof BpmDaemon) {
                        BpmDaemon daemon = (BpmDaemon) thread;
                        daemon.shutdown();
                    }
                }
                System.out.println("[BPM] terminated.");
            }
        });
    }
}
