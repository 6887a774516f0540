/*
 * Holds agent-wide settings as public static fields, filled once by init from a configuration map
 * and then read directly by other code. init first merges JVM system properties with the
 * "com.zentenia.suji." prefix into the map. It then stores the map for the typed getters and
 * derives directories, log limits, ASM versions and flags, and retransform settings, writing
 * several resolved values back into the map. Next it reads the user jar and main-class entries,
 * stopping early if a required one is missing, and finally logs the public static fields. Before
 * init has run, get returns null and the fields keep their declared defaults.
 */
package com.zentenia.suji;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class Config {

    /**
     * Directories resolved in init: agentDir falls back to libDir made absolute, while logDir and
     * repoDir fall back to "logs" and "local" under agentDir.
     */
    public static String libDir = null;
    public static String agentDir = null;
    public static String logDir = null;
    public static String repoDir = null;

    public static String logLevel = null;
    /**
     * Defaults used when the map has no value; init recomputes the default for logTotalSize as
     * logMaxHistory times logMaxFileSize.
     */
    public static int logMaxHistory = 30;
    public static int logMaxFileSize = 100;
    public static int logTotalSize = 3 * 1024;

    public static int hostNum = 0;

    /**
     * Marked false so the field dump at the end of init does not log it.
     */
    @Property(false)
    public static String[] userJars = null;
    public static String userBootJarFilename = null;
    public static String userMainClassname = null;
    public static String userMainClassnameCL = null;
    public static String userMainDesc = null;
    public static String userMainImplClassnameCL = null;
    public static String ruleFilename = null;

    /**
     * Defaults here serve as fallbacks in init, which writes the resolved retransform values back
     * into the map.
     */
    public static boolean dynamicReTransform = true;
    public static boolean initReTransform = true;
    public static boolean useLoadClassInfo = true;
    public static Consts.ReTransformMode reTransformMode = Consts.ReTransformMode.REDEFINE;
    public static Consts.ReTransformSync reTransformSync = Consts.ReTransformSync.AUTO;
    public static boolean reTransformVerify = true;
    public static boolean useNewInjectorMV = false;
    /**
     * Holds an ASM Opcodes API constant, not the plain number read from the config.
     */
    public static int asmApiVersion = Opcodes.ASM5;
    public static boolean asmSkipDebug = false;
    public static boolean asmSkipFrames = false;
    public static boolean asmComputeMax = false;
    public static boolean asmComputeFrames = false;
    /**
     * Not read from the config directly; init composes them from the skip and compute booleans.
     */
    public static int asmReaderOptions = 0;
    public static int asmWriterFlags = 0;
    public static boolean asmSkipOldClass = false;

    /**
     * Holds an ASM Opcodes class-version constant, not the plain number read from the config.
     */
    public static int asmClassVer = Opcodes.V1_6;
    public static boolean asmDump = false;
    public static boolean asmDumpBin = false;
    public static boolean asmDumpClass = false;
    /**
     * The map passed to init, which the getters read; it is private, so the dump loop, which uses
     * getFields, never sees it.
     */
    @Property(false)
    private static Map<String, Object> config = null;

    /**
     * Runtime retention lets init read it through reflection: fields without it, or with true, are
     * logged in the dump, and false hides them.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Property {
        public boolean value();
    }

    /**
     * Returns the raw map value, or null when init has not run or the key is absent.
     */
    public static Object get(String key) {
        return (config == null) ? null : config.get(key);
    }

    public static Boolean getBoolean(String key, Boolean defValue) {
        return YamlHelper.getBoolean(config, key, defValue);
    }

    public static String getString(String key, String defValue) {
        return YamlHelper.getString(config, key, defValue);
    }

    public static Integer getInt(String key, Integer defValue) {
        return YamlHelper.getInt(config, key, defValue);
    }

    public static Long getLong(String key, Long defValue) {
        return YamlHelper.getLong(config, key, defValue);
    }

    public static Float getFloat(String key, Float defValue) {
        return YamlHelper.getFloat(config, key, defValue);
    }

    /**
     * Synchronized so concurrent calls do not interleave writes to the static fields. conf must be
     * non-null and mutable, since system properties and resolved values are put into it.
     */
    public static synchronized void init(final Map<String, Object> conf) throws Exception {
        if (conf == null) {
            throw new Exception("null conf");
        }

        // System properties are copied in under their full names and override any map entry with
        // the same name. An all-digit value such as "3" becomes Integer 3, while "3a" stays a
        // String. A digit string too large for an int, such as "99999999999", makes parseInt throw
        // outside the try, so init fails before config is set.
        Properties jvmProps = System.getProperties();
        for (Iterator<Map.Entry<Object, Object>> propItor = jvmProps.entrySet().iterator(); propItor.hasNext();) {
            Map.Entry<Object, Object> prop = propItor.next();
            String key = prop.getKey().toString();
            if (key.startsWith("com.zentenia.suji.")) {
                String value = prop.getValue().toString();
                if (Pattern.matches("^([0-9]+)$", value)) {
                    conf.put(key, Integer.parseInt(value));
                } else {
                    conf.put(key, value);
                }
            }
        }
        try {
            // Assigned first so the getters see the map even when a later step returns early.
            config = conf;
            libDir = YamlHelper.getString(conf, Consts.libDir);
            AgentEntryPoint.initialLog("lib path: %s", libDir);

            agentDir = new File(YamlHelper.getString(conf, Consts.agentDir, libDir)).getAbsolutePath();
            AgentEntryPoint.initialLog("agent path: %s", agentDir);

            logDir = YamlHelper.getString(conf, Consts.logDir, agentDir + "/logs");
            AgentEntryPoint.initialLog("log path: %s", logDir);

            logLevel = YamlHelper.getString(conf, Consts.logLevel);
            AgentEntryPoint.initialLog("log level: %s", logLevel);

            // The last two arguments are the bounds YamlHelper applies to the file size, 10 and
            // 1024.
            logMaxFileSize = YamlHelper.getInt(conf, Consts.logMaxFileSize, logMaxFileSize, 10, 1024);
            AgentEntryPoint.initialLog("log max size: %s", logMaxFileSize);

            logMaxHistory = YamlHelper.getInt(conf, Consts.logMaxHistory, logMaxHistory, 1, 365);
            AgentEntryPoint.initialLog("log max history: %s", logMaxHistory);

            // With the defaults, 30 × 100 gives a default total of 3000, used only when the key is
            // absent. The bounds run from logMaxFileSize up to 30 × 1024 = 30720.
            int defMaxTotalSize = logMaxHistory * logMaxFileSize;
            logTotalSize = YamlHelper.getInt(conf, Consts.logTotalSize, defMaxTotalSize, logMaxFileSize, 30 * 1024);
            AgentEntryPoint.initialLog("log max total size: %s", logTotalSize);

            repoDir = YamlHelper.getString(conf, Consts.repoDir, agentDir + "/local");
            AgentEntryPoint.initialLog("repository path: %s", repoDir);

            hostNum = YamlHelper.getInt(conf, Consts.hostNum, 0);
            AgentEntryPoint.initialLog("host num: %s", hostNum);

            useNewInjectorMV = YamlHelper.getBoolean(conf, "useNewInjectorMV", useNewInjectorMV);
            AgentEntryPoint.initialLog("useNewInjectorMV: %b", useNewInjectorMV);

            // Two-level default: the "defAsmApiVersion" key, else 5, supplies the fallback for the
            // asmApiVersion key.
            int defAsmApiVer = YamlHelper.getInt(conf, "defAsmApiVersion", 5);
            int apiVersion = YamlHelper.getInt(conf, Consts.asmApiVersion, defAsmApiVer);
            // Numbers 4 to 10 map to named constants. Any other number is looked up as an Opcodes
            // field named "ASM" plus the number. If no such field exists, as for 3, the version
            // reverts to ASM5 and 5 is logged.
            switch (apiVersion) {
                case 4:
                    asmApiVersion = Opcodes.ASM4;
                    break;
                case 5:
                    asmApiVersion = Opcodes.ASM5;
                    break;
                case 6:
                    asmApiVersion = Opcodes.ASM6;
                    break;
                case 7:
                    asmApiVersion = Opcodes.ASM7;
                    break;
                case 8:
                    asmApiVersion = Opcodes.ASM8;
                    break;
                case 9:
                    asmApiVersion = Opcodes.ASM9;
                    break;
                case 10:
                    asmApiVersion = Opcodes.ASM10_EXPERIMENTAL;
                    break;
                default:
                    try {
                        Field versionField = Opcodes.class.getField("ASM" + apiVersion);
                        versionField.setAccessible(true);
                        asmApiVersion = versionField.getInt(null);
                    } catch (Exception e) {
                        asmApiVersion = Opcodes.ASM5;
                        apiVersion = 5;
                    }
            }
            AgentEntryPoint.initialLog("ASM API version: %d (%d)", asmApiVersion, apiVersion);

            // Same scheme for the class-file version, with a default of 6. Other numbers are
            // looked up as a field named "V" plus the number. When the lookup fails, as for 4
            // where ASM names the field V1_4, it falls back to V1_6 and logs 6.
            int classVersion = YamlHelper.getInt(conf, "asmClassVersion", 6);
            switch (classVersion) {
                case 5:
                    asmClassVer = Opcodes.V1_5;
                    break;
                case 6:
                    asmClassVer = Opcodes.V1_6;
                    break;
                case 7:
                    asmClassVer = Opcodes.V1_7;
                    break;
                case 8:
                    asmClassVer = Opcodes.V1_8;
                    break;
                case 9:
                    asmClassVer = Opcodes.V9;
                    break;
                case 10:
                    asmClassVer = Opcodes.V10;
                    break;
                case 11:
                    asmClassVer = Opcodes.V11;
                    break;
                case 12:
                    asmClassVer = Opcodes.V12;
                    break;
                case 13:
                    asmClassVer = Opcodes.V13;
                    break;
                case 14:
                    asmClassVer = Opcodes.V14;
                    break;
                case 15:
                    asmClassVer = Opcodes.V15;
                    break;
                default:
                    try {
                        Field versionField = Opcodes.class.getField("V" + classVersion);
                        versionField.setAccessible(true);
                        asmClassVer = versionField.getInt(null);
                    } catch (Exception e) {
                        asmClassVer = Opcodes.V1_6;
                        classVersion = 6;
                    }
            }
            AgentEntryPoint.initialLog("ASM Class version: %d (%d)", asmClassVer, classVersion);

            // Writing the resolved Boolean back means later readers of the map get the effective
            // value, even when the key was absent or held another form.
            initReTransform = YamlHelper.getBoolean(conf, Consts.initReTransform, initReTransform);
            conf.put(Consts.initReTransform, initReTransform);
            dynamicReTransform = YamlHelper.getBoolean(conf, Consts.dynamicReTransform, dynamicReTransform);
            conf.put(Consts.dynamicReTransform, dynamicReTransform);
            // The string is upper-cased, so "redefine" matches REDEFINE. An unknown name throws
            // inside valueOf and leaves the previous value in place.
            String reTransModeStr = YamlHelper.getString(conf, Consts.reTransformMode, reTransformMode.name());
            try {
                reTransformMode = Consts.ReTransformMode.valueOf(reTransModeStr.toUpperCase());
            } catch (Exception e) {
                // default
            }
            // Same case-insensitive lookup and fallback as the mode above.
            String reTransSyncStr = YamlHelper.getString(conf, Consts.reTransformSync, reTransformSync.name());
            try {
                reTransformSync = Consts.ReTransformSync.valueOf(reTransSyncStr.toUpperCase());
            } catch (Exception e) {
                // default
            }
            AgentEntryPoint.initialLog("initReTransform: %b", initReTransform);
            AgentEntryPoint.initialLog("dynamicReTransform: %b", dynamicReTransform);
            AgentEntryPoint.initialLog("reTransformMode: %s", reTransformMode);
            AgentEntryPoint.initialLog("reTransformSync: %s", reTransformSync);
            reTransformVerify = YamlHelper.getBoolean(conf, Consts.reTransformVerify, reTransformVerify);
            conf.put(Consts.reTransformVerify, reTransformVerify);
            AgentEntryPoint.initialLog("reTransform Verify: %b", reTransformVerify);

            useLoadClassInfo = YamlHelper.getBoolean(conf, Consts.useLoadClassInfo, useLoadClassInfo);
            conf.put(Consts.useLoadClassInfo, useLoadClassInfo);
            AgentEntryPoint.initialLog("useLoadClassInfo: %b", useLoadClassInfo);

            asmDump = YamlHelper.getBoolean(conf, Consts.asmDump, asmDump);
            conf.put(Consts.asmDump, asmDump);

            asmDumpBin = YamlHelper.getBoolean(conf, Consts.asmDumpBin, asmDumpBin);
            conf.put(Consts.asmDumpBin, asmDumpBin);

            asmDumpClass = YamlHelper.getBoolean(conf, Consts.asmDumpClass, asmDumpClass);
            conf.put(Consts.asmDumpClass, asmDumpClass);

            asmSkipDebug = YamlHelper.getBoolean(conf, Consts.asmSkipDebug, asmSkipDebug);
            asmSkipFrames = YamlHelper.getBoolean(conf, Consts.asmSkipFrames, asmSkipFrames);
            asmComputeMax = YamlHelper.getBoolean(conf, Consts.asmComputeMax, asmComputeMax);
            asmComputeFrames = YamlHelper.getBoolean(conf, Consts.asmComputeFrames, asmComputeFrames);
            // Either flag turns both on. Frames dropped by SKIP_FRAMES on read must then be
            // rebuilt by COMPUTE_FRAMES on write, and a writer computing frames has no use for the
            // read frames.
            if (asmSkipFrames || asmComputeFrames) {
                asmSkipFrames = true;
                asmComputeFrames = true;
            }
            conf.put(Consts.asmSkipDebug, asmSkipDebug);
            conf.put(Consts.asmSkipFrames, asmSkipFrames);
            conf.put(Consts.asmComputeMax, asmComputeMax);
            conf.put(Consts.asmComputeFrames, asmComputeFrames);

            // Example: skipDebug true and skipFrames true give SKIP_DEBUG | SKIP_FRAMES. With all
            // four booleans false, both masks are 0.
            asmReaderOptions = (asmSkipDebug ? ClassReader.SKIP_DEBUG : 0) | (asmSkipFrames ? ClassReader.SKIP_FRAMES : 0);
            asmWriterFlags = (asmComputeMax ? ClassWriter.COMPUTE_MAXS : 0) | (asmComputeFrames ? ClassWriter.COMPUTE_FRAMES : 0);
            asmSkipOldClass = YamlHelper.getBoolean(conf, Consts.asmSkipOldClass, asmSkipOldClass);
            conf.put(Consts.asmSkipOldClass, asmSkipOldClass);

            // A non-String element stops the copy and returns from init without an exception.
            // userJars is then left partly filled and the later fields stay unset. A missing list
            // is only logged, and init continues.
            Object[] jars = YamlHelper.getList(conf, "userJars");
            if (jars != null) {
                userJars = new String[jars.length];
                int idx = -1;
                try {
                    while (++idx < jars.length) {
                        userJars[idx] = (String) jars[idx];
                    }
                } catch (ClassCastException ce) {
                    AgentEntryPoint.initialLog("error in prepareConfig: non-string in userJars in config!");
                    return;
                }
            } else {
                AgentEntryPoint.initialLog("error in prepareConfig: invalid userJars in config!");
            }

            // Each missing required entry from here on logs and returns normally, skipping the
            // remaining fields and the final dump.
            String ibj = YamlHelper.getString(conf, "userBootJar");
            if (ibj == null) {
                AgentEntryPoint.initialLog("error in prepareConfig: no userBootJar in the config");
                return;
            }
            // The boot jar path is the absolute libDir joined with the configured file name by
            // "/".
            userBootJarFilename = new File(Config.libDir).getAbsolutePath().concat("/").concat(ibj);

            userMainClassname = YamlHelper.getString(conf, "userMainClassname");
            if (userMainClassname == null) {
                AgentEntryPoint.initialLog("error in prepareConfig: no userMainClassname in config");
                return;
            }
            userMainClassnameCL = SujiUtil.toClassName(userMainClassname);
            // Wraps the internal name in "L" and ";" to form a JVM type descriptor for the main
            // class.
            userMainDesc = "L" + SujiUtil.toInternalName(userMainClassname) + ";";

            // The null check tests the converted value, so it depends on toClassName passing a
            // missing entry through as null.
            userMainImplClassnameCL = SujiUtil.toClassName(YamlHelper.getString(conf, "userMainImplClassname"));
            if (userMainImplClassnameCL == null) {
                AgentEntryPoint.initialLog("error in prepareConfig: no userMainImplClassname in config");
                return;
            }
            // getFields returns only public fields, including inherited ones, and the static check
            // keeps class-level settings. Each field without a Property annotation, or with true,
            // is logged with its toString value.
            Field[] fields = Config.class.getFields();
            for (Field field : fields) {
                int modifiers = field.getModifiers();
                if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                    Property prop = field.getAnnotation(Property.class);
                    if (prop == null || prop.value() == true) {
                        try {
                            Object value = field.get(null);
                            AgentEntryPoint.initialLog("[Conf] %s = %s", field.getName(), (value != null) ? value.toString() : null);
                        } catch (IllegalArgumentException | IllegalAccessException e1) {
                            // ignore
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure inside the block, such as a ClassCastException from YamlHelper, surfaces
            // as one wrapped exception with the original as its cause.
            throw new Exception("config init error", e);
        }
    }

}
