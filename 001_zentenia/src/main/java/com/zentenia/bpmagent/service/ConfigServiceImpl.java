/*
 * Applies agent configuration messages from the server: user-defined method profiling, YAML config
 * updates, agent deletion and application-group configuration, each registered with the factory in
 * the constructor. For a profiling request, each method text is parsed into a name and JVM
 * descriptor, turned into Rules grouped by class, and compared with the methods that class
 * currently has traced. A class is retransformed only when some rule differs from its current
 * tracing or a method that is not yet traced gains a rule. Profiling and config requests get back
 * a GPB.Message builder carrying the request id; the other cases return null.
 */
package com.zentenia.bpmagent.service;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.bpmagent.UserDefinedProfilingProperty;
import com.zentenia.bpmagent.ag.AppGroupHelper;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.java.util.HashMap;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.Rule;
import com.zentenia.suji.SujiMain;
import com.zentenia.suji.SujiUtil;
import com.zentenia.suji.YamlHelper;
import com.zentenia.suji.clazz.ClassInfo;
import com.zentenia.suji.clazz.MethodInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ConfigServiceImpl extends Service {
    public ConfigServiceImpl(ServiceFactory factory) {
        super(factory);
        factory.regService(GPB.Message.MsgCase.REQ_SET_USER_PROFILING, this);
        factory.regService(GPB.Message.MsgCase.REQ_SET_CONFIG, this);
        factory.regService(GPB.Message.MsgCase.REQ_AGENT_DELETED, this);
        factory.regService(GPB.Message.MsgCase.AGC, this);
    }

    private Logger logger = (Logger) BpmBase.instance.getLogger();


    /**
     * Collects rules per class first, then retransforms class by class. Any exception in either
     * phase yields ok=false, and the temporary rules are cleared in every case.
     */
    private GPB.ResOk.Builder setUserProfiling(GPB.UserProfilingMethod[] profilingList) {
        try {
            if (profilingList != null) {
                HashMap<String, HashMap<String, Rule>> tmpRules = new HashMap<>();
                GPB.UserProfilingMethod profInfo;
                for (int i = 0; i < profilingList.length; i++) {
                    profInfo = profilingList[i];

                    // The internal form is tried first, e.g. "run(a,b)c". parseInternal returns
                    // null when the text ends with ')', which is how a human-readable form such as
                    // "void run(int)" gets passed to the second parser.
                    String[] method = parseInternal(profInfo.getMethodName());
                    if (method == null) {
                        // methodName is not an internal description
                        method = parseHumanReadable(profInfo.getMethodName());
                    }

                    String className = profInfo.getClassName();
                    UserDefinedProfilingProperty userDefProp = null;
                    // The key joins name and descriptor. The retransform loop below looks rules up
                    // by SujiUtil.getInternalSignature, so a rule is matched only when both
                    // produce the same string.
                    String signature = (method[0] + method[1]);

                    // update profile_rules
                    HashMap<String, Rule> classRules = tmpRules.get(className);
                    if (classRules == null) {
                        classRules = new HashMap<>();
                        tmpRules.put(className, classRules);
                    }

                    // A method with profiling, transaction start and stack trace all false still
                    // gets a rule, built by the shorter create overload, so its current tracing is
                    // compared against that rule below.
                    if (profInfo.getProfiling() || profInfo.getCanStartTransaction() || profInfo.getStackTrace()) {
                        userDefProp = UserDefinedProfilingProperty.create(logger, className, method[0], method[1],
                                profInfo.getProfiling(), profInfo.getCanStartTransaction(), profInfo.getStackTrace(),
                                true,true);
                    } else {
                        userDefProp = UserDefinedProfilingProperty.create(logger, className, method[0], method[1]);
                    }

                    // Entries for the same class and signature overwrite each other, so the last
                    // one in the request wins.
                    classRules.put(signature, userDefProp.rule);
                }

                // retransform
                Iterator<Map.Entry<String, HashMap<String, Rule>>> rulesItor = tmpRules.entrySet().iterator();
                while (rulesItor.hasNext()) {
                    Map.Entry<String, HashMap<String, Rule>> entry = rulesItor.next();
                    String className = entry.getKey();
                    HashMap<String, Rule> classRules = entry.getValue();

                    // get class information
                    ClassInfo classInfo = SujiMain.instance.getClassInfo(className);

                    // Only methods declared by the class itself are examined, and native, abstract
                    // and interface-flagged ones are skipped.
                    Method[] methods = classInfo.getDeclaredMethods();
                    boolean needReTransform = false;
                    if (methods != null) {
                        for (Method method : methods) {
                            int modifier = method.getModifiers();
                            if (Modifier.isNative(modifier) || Modifier.isAbstract(modifier) || Modifier.isInterface(modifier))
                                continue;

                            String signature = SujiUtil.getInternalSignature(method);
                            Rule rule = classRules.get(signature);
                            MethodInfo preTraceMethod = classInfo.getTracedMethod(signature);
                            if (rule != null) {
                                if (preTraceMethod != null) {
                                    // Transform option 2 is compared with rule.profiling and
                                    // option 1 with rule.stackTrace; a mismatch in either means
                                    // the current instrumentation differs from the request.
                                    if (rule.profiling != preTraceMethod.isTransformOption((byte) 2)
                                            || rule.stackTrace != preTraceMethod.isTransformOption((byte) 1)) {
                                        // if the property of traced method is different
                                        // between rule,
                                        // need retransform
                                        needReTransform = true;
                                    } else {
                                        // traced method -> checkTrace
                                        if (rule.stackTrace && preTraceMethod.isTransformOption((byte) 1)) {
                                            // When nothing differs and stack tracing stays on, the
                                            // traced method is marked with setCheckTrace(true)
                                            // without a retransform.
                                            preTraceMethod.setCheckTrace(true);
                                        }
                                    }
                                } else {
                                    // A rule for a method that is not yet traced always forces a
                                    // retransform.
                                    needReTransform = true;
                                }
                            } else {
                                // Methods without a new rule still get one, because the whole rule
                                // set of the class is installed together. An already traced method
                                // keeps its current options, passing 2, 4 and 1 as profiling,
                                // transaction start and stack trace; an untraced method gets a
                                // non-profiling rule.
                                if (preTraceMethod != null) {
                                    // store pre traced method rule
                                    UserDefinedProfilingProperty preTraceRule = UserDefinedProfilingProperty.create(logger, className,
                                            preTraceMethod.name, preTraceMethod.desc,
                                            preTraceMethod.isTransformOption((byte) 2),
                                            preTraceMethod.isTransformOption((byte) 4),
                                            preTraceMethod.isTransformOption((byte) 1), true, true);
                                    classRules.put(signature, preTraceRule.rule);
                                } else {
                                    // create notProfiling rule
                                    UserDefinedProfilingProperty preNoTraceRule = UserDefinedProfilingProperty.create(logger, className, method.getName(),
                                            SujiUtil.getDescriptor(method));
                                    classRules.put(signature, preNoTraceRule.rule);
                                }
                            }
                        }
                    }

                    // For example, a class whose requested rules all match its traced methods is
                    // left alone. One newly traced method instead installs every collected rule
                    // for that class as temporary rules and retransforms it.
                    if (needReTransform) {
                        SujiMain.instance.addTemporaryRules(SujiUtil.toInternalName(className),
                                classRules.values().toArray(new Rule[classRules.size()]));
                        logger.info("[BPM][retransform] on retransform. type: dynamic, class: {}", SujiUtil.toInternalName(className));
                        SujiMain.instance.retransform(className);
                    }
                }
            }

            return GPB.ResOk.newBuilder().setOk(true);
        } catch (Exception e) {
            return GPB.ResOk.newBuilder().setOk(false);
        } finally {
        	// clear temporary rules
            SujiMain.instance.clearTemporaryRules();
        }
    }

    /**
     * Parses "returnType name(args)" into a name and a descriptor, converting each type with
     * toInternalName before toDescriptor. For "void run(int)", gbIdx is 4 and argBegin is 8,
     * giving the name "run", the argument "int" and the return type "void". Returns null unless
     * ')' is the last character.
     */
    private String[] parseHumanReadable(String signature) {
        String[] rtn = new String[2];
        signature = signature.trim();
        int gbIdx = signature.indexOf(" ");
        int argBegin = signature.indexOf("(");
        int argEnd = signature.indexOf(")");

        if (argEnd != (signature.length() - 1)) {
            return null;
        }

        // get method name
        rtn[0] = signature.substring(gbIdx + 1, argBegin).trim();

        // get method description
        // 1. get argument
        StringBuilder desc = new StringBuilder();
        desc.append("(");
        // Arguments are split on commas, so an empty list "()" adds nothing between the
        // parentheses.
        for (StringTokenizer argToken = new StringTokenizer(signature.substring(argBegin + 1,
                argEnd), ","); argToken.hasMoreTokens();) {
            desc.append(SujiUtil.toDescriptor(SujiUtil.toInternalName(argToken.nextToken().trim())));
        }
        desc.append(")");

        // 2. get return type
        desc.append(SujiUtil.toDescriptor(SujiUtil.toInternalName(signature.substring(0, gbIdx))));

        rtn[1] = desc.toString();
        return rtn;
    }

    /**
     * Parses "name(args)ret", where the argument and return types are already in the form
     * toDescriptor takes. For "run(a,b)c", the name is "run", and "a", "b" and the return "c" each
     * go through toDescriptor.
     */
    private String[] parseInternal(String signature) {
        String[] rtn = new String[2];
        signature = signature.trim();
        int argBegin = signature.indexOf("(");
        int argEnd = signature.indexOf(")");

        if (argEnd == (signature.length() - 1)) {
            return null;
        }

        // get method name
        rtn[0] = signature.substring(0, argBegin);

        // get method description
        // 1. get argument
        StringBuilder desc = new StringBuilder();
        desc.append("(");
        for (StringTokenizer argToken = new StringTokenizer(signature.substring(argBegin + 1,
                argEnd), ","); argToken.hasMoreTokens();) {
            desc.append(SujiUtil.toDescriptor(argToken.nextToken().trim()));
        }
        desc.append(")");

        // 2. get return type
        desc.append(SujiUtil.toDescriptor(signature.substring(argEnd + 1)));

        rtn[1] = desc.toString();
        return rtn;
    }

    /**
     * YAML text that produced no map is reported as ok=false; otherwise the result of
     * AgentConfig.update is reported.
     */
    private GPB.ResOk.Builder updateAgentConfig(Map<String, Object> updateCfgMap) {
        GPB.ResOk.Builder resOk = GPB.ResOk.newBuilder();
        if (updateCfgMap == null) {
            logger.error("No config to update.");
            resOk.setOk(false);
        } else {
            resOk.setOk(AgentConfig.update(updateCfgMap));
        }
        return resOk;
    }

    private void updateAppGroup(GPB.AppGroupConfig appGroupConfig) {
        AppGroupHelper.init(logger, appGroupConfig);
    }

    /**
     * Stops the agent by setting agentStatus to 0 through the same AgentConfig.update path that
     * config requests use.
     */
    private boolean stopAgent() {
        HashMap<String, Object> updateCfgMap = new HashMap<>();
        updateCfgMap.put("agentStatus", 0);
        return AgentConfig.update(updateCfgMap);
    }

    @Override
    public Object service(Object... args) {
        GPB.Message msg;

        if (args == null || args.length < 1) {
            return null;
        }

        // check argument
        try {
            msg = (GPB.Message) args[0];
        } catch (ClassCastException ce) {
            // An argument that is not a GPB.Message is logged and ignored with a null result.
            LogUtil.shouldNotHappen(logger, "Invalid argument. is not GPB message. {}", args[0].getClass().getName());
            return null;
        }

        // check message case
        switch (msg.getMsgCase()) {
            case REQ_SET_USER_PROFILING: {
                GPB.ReqSetUserProfiling setUserProf = msg.getReqSetUserProfiling();
                // The repeated profiling entries are copied into an array for setUserProfiling.
                GPB.UserProfilingMethod[] profMethod = new GPB.UserProfilingMethod[setUserProf.getProfilingMethodCount()];
                setUserProf.getProfilingMethodList().toArray(profMethod);
                // Returns a Message builder, not a built message, with the request id echoed into
                // the response.
                return GPB.Message.newBuilder().setResSetUserProfiling(
                        setUserProfiling(profMethod).setReqId(setUserProf.getReqId()));
            }
            case REQ_SET_CONFIG: {
                GPB.ReqSetConfig setConfig = msg.getReqSetConfig();
                Map<String, Object> updateCfgMap = YamlHelper.getYaml(logger, setConfig.getConfigYaml());
                GPB.ResOk.Builder resOk = updateAgentConfig(updateCfgMap);
                return GPB.Message.newBuilder().setResSetConfig(resOk.setReqId(setConfig.getReqId()));
            }
            case REQ_AGENT_DELETED: {
                // Deletion is logged at error level and gets no reply.
                logger.error("Agent has been deleted. {}", msg.getMsgCase());
                if (!stopAgent()) {
                    logger.error("failed to stop agent");
				}
                return null;
            }
            case AGC: {
                GPB.AppGroupConfig appGroupConf = msg.getAgc();
                updateAppGroup(appGroupConf);
                return null;
            }
            default: {
                logger.info("invalid message type. ignored. {}", msg.getMsgCase());
                return null;
            }
        }
    }
}
