/*
 * Builds small bytecode snippets from nested list descriptions, checks their operand-stack effect,
 * and then emits them through an InjectorMVBase. A description is a list whose first element is
 * either a keyword such as INVOKE, LOAD, STORE, CAST or an if-keyword, or is itself a description,
 * in which case the list is a sequence. create dispatches on the keyword and builds sub-commands
 * recursively, logging and returning null on any malformed part. Each Command works in two phases:
 * check simulates its effect on a StackKeeper, validating types and raising the recorded maximum
 * depth, and inject writes the matching instructions. For BOX, check must run before inject on the
 * same instance, because the type that inject boxes is recorded during check.
 */
package com.zentenia.suji;

import static com.zentenia.suji.LogUtil.shouldNotHappen;
import static com.zentenia.suji.SujiUtil.getInt;
import static com.zentenia.suji.SujiUtil.getString;
import static com.zentenia.suji.SujiUtil.getType;
import static com.zentenia.suji.SujiUtil.objShortInfo;
import static org.objectweb.asm.Opcodes.*;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.LinkedList;
import com.zentenia.suji.inject.Field;

import java.util.List;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Common shape of every snippet: check and inject must describe the same stack effect. hasReturn
 * reports whether the snippet ends by leaving the method, which lets an enclosing if skip its GOTO
 * after the else branch.
 */
abstract class Command {
    
    /**
     * Simulated operand stack used by check. The top is at index 0, stackSize counts JVM slots
     * (long and double take two), and maxStackSize is a high-water mark that pop never lowers.
     */
    public static class StackKeeper {
        
        public StackKeeper() {
            stack = new LinkedList<Type>();
        }
        
        /**
         * Gives each branch of an if its own stack to simulate on. The type list is a new list, so
         * pushes and pops on the clone leave this stack untouched, while the Type objects
         * themselves are shared.
         */
        public StackKeeper getClone() {
            StackKeeper result = new StackKeeper();
            result.stack.addAll(this.stack);
            result.stackSize = this.stackSize;
            result.maxStackSize = this.maxStackSize;
            return result;
        }

        /**
         * Adds at the front and counts slots. For example, pushing an int and then a long takes
         * stackSize from 0 to 1 to 3, and maxStackSize becomes 3.
         */
        public void push(Type t) {
            stack.add(0, t);
            int ts = t.getSize();
            stackSize += ts;
            if (stackSize > maxStackSize) {
                maxStackSize = stackSize;
            }
        }

        /**
         * On an empty stack this returns null instead of throwing, and callers treat null as a
         * stack underflow. Only stackSize drops; maxStackSize keeps its peak.
         */
        public Type pop() {
            if (stack.size() > 0) {
                Type t = stack.remove(0);
                int ts = t.getSize();
                stackSize -= ts;
                return t;
            } else {
                return null;
            }
        }

        /**
         * Returns the top type without removing it, or null when the stack is empty.
         */
        public Type peek() {
            if (stack.size() > 0) {
                return stack.get(0);
            } else {
                return null;
            }
        }
        
        List<Type> stack;
        int stackSize = 0;
        int maxStackSize = 0;
    }
    
    /**
     * Entry point for a top-level description. With LoadOrStore.None, o must be a List; a bare
     * String or constant is rejected here because there is no load or store context to wrap it in.
     */
    public static Command get(Logger logger, 
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, Object o) {
        return create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.None, o);
    }

    /**
     * Implementations update sk to the stack state after the command and return false, usually
     * after logging, on underflow, a type mismatch or a wrong slot count.
     */
    public abstract boolean check(Logger logger,
            Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk);
    public abstract boolean inject(InjectorMVBase ijmv);
    public boolean hasReturn() {
        return false;
    }
    
    /**
     * Does nothing in either phase. It is entry 0 of popCmd, used for void results, and the
     * receiver loader for static invocations.
     */
    private static Command cmdNoCmd = new Command() {
        @Override
        public boolean check(Logger logger,
                Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
            return true;
        }
        @Override
        public boolean inject(InjectorMVBase ijmv) {
            return true;
        }
    };
    
    /**
     * Emits a single NOP with no stack effect. It is the default else branch of the if commands.
     */
    private static Command cmdNop = new Command() {
        @Override
        public boolean check(Logger logger,
                Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
            return true;
        }
        @Override
        public boolean inject(InjectorMVBase ijmv) {
            ijmv.visitInsn(Opcodes.NOP);
            return true;
        }
    };
        
    /**
     * Shared argument-loader array for invocations whose args list is null.
     */
    private static Command[] cmdEmptyArray = new Command[0];
    /**
     * Discards an unused one-slot result. check refuses a two-slot type, because POP would split a
     * long or double.
     */
    private static Command cmdPop = new Command() {
        @Override
        public boolean check(Logger logger,
                Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
            Type t = sk.pop();
            if (t == null) {
                logger.error("stack empty, at POP");
                return false;
            }
            if (getTypeSize(t) != 1) {
                logger.error("cannot POP. size != 1.");
                return false;
            }
            return true;
        }
        @Override
        public boolean inject(InjectorMVBase ijmv) {
            ijmv.visitInsn(Opcodes.POP);
            return true;
        }
    };
    /**
     * Discards an unused long or double result. A one-slot type on top is refused, because POP2
     * would then remove two values.
     */
    private static Command cmdPop2 = new Command() {
        @Override
        public boolean check(Logger logger,
                Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
            Type t = sk.pop();
            if (t == null) {
                logger.error("stack empty, at POP2");
                return false;
            }
            if (getTypeSize(t) != 2) {
                logger.error("cannot POP2. size != 2.");
                return false;
            }
            return true;
        }
        @Override
        public boolean inject(InjectorMVBase ijmv) {
            ijmv.visitInsn(Opcodes.POP2);
            return true;
        }
    };
    private static Command[] popCmd = {cmdNoCmd, cmdPop, cmdPop2};
    
    /**
     * Context for wrapping a non-list value. Load turns a String into a LOAD of that name and any
     * other value into CONST, Store turns the value into STORE, and None rejects it.
     */
    private static enum LoadOrStore {
        None,
        Load,
        Store,
    }
    
    /**
     * Parses one description recursively. Both the load and store contexts reach create, so
     * argument slots, receivers and conditions may be written as shorthand instead of full lists.
     */
    private static Command create(Logger logger, 
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, 
                LoadOrStore los, Object o) {
        String cmdString = null;
        List<?> params;
        // In a Load context, "x" becomes ["LOAD", "x"], 5 becomes ["CONST", 5], and null becomes
        // ["CONST", null], which later emits ACONST_NULL.
        if (o instanceof List) {
            params = (List<?>) o;
        } else {
            if (LoadOrStore.Load == los) {
                if (o instanceof String) {
                    cmdString = "LOAD";
                } else {
                    cmdString = "CONST";
                }
            } else if (LoadOrStore.Store == los) {
                cmdString = "STORE";
            } else {
                logger.error("cannot create command. invalid params type. params: {}", objShortInfo(o));
                return null;
            }
            ArrayList<Object> p = new ArrayList<Object>();
            p.add(cmdString);
            p.add(o);
            params = p;
        }
        int l = params.size();
        // An empty list has no keyword and no elements to combine, so it is refused.
        if (l < 1) {
            logger.error("cannot create command. params.size() >= 1");
            return null;
        }
        {
            Object o0 = params.get(0);
            // A list that starts with a non-String is a sequence, for example [["CONST", 1],
            // ["STORE", "x"]]. Each element is built with None, so every element must itself be a
            // list.
            if (!(o0 instanceof String)) {
                // combined command
                Command[] cmds = new Command[params.size()];
                for (int i = 0; i < params.size(); i++) {
                    cmds[i] = create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.None, params.get(i));
                    if (cmds[i] == null) {
                        logger.error("cannot combine command's. falied to create i-th Command. i: {}", i);
                        return null;
                    }
                }
                return combine(logger, r, atExit, atExceptionExit, cmds);
            }
            // The keyword picks the builder, and each builder checks its own parameter count.
            // Keywords not listed here are looked up in Consts.intIFs1, which supplies the jump
            // opcode for an int condition.
            String kw = (String) o0;
            if ("INVOKE".equals(kw)) {
                return createInvoke(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("LOAD".equals(kw)) {
                return createLoad(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("CONST".equals(kw)) {
                return createLoadConst(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("STORE".equals(kw)) {
                return createStore(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("CAST".equals(kw)) {
                return createCast(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("INSTANCEOF".equals(kw)) {
                return createInstanceOf(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("BOX".equals(kw)) {
                return createBox(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("GETARGS".equals(kw)) {
                return createGetArgs(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("GETARG".equals(kw)) {
                return createGetArg(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("GETRETURN".equals(kw)) {
                return createGetReturn(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("CLASSNAME".equals(kw)) {
                return createClassName(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("METHODNAME".equals(kw)) {
                return createMethodName(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("METHODFULLNAME".equals(kw)) {
                return createMethodFullName(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("IFNULL".equals(kw) || "IFNONNULL".equals(kw)) {
                return createAIf1(logger, r, atInitEntry, atExit, atExceptionExit, kw, params);
            } else if (Consts.intIFs1.containsKey(kw)) {
                return createIIf1(logger, r, atInitEntry, atExit, atExceptionExit, Consts.intIFs1.get(kw), kw, params);
            } else if ("RETURN".equals(kw)) {
                return createReturn(logger, r, atInitEntry, atExit, atExceptionExit, params);
            } else if ("NOP".equals(kw)) {
                // The shared NOP instance is returned without a size check, so any further
                // elements after "NOP" are ignored.
                return cmdNop;
            }
        
            logger.error("cannot create command. invalid keyword: {}", kw);
            return null;
        }
    }

    /**
     * Runs the parts in order against the same StackKeeper, so each part sees the stack the
     * previous one left, and it stops at the first failure. Injection emits the parts in the same
     * order.
     */
    private static Command combine(Logger logger,
            final Rule r, final boolean atExit, final boolean atExceptionExit, final Command... c) {
        return new Command() {
            @Override
            public boolean check(Logger logger,
                    Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk)  {
                for (int i = 0; i < c.length; i++) {
                    if (!c[i].check(logger, r, atExit, atExceptionExit, sk)) {
                        logger.error("check failed for combine. i: {}", i);
                        return false;
                    }
                }
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                for (int i = 0; i < c.length; i++) {
                    if (!c[i].inject(ijmv)) {
                        logger.error("cannot inject combined Command's. i: {}", i);
                        return false;
                    }
                }
                return true;
            }

            @Override
            public boolean hasReturn() {
                if (c.length == 0) {
                    return false;
                } else {
                    return c[c.length - 1].hasReturn();
                }
            }
        };
    }
    
    /**
     * Descriptor type of the user main class, pushed by cmdLoadUserMain. Receiver checks in INVOKE
     * compare against it for exact equality.
     */
    private static Type userMainClassType = Type.getType(Config.userMainDesc);
    
    /**
     * Loads the user main object from the static field "instance" of the user main class. check
     * pushes the same type that the GETSTATIC produces.
     */
    private static Command cmdLoadUserMain = new Command() {
        @Override
        public boolean check(Logger logger,
                Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
            sk.push(userMainClassType);
            return true;
        }

        @Override
        public boolean inject(InjectorMVBase ijmv) {
            ijmv.visitFieldInsn(Opcodes.GETSTATIC, Config.userMainClassname, "instance", Config.userMainDesc);
            return true;
        }
    };
    
    /*
     * ["INVOKE", <methodName>, <cmdAfterInvoke>, <args>]
     *     (method of the user main class)
     * ["INVOKE", <methodName>, <classDesc>, <methodDesc>, <cmdAfterInvoke>, <args>]
     *     (static method)
     * ["INVOKE", <methodName>, <classDesc>, <methodDesc>, <cmdAfterInvoke>, <args>,
     *                <cmdLoadObj>, <isInterface>]
     */
    private static Command createInvoke(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        // Accepted lengths are 4 (a method of the user main object), 6 (a static method) and 8 (an
        // instance method with an explicit receiver loader and an interface flag).
        String cmdString = "INVOKE";
        int l = params.size();
        if (l != 4 && l != 6 && l != 8) {
            // The method name, when present and a String, is only used to make the error message
            // more useful.
            String methodNameDebug = "<unknown>";
            if (l >= 2) {
                Object oo = params.get(1);
                if (oo instanceof String) {
                    methodNameDebug = (String) oo;
                }
            }
            logger.error("cannot create {} command. invalid params size(): {}. method: {}",
                    cmdString, l, methodNameDebug);
            return null;
        }

        String methodName = getString(params, 1);
        if (methodName == null) {
            logger.error("cannot create {} command. params1 must be String: {}", cmdString, objShortInfo(params.get(1)));
            return null;
        }
        Type classType;
        Type methodType;
        Command cmdLoadObj;
        Object afterInvokeParam;
        List<?> args;
        // Four elements: the class is the user main class and the descriptor comes from
        // SujiMain.instance.getMethodDesc; a null type is reported as no such method. The receiver
        // is always cmdLoadUserMain.
        if (l == 4) {
            // user method
            classType = userMainClassType;
            methodType = getType(SujiMain.instance.getMethodDesc(methodName));
            if (methodType == null) {
                logger.error("cannot create {} command. no such method in user main class: {}", cmdString, methodName);
                return null;
            }
            cmdLoadObj = cmdLoadUserMain;
            
            // A null after-invoke parameter means the return value is discarded; otherwise it
            // names where to store the value.
            afterInvokeParam = params.get(2);
            {
                // A null args entry stands for no arguments and is checked against the descriptor
                // like an empty list.
                Object oo = params.get(3);
                if (oo == null) {
                    args = null;
                } else if (oo instanceof List) {
                    args = (List<?>) oo;
                } else {
                    logger.error("cannot create {} command. params3 must be List<?>. {}",
                            cmdString, objShortInfo(oo));
                    return null;
                }
            }
        } else {
            // other method than user method
            String s = getString(params, 2);
            classType = getType(s);
            if (classType == null || classType.getSort() != Type.OBJECT) {
                logger.error("cannot create {} command. invalid class desc. {}", cmdString, s);
                return null;
            }
            s = getString(params, 3);
            methodType = getType(s);
            if (methodType == null || methodType.getSort() != Type.METHOD) {
                logger.error("cannot create {} command. invalid method desc. {}", cmdString, s);
                return null;
            }
            
            // A static call has no receiver. With 8 elements, the receiver description at index 6
            // is built in the Load context, so a plain name loads that variable.
            if (l == 6) {
                cmdLoadObj = cmdNoCmd;
            } else {
                cmdLoadObj = create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.Load, params.get(6));
                if (cmdLoadObj == null) {
                    logger.error("cannot create {} command. creating cmdLoadObj failed. param: {}. method: {}",
                            cmdString, params.get(6),  methodName);
                    return null;
                }
            }
            
            afterInvokeParam = params.get(4);
            
            {
                Object oo = params.get(5);
                if (oo == null) {
                    args = null;
                } else if (oo instanceof List) {
                    args = (List<?>) oo;
                } else {
                    logger.error("cannot create {} command. params.get(5) must be List<?>. {} method: {}",
                            cmdString, objShortInfo(oo), methodName);
                    return null;
                }
            }
        }
        
        // The number of arguments must match the descriptor. For example, "(ILjava/lang/String;)V"
        // needs an args list of exactly two descriptions.
        Type[] argTypes = methodType.getArgumentTypes();
        final int argSize = args == null ? 0 : args.size();
        if (argTypes.length != argSize) {
            logger.error("cannot create {} command. arg size mismatch. {} {} method: {}",
                    cmdString, argTypes.length, argSize, methodName);
            return null;
        }
        
        // Only the six-element form is static; both the 4- and 8-element forms load a receiver
        // first.
        final boolean isStatic = l == 6;
        
        final Type returnType = methodType.getReturnType();
        Command cmdAfterInvoke;
        // With no after-invoke command, the result is popped by size, so a J return gets POP2. A
        // store target for a void method is refused because nothing would be left to store.
        if (afterInvokeParam == null) {
            cmdAfterInvoke = popCmd[getTypeSize(returnType)];
        } else {
            if (returnType.equals(Type.VOID_TYPE)) {
                logger.error("cannot create {} command. cmdAfterInvoke must be null for void. {}, method: {}",
                        cmdString, afterInvokeParam, methodName);
                return null;
            }
            // Built in the Store context, so a plain name such as "x" becomes ["STORE", "x"].
            cmdAfterInvoke = create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.Store, afterInvokeParam);
            if (cmdAfterInvoke == null) {
                logger.error("cannot create {} command. cannot create cmdAfterInvoke. {},  method: {}",
                        cmdString, afterInvokeParam, methodName);
                return null;
            }
        }
        
        final Command cmdLoadArgs[];
        if (args == null) {
            cmdLoadArgs = cmdEmptyArray;
        } else {
            cmdLoadArgs = new Command[args.size()];
            for (int i = 0; i < cmdLoadArgs.length; i++) {
                // Each argument is built in the Load context, so names load variables and other
                // values become constants.
                Command c = create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.Load, args.get(i));
                if (c == null) {
                    logger.error("cannot create {} command. creating cmdLoadArg failed at: {}, param: {}, methodName: {}",
                            cmdString, i, args.get(i),  methodName);
                    return null;
                }
                cmdLoadArgs[i] = c;
            }
        }

        final int opcode;
        final boolean isInterface;
        // The interface flag only matters in the 8-element form, where it selects INVOKEINTERFACE
        // over INVOKEVIRTUAL and is passed on to visitMethodInsn. The 4-element form calls
        // virtually on the user main object.
        if (l == 8) {
            Object oo = params.get(7);
            if (!(oo instanceof Boolean)) {
                logger.error("cannot create {} command. params.get(7) must be Boolean. {}, methodName: {}",
                        cmdString, objShortInfo(oo), methodName);
                return null;
            }
            isInterface = (boolean) ((Boolean)oo);
            if (isInterface) {
                opcode = INVOKEINTERFACE;
            } else {
                opcode = INVOKEVIRTUAL;
            }
        } else if (l == 6) {
            opcode = INVOKESTATIC;
            isInterface = false;
        } else {
            opcode = INVOKEVIRTUAL;
            isInterface = false;
        }
        
        return new Command() {
            @Override
            public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                // The receiver loader must add exactly one slot, and the type on top must equal
                // classType exactly. A subtype is refused here, because typeEquals does not
                // consult canStore.
                if (!isStatic) {
                    final int prevSS = sk.stackSize;
                    if (!cmdLoadObj.check(logger, r, atExit, atExceptionExit, sk)) {
                        logger.error("cmdLoadObj.check() failed, at {}", cmdString);
                        return false;
                    }
                    if (sk.stackSize - prevSS != 1) {
                        logger.error("for invoke's cmdLoadObj, " 
                                + "delta stack size != 1. {} {}, , at {}",
                                sk.stackSize, prevSS, cmdString);
                        return false;
                    }
                    Type t = sk.peek();
                    if (t == null) {
                        shouldNotHappen(logger, "after cmdLoadObj");
                        return false;
                    }
                    if (!typeEquals(classType, t)) {
                        logger.error("classType not loaded onto stack. classType: {}, on stack: {}. at {}",
                                classType, t, cmdString);
                        return false;
                    }
                }
                
                // Each argument must add exactly its descriptor's slot count, for example 2 for a
                // long, and the type on top must pass canStore against the parameter type.
                for (int i = 0; i < cmdLoadArgs.length; i++) {
                    final int prevSS = sk.stackSize;
                    if (!cmdLoadArgs[i].check(logger, r, atExit, atExceptionExit, sk)) {
                        logger.error("cmdLoadArgs[{}].check() failed, at {}", i, cmdString);
                        return false;
                    }
                    if (sk.stackSize - prevSS != argTypes[i].getSize()) {
                        logger.error("for invoke's cmdLoadArgs[{}], " 
                                + "delta stack size != arg type size. {} {} {}, at {}",
                                i, sk.stackSize, prevSS, argTypes[i].getSize(), cmdString);
                        return false;
                    }
                    Type t = sk.peek();
                    // XXX when argTypes[i].getSort() == Type.ARRAY
                    if (!canStore(t, argTypes[i])) {
                        logger.error("arg type mismatch. i: {}, need: {}, on stack: {}, at {}",
                                i, argTypes[i], t, cmdString);
                        return false;
                    }
                }
                
                // Pops the arguments and then the receiver, mirroring what the invoke instruction
                // consumes. Their types were already verified as they were pushed.
                for (int i = 0; i < cmdLoadArgs.length; i++) {
                    sk.pop();
                }
                
                if (!isStatic) {
                    sk.pop();
                }
                
                // The return value is pushed, and the after-invoke command must remove exactly
                // that many slots. For example, an int result gives +1 and must be followed by -1,
                // a long result by -2. For void, nothing is pushed and cmdAfterInvoke is cmdNoCmd.
                if (!returnType.equals(Type.VOID_TYPE)) {
                    sk.push(returnType);
                    final int prevSS = sk.stackSize;
                    if (!cmdAfterInvoke.check(logger, r, atExit, atExceptionExit, sk)) {
                        logger.error("cmdAfterInvoke.check() failed, at {}", cmdString);
                        return false;
                    }
                    if (sk.stackSize - prevSS != -returnType.getSize()) {
                        logger.error("for invoke's cmdAfterInvoke, " 
                                + "delta stack size != -returnType.getSize(). {} {} {}, at {}",
                                sk.stackSize, prevSS, -returnType.getSize(), cmdString);
                        return false;
                    }
                }
                
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                // Emission order matches check: receiver, arguments left to right, the call, then
                // the store or pop of the result.
                if (!isStatic && !cmdLoadObj.inject(ijmv)) {
                    return false;
                }
                for (int i = 0; i < cmdLoadArgs.length; i++) {
                    if (!cmdLoadArgs[i].inject(ijmv)) {
                        return false;
                    }
                }
                ijmv.visitMethodInsn(opcode, classType.getInternalName(), methodName, methodType.getDescriptor(), isInterface);
                if (!cmdAfterInvoke.inject(ijmv)) {
                    return false;
                }
                return true;
            }
            
        };
    }
    
    private static Command createLoad(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        // Form ["LOAD", <varName>], with exactly two elements.
        String cmdString = "LOAD";
        int l = params.size();
        if (l != 2) {
            logger.error("cannot create {} command. params.size() != 2: {}", cmdString, l);
            return null;
        }
        
        String varName = getString(params, 1);
        if (varName == null) {
            logger.error("cannot create {} command. params1 must be String: {}", cmdString, objShortInfo(params.get(1)));
            return null;
        }
        // The lookup receives the exit flags, so availability of a name can differ between entry,
        // exit and exception exit. A null result fails creation.
        final Variable v = r.getVariable(atExit, atExceptionExit, varName);
        if (v == null) {
            logger.error("cannot create {} command. invalid variable: {}, atExit: {}, atExceptionExit: {}",
                    cmdString, varName, atExit, atExceptionExit);
            return null;
        }
            
        final int opcode;
        if (v.type == null) {
            opcode = ALOAD; // XXX should not happen
        } else {
            // VOID and METHOD sorts cannot live in a variable. boolean, byte, char, short and int
            // all fall to ILOAD because the JVM keeps them as int on the stack.
            int s = v.type.getSort();
            if (s == Type.VOID || s == Type.METHOD) {
                shouldNotHappen(logger, "type: {}", v.type);
                return null;
            }
            if (s == Type.FLOAT) {
                opcode = FLOAD;
            } else if (s == Type.DOUBLE) {
                opcode = DLOAD;
            } else if (s == Type.LONG) {
                opcode = LLOAD;
            } else if (s == Type.OBJECT || s == Type.ARRAY) {
                opcode = ALOAD;
            } else {
                opcode = ILOAD;
            }
        }
        
        return new Command() {
            @Override
            public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                // A variable of unknown type passes creation but is refused at check, since its
                // stack effect cannot be simulated.
                if (v.type == null) {
                    logger.error("cannot load unknown type, at {}", cmdString);
                    return false;
                }
                sk.push(v.type);
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.orgVisitVarInsn(opcode, v.varType, v.index);
                return true;
            }
        };
    }
    
    private static Command createLoadConst(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        // Form ["CONST", <value>]. Supported values are Boolean, Integer, Long, String and null;
        // anything else, for example a Double, fails creation.
        String cmdString = "CONST";
        int l = params.size();
        if (l != 2) {
            logger.error("cannot create {} command. params.size() != 2: {}", cmdString, l);
            return null;
        }
        Object param = params.get(1);
        Type typ;
        if (param instanceof Boolean
                || param instanceof Integer
                || param instanceof Long
                ) {
            // A Boolean is typed as BOOLEAN_TYPE, so canStore later lets it go into int targets
            // and int conditions.
            if (param instanceof Boolean) {
                typ = Type.BOOLEAN_TYPE;
            } else if (param instanceof Integer) {
                typ = Type.INT_TYPE;
            } else {
                typ = Type.LONG_TYPE;
            }
            return new Command() {
                @Override
                public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                    sk.push(typ);
                    return true;
                }

                @Override
                public boolean inject(InjectorMVBase ijmv) {
                    ijmv.visitLdcInsn(param);
                    return true;
                }
            };
        } else if (param instanceof String) {
            return new Command() {
                @Override
                public boolean check(Logger logger,
                        Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                    sk.push(Variable.typeString);
                    return true;
                }
                @Override
                public boolean inject(InjectorMVBase ijmv) {
                    ijmv.visitLdcInsn(param);
                    return true;
                }
            };
        } else if (param == null) {
            // A null constant is typed as Variable.typeObjectNull, which canStore accepts for any
            // object or array target.
            return new Command() {
                @Override
                public boolean check(Logger logger,
                        Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                    sk.push(Variable.typeObjectNull);
                    return true;
                }
                @Override
                public boolean inject(InjectorMVBase ijmv) {
                    ijmv.visitInsn(ACONST_NULL);
                    return true;
                }
            };
        } else {
            logger.error("cannot create {} command. unknown type params1: {}", cmdString, objShortInfo(param));
            return null;
        }
    }
    
    /*
     * ["STORE", <varName>]
     */
    private static Command createStore(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        String cmdString = "STORE";
        int l = params.size();
        if (l != 2) {
            logger.error("cannot create {} command. params.size() != 2: {}", cmdString, l);
            return null;
        }
        
        String varName = getString(params, 1);
        if (varName == null) {
            logger.error("cannot create {} command. params1 must be String: {}", cmdString, objShortInfo(params.get(1)));
            return null;
        }
        // The name "^0" is refused when the store is built for the entry point of a constructor.
        if (atInitEntry && "^0".equals(varName)) {
            logger.error("cannot create {} command. invalid variable {} at entry of <init>", cmdString, "^0");
            return null;
        }
        
        // A name whose first character is 'f' is resolved with r.getField and stored into a field
        // of the current object; every other name is looked up as a variable.
        if (varName.charAt(0) == 'f') {
            // field
            final Field f = r.getField(varName);
            if (f == null) {
                logger.error("cannot create {} command. invalid var name. {}", cmdString, varName);
                return null;
            }
            return new Command() {
                @Override
                public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                    // this is loaded above the value for a moment, one slot more.
                    final int orgStackSize = sk.stackSize;
                    Type t = sk.pop();
                    if (t == null) {
                        logger.error("nothing on stack, at {}", cmdString);
                        return false;
                    }
                    if (!canStore(t, f.type)) {
                        logger.error("type mismatch. cannot store {} in {}, at {}", t, f.type, cmdString);
                        return false;
                    }
                    // The simulation pops the value immediately, but at run time the this
                    // reference briefly sits on top of it. For example, with a depth of 2 before
                    // the store, the maximum is raised to at least 3.
                    if (orgStackSize + 1 > sk.maxStackSize) {
                        sk.maxStackSize = orgStackSize + 1;
                    }
                    return true;
                }

                @Override
                public boolean inject(InjectorMVBase ijmv) {
                    // Writes the field named f.realName of this, the object of the class being
                    // injected into, ijmv.className. this is loaded and moved beneath the value.
                    ijmv.orgVisitVarInsn(ALOAD, Variable.VT_THIS, -1);
                    // For a two-slot value, the stack after ALOAD is [value(2), this]. DUP_X2
                    // gives [this, value, this], and POP leaves [this, value], which PUTFIELD
                    // needs. SWAP is used only for one-slot values, because it cannot move a long
                    // or double.
                    if (f.type.getSize() == 2) {
                        ijmv.visitInsn(DUP_X2);
                        ijmv.visitInsn(POP);
                    } else {
                        ijmv.visitInsn(SWAP);
                    }
                    ijmv.visitFieldInsn(Opcodes.PUTFIELD, ijmv.className, f.realName, f.type.getDescriptor());
                    return true;
                }
            };
        }
        
        final Variable v = r.getVariable(atExit, atExceptionExit, varName);
        if (v == null) {
            logger.error("cannot create {} command. invalid variable: {}, atExit: {}, atExceptionExit: {}",
                    cmdString, varName, atExit, atExceptionExit);
            return null;
        }
        
        {
            // Same sort rules as LOAD: VOID and METHOD are refused, and the small integer types
            // share ISTORE.
            int s = v.type.getSort();
            if (s == Type.VOID || s == Type.METHOD) {
                shouldNotHappen(logger, "type: {}", v.type);
                return null;
            }
        }
        
        final int opcode;
        {
            int s = v.type.getSort();
            if (s == Type.FLOAT) {
                opcode = FSTORE;
            } else if (s == Type.DOUBLE) {
                opcode = DSTORE;
            } else if (s == Type.LONG) {
                opcode = LSTORE;
            } else if (s == Type.OBJECT || s == Type.ARRAY) {
                opcode = ASTORE;
            } else {
                opcode = ISTORE;
            }
        }
        
        return new Command() {
            @Override
            public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                // The popped type must be assignable by canStore's rules. For example, a String
                // into an Object variable passes, but an int into a long variable fails.
                Type t = sk.pop();
                if (t == null) {
                    logger.error("nothing on stack, at {}", cmdString);
                    return false;
                }
                if (!canStore(t, v.type)) {
                    logger.error("type mismatch. cannot store {} in {}, at {}", t, v.type, cmdString);
                    return false;
                }
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.orgVisitVarInsn(opcode, v.varType, v.index);
                return true;
            }
        };
    }

    /*
     * ["CAST", <typeDesc>]
     */
    private static Command createCast(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        // Form ["CAST", <typeDesc>]. Only object descriptors are accepted, so casts to array or
        // primitive types fail creation.
        String cmdString = "CAST";
        int l = params.size();
        if (l != 2) {
            logger.error("cannot create {} command. params.size() != 2: {}", cmdString, l);
            return null;
        }
        
        final Type t;
        {
            Object o1 = params.get(1);
            if (!(o1 instanceof String)) {
                logger.error("cannot create {} command. param 1 must be String. {}", cmdString, objShortInfo(o1));
                return null;
            }
            String d = (String) o1;
            t = getType(d);
            if (t == null) {
                logger.error("cannot create {} command. invalid type desc. {}", cmdString, d);
                return null;
            }
            if (t.getSort() != Type.OBJECT) {
                logger.error("cannot create {} command. type is not OBJECT. {}", cmdString, d);
                return null;
            }
        }

        return new Command() {
            @Override
            public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                // Any non-empty stack is accepted. The top type is replaced by the cast target,
                // and the actual type test is left to CHECKCAST at run time.
                Type prevT = sk.pop();
                if (prevT == null) {
                    logger.error("nothing on stack, at {}", cmdString);
                    return false;
                }
                sk.push(t);
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.visitTypeInsn(CHECKCAST, t.getInternalName());
                return true;
            }
        };
    }

    /*
     * ["INSTANCEOF", <typeDesc>]
     */
    private static Command createInstanceOf(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        // Form ["INSTANCEOF", <typeDesc>]. As with CAST, the descriptor must be an object type.
        String cmdString = "INSTANCEOF";
        int l = params.size();
        if (l != 2) {
            logger.error("cannot create {} command. params.size() != 2: {}", cmdString, l);
            return null;
        }
        
        final Type t;
        {
            Object o1 = params.get(1);
            if (!(o1 instanceof String)) {
                logger.error("cannot create {} command. param 1 must be String. {}", cmdString, objShortInfo(o1));
                return null;
            }
            String d = (String) o1;
            t = getType(d);
            if (t == null) {
                logger.error("cannot create {} command. invalid type desc. {}", cmdString, d);
                return null;
            }
            if (t.getSort() != Type.OBJECT) {
                logger.error("cannot create {} command. type is not OBJECT. {}", cmdString, d);
                return null;
            }
        }

        return new Command() {
            @Override
            public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                Type prevT = sk.pop();
                if (prevT == null) {
                    logger.error("nothing on stack, at {}", cmdString);
                    return false;
                }
                // The tested value must be a reference. The result is pushed as an int, matching
                // the 0 or 1 that INSTANCEOF leaves on the stack.
                int s = prevT.getSort();
                if (s != Type.OBJECT && s != Type.ARRAY) {
                    logger.error("incompatible type on stack, {}, at {}",
                            prevT, cmdString);
                    return false;
                }
                sk.push(Type.INT_TYPE);
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.visitTypeInsn(INSTANCEOF, t.getInternalName());
                return true;
            }
        };
    }

    // **BOX**
    private static Command createBox(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        // Form ["BOX"] with no further elements. The value to box is whatever the previous command
        // left on top.
        String cmdString = "BOX";
        int l = params.size();
        if (l != 1) {
            logger.error("cannot create {} command. params.size() != 1: {}", cmdString, l);
            return null;
        }
        
        return new Command() {
            // Written by check and read by inject, so check has to run first on this same
            // instance, and inject boxes the most recently checked type.
            private Type t;

            @Override
            public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                t = sk.pop();
                if (t == null) {
                    logger.error("nothing on stack, at {}", cmdString);
                    return false;
                }
                // After boxing, the top is typed as Variable.typeObject regardless of the original
                // type.
                sk.push(Variable.typeObject);
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.visitBox(t);
                return true;
            }
        };
    }
    
    private static Command createGetArgs(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, final List<?> params) {
        // Form ["GETARGS"]. Its net effect is one Object slot.
        String cmdString = "GETARGS";
        int l = params.size();
        if (l != 1) {
            logger.error("cannot create {} command. params.size() != 1: {}", cmdString, l);
            return null;
        }
        
        return new Command() {
            @Override
            public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                // Besides the one pushed slot, the maximum depth is raised to at least five slots
                // above the starting depth for the sequence that visitGetArgs emits. For example,
                // a starting depth of 3 gives a maximum of at least 8.
                final int orgStackSize = sk.stackSize;
                sk.push(Variable.typeObject);
                if (orgStackSize + 5 > sk.maxStackSize) {
                    sk.maxStackSize = orgStackSize + 5;
                }
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.visitGetArgs();
                return true;
            }
        };
    }
    
    private static Command createGetArg(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, final List<?> params) {
        // Form ["GETARG", <index>]. The index is read with getInt at creation and passed unchanged
        // to visitGetArg.
        String cmdString = "GETARG";
        int l = params.size();
        if (l != 2) {
            logger.error("cannot create {} command. params.size() != 2: {}", cmdString, l);
            return null;
        }
        
        final int argIdx = getInt(params, 1);
        return new Command() {
            @Override
            public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                // The net effect is one Object slot, but the maximum depth is raised to at least
                // two slots above the starting depth for the emitted sequence.
                final int orgStackSize = sk.stackSize;
                sk.push(Variable.typeObject);
                if (orgStackSize + 2 > sk.maxStackSize) {
                    sk.maxStackSize = orgStackSize + 2;
                }
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.visitGetArg(argIdx);
                return true;
            }
        };
    }
    
    private static Command createGetReturn(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, final List<?> params) {
        // Form ["GETRETURN"]. Like GETARG, it leaves one Object and reserves two slots of
        // headroom.
        String cmdString = "GETRETURN";
        int l = params.size();
        if (l != 1) {
            logger.error("cannot create {} command. params.size() != 1: {}", cmdString, l);
            return null;
        }
        
        return new Command() {
            @Override
            public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                final int orgStackSize = sk.stackSize;
                sk.push(Variable.typeObject);
                if (orgStackSize + 2 > sk.maxStackSize) {
                    sk.maxStackSize = orgStackSize + 2;
                }
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.visitGetReturn();
                return true;
            }
        };
    }
    
    private static Command createClassName(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        // Form ["CLASSNAME"]. The string is taken from ijmv.className when injecting, so it names
        // the class being visited at that moment, not a value fixed at creation.
        String cmdString = "CLASSNAME";
        int l = params.size();
        if (l != 1) {
            logger.error("cannot create {} command. params.size() != 1: {}", cmdString, l);
            return null;
        }
        
        return new Command() {
            @Override
            public boolean check(Logger logger,
                    Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                sk.push(Variable.typeString);
                return true;
            }
            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.visitLdcInsn(ijmv.className);
                return true;
            }
        };
    }
    
    private static Command createMethodName(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        // Form ["METHODNAME"]. Like CLASSNAME, it reads ijmv.methodName only at injection time.
        String cmdString = "METHODNAME";
        int l = params.size();
        if (l != 1) {
            logger.error("cannot create {} command. params.size() != 1: {}", cmdString, l);
            return null;
        }
        
        return new Command() {
            @Override
            public boolean check(Logger logger,
                    Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                sk.push(Variable.typeString);
                return true;
            }
            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.visitLdcInsn(ijmv.methodName);
                return true;
            }
        };
    }
    
    private static Command createMethodFullName(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        // Form ["METHODFULLNAME"]. Like CLASSNAME, it reads ijmv.methodFullName only at injection
        // time.
        String cmdString = "METHODFULLNAME";
        int l = params.size();
        if (l != 1) {
            logger.error("cannot create {} command. params.size() != 1: {}", cmdString, l);
            return null;
        }
        
        return new Command() {
            @Override
            public boolean check(Logger logger,
                    Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                sk.push(Variable.typeString);
                return true;
            }
            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.visitLdcInsn(ijmv.methodFullName);
                return true;
            }
        };
    }
    
    /*
     * ["IFNULL", <cmdPrepare>, <cmdThen>, <cmdElse> (optional)]
     * ["IFNONNULL", <cmdPrepare>, <cmdThen>, <cmdElse> (optional)]
     * 
     * cmdPrepare should leave an object reference on the stack.
     */
    private static Command createAIf1(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, String cmdString, List<?> params) {
        // The condition is built in the Load context, so a plain name tests that variable. The
        // branches are built with None and must be full lists; a missing else becomes cmdNop.
        int l = params.size();
        if (l != 3 && l != 4) {
            logger.error("cannot create {} command. param size must be 3 or 4. {}", cmdString, params.size());
            return null;
        }
        final Command cmdPrepare = create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.Load, params.get(1));
        if (cmdPrepare == null) {
            logger.error("cannot create {} command. creating cmdPrepare failed.", cmdString);
            return null;
        }
        final Command cmdThen = create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.None, params.get(2));
        if (cmdThen == null) {
            logger.error("cannot create {} command. creating cmdThen failed.", cmdString);
            return null;
        }
        Command cmdElse;
        if (params.size() == 3) {
            cmdElse = cmdNop;
        } else {
            cmdElse = create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.None, params.get(3));
        }
        if (cmdElse == null) {
            logger.error("cannot create {} command. creating cmdElse failed.", cmdString);
            return null;
        }
        // Cached once at creation, since the else command does not change afterwards.
        final boolean elseHasReturn = cmdElse.hasReturn();
        
        final int opcode;
        if (cmdString.equals("IFNULL")) {
            opcode = IFNULL;
        } else {
            opcode = IFNONNULL;
        }
        
        return new Command() {
            @Override
            public boolean check(Logger logger,
                    Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                if (!cmdPrepare.check(logger, r, atExit, atExceptionExit, sk)) {
                    logger.error("check failed for cmdPrepare, at {}", cmdString);
                    return false;
                }
                Type t = sk.peek();
                if (t == null) {
                    logger.error("stack empty after cmdPrepare, at {}", cmdString);
                    return false;
                }
                // The condition must be a reference or the null constant, as judged by canStore
                // against Object. It is popped because the jump instruction consumes it.
                if (!canStore(t, Variable.typeObject)) {
                    logger.error("non-object on stack after cmdPrepare, {}, at {}", t, cmdString);
                    return false;
                }
                sk.pop();
                // Each branch is simulated on its own clone of the same post-condition stack, and
                // each must end with a total depth of zero. The larger of the two branch maxima is
                // carried back into sk.
                StackKeeper skCopy = sk.getClone();
                if (!cmdThen.check(logger, r, atExit, atExceptionExit, skCopy)) {
                    logger.error("cmdThen.check() failed, at {}", cmdString);
                    return false;
                }
                if (skCopy.stackSize != 0) {
                    logger.error("stack not empty after cmdThen, at {}", cmdString);
                    return false;
                }
                if (skCopy.maxStackSize > sk.maxStackSize) {
                    sk.maxStackSize = skCopy.maxStackSize;
                }
                skCopy = sk.getClone();
                if (!cmdElse.check(logger, r, atExit, atExceptionExit, skCopy)) {
                    logger.error("cmdElse.check() failed, at {}", cmdString);
                    return false;
                }
                if (skCopy.stackSize != 0) {
                    logger.error("stack not empty after cmdElse, at {}", cmdString);
                    return false;
                }
                if (skCopy.maxStackSize > sk.maxStackSize) {
                    sk.maxStackSize = skCopy.maxStackSize;
                }
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                // Layout: condition, a conditional jump to lblThen, the else code, GOTO lblEndIf,
                // lblThen with the then code, and lblEndIf. For IFNULL, a null reference jumps to
                // the then code. The GOTO is left out when the else branch returns, since control
                // cannot fall through.
                final Label lblThen = new Label();
                final Label lblEndIf = new Label();
                
                cmdPrepare.inject(ijmv);
                ijmv.visitJumpInsn(opcode, lblThen);
                
                cmdElse.inject(ijmv);
                if (!elseHasReturn) {
                    ijmv.visitJumpInsn(GOTO, lblEndIf);
                }
                ijmv.orgVisitLabel(lblThen);
                // A frame is added after each label, because both labels are jump targets.
                ijmv.visitInjectedFrame(null);
                
                cmdThen.inject(ijmv);
                
                ijmv.orgVisitLabel(lblEndIf);
                ijmv.visitInjectedFrame(null);
                return true;
            }
        };
    }

    
    /*
     * [<keyword of Consts.intIFs1>, <cmdPrepare>, <cmdThen>, <cmdElse> (optional)]
     * 
     * cmdPrepare should leave an int on the stack.
     */
    private static Command createIIf1(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit,
            final int opcode, String cmdString, final List<?> params) {
        // Same layout as the reference if, but the jump opcode comes from Consts.intIFs1, so
        // cmdThen runs when that opcode's condition holds for the int on top.
        int l = params.size();
        if (l != 3 && l != 4) {
            logger.error("cannot create {} command. param size must be 3 or 4. {}", cmdString, params.size());
            return null;
        }
        final Command cmdPrepare = create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.Load, params.get(1));
        if (cmdPrepare == null) {
            logger.error("cannot create {} command. creating cmdPrepare failed.", cmdString);
            return null;
        }
        final Command cmdThen = create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.None, params.get(2));
        if (cmdThen == null) {
            logger.error("cannot create {} command. creating cmdThen failed.", cmdString);
            return null;
        }
        Command cmdElse;
        if (params.size() == 3) {
            cmdElse = cmdNop;
        } else {
            cmdElse = create(logger, r, atInitEntry, atExit, atExceptionExit, LoadOrStore.None, params.get(3));
        }
        if (cmdElse == null) {
            logger.error("cannot create {} command. creating cmdElse failed.", cmdString);
            return null;
        }
        
        return new Command() {
            @Override
            public boolean check(Logger logger,
                    Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                if (!cmdPrepare.check(logger, r, atExit, atExceptionExit, sk)) {
                    logger.error("check failed for cmdPrepare, at {}", cmdString);
                    return false;
                }
                Type t = sk.peek();
                if (t == null) {
                    logger.error("stack empty after cmdPrepare, at {}", cmdString);
                    return false;
                }
                // The condition must be an int or a boolean, byte, short or char, which canStore
                // accepts for an int target. Anything else, for example a long, is refused.
                if (!canStore(t, Type.INT_TYPE)) {
                    logger.error("non-int on stack after cmdPrepare, {}, at {}", t, cmdString);
                    return false;
                }
                sk.pop();
                StackKeeper skCopy = sk.getClone();
                if (!cmdThen.check(logger, r, atExit, atExceptionExit, skCopy)) {
                    logger.error("cmdThen.check() failed, at {}", cmdString);
                    return false;
                }
                if (skCopy.stackSize != 0) {
                    logger.error("stack not empty after cmdThen, at {}", cmdString);
                    return false;
                }
                if (skCopy.maxStackSize > sk.maxStackSize) {
                    sk.maxStackSize = skCopy.maxStackSize;
                }
                skCopy = sk.getClone();
                if (!cmdElse.check(logger, r, atExit, atExceptionExit, skCopy)) {
                    logger.error("cmdElse.check() failed, at {}", cmdString);
                    return false;
                }
                if (skCopy.stackSize != 0) {
                    logger.error("stack not empty after cmdElse, at {}", cmdString);
                    return false;
                }
                if (skCopy.maxStackSize > sk.maxStackSize) {
                    sk.maxStackSize = skCopy.maxStackSize;
                }
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                final Label lblThen = new Label();
                final Label lblEndIf = new Label();
                
                cmdPrepare.inject(ijmv);
                ijmv.visitJumpInsn(opcode, lblThen);
                
                cmdElse.inject(ijmv);
                // Unlike the reference if, hasReturn is asked at injection time. The GOTO is
                // emitted unless the else branch ends the method.
                if (!cmdElse.hasReturn()) {
                    ijmv.visitJumpInsn(GOTO, lblEndIf);
                }
                
                ijmv.orgVisitLabel(lblThen);
                ijmv.visitInjectedFrame(null);
                
                cmdThen.inject(ijmv);
                
                ijmv.orgVisitLabel(lblEndIf);
                ijmv.visitInjectedFrame(null);
                return true;
            }
        };
    }
    
    private static Command createReturn(Logger logger,
            Rule r, boolean atInitEntry, boolean atExit, boolean atExceptionExit, List<?> params) {
        // Form ["RETURN"]. It emits a plain RETURN, so it can only end void methods.
        String cmdString = "RETURN";
        int l = params.size();
        if (l != 1) {
            logger.error("cannot create {} command. param size must be 1. {}", cmdString, params.size());
            return null;
        }
        return new Command() {
            @Override
            public boolean check(Logger logger, Rule r, boolean atExit, boolean atExceptionExit, StackKeeper sk) {
                // check fails without logging when the method being checked does not return void.
                // It also needs an empty stack, so no value is left behind at the return.
                if (r.methodChecker.returnType.getSort() != Type.VOID) {
                    return false;
                }
                if (sk.stackSize != 0) {
                    logger.error("stack not empty, {}, at {}", sk.stackSize, cmdString);
                    return false;
                }
                return true;
            }

            @Override
            public boolean inject(InjectorMVBase ijmv) {
                ijmv.orgVisitInsn(RETURN);
                return true;
            }

            // Marks this command as ending the method, so an enclosing if or the last element of a
            // sequence can omit the jump that would follow it.
            @Override
            public boolean hasReturn() {
                return true;
            }
        };
    }

    /**
     * Rules in order: identical types pass; a null or null-constant source goes into any object or
     * array; any object or array goes into Variable.typeObject; an int target takes boolean, byte,
     * short or char. Everything else fails, for example String into a different class type, or int
     * into long.
     */
    private static boolean canStore(Type source, Type target) {
        if (target.equals(source)) {
            return true;
        }
        int ts = target.getSort();
        if (source == null || source == Variable.typeObjectNull) {
            if (ts == Type.OBJECT || ts == Type.ARRAY) {
                return true;
            } else {
                return false;
            }
        }
        if (target.equals(Variable.typeObject)) {
            int s = source.getSort();
            if (s == Type.OBJECT || s == Type.ARRAY) {
                return true;
            } else {
                return false;
            }
        }
        if (ts == Type.INT) {
            int s = source.getSort();
            return s == Type.BOOLEAN || s == Type.BYTE || s == Type.SHORT || s == Type.CHAR;
        }
        return false;
    }
    
    /**
     * A null type is counted as one slot, so a missing type is handled like a reference when
     * choosing POP or POP2.
     */
    private static int getTypeSize(Type t) {
        if (t == null) {
            return 1;
        } else {
            return t.getSize();
        }
    }
    
    /**
     * Null-safe equality. Two nulls match, and a null never matches a non-null type.
     */
    private static boolean typeEquals(Type t, Type s) {
        if (t == null) {
            return s == null;
        } else {
            return t.equals(s);
        }
    }
    

}
