/*
 * Rewrites one method's bytecode as a stage in an ASM visitor chain so that a rule's commands run
 * at entry, before return instructions and, through a catch-all handler, when an exception leaves
 * the method. Room for a saved return value, a saved exception and the rule's inserted locals is
 * made right after the argument slots, and every original local above the arguments is shifted up
 * by the same amount. Stack map frames are rebuilt by hand: original frames get the argument,
 * special and inserted locals as a prefix, while frames around injected code list exactly that
 * prefix. Original try-catch blocks and the max sizes are held back until visitEnd, which writes
 * the injected handlers first, the original ones next and the catch-all last.
 */
package com.zentenia.suji;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.ArrayList;
import com.zentenia.suji.clazz.ClassInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

/**
 * Injects rule code at method entry and exits, and computes the stack map frames itself.
 */
public class InjectorMV extends InjectorMVBase {
    /**
     * Stack handed to visitFrame when an injected frame has no stack items, so a null stack is
     * never passed on.
     */
    private static final Object[] emptyObjArray = new Object[0];

    private final Logger logger;
    private final boolean isStatic;
    private final String superClassName;
    /**
     * True for any method whose name starts with "<init>"; such methods get their entry code only
     * after the this(...) or super(...) call, and their frames pass through unchanged until then.
     */
    private final boolean isConstructor;

    /**
     * Index of the receiver in argTypes and argSlots: 0 for an instance method, -1 for a static
     * one.
     */
    public final int thisIndex;
    /**
     * Descriptor argument types shifted up by one; entry 0 is the declaring class type for an
     * instance method and null for a static one, so index i+1 is always descriptor argument i.
     */
    private final Type[] argTypes;
    /**
     * Local slot of each argTypes entry, or -1 for the null receiver entry of a static method; a
     * long or double advances the next slot by two.
     */
    private final int[] argSlots;
    /**
     * Number of frame entries the receiver and arguments take; this counts types, not slots, since
     * a long or double is a single entry in an ASM frame. For (IJ)V it is 3 for an instance method
     * and 2 for a static one.
     */
    private final int argCount;
    private final Type returnType;
    private final Rule rule;
    /**
     * When true, every injected command is wrapped in a handler that passes a thrown Throwable to
     * the main error method instead of letting it escape.
     */
    private final boolean catchThrowable;

    // org frame written as a full frame with our own locals put in front of the org locals
    private void visitOrgFullFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        if(skipFrame)
            return;

        // i.e. previous frame for the SMF after we have processed this org frame
        lastLocalTypesByOrgSMF = new Object[nLocal - argCount + myLocalTypes.length];

        System.arraycopy(myLocalTypes, 0, lastLocalTypesByOrgSMF, 0, myLocalTypes.length);

        // Before a constructor's entry code has been emitted, the original receiver entry, which
        // may be the uninitialized this, is kept instead of the class type from myLocalTypes.
        if(isConstructor && !atEntryProcessed) {
            if(nLocal <= 0)
                LogUtil.shouldNotHappen(logger, "{}", methodFullName);
            lastLocalTypesByOrgSMF[0] = local[0];
        }

        // Locals declared past the arguments are appended after the special and inserted entries,
        // matching the shifted slots translateLocalIndex gives them.
        if(nLocal > argCount)
            System.arraycopy(
                    local, argCount, lastLocalTypesByOrgSMF, myLocalTypes.length, nLocal - argCount);

        // The result stays in lastLocalTypesByOrgSMF so that later delta frames can be recomputed
        // against it.
        super.visitFrame(type, lastLocalTypesByOrgSMF.length, lastLocalTypesByOrgSMF, nStack, stack);
        firstSMF = false;
    }

    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        if(skipFrame)
            return;

        // Expanded frames are rejected, so the reader must deliver compressed frames.
        if(type == F_NEW) { // expanded frame
            throw new UnsupportedOperationException(String.format("F_NEW not supported. %s %s", nStack, methodFullName));
        }

        // for constructor, do not modify frame if atEntryProcessed == false
        if(isConstructor && !atEntryProcessed) {
            // we do nothing and org frame should be correct since we inject nothing above.
            super.visitFrame(type, nLocal, local, nStack, stack);
            firstSMF = false;
            return;
        }

        // The rewrite depends on which frame the JVM compares this delta against: the previous
        // emitted frame was either an original one, whose locals are tracked in
        // lastLocalTypesByOrgSMF, or an injected one, whose locals are exactly myLocalTypes.
        if(!lastSMFWasInjected) {
            // org SMF

            if(type == F_NEW || type == F_FULL) {
                visitOrgFullFrame(type, nLocal, local, nStack, stack);
                return;
            }

            // The JVM compares the first frame with the implicit frame built from the descriptor,
            // which lacks the special and inserted locals. A same frame there is widened to a full
            // frame of exactly myLocalTypes, keeping any single stack item. An append frame there
            // is widened to a full frame of myLocalTypes followed by the appended locals.
            if((type == F_SAME || type == F_SAME1) && firstSMF) {
                visitOrgFullFrame(F_FULL, argCount, myLocalTypes, nStack, stack);
                return;
            }
            if(type == F_APPEND && firstSMF) {
                // Example: with argCount 2 and an append of one String, full holds the two
                // argument entries plus String; visitOrgFullFrame then rebuilds it as myLocalTypes
                // followed by String.
                Object[] full = new Object[argCount + nLocal];
                System.arraycopy(myLocalTypes, 0, full, 0, argCount);
                System.arraycopy(local, 0, full, argCount, nLocal);
                visitOrgFullFrame(F_FULL, full.length, full, nStack, stack);
                return;
            }

            // use org frame
            super.visitFrame(type, nLocal, local, nStack, stack);
            firstSMF = false;

            // compute lastLocalTypesByOrgSMF
            Object[] prev = lastLocalTypesByOrgSMF;
            // Until an original frame has been tracked, the previous locals are taken to be
            // myLocalTypes.
            if(prev == null)
                prev = myLocalTypes;

            if(type == F_APPEND) {
                lastLocalTypesByOrgSMF = new Object[prev.length + nLocal];
                System.arraycopy(prev, 0, lastLocalTypesByOrgSMF, 0, prev.length);
                System.arraycopy(local, 0, lastLocalTypesByOrgSMF, prev.length, nLocal);
            }else if(type == F_CHOP) {
                // A chop may never remove argument, special or inserted entries; if it would,
                // tracking is reset to myLocalTypes.
                if(prev.length < myLocalTypes.length + nLocal) {
                    LogUtil.shouldNotHappen(logger, "F_CHOP too many! {} {} {} {}",
                            prev.length, myLocalTypes.length, nLocal, methodFullName);
                    lastLocalTypesByOrgSMF = myLocalTypes;
                }else {
                    lastLocalTypesByOrgSMF = new Object[prev.length - nLocal];
                    System.arraycopy(prev, 0, lastLocalTypesByOrgSMF, 0, prev.length - nLocal);
                }
            }

            return;
        }else {
            // last injected SMF
            if(nStack > 1 || type == F_NEW || type == F_FULL) {
                // More than one stack item cannot be written as a same1 frame, so it becomes a
                // full frame as well.
                visitOrgFullFrame(type, nLocal, local, nStack, stack);
                lastSMFWasInjected = false;
                return;
            }

            // The original delta is relative to the last original frame, not to the injected frame
            // just written, so the locals are first recomputed from lastLocalTypesByOrgSMF and
            // then re-expressed relative to myLocalTypes.
            Object[] prev = lastLocalTypesByOrgSMF;
            if(prev == null)
                prev = myLocalTypes;

            // compute lastLocalTypesByOrgSMF
            if(type == F_APPEND) {
                if(local == null) {
                    LogUtil.shouldNotHappen(logger, "local == null for F_APPEND! nLocal: {}, {}",
                            nLocal, methodFullName);
                    lastLocalTypesByOrgSMF = prev;
                }else {
                    lastLocalTypesByOrgSMF = new Object[prev.length + nLocal];
                    System.arraycopy(prev, 0, lastLocalTypesByOrgSMF, 0, prev.length);
                    System.arraycopy(local, 0, lastLocalTypesByOrgSMF, prev.length, nLocal);
                }
            }else if(type == F_CHOP) {
                if(prev.length - nLocal < myLocalTypes.length) {
                    LogUtil.shouldNotHappen(logger, "F_CHOP too many! {} {} {} {}",
                            prev.length, myLocalTypes.length, nLocal, methodFullName);
                    lastLocalTypesByOrgSMF = myLocalTypes;
                }else {
                    lastLocalTypesByOrgSMF = new Object[prev.length - nLocal];
                    System.arraycopy(prev, 0, lastLocalTypesByOrgSMF, 0, prev.length - nLocal);
                }
            }else
                lastLocalTypesByOrgSMF = prev;

            // Entries beyond myLocalTypes, that is the locals the original code declared past the
            // arguments, all of which the injected frame dropped.
            int localVarDiff = lastLocalTypesByOrgSMF.length - myLocalTypes.length;
            if(localVarDiff < 0)
                LogUtil.shouldNotHappen(logger, "localVarDiff: {}", localVarDiff);

            // compute SMF
            if(localVarDiff == 0) {
                // With no extra locals the frame equals the injected one apart from the stack, so
                // same or same1 suffices.
                if(nStack == 0)
                    super.visitFrame(F_SAME, 0, null, 0, null);
                else
                    // stack == 1
                    super.visitFrame(F_SAME1, 0, null, nStack, stack);
            }else {
                if(nStack != 0)
                    // stack == 1
                    super.visitFrame(F_FULL, lastLocalTypesByOrgSMF.length, lastLocalTypesByOrgSMF, nStack, stack);
                else {
                    // With an empty stack, two or three extra locals are written as an append of
                    // exactly those entries; any other count falls back to a full frame. Example:
                    // tracked length 6 against myLocalTypes length 4 appends entries 4 and 5.
                    if(localVarDiff > 1 && localVarDiff <= 3) {
                        // F_APPEND can add at most 3 local
                        Object[] diff = new Object[localVarDiff];
                        System.arraycopy(lastLocalTypesByOrgSMF, myLocalTypes.length, diff, 0, localVarDiff);
                        super.visitFrame(F_APPEND, localVarDiff, diff, 0, null);
                    }else {
                        super.visitFrame(F_FULL, lastLocalTypesByOrgSMF.length, lastLocalTypesByOrgSMF, nStack, stack);
                    }
                }
            }

            // Either way the frame just written counts as an original one again.
            firstSMF = false;
            lastSMFWasInjected = false;
            return;
        }
    }

    /**
     * Resolves the class and method types, then builds the visitor with the configured ASM API
     * version; returns null when SujiUtil.getType yields null for either, so callers must check
     * before chaining it.
     */
    public static InjectorMV create(final Logger logger, final MethodVisitor mv,
            final ClassInfo classInfo, final String methodName, final String methodDesc,
            final boolean isStatic, final String superClassName,
            final Rule rule, final boolean catchThrowable,
            boolean skipFrame) {
        Type classType = SujiUtil.getType("L" + classInfo.name + ";");
        Type methodType = SujiUtil.getType(methodDesc);
        if(classType == null || methodType == null)
            return null;
        return new InjectorMV(logger, Config.asmApiVersion, mv, classInfo.name, methodName, methodType, isStatic, superClassName,
                classType, methodType.getArgumentTypes(), methodType.getReturnType(),
                rule, catchThrowable, skipFrame);
    }

    private InjectorMV(final Logger logger, final int api, final MethodVisitor mv,
            final String className, final String methodName, final Type methodType,
            final boolean isStatic, final String superClassName, final Type classType, Type[] argTypes, final Type returnType,
            final Rule rule, final boolean catchThrowable, boolean skipFrame) {
        super(api, mv, className, methodName, methodType, isStatic);

        this.skipFrame = skipFrame;

        this.logger = logger;
        this.isStatic = isStatic;
        this.superClassName = superClassName;

        this.isConstructor = methodName.startsWith("<init>");

        this.argTypes = new Type[argTypes.length + 1];
        // Static methods drop the null receiver entry from the count.
        this.argCount = this.argTypes.length - (this.isStatic ? 1 : 0);
        if(this.isStatic)
            this.thisIndex = -1;
        else {
            this.thisIndex = 0;
            this.argTypes[0] = classType;
        }

        if(isConstructor && this.isStatic)
            LogUtil.shouldNotHappen(logger, "isConstructor && isStatic. {} {}", className, methodFullName);

        System.arraycopy(argTypes, 0, this.argTypes, 1, argTypes.length);
        this.argSlots = new int[this.argTypes.length];
        int nextSlot = 0;
        // Slots are summed in order with Type.getSize, so a long or double advances by two.
        for(int i = 0; i < this.argTypes.length; ++i) {
            Type t = this.argTypes[i];
            if(t == null) { // no "this" for a static method
                this.argSlots[i] = -1;
                continue;
            }
            this.argSlots[i] = nextSlot;
            nextSlot += t.getSize();
        }
        this.slotsForArgs = nextSlot;

        this.returnType = returnType;

        this.rule = rule;
        this.catchThrowable = catchThrowable;

        if(rule.cmdAtExceptionExit() != null) {
            this.beginCode = new Label();
            this.endCode = new Label();
            this.exceptionCatcher = new Label();
        }else {
            this.beginCode = null;
            this.endCode = null;
            this.exceptionCatcher = null;
        }

        if(rule.cmdAtExit() != null) {
            this.stackClearer = new ArrayList<>();
        }else
            this.stackClearer = null;

        if(catchThrowable)
            this.errorInInjected = new ArrayList<>();
        else
            this.errorInInjected = null;

        int spcVarCount = 0;
        // A return-value slot is needed only when exit code runs and there is a value to save; a
        // void method gets none.
        if(rule.cmdAtExit() != null && !returnType.equals(Type.VOID_TYPE)) {
            this.returnValueIndex = spcVarCount; ++spcVarCount;
        }
        else
            this.returnValueIndex = -1;
        if(rule.cmdAtExceptionExit() != null) {
            // The exception entry follows the return-value entry when both exist, so the indices
            // are 0 and 1, or just 0.
            this.exceptionIndex = (returnValueIndex >= 0 ? 1 : 0); ++spcVarCount;
        }
        else
            this.exceptionIndex = -1;
        this.spcVarTypes = new Type[spcVarCount];
        this.spcVarSlots = new int[spcVarCount];
        if(this.returnValueIndex >= 0) {
            spcVarTypes[this.returnValueIndex] = this.returnType;
            spcVarSlots[this.returnValueIndex] = nextSlot;
            nextSlot += spcVarTypes[this.returnValueIndex].getSize();
        }
        if(this.exceptionIndex >= 0) {
            spcVarTypes[this.exceptionIndex] = Variable.varException.type;
            spcVarSlots[this.exceptionIndex] = nextSlot;
            nextSlot += spcVarTypes[this.exceptionIndex].getSize();
        }

        this.insertedLocalTypes = rule.insertedLocalTypes;
        this.insertedLocalSlots = new int[this.insertedLocalTypes.length];
        for(int i = 0; i < this.insertedLocalSlots.length; ++i) {
            this.insertedLocalSlots[i] = nextSlot;
            nextSlot += this.insertedLocalTypes[i].getSize();
        }
        // Distance by which every original local above the arguments is moved.
        this.orgLocalSlotShift = nextSlot - this.slotsForArgs;
        // Counts frame entries, not slots; a long inserted local counts once here but twice in
        // orgLocalSlotShift.
        this.localInc = spcVarTypes.length + insertedLocalTypes.length;

        // for stack map frame computation
        this.myLocalTypes = new Object[argCount + spcVarTypes.length + insertedLocalTypes.length];

        // Frame prefix in slot order: arguments (skipping the null receiver of a static method),
        // then special variables, then inserted locals, each mapped by getObjectForSMF.
        int i = 0;
        for(int j = 0; j < this.argTypes.length; ++j) {
            if(j == 0 && isStatic)
                continue;
            Type type = this.argTypes[j];
            Object obj2SMF;
            if(type == null) {
                logger.error("should not happen! type==null, {} {}", methodName, j);
                obj2SMF = getObjectForSMF(Variable.typeObject);
            }else {
                obj2SMF = getObjectForSMF(type);
            }
            this.myLocalTypes[i++] = obj2SMF;
        }
        for(int j = 0; j < this.spcVarTypes.length; ++j)
            this.myLocalTypes[i++] = getObjectForSMF(this.spcVarTypes[j]);
        for(int j = 0; j < this.insertedLocalTypes.length; ++j)
            this.myLocalTypes[i++] = getObjectForSMF(this.insertedLocalTypes[j]);
    }

    /**
     * Set once entry code is emitted; until then constructor frames pass through unchanged, and
     * visitEnd writes no exit or handler code while it stays false.
     */
    private boolean atEntryProcessed = false;
    /**
     * Number of slots taken by the receiver and arguments; slots below it are never remapped.
     */
    private final int slotsForArgs;

    @Override
    public void visitCode() {
        super.visitCode();

        // A constructor may not use this before the this(...) or super(...) call, so its entry
        // code is deferred to visitMethodInsn.
        if(isConstructor) // process at entry in visitMethodInsn() instead
            return;
        processAtEntry();
    }

    private void processAtEntry() {
        if(atEntryProcessed) {
            LogUtil.shouldNotHappen(logger, "already processed");
            return;
        }

        setMaxStack(2); // for initVars()
        // Every special and inserted local gets a default value first, since each frame from here
        // on declares them with a type and the verifier needs them assigned.
        initVars();

        Command at = rule.cmdAtEntry();
        if(at != null) {
            // beginCode0 is non-null only when catchThrowable is set; getStartForArg then widens
            // argument debug ranges back to this label.
            beginCode0 = catchThrowable1();
            at.inject(this);
            setMaxStack(rule.atEntryMaxStackSize());
            catchThrowable2(beginCode0);

            logger.trace("injected code at entry for {} by rule: \"{}\"", methodFullName, rule.name);
        }

        // Placed after the entry command, so the catch-all handler added in visitEnd covers the
        // original body but not the entry code.
        if(rule.cmdAtExceptionExit() != null)
            super.visitLabel(beginCode);

        atEntryProcessed = true;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

        // Only the first matching call in a constructor triggers entry code; atEntryProcessed
        // stops any later one.
        if(!isConstructor || atEntryProcessed)
            return;

        // entry code of a constructor goes right after the call to this(...) or super(...)
        if(opcode == INVOKESPECIAL && (owner.equals(className) || owner.equals(superClassName))) {
            // Emitted after the call, so the receiver is already initialized when the entry
            // command runs.
            processAtEntry();
            return;
        }
    }

    /**
     * Start label of the guarded entry command; null when there is no entry command or
     * catchThrowable is off.
     */
    private Label beginCode0 = null;
    /**
     * Maps a variable kind used by orgVisitVarInsn to a slot: 1 receiver, 2 descriptor argument by
     * zero-based index (hence the +1 past the receiver entry), 3 saved return value, 4 saved
     * exception, 5 inserted local by index; -1 when that kind does not exist here.
     */
    private int getSlot(int varType, int index) {
        switch(varType) {
            case 1: // this
                return thisIndex>=0 ? argSlots[thisIndex] : -1;
            case 2: // argument
                return argSlots[index + 1];
            case 3: // return value
                return returnValueIndex >= 0 ? spcVarSlots[returnValueIndex] : -1;
            case 4: // exception
                return exceptionIndex >= 0 ? spcVarSlots[exceptionIndex] : -1;
            case 5: // inserted local
                if(index < 0 || index >= insertedLocalSlots.length)
                    return -1;
                else
                    return insertedLocalSlots[index];
            default:
                return -1;
        }
    }

    @Override
    public void visitInsn(final int opcode) {
        Command at = rule.cmdAtExit();
        // IRETURN through RETURN are the six consecutive return opcodes; ATHROW is left to the
        // exception-exit handler.
        if((opcode>=IRETURN && opcode<=RETURN) && at != null) {
            if(!atEntryProcessed)
                LogUtil.shouldNotHappen(logger, "atEntryProcessed == false. {} {}", this.methodFullName);

            // The guarded range starts before the return value is stored, so if injected code
            // throws, the handler empties the stack but the value survives in its slot and is
            // reloaded below.
            Label startLabel = catchThrowable1();

            // store return value
            if(returnValueIndex >= 0) {
                // Storing pops the return value first, so the stack clearer then discards only
                // what the original code left beneath it.
                store(spcVarTypes[returnValueIndex], spcVarSlots[returnValueIndex]);
            }

            // clear extra stack entries of main stack
            insertStackClearer();

            at.inject(this);
            // Sizes are combined by maximum, not sum, since the stack clearer has emptied the
            // stack before the exit command runs.
            setMaxStack(rule.atExitMaxStackSize());
            catchThrowable2(startLabel);

            // reload return value
            if(returnValueIndex >= 0)
                load(spcVarTypes[returnValueIndex], spcVarSlots[returnValueIndex]);

            // For a non-void method the value is back on the stack, so the original return
            // instruction behaves as before.
            super.visitInsn(opcode);
            ++atExitInjectionCount;
            return;
        }

        super.visitInsn(opcode);
    }

    @Override
    public void visitInjectedFrame(Object[] _stack) {
        if(skipFrame)
            return;

        // Injected frames always declare exactly myLocalTypes as locals, with at most the one item
        // given in _stack.
        int nStack = _stack == null ? 0 : _stack.length;
        Object[] stack = _stack == null ? emptyObjArray : _stack;
        if(nStack > 1)
            LogUtil.shouldNotHappen(logger, "injected stack's size > 1? {} {}", nStack, methodFullName);

        firstSMF = false;

        // The previous frame already had these locals, so only the stack needs stating.
        if(lastSMFWasInjected) {
            // locals are the same as in the last injected frame
            if(nStack == 0)
                super.visitFrame(F_SAME, 0, null, 0, null);
            else if(nStack > 1)
                super.visitFrame(F_FULL, myLocalTypes.length, myLocalTypes, nStack, stack);
            else
                super.visitFrame(F_SAME1, 0, null, 1, stack);
            return;
        }

        // No original frame has been tracked, and the implicit initial frame lacks the special and
        // inserted locals, so the frame must be full.
        if(lastLocalTypesByOrgSMF == null) {
            super.visitFrame(F_FULL, myLocalTypes.length, myLocalTypes, nStack, stack);
            lastSMFWasInjected = true;
            return;
        }

        int localVarDiff = lastLocalTypesByOrgSMF.length - myLocalTypes.length;
        if(localVarDiff < 0)
            LogUtil.shouldNotHappen(logger, "invalid prev frame? {} {}", localVarDiff, methodFullName);

        // injected code sees only our own locals
        if(nStack == 0) {
            // The original code's extra locals are dropped from the frame; a chop covers up to
            // three. Example: tracked length 6 against myLocalTypes length 4 gives a chop of 2.
            if(localVarDiff == 0)
                super.visitFrame(F_SAME, 0, null, 0, null);
            else if(localVarDiff <= 3)
                // F_CHOP can remove at most 3 local
                super.visitFrame(F_CHOP, localVarDiff, null, 0, null);
            else
                super.visitFrame(F_FULL, myLocalTypes.length, myLocalTypes, 0, null);
        }else if(nStack == 1 && localVarDiff == 0)
            super.visitFrame(F_SAME1, 0, null, 1, stack);
        else
            super.visitFrame(F_FULL, myLocalTypes.length, myLocalTypes, nStack, stack);

        // The next original delta frame must then be rebuilt against myLocalTypes; visitFrame
        // reads this flag.
        lastSMFWasInjected = true;
    }

    /**
     * Only raises the running maximum for injected code; visitEnd combines it with the original
     * max stack.
     */
    private void setMaxStack(int m) {
        if(m > maxStack)
            maxStack = m;
    }

    private void initVars() {
        // initialize return value/exception vars
        for(int i = 0; i < spcVarTypes.length; ++i) {
            loadInitValue(spcVarTypes[i]);
            store(spcVarTypes[i], spcVarSlots[i]);
        }

        // initialize inserted local vars
        for(int i = 0; i < insertedLocalTypes.length; ++i) {
            loadInitValue(insertedLocalTypes[i]);
            store(insertedLocalTypes[i], insertedLocalSlots[i]);
        }

        // A long or double constant takes two stack words, hence 2.
        setMaxStack(2);
    }

    /**
     * Pushes the zero value of the type: null for references, the matching zero constant for
     * float, long and double, and ICONST_0 for boolean, byte, char, short and int.
     */
    private void loadInitValue(Type type) {
        switch(type.getSort()) {
            case Type.OBJECT:
            case Type.ARRAY:
                super.visitInsn(ACONST_NULL);
                return;
            case Type.FLOAT:
                super.visitInsn(FCONST_0);
                return;
            case Type.LONG:
                super.visitInsn(LCONST_0);
                return;
            case Type.DOUBLE:
                super.visitInsn(DCONST_0);
                return;
            default:
                break;
        }
        super.visitInsn(ICONST_0);
    }

    /**
     * Picks the store opcode by sort; every int-like sort shares ISTORE.
     */
    private void store(Type type, int slot) {
        switch(type.getSort()) {
            case Type.OBJECT:
            case Type.ARRAY:
                super.visitVarInsn(ASTORE, slot);
                return;
            case Type.FLOAT:
                super.visitVarInsn(FSTORE, slot);
                return;
            case Type.LONG:
                super.visitVarInsn(LSTORE, slot);
                return;
            case Type.DOUBLE:
                super.visitVarInsn(DSTORE, slot);
                return;
            default:
                break;
        }
        super.visitVarInsn(ISTORE, slot);
    }

    /**
     * Mirror of store, with ILOAD for every int-like sort.
     */
    private void load(Type type, int slot) {
        switch(type.getSort()) {
            case Type.OBJECT:
            case Type.ARRAY:
                super.visitVarInsn(ALOAD, slot);
                return;
            case Type.FLOAT:
                super.visitVarInsn(FLOAD, slot);
                return;
            case Type.LONG:
                super.visitVarInsn(LLOAD, slot);
                return;
            case Type.DOUBLE:
                super.visitVarInsn(DLOAD, slot);
                return;
            default:
                break;
        }
        super.visitVarInsn(ILOAD, slot);
    }

    /**
     * Argument debug ranges are stretched back to the start of the guarded entry command when
     * there is one.
     */
    private Label getStartForArg(Label start) {
        return beginCode0 == null ? start : beginCode0;
    }

    /**
     * Arguments keep their slots; every later original slot moves up by orgLocalSlotShift.
     * Example: with slotsForArgs 4 and shift 3, slot 4 becomes 7 and slot 2 stays 2.
     */
    private int translateLocalIndex(int orgSlot) {
        if(orgSlot < slotsForArgs)
            return orgSlot;
        return orgSlot + orgLocalSlotShift;
    }

    @Override
    public void visitVarInsn(int opcode, int slot) {
        // Original variable instructions are remapped here; the visitor's own loads and stores
        // call super directly with final slots and so bypass the shift.
        super.visitVarInsn(opcode, translateLocalIndex(slot));
    }

    @Override
    public void visitIincInsn(int varIndex, int increment) {
        super.visitIincInsn(translateLocalIndex(varIndex), increment);
    }

    @Override
    public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
        // Argument entries keep their index but may start earlier; all others are shifted like the
        // instructions that use them.
        if(index < slotsForArgs)
            super.visitLocalVariable(name, descriptor, signature, getStartForArg(start), end, index);
        else
            super.visitLocalVariable(name, descriptor, signature, start, end, translateLocalIndex(index));
    }

    @Override
    public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end,
            int[] index, String descriptor, boolean visible) {
        // A fresh index array is built while the caller's start array is modified in place; the
        // call goes straight to the next visitor mv.
        int[] newIndices = new int[index.length];
        for(int i = 0; i < newIndices.length; ++i) {
            newIndices[i] = translateLocalIndex(index[i]);
            if(index[i] < slotsForArgs)
                start[i] = getStartForArg(start[i]);
        }

        return mv.visitLocalVariableAnnotation(typeRef, typePath, start, end, newIndices, descriptor, visible);
    }

    /**
     * Running maximum needed by injected code.
     */
    private int maxStack = 0;
    private int orgMaxStack = 0;
    private int orgMaxLocals = 0;
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Original sizes are only recorded; the real visitMaxs call happens in visitEnd after the
        // exception-exit code is written.
        orgMaxStack = maxStack;
        orgMaxLocals = maxLocals;
    }

    /**
     * When true, every frame method returns at once and no stack map frames are written.
     */
    private boolean skipFrame = false;

    /**
     * True until the first frame of any kind is written; a delta as the very first original frame
     * would be read against the implicit frame, which lacks the added locals.
     */
    private boolean firstSMF = true;

    /**
     * Number of frame entries added to the locals.
     */
    public final int localInc;

    @Override
    public void visitEnd() {
        // Without processed entry code, only the maxs and the end are written.
        if(!atEntryProcessed) {
            LogUtil.shouldNotHappen(logger, "at entry not processed! {}", methodFullName);
            super.visitMaxs(this.maxStack, orgMaxLocals + orgLocalSlotShift);
            super.visitEnd();
            return;
        }

        if(atExitInjectionCount > 0) {
            logger.trace("injected code at exit for {} {} time(s) by rule: \"{}\"", methodFullName, atExitInjectionCount, rule.name);
        }

        // Exception-exit handler at endCode: the caught exception is saved, the rule's command
        // runs, then the same exception is rethrown.
        if(exceptionCatcher != null) {
            super.visitLabel(endCode);
            // The handler frame has only the exception on the stack and myLocalTypes as locals.
            visitInjectedFrame(Variable.exceptionOnStack);
            Label startLabel = catchThrowable1();
            store(spcVarTypes[exceptionIndex], spcVarSlots[exceptionIndex]);
            Command cmd = rule.cmdAtExceptionExit();
            cmd.inject(this);
            setMaxStack(rule.atExceptionExitMaxStackSize());
            catchThrowable2(startLabel);

            load(spcVarTypes[exceptionIndex], spcVarSlots[exceptionIndex]);
            super.visitInsn(ATHROW);

            logger.trace("injected code at exception exit for {} by rule: \"{}\"", methodFullName, rule.name);
        }

        // Injected handlers come before the original try-catch blocks, and stack clearer entries
        // before the error handlers, because the JVM takes the first matching table entry; the
        // stack clearer's own throw thus lands in its pop handler even inside a guarded range.
        if(stackClearer != null) {
            // Entries come in groups of four; only the first two are used, with the try end
            // doubling as the handler.
            for(int i = 0; i+3 < stackClearer.size(); i += 4) {
                // the handler just pops the stack clearer
                super.visitTryCatchBlock(stackClearer.get(i), stackClearer.get(i+1), stackClearer.get(i+1),
                        Consts.sujiMainStackClearerClassname);
            }
        }

        if(this.errorInInjected != null) {
            // The range runs from the guarded start to the handler label and catches any Throwable
            // thrown by injected code.
            for(int i = 0; i+3 < errorInInjected.size(); i += 4) {
                super.visitTryCatchBlock(errorInInjected.get(i), errorInInjected.get(i+1), errorInInjected.get(i+1),
                        Variable.throwableClassname);
            }
        }

        // Original entries are replayed in visit order, each group led by its marker: five entries
        // for a block, six for a type annotation on one, the last being the AnnotationDeferrer
        // that replays the recorded annotation content.
        for(int i = 0; i < tryCatches.size();) {
            Object obj  = tryCatches.get(i);
            if(obj ==  tryCatchObj) {
                super.visitTryCatchBlock((Label) tryCatches.get(i+1), (Label) tryCatches.get(i+2),
                        (Label) tryCatches.get(i+3), (String) tryCatches.get(i+4));
                i += 5;
            }else if(obj == tryCatchAnnObj) {
                AnnotationVisitor av = super.visitTryCatchAnnotation((Integer) tryCatches.get(i+1),
                        (TypePath) tryCatches.get(i+2), (String) tryCatches.get(i+3), (Boolean) tryCatches.get(i+4));
                AnnotationDeferrer ad = (AnnotationDeferrer) tryCatches.get(i+5);
                ad.visitAll(av);
                i += 6;
            }else {
                logger.error("internal error. marker: {}, i: {}", obj, i);
                return;
            }
        }

        // catch-all over the whole method body for the exception exit injection.
        if(exceptionCatcher != null)
            super.visitTryCatchBlock(beginCode, endCode, endCode, Variable.throwableClassname);

        // Max stack is the larger of the original and injected needs; max locals grows by the slot
        // shift. Example: original max locals 6 with shift 3 gives 9.
        if(orgMaxStack > this.maxStack)
            this.maxStack = orgMaxStack;
        super.visitMaxs(this.maxStack, orgMaxLocals + orgLocalSlotShift);
        super.visitEnd();
    }

    /**
     * Count of return instructions that received exit code, used only for the trace log.
     */
    private int atExitInjectionCount = 0;

    /**
     * Start of the range covered by the catch-all, placed after the entry code.
     */
    private final Label beginCode;
    /**
     * End of that range and also its handler label, placed after the last original instruction.
     */
    private final Label endCode;
    /**
     * Allocated only with an exception-exit command; visitEnd uses it only as the flag for writing
     * that handler.
     */
    private final Label exceptionCatcher;

    // four entries for each injected stack clearer:
    //   try start, try end (also the handler), null, end label
    private final ArrayList<Label> stackClearer;

    // errors thrown by injected code are caught and passed to the main error handler,
    // so they do not reach the target program. four entries each:
    //   try start, handler, null, end label
    private final ArrayList<Label> errorInInjected;

    /**
     * Index into spcVarTypes and spcVarSlots of the saved return value, or -1.
     */
    public final int returnValueIndex;
    /**
     * Index into spcVarTypes and spcVarSlots of the saved exception, or -1.
     */
    public final int exceptionIndex;
    public final Type[] spcVarTypes;
    public final int[] spcVarSlots;
    public final Type[] insertedLocalTypes;
    public final int[] insertedLocalSlots;

    public final int orgLocalSlotShift;

    /**
     * Original try-catch blocks and their annotations, held until visitEnd in visit order.
     */
    private final ArrayList<Object> tryCatches = new ArrayList<>();
    /**
     * Identity markers that tell the two record kinds apart.
     */
    private static final Object tryCatchObj = new Object();
    private static final Object tryCatchAnnObj = new Object();

    /**
     * Frame entries for arguments, special and inserted locals; the prefix of every rewritten
     * frame.
     */
    private final Object[] myLocalTypes;
    /**
     * Full locals of the last original frame in the shifted layout; null until an original frame
     * has been tracked.
     */
    private Object[] lastLocalTypesByOrgSMF = null;

    /**
     * True when the last frame written came from injected code, whose locals are exactly
     * myLocalTypes.
     */
    private boolean lastSMFWasInjected = false;

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        // Recorded instead of passed on, so visitEnd can place it after the injected handlers.
        tryCatches.add(tryCatchObj);
        tryCatches.add(start);
        tryCatches.add(end);
        tryCatches.add(handler);
        tryCatches.add(type);
    }

    @Override
    public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
        tryCatches.add(tryCatchAnnObj);
        tryCatches.add(typeRef);
        tryCatches.add(typePath);
        tryCatches.add(descriptor);
        tryCatches.add(visible);

        // The returned deferrer records the annotation content now; visitEnd replays it into the
        // real visitor.
        AnnotationDeferrer ad = new AnnotationDeferrer(logger);
        tryCatches.add(ad);
        return ad;
    }

    @Override
    public void orgVisitLabel(Label label) {
        // The orgVisit methods let commands emit code straight to the next stage, skipping slot
        // remapping and exit handling.
        super.visitLabel(label);
    }

    @Override
    public void orgVisitVarInsn(int opcode, int varType, int index) {
        // The slot comes from getSlot, not from translateLocalIndex.
        super.visitVarInsn(opcode, getSlot(varType, index));
    }

    @Override
    public void orgVisitInsn(int opcode) {
        // Bypasses the return check in visitInsn, so a return emitted here gets no exit code.
        super.visitInsn(opcode);
    }

    @Override
    public void visitGetArgs() {
        // Leaves a new Object[] holding every descriptor argument, primitives boxed, receiver left
        // out. Example: (IJ)V yields an array of length 2 with an Integer and a Long.
        super.visitLdcInsn(argTypes.length - 1);
        super.visitTypeInsn(ANEWARRAY, Consts.objectClassname);
        for(int i = 1; i < argTypes.length; ++i) { // do not process "this"
            // DUP keeps the array reference on the stack after AASTORE consumes one copy.
            super.visitInsn(DUP);
            super.visitLdcInsn(i - 1);

            Type t = argTypes[i];
            int slot = argSlots[i];
            switch(t.getSort()) {
                case Type.BOOLEAN:
                case Type.BYTE:
                case Type.SHORT:
                case Type.INT:
                case Type.CHAR:
                    super.visitVarInsn(ILOAD, slot);
                    visitBox(t);
                    break;
                case Type.FLOAT:
                    super.visitVarInsn(FLOAD, slot);
                    visitBox(t);
                    break;
                case Type.LONG:
                    super.visitVarInsn(LLOAD, slot);
                    visitBox(t);
                    break;
                case Type.DOUBLE:
                    super.visitVarInsn(DLOAD, slot);
                    visitBox(t);
                    break;
                case Type.ARRAY:
                case Type.OBJECT:
                    super.visitVarInsn(ALOAD, slot);
                    break;
                default:
                    LogUtil.shouldNotHappen(logger);
                    super.visitVarInsn(ALOAD, slot);
                    break;
            }

            super.visitInsn(AASTORE);
        }
    }

    @Override
    public void visitGetArg(int argIndex) {
        // argIndex indexes argTypes directly, so 1 is the first descriptor argument and 0 the
        // receiver, unlike getSlot's zero-based argument index.
        Type t = argTypes[argIndex];
        int slot = argSlots[argIndex];

        switch(t.getSort()) {
            case Type.BOOLEAN:
            case Type.BYTE:
            case Type.SHORT:
            case Type.INT:
            case Type.CHAR:
                super.visitVarInsn(ILOAD, slot);
                visitBox(t);
                break;
            case Type.FLOAT:
                super.visitVarInsn(FLOAD, slot);
                visitBox(t);
                break;
            case Type.LONG:
                super.visitVarInsn(LLOAD, slot);
                visitBox(t);
                break;
            case Type.DOUBLE:
                super.visitVarInsn(DLOAD, slot);
                visitBox(t);
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                super.visitVarInsn(ALOAD, slot);
                break;
            default:
                LogUtil.shouldNotHappen(logger);
                super.visitVarInsn(ALOAD, slot);
                break;
        }
    }

    @Override
    public void visitGetReturn() { // can be integer, object, etc.
        Type t = returnType;
        // Needs returnValueIndex >= 0, which holds only when the rule has an exit command and the
        // method is not void; the value read is the one stored before the exit command, or the
        // default from initVars.
        int slot = spcVarSlots[returnValueIndex];

        switch(t.getSort()) {
            case Type.BOOLEAN:
            case Type.BYTE:
            case Type.SHORT:
            case Type.INT:
            case Type.CHAR:
                super.visitVarInsn(ILOAD, slot);
                visitBox(t);
                break;
            case Type.FLOAT:
                super.visitVarInsn(FLOAD, slot);
                visitBox(t);
                break;
            case Type.LONG:
                super.visitVarInsn(LLOAD, slot);
                visitBox(t);
                break;
            case Type.DOUBLE:
                super.visitVarInsn(DLOAD, slot);
                visitBox(t);
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                super.visitVarInsn(ALOAD, slot);
                break;
            default:
                LogUtil.shouldNotHappen(logger);
                super.visitVarInsn(ALOAD, slot);
                break;
        }
    }

    @Override
    public void visitBox(Type t) {
        // Calls the wrapper's static valueOf for each primitive sort; for references nothing is
        // emitted and the value stays as it is.
        String boxingClassname = null;
        String boxingMethodName = null;
        String boxingMethodDesc = null;

        switch(t.getSort()) {
            case Type.BOOLEAN:
                boxingClassname = "java/lang/Boolean";
                boxingMethodName = "valueOf";
                boxingMethodDesc = "(Z)Ljava/lang/Boolean;";
                break;
            case Type.BYTE:
                boxingClassname = "java/lang/Byte";
                boxingMethodName = "valueOf";
                boxingMethodDesc = "(B)Ljava/lang/Byte;";
                break;
            case Type.SHORT:
                boxingClassname = "java/lang/Short";
                boxingMethodName = "valueOf";
                boxingMethodDesc = "(S)Ljava/lang/Short;";
                break;
            case Type.INT:
                boxingClassname = "java/lang/Integer";
                boxingMethodName = "valueOf";
                boxingMethodDesc = "(I)Ljava/lang/Integer;";
                break;
            case Type.CHAR:
                boxingClassname = "java/lang/Character";
                boxingMethodName = "valueOf";
                boxingMethodDesc = "(C)Ljava/lang/Character;";
                break;
            case Type.FLOAT:
                boxingClassname = "java/lang/Float";
                boxingMethodName = "valueOf";
                boxingMethodDesc = "(F)Ljava/lang/Float;";
                break;
            case Type.LONG:
                boxingClassname = "java/lang/Long";
                boxingMethodName = "valueOf";
                boxingMethodDesc = "(J)Ljava/lang/Long;";
                break;
            case Type.DOUBLE:
                boxingClassname = "java/lang/Double";
                boxingMethodName = "valueOf";
                boxingMethodDesc = "(D)Ljava/lang/Double;";
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                break;
            default:
                LogUtil.shouldNotHappen(logger);
                break;
        }

        if(boxingMethodName != null)
            super.visitMethodInsn(INVOKESTATIC, boxingClassname, boxingMethodName, boxingMethodDesc, false);
    }

    // generates:
    //   L1: getstatic stackClearer, athrow
    //   L2: (handler of L1..L2) pop
    //   L4:
    private void insertStackClearer() {
        // The JVM clears the operand stack when a handler is entered, so throwing the shared
        // stackClearer object and catching it at l2 drops whatever the original code left there;
        // after the POP the stack is empty.
        Label l1 = new Label();
        Label l2 = new Label();
        Label l4 = new Label();
        super.visitLabel(l1);
        super.visitFieldInsn(GETSTATIC, Consts.sujiMainClassname, "stackClearer", Consts.sujiMainStackClearerTypeDesc);
        super.visitInsn(ATHROW);
        super.visitLabel(l2);
        // Handler frame: myLocalTypes with only the stackClearer on the stack.
        visitInjectedFrame(stackClearerOnStack);

        super.visitInsn(POP); // stackClearer

        super.visitLabel(l4);
        visitInjectedFrame(null);

        // Recorded as try start, try end doubling as handler, a null placeholder and the end
        // label, read in groups of four by visitEnd.
        stackClearer.add(l1);
        stackClearer.add(l2);
        stackClearer.add(null);
        stackClearer.add(l4);
    }

    /**
     * Stack content of the stack clearer handler frame, given as the handler's catch type name.
     */
    private static final Object stackClearerOnStack[] = new Object[] { Consts.sujiMainStackClearerClassname };

    // if catchThrowable, return the new start label. else return null
    private Label catchThrowable1() {
        if(!catchThrowable)
            return null;

        Label startLabel = new Label();
        super.visitLabel(startLabel);
        return startLabel;
    }

    // does nothing if startLabel == null
    private void catchThrowable2(Label startLabel) {
        if(startLabel == null)
            return;

        // Generates GOTO l2, then at l1 a handler calling the main error method with the caught
        // Throwable, then l2 as the join; the guarded code falls through to the GOTO, so the
        // handler runs only on a throw.
        Label l1 = new Label();
        Label l2 = new Label();
        super.visitJumpInsn(GOTO, l2);
        super.visitLabel(l1);
        // Handler frame with the exception alone on the stack; error consumes it, so l2 is reached
        // with an empty stack on both paths.
        visitInjectedFrame(Variable.exceptionOnStack);
        super.visitMethodInsn(INVOKESTATIC, Consts.sujiMainClassname, "error",
                "(Ljava/lang/Throwable;)V", false);

        super.visitLabel(l2);
        visitInjectedFrame(null);

        errorInInjected.add(startLabel);
        errorInInjected.add(l1);
        errorInInjected.add(null);
        errorInInjected.add(l2);
    }

    /**
     * Maps a Type to an ASM frame entry: internal name for arrays and objects, the FLOAT, LONG or
     * DOUBLE constant, INTEGER for every int-like sort, and null for void or method types.
     */
    private static Object getObjectForSMF(Type t) {
        Object obj2SMF = null;
        switch(t.getSort()) {
            case Type.VOID:
            case Type.METHOD:
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                // here we assume that the .class files are "correct".
                obj2SMF = t.getInternalName();
                break;
            case Type.FLOAT:
                obj2SMF = Opcodes.FLOAT;
                break;
            case Type.LONG:
                obj2SMF = Opcodes.LONG;
                break;
            case Type.DOUBLE:
                obj2SMF = Opcodes.DOUBLE;
                break;
            default:
                obj2SMF = Opcodes.INTEGER;
                break;
        }

        return obj2SMF;
    }
}
