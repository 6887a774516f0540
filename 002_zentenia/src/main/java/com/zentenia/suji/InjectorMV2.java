/*
 * Rewrites one method's bytecode, through an ASM visitor chain, so that code from a rule runs at
 * entry, at normal returns and when an exception leaves the method. The constructor lays out extra
 * local slots right after this and the arguments: return value, exception and rule-inserted
 * locals. It then shifts every other original local index up by their total size, and frame,
 * variable and debug callbacks are translated to match. visitCode registers the handlers,
 * zero-fills the extra slots and injects the entry code; for instance constructors, injection
 * waits for the this/super <init> call seen in visitMethodInsn. With an exit rule, each return
 * stores its value and throws a shared stack-clearer object. visitEnd appends an exit handler that
 * runs the exit code, reloads the value and returns, and a Throwable handler that runs the
 * exception-exit code and rethrows.
 */
package com.zentenia.suji;

import ch.qos.logback.classic.Logger;

import com.zentenia.suji.clazz.ClassInfo;

import java.util.ArrayList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

public class InjectorMV2 extends InjectorMVBase {
	/**
	 * Stack contents for the frame at the exit handler: the stack-clearer's internal class name,
	 * the only value left on the stack after it is thrown.
	 */
	private static final Object[] stackClearerOnStack = new Object[] {Consts.sujiMainStackClearerClassname};
	

	/**
	 * Original limits are not forwarded here; both are written once in visitEnd. maxLocals grows
	 * by the shift of original locals, so an original 6 with a shift of 3 gives 9, and a smaller
	 * later value keeps the larger one.
	 */
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		setMaxStack(maxStack);
		if (maxLocals + orgLvIndexShift > this.maxLocals) this.maxLocals = maxLocals + orgLvIndexShift;
	}

	/**
	 * Emits the frame for a position inside injected or handler code, where the stack holds at
	 * most one element. It writes a full frame listing only this visitor's own entries (this,
	 * arguments, extra locals) when the type of entry 0 changed, or for the first frame after the
	 * original body. Otherwise it writes a same-locals frame relative to lastLocals.
	 */
	@Override
	public void visitInjectedFrame(Object[] stack) {
		// With skipFrame set, neither injected nor translated original frames are written.
		if (skipFrame) return;
		
		if (stack != null && stack.length > 1) logger.error("injected frame has {} > 1 elements. at {}, rule: {}", stack.length, methodFullName, rule.name);
        
		// lastLocals[0] holds the type last emitted for entry 0; a mismatch means a constructor's
		// this went from UNINITIALIZED_THIS to initialized, so a same frame would carry a stale
		// type.
		if (myLvCount > 0 && ! lastLocals[0].equals(myLvsForFrame[0])) {
			if (! isInstanceConstructor) logger.error("should not happen. type of this changed in non-constructor method. was: {}, is: {}, at {} {}", lastLocals[0], myLvsForFrame[0], methodFullName, rule.name);
			
			this.lastLocals = new Object[myLvCount];
			copyMyLvsForFrame(lastLocals);
			
			if ((stack == null) || (stack.length == 0)) super.visitFrame(F_FULL, this.lastLocals.length, this.lastLocals, 0, null);
			else super.visitFrame(F_FULL, this.lastLocals.length, this.lastLocals, 1, stack);
		}
		else if (outOfOrgCodeState == 1) {
			// State 1 is set by visitEnd. Handler code after the original body is reached from
			// many points with differing original locals, so the first frame there lists only this
			// visitor's entries, and state 2 lets later frames be relative to it.
			this.lastLocals = new Object[myLvCount];
			copyMyLvsForFrame(lastLocals);
			
			if ((stack == null) || (stack.length == 0)) super.visitFrame(F_FULL, this.lastLocals.length, this.lastLocals, 0, null);
			else super.visitFrame(F_FULL, this.lastLocals.length, this.lastLocals, 1, stack);

			this.outOfOrgCodeState = 2;
		}
		else {
			// Locals are unchanged since the last frame, so only the empty or one-element stack is
			// described.
			if ((stack == null) || (stack.length == 0)) super.visitFrame(F_SAME, 0, null, 0, null);
			else super.visitFrame(F_SAME1, 0, null, 1, stack);
		}
    }

    /**
     * Maps an original frame onto the rewritten slot layout and keeps lastLocals equal to the full
     * locals list after it; the F_APPEND, F_CHOP and injected-frame paths all depend on that list.
     */
    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    	if (skipFrame) return;
    	
    	// -1 is ASM's F_NEW marker for expanded frames; these are logged and dropped rather than
    	// translated.
    	if (type == -1) {
    		logger.info("expanded smf found. skipped. at {}, rule: {}", methodFullName, rule.name);
    	}
        else if (type == F_FULL) {
        	// The first orgLvStartIndex0 entries of an original full frame are this and the
        	// arguments; a shorter frame cannot be mapped and is dropped.
        	if (nLocal < orgLvStartIndex0) {
        		logger.error("nLocal {} < this.orgLvStartIndex0 {}. at {}, rule: {}", nLocal, orgLvStartIndex0, methodFullName, rule.name);
        		return;
        	}
        	// Entries are counted per variable, so a long counts once. Example: frame [Foo, I, J,
        	// Bar] for (int, long), with orgLvStartIndex0 3 and myLvCount 5, gives 4 - 3 + 5 = 6
        	// entries: five own entries, then Bar.
        	int newNLocal = nLocal - orgLvStartIndex0 + myLvCount;
        	Object[] newLocal = new Object[newNLocal];
        	
        	// copy or set my local variable
        	if (isInstanceConstructor) {
        		// The original frame tells whether a constructor's this is still uninitialized;
        		// copying it keeps later injected frames in the same state.
        		myLvsForFrame[0] = local[0]; // initialized this
        	}
        	copyMyLvsForFrame(newLocal);
        	
        	// copy org locals
        	for (int i = orgLvStartIndex0; i < nLocal; i++) {
        		newLocal[i - orgLvStartIndex0 + myLvCount] = local[i];
        	}
        	this.lastLocals = newLocal;
        	super.visitFrame(F_FULL, newNLocal, newLocal, nStack, stack);
        }
        else if ((type == F_SAME) || (type == F_SAME1)) {
        	// Same frames list no locals, so they pass through and lastLocals is kept as it is.
        	super.visitFrame(type, nLocal, local, nStack, stack);
        }
        else if (type == F_APPEND) {
        	// Appended entries are relative to the previous frame, whose own entries are already
        	// in lastLocals, so the frame is forwarded unchanged and only the tracked list grows.
        	int newNLocal = this.lastLocals.length + nLocal;
        	Object[] newLocal = new Object[newNLocal];
        	System.arraycopy(lastLocals, 0, newLocal, 0, lastLocals.length);
        	for (int i = 0; i < nLocal; i++) {
        		newLocal[i + lastLocals.length] = local[i];
        	}
        	this.lastLocals = newLocal;
        	super.visitFrame(type, nLocal, local, nStack, stack);
        }
        else if (type == F_CHOP) {
        	// A chop reaching into this visitor's own entries cannot be expressed in the rewritten
        	// layout, so it is logged and the frame dropped.
        	if (this.lastLocals.length - nLocal < myLvCount) {
        		logger.error("this.lastLocals.length {} - nLocal {} < this.myLvCount {}. at {}, rule: {}", this.lastLocals.length, nLocal, myLvCount, methodFullName, rule.name);
        		return;
        	}
        	int newNLocal = this.lastLocals.length - nLocal;
        	Object[] newLocal = new Object[newNLocal];
        	System.arraycopy(this.lastLocals, 0, newLocal, 0, newNLocal);
        	this.lastLocals = newLocal;
        	super.visitFrame(type, nLocal, local, nStack, stack);
        }
        else {
        	logger.error("unknown type: {}. at {}, rule: {}", type, methodFullName, rule.name);
        }
    }

    /**
     * With an exit rule, each return becomes a store of the value into its own slot plus a throw
     * of the shared stack clearer, which exitHandler catches. Without one, returns and all other
     * instructions are copied as they are.
     */
    @Override
	public void visitInsn(int opcode) {
		switch (opcode) {
		case IRETURN:
		case LRETURN:
		case FRETURN:
		case DRETURN:
		case ARETURN:
		case RETURN:
			// opcode of return statement comes in
			if (returnOpcode != opcode) logger.error("return opcode mismatch. {} {}. at {}, rule {}", this.returnOpcode, opcode, this.methodFullName, rule.name);
			if (rule.cmdAtExit() == null) super.visitInsn(opcode);
			else {
				if (! this.initAtEntryProcessed || !this.atEntryProcessed) LogUtil.shouldNotHappen(logger, "atEntryProcessed not processed at atExit. {} {} at {}, rule", this.initAtEntryProcessed, this.atEntryProcessed, this.methodFullName, rule.name);
				
				// store return value into local variable
				if (lvReturn != null) storeMyLocalVar(lvReturn);
				
				// stack clear task
				Label sujiMainStackClearerBegin = new Label();
				Label sujiMainStackClearerEnd = new Label();
				// Each return gets its own small handler range to exitHandler. These entries and
				// the one from initAtEntry precede the Throwable entry added in visitEnd, so the
				// exception table's first-match search sends the clearer to exitHandler.
				super.visitTryCatchBlock(sujiMainStackClearerBegin, sujiMainStackClearerEnd, this.exitHandler, Consts.sujiMainStackClearerClassname);
				super.visitLabel(sujiMainStackClearerBegin);
				// Throwing discards anything else left on the operand stack, so exitHandler starts
				// with only the clearer, whatever the stack depth was at this return.
				super.visitFieldInsn(GETSTATIC, Consts.sujiMainClassname, "stackClearer", Consts.sujiMainStackClearerTypeDesc);
				super.visitInsn(ATHROW);
				super.visitLabel(sujiMainStackClearerEnd);
				 
				// Used only by the trace message in visitEnd.
				this.exitCount++;
			}
			return;
		default: {
			super.visitInsn(opcode);
			return;
		}
		}
	}

	/**
	 * Original slots past the arguments are shifted beyond the inserted slots; this and the
	 * argument slots keep their indexes.
	 */
	@Override
	public void visitVarInsn(int opcode, int var) {
		super.visitVarInsn(opcode, translateLvIndex(var));
	}

	@Override
	public void visitIincInsn(int var, int increment) {
		super.visitIincInsn(translateLvIndex(var), increment);
	}

	/**
	 * Entries past the arguments are forwarded with shifted indexes. Entries for this and the
	 * arguments are held in lvInfo and replayed in visitEnd over beginCode..endCode, so they also
	 * cover the injected code.
	 */
	@Override
	public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
		if (index >= orgLvStartIndex) {
			super.visitLocalVariable(name, desc, signature, start, end, translateLvIndex(index));
			return;
		}
		lvInfo.add(name);
		lvInfo.add(desc);
		lvInfo.add(signature);
		lvInfo.add(index);
	}

	/**
	 * Each annotated range index is shifted exactly like an instruction operand.
	 */
	@Override
	public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index, String desc, boolean visible) {
		int newIndex[] = new int[index.length];
		for (int i = 0; i < newIndex.length; i++) newIndex[i] = translateLvIndex(index[i]);
		return super.visitLocalVariableAnnotation(typeRef, typePath, start, end, newIndex, desc, visible);

	}
	
	@Override
	public void orgVisitLabel(Label label) {
		super.visitLabel(label);
	}
	
	/**
	 * Resolves a variable named by injected code to its final slot, so no translation applies.
	 * varType 1 is this, 2 an argument with a 0-based varIndex, 3 the return value, 4 the
	 * exception, and 5 a rule-inserted local. An unknown type, or an absent or out-of-range
	 * variable, leaves index -1, and no instruction is emitted.
	 */
	@Override
	public void orgVisitVarInsn(int opcode, int varType, int varIndex) {
		int index = -1;
		switch (varType) {
		case 1: // this
			if (lvThis != null) index = lvThis.index;
			else logger.error("this not present. at {}, rule: {}", methodFullName, rule.name);
			break;
		case 2: // argument
			if ((varIndex <0) || (varIndex >= lvArgs.length)) {
				logger.error("arg index {} out of range1 ( must be <= {} ). at {}, rule: {}", varIndex, lvArgs.length, methodFullName, rule.name);
				break;
			}
			index = lvArgs[varIndex].index;
			break;
		case 3: // return value
			if (lvReturn != null) index = lvReturn.index;
			else logger.error("return value not present1. at {}, rule: {}", methodFullName, rule.name);
			break;
		case 4: // exception
			if (lvException != null) index = lvException.index;
			else logger.error("exception not present. at {}, rule: {}", methodFullName, rule.name);
			break;
		case 5: // inserted local variable
			if ((varIndex < 0) || (varIndex >= lvInserted.length)) {
				logger.error("inserted local var index {} out of range ( must be < {} ). at {}, rule: {}", varIndex, lvInserted.length, methodFullName, rule.name);
				break;
			}
			index = lvInserted[varIndex].index;
			break;
		default:
		}
		
		if (index < 0) return;
		super.visitVarInsn(opcode, index);
	}

	/**
	 * Goes through super, so a return emitted by injected code is not turned into a stack-clearer
	 * throw.
	 */
	@Override
	public void orgVisitInsn(int opcode) {
		super.visitInsn(opcode);
	}

	/**
	 * Leaves a new Object[] of every argument, boxed, on the stack. For (int, String) it emits LDC
	 * 2 and ANEWARRAY, then per element DUP, LDC i, load, box and AASTORE; the DUP keeps the array
	 * under each store.
	 */
	@Override
	public void visitGetArgs() {
        super.visitLdcInsn(lvArgs.length);
        super.visitTypeInsn(ANEWARRAY, Consts.objectClassname);
        for (int i = 0; i < lvArgs.length; i++) {
        	super.visitInsn(DUP);
        	super.visitLdcInsn(i);
        	loadMyLocalVarBoxed(lvArgs[i]);
        	super.visitInsn(AASTORE);
        }
	}
	
	@Override
	public void visitGetArg(int i) {
		// i is 1-based
		if ((i - 1 < 0) || (i - 1 >= lvArgs.length)) {
			// i = 1 loads and boxes lvArgs[0]; i = 0 or any i above the argument count is logged
			// and pushes nothing.
			logger.error("arg index {} out of range2 ( must be <= {} ). at {}, rule: {}", i, lvArgs.length, methodFullName, rule.name);
			return;
		}
		loadMyLocalVarBoxed(lvArgs[i - 1]);
	}
	
	@Override
	public void visitGetReturn() {
		// The slot exists only with an exit rule on a non-void method; it is pushed unboxed.
		if (lvReturn == null) logger.error("return value not present2. at {}, rule: {}", methodFullName, rule.name);
		else loadMyLocalVar(lvReturn);
	}

	@Override
	public void visitBox(Type type) {
		// Wraps a primitive on the stack top through its wrapper's static valueOf. Objects and
		// arrays are left as they are; other sorts such as void are reported and nothing is
		// emitted.
		String boxingClassname = null;
		String boxingMethodName = null;
		String boxingMethodDesc = null;
		switch (type.getSort()) {
		case Type.BOOLEAN:
			boxingClassname = "java/lang/Boolean";
			boxingMethodName = "valueOf";
			boxingMethodDesc = "(Z)Ljava/lang/Boolean;";
			break;
		case Type.CHAR:
			boxingClassname = "java/lang/Character";
			boxingMethodName = "valueOf";
			boxingMethodDesc = "(C)Ljava/lang/Character;";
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
		}
		if (boxingMethodName != null) {
			super.visitMethodInsn(INVOKESTATIC, boxingClassname, boxingMethodName, boxingMethodDesc, false);
		}
	}
    
    /**
     * Returns null after logging when the class's internal name or the descriptor cannot be made
     * into a Type. internalSpClsName becomes the superclass name matched against constructor
     * <init> calls.
     */
    public static InjectorMV2 create(Logger logger, MethodVisitor mv, ClassInfo classInfo, String methodName, String methodDesc, boolean isStatic, String internalSpClsName, Rule rule, boolean catchThrowable, boolean skipFrame) {
    	Type thisType = SujiUtil.getType("L" + classInfo.name + ";");
    	Type methodType = SujiUtil.getType(methodDesc);
    	if ((thisType == null) || (methodType == null)) {
    		logger.error("invalid classname {} or method desc {}. rule: {}", classInfo.name, methodDesc, rule.name);
    		return null;
    	}
    	return new InjectorMV2(logger, Config.asmApiVersion, mv, classInfo.name, methodName, methodType, isStatic, internalSpClsName, thisType, methodType.getArgumentTypes(), methodType.getReturnType(), rule, catchThrowable, skipFrame);
    }
    
	private final Logger logger;
	private final boolean isStatic;
	private final String superClassName;
	private final boolean isInstanceConstructor;
	private final boolean skipFrame;
	private final Rule rule;
	private final boolean catchThrowable;
	private final MyLocalVar lvThis;
	private final MyLocalVar lvArgs[];
	private final MyLocalVar lvReturn;
	private final MyLocalVar lvException;
	private final MyLocalVar lvInserted[];
	/**
	 * Frame entries for this plus the arguments, where a long or double counts once.
	 */
	private final int orgLvStartIndex0;
	/**
	 * First slot past this and the arguments, where a long or double takes two; original indexes
	 * at or above it are shifted.
	 */
	private final int orgLvStartIndex;
	/**
	 * Total slot size of the return, exception and inserted locals, added to every shifted
	 * original index.
	 */
	private final int orgLvIndexShift;
	/**
	 * Frame entries of this, the arguments and the extra locals; every rewritten full frame begins
	 * with them.
	 */
	private final int myLvCount;
	private final Object[] myLvsForFrame;

    /**
     * Slot index and type of one variable this visitor manages. forFrame is its frame type:
     * INTEGER for boolean, char, byte, short and int, FLOAT, LONG or DOUBLE, the internal name for
     * objects and arrays, and null otherwise. opcode holds the same constant for primitives and -1
     * for references.
     */
    private static class MyLocalVar {
    	public final Type type;
    	public final int index;
    	public final int opcode;
    	public final Object forFrame;
    	
    	public MyLocalVar(Type localType, int index) {
			this.type = localType;
			this.index = index;
			if (this.type == null) {
				this.opcode = -1;
				this.forFrame = null;
			}
			else {
				switch (this.type.getSort()) {
				case Type.BOOLEAN:
				case Type.CHAR:
				case Type.BYTE:
				case Type.SHORT:
				case Type.INT:
					this.opcode = Opcodes.INTEGER;
					this.forFrame = this.opcode;
					break;
				case Type.FLOAT:
					this.opcode = Opcodes.FLOAT;
					this.forFrame = this.opcode;
					break;
				case Type.LONG:
					this.opcode = Opcodes.LONG;
					this.forFrame = this.opcode;
					break;
				case Type.DOUBLE:
					this.opcode = Opcodes.DOUBLE;
					this.forFrame = this.opcode;
					break;
				case Type.ARRAY:
				case Type.OBJECT:
					this.opcode = -1;
					this.forFrame = this.type.getInternalName();
					break;
				default:
					this.opcode = -1;
					this.forFrame = null;
				}
			}
		}

    	/**
    	 * 2 for long and double, 1 otherwise.
    	 */
    	public int getSize() {
    		return this.type.getSize();
    	}
    }
    

	/**
	 * The call is forwarded first, so entry code lands right after the first matching <init> call
	 * of a constructor. The JVM restricts uses of an uninitialized this, so frames switch entry 0
	 * to the class type from that point.
	 */
	@Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        
        if (! isInstanceConstructor) return;
        
        if (((opcode == INVOKESPECIAL) && "<init>".equals(name)) && ((owner.equals(this.className)) || (owner.equals(this.superClassName)))) {
        	if (this.atEntryProcessed == false) {
        		myLvsForFrame[0] = lvThis.forFrame;
        		processAtEntry();
        	}
        }
    }

    
    /**
     * Keeps the largest stack size asked for by the original code or any injected section.
     */
    private void setMaxStack(int max) {
    	if (max > maxStack) maxStack = max;
    }
   
    private void initMyLocalVar() {
    	// 2 covers the two-slot LCONST_0 and DCONST_0 pushed below.
    	setMaxStack(2);
    	
    	if (this.lvReturn != null) initMyLocalVar(this.lvReturn);
    	if (this.lvException != null) initMyLocalVar(this.lvException);
    	for (int i = 0; i < this.lvInserted.length; i++) {
    		initMyLocalVar(this.lvInserted[i]);
    	}
    }

    /**
     * Gives the slot a zero or null value, so the verifier accepts frames that list it as typed.
     */
    private void initMyLocalVar(MyLocalVar lv) {
    	int sort = lv.type.getSort();
		if ((sort == Type.OBJECT) || (sort == Type.ARRAY)) super.visitInsn(ACONST_NULL);
		else if (sort == Type.FLOAT) super.visitInsn(FCONST_0);
		else if (sort == Type.LONG) super.visitInsn(LCONST_0);
		else if (sort == Type.DOUBLE) super.visitInsn(DCONST_0);
		else super.visitInsn(ICONST_0);
		
		storeMyLocalVar(lv);
    }

    private void storeMyLocalVar(MyLocalVar lv) {
		int sort = lv.type.getSort();
		// boolean, char, byte, short and int all fall to ISTORE.
		if ((sort == Type.OBJECT) || (sort == Type.ARRAY)) super.visitVarInsn(ASTORE, lv.index);
		else if (sort == Type.FLOAT) super.visitVarInsn(FSTORE, lv.index);
		else if (sort == Type.LONG) super.visitVarInsn(LSTORE, lv.index);
		else if (sort == Type.DOUBLE) super.visitVarInsn(DSTORE, lv.index);
		else super.visitVarInsn(ISTORE, lv.index);
   }

    private void loadMyLocalVar(MyLocalVar lv) {
    	int sort = lv.type.getSort();
		// Sorts map as in storeMyLocalVar, so loads and stores of one slot always agree.
		if ((sort == Type.OBJECT) || (sort == Type.ARRAY)) super.visitVarInsn(ALOAD, lv.index);
		else if (sort == Type.FLOAT) super.visitVarInsn(FLOAD, lv.index);
		else if (sort == Type.LONG) super.visitVarInsn(LLOAD, lv.index);
		else if (sort == Type.DOUBLE) super.visitVarInsn(DLOAD, lv.index);
		else super.visitVarInsn(ILOAD, lv.index);
    }

    private void loadMyLocalVarBoxed(MyLocalVar lv) {
    	// Objects and arrays come back unchanged because visitBox emits nothing for them.
    	loadMyLocalVar(lv);
    	visitBox(lv.type);
    }

    private void copyMyLvsForFrame(Object[] dest) {
    	System.arraycopy(myLvsForFrame, 0, dest, 0, myLvCount);
    }

    private int translateLvIndex(int orgIndex) {
    	// Example: for an instance method (int, long), orgLvStartIndex is 4; with a double return
    	// slot and one inserted int the shift is 3, so original slot 4 becomes 7 and slot 2 stays
    	// 2.
    	if (orgIndex < orgLvStartIndex) return orgIndex;
    	return orgIndex + this.orgLvIndexShift;
    }
    
    
    /**
     * beginCode..endCode span the whole rewritten method and bound the replayed debug entries.
     * beginEffectiveCode..endEffectiveCode span the original body guarded by both exit handlers.
     */
    private final Label beginCode = new Label();
    private final Label endCode = new Label();
    private final Label beginEffectiveCode = new Label();
    private final Label endEffectiveCode = new Label();
    /**
     * These section labels exist only with catchThrowable and the matching rule command; each end
     * label also serves as the handler for its section.
     */
    private final Label beginInjectedAtEntry;
    private final Label endInjectedAtEntry;
    private final Label exitHandler;
    /**
     * Matches the descriptor's return type; checked against each return and emitted once at the
     * end of the exit handler.
     */
    private final int returnOpcode;
    private final Label beginInjectedAtExit;
    private final Label endInjectedAtExit;
    private final Label exceptionExitHandler;
    private final Label beginInjectedAtExceptionExit;
    private final Label endInjectedAtExceptionExit;

    private boolean initAtEntryProcessed = false;
    private boolean atEntryProcessed = false;
    private int exitCount = 0;
    /**
     * 0 in original code, 1 once visitEnd starts appending handlers, 2 after the first full frame
     * there.
     */
    private int outOfOrgCodeState = 0;
    private int maxStack = 0;
    private int maxLocals = 0;
    /**
     * Full locals list in force after the latest emitted frame.
     */
    private Object[] lastLocals = null;
    /**
     * Flat groups of four: name, descriptor, signature, boxed index.
     */
    private ArrayList<Object> lvInfo = new ArrayList<Object>();
    
	private InjectorMV2(Logger logger, int asmApiVersion, MethodVisitor mv, String clsName, String methodName, Type methodType, boolean isStatic, String superClsName, Type thisType, Type[] argTypes, Type returnType, Rule rule, boolean catchThrowable, boolean skipFrame) {
		super(asmApiVersion, mv, clsName, methodName, methodType, isStatic);
        this.logger = logger;
		this.isStatic = isStatic;
		this.superClassName = superClsName;
		this.isInstanceConstructor = methodName.startsWith("<init>");
		this.skipFrame = skipFrame;

       	this.rule = rule;
       	this.catchThrowable = catchThrowable;
       	
		if (this.rule.cmdAtEntry() != null) {
			if (this.catchThrowable) {
				beginInjectedAtEntry = new Label();
				endInjectedAtEntry = new Label();
			}
			else {
				beginInjectedAtEntry = null;
				endInjectedAtEntry = null;
			}
		}
		else {
			beginInjectedAtEntry = null;
			endInjectedAtEntry = null;
		}
		
		if (this.rule.cmdAtExit() != null) {
			exitHandler = new Label();
			if (this.catchThrowable) {
				beginInjectedAtExit = new Label();
				endInjectedAtExit = new Label();
			}
			else {
				beginInjectedAtExit = null;
				endInjectedAtExit = null;
			}
		}
		else {
			exitHandler = null;
			beginInjectedAtExit = null;
			endInjectedAtExit = null;
		}

		if (this.rule.cmdAtExceptionExit() != null) {
			exceptionExitHandler = new Label();
			if (this.catchThrowable) {
				beginInjectedAtExceptionExit = new Label();
				endInjectedAtExceptionExit = new Label();
			}
			else {
				beginInjectedAtExceptionExit = null;
				endInjectedAtExceptionExit = null;
			}
		}
		else {
			exceptionExitHandler = null;
			beginInjectedAtExceptionExit = null;
			endInjectedAtExceptionExit = null;
		}

		// curLvIndex0 counts frame entries and curLvIndex counts slots; they differ once a long or
		// double argument appears.
		int curLvIndex0 = 0;
		int curLvIndex = 0;
    	
		if (this.isStatic) lvThis = null;
    	else {
    		MyLocalVar lv = new MyLocalVar(thisType, 0);
    		lvThis = lv;
    		curLvIndex0++;
    		curLvIndex += lv.getSize();
    	}
    	
    	lvArgs = new MyLocalVar[argTypes.length];
    	for (int i = 0; i < argTypes.length; i++) {
    		MyLocalVar lv = new MyLocalVar(argTypes[i], curLvIndex);
    		lvArgs[i] = lv;
    		curLvIndex0++;
    		curLvIndex += lv.getSize();
    	}
    	
    	orgLvStartIndex0 = curLvIndex0;
    	orgLvStartIndex = curLvIndex;

    	int orgLvIndexShift = 0;
    	// A return slot is needed only when exit code runs and a value must survive it.
    	if ((this.rule.cmdAtExit() != null) && (! returnType.equals(Type.VOID_TYPE))) {
    		MyLocalVar lv = new MyLocalVar(returnType, curLvIndex);
    		lvReturn = lv;
    		curLvIndex0++;
    		curLvIndex += lv.getSize();
    		orgLvIndexShift += lv.getSize();
    	}
    	else lvReturn = null;

    	if (this.rule.cmdAtExceptionExit() != null) {
    		MyLocalVar lv = new MyLocalVar(Variable.varException.type, curLvIndex);
    		lvException = lv;
    		curLvIndex0++;
    		curLvIndex += lv.getSize();
    		orgLvIndexShift += lv.getSize();
    	}
    	else lvException = null;
    	
    	lvInserted = new MyLocalVar[this.rule.insertedLocalTypes.length];
    	for (int i = 0; i < this.rule.insertedLocalTypes.length; i++) {
    		MyLocalVar lv = new MyLocalVar(rule.insertedLocalTypes[i], curLvIndex);
    		lvInserted[i] = lv;
    		curLvIndex0++;
    		curLvIndex += lv.getSize();
    		orgLvIndexShift += lv.getSize();
    	}
    	
    	this.myLvCount = curLvIndex0;
    	this.orgLvIndexShift = orgLvIndexShift;
    	
    	// my local vars for frame
    	this.myLvsForFrame = new Object[myLvCount];
    	// Order here matches the slot order above, so entry k of a full frame describes the k-th
    	// variable.
    	int index = 0;
		if (lvThis != null) {
			// Before its <init> call, a constructor's this must appear as UNINITIALIZED_THIS in
			// frames.
			if (this.isInstanceConstructor) myLvsForFrame[index] = Opcodes.UNINITIALIZED_THIS;
			else myLvsForFrame[index] = lvThis.forFrame;
			index++;
		}
    	for (int i = 0; i < lvArgs.length; i++) {
    		myLvsForFrame[index] = lvArgs[i].forFrame;
    		index++;
    	}
    	if (lvReturn != null) {
    		myLvsForFrame[index] = lvReturn.forFrame;
    		index++;
    	}
    	if (lvException != null) {
    		myLvsForFrame[index] = lvException.forFrame;
    		index++;
    	}
    	for (int i = 0; i < lvInserted.length; i++) {
    		myLvsForFrame[index] = lvInserted[i].forFrame;
    		index++;
    	}
    	this.lastLocals = new Object[this.myLvCount];
    	copyMyLvsForFrame(this.lastLocals);
    	
		// An unexpected sort is logged and falls back to RETURN.
		switch (returnType.getSort()) {
		case Type.VOID:
			returnOpcode = RETURN;
			break;
		case Type.BOOLEAN:
		case Type.CHAR:
		case Type.BYTE:
		case Type.SHORT:
		case Type.INT:
			returnOpcode = IRETURN;
			break;
		case Type.FLOAT:
			returnOpcode = FRETURN;
			break;
		case Type.LONG:
			returnOpcode = LRETURN;
			break;
		case Type.DOUBLE:
			returnOpcode = DRETURN;
			break;
		case Type.ARRAY:
		case Type.OBJECT:
			returnOpcode = ARETURN;
			break;
		default:
			logger.error("impossible returnType.getSort(): {}. at {}, rule {}", returnType.getSort(), this.methodFullName, this.rule.name);
			returnOpcode = RETURN;
		}
        
	}
	
	/**
	 * Runs once from visitCode. It registers each injected-section catch and the stack-clearer
	 * range before any code, then zero-fills the extra slots and writes the first full frame.
	 */
	private void initAtEntry() {
		if (this.initAtEntryProcessed) {
			LogUtil.shouldNotHappen(logger, "initAtEntry already processed. at {}, rule: {}", this.methodFullName, this.rule.name);
			return;
		}
		
		// The section's end label is also its handler, so the handler emitted by
		// handlerErrorForInjected directly follows the section.
		if (this.beginInjectedAtEntry != null) {
			// exception from atEntry
			super.visitTryCatchBlock(
					this.beginInjectedAtEntry,
					this.endInjectedAtEntry,
					this.endInjectedAtEntry,
					Variable.throwableClassname);
		}

		if (this.beginInjectedAtExit != null) {
			// exception from atExit
			super.visitTryCatchBlock(
					this.beginInjectedAtExit,
					this.endInjectedAtExit,
					this.endInjectedAtExit,
					Variable.throwableClassname);
		}

		if (this.beginInjectedAtExceptionExit != null) {
			// exception from atExceptionExit
			super.visitTryCatchBlock(
					this.beginInjectedAtExceptionExit,
					this.endInjectedAtExceptionExit,
					this.endInjectedAtExceptionExit,
					Variable.throwableClassname);
		}

		// Covers the whole original body, so a clearer thrown at any return reaches exitHandler.
		if (this.exitHandler != null) {
			// to clear entire stack
			super.visitTryCatchBlock(
					this.beginEffectiveCode,
					this.endEffectiveCode,
					this.exitHandler,
					Consts.sujiMainStackClearerClassname);
		}
		
        // try block begin
		super.visitLabel(this.beginCode);
		
		// initialize my local variables
		initMyLocalVar();
		
		// full frame after the local variable initialization
		Object[] locals = new Object[this.myLvCount];
		// Only this visitor's entries exist at this point, before any original code.
		copyMyLvsForFrame(locals);
		super.visitFrame(F_FULL, this.myLvCount, locals, 0, null);
		this.lastLocals = locals;

		this.initAtEntryProcessed = true;
	}
	
	/**
	 * Marks the start of the guarded original body and injects the entry code; it runs once, right
	 * after initAtEntry or after a constructor's <init> call.
	 */
	private void processAtEntry() {
		if (this.atEntryProcessed) {
			LogUtil.shouldNotHappen(logger, "processAtEntry already processed. at {}, rule: {}", this.methodFullName, this.rule.name);
			return;
		}
		
		// start of the original code, covered by the exit handlers
		super.visitLabel(this.beginEffectiveCode);
		
		if (this.rule.cmdAtEntry() != null) {
			visitLabelIfNotNull(this.beginInjectedAtEntry);
			this.rule.cmdAtEntry().inject(this);
			handlerErrorForInjected(this.endInjectedAtEntry);
			
			// The rule reports the stack its entry code needs; the largest request wins.
			setMaxStack(this.rule.atEntryMaxStackSize());

			logger.trace("injected code at entry. at {}, rule: {}", this.methodFullName, this.rule.name);

		}
		
		this.atEntryProcessed = true;
	}
	
	private void visitLabelIfNotNull(Label label) {
		if (label == null) return;
		super.visitLabel(label);
	}
	
	/**
	 * Normal flow jumps over the handler. A Throwable from the section lands at handler, is passed
	 * to the error method and dropped, and both paths meet at next with an empty stack, so the
	 * method carries on.
	 */
	private void handlerErrorForInjected(Label handler) {
		if (handler == null) return;
		
		Label next = new Label();
		super.visitJumpInsn(GOTO, next);
		super.visitLabel(handler);
		visitInjectedFrame(Variable.exceptionOnStack);
		super.visitMethodInsn(INVOKESTATIC, Consts.sujiMainClassname, "error", "(Ljava/lang/Throwable;)V", false);
		super.visitLabel(next);
		visitInjectedFrame(null);
	}
	
	/**
	 * A constructor defers processAtEntry to visitMethodInsn, because its this is still
	 * uninitialized here.
	 */
	@Override
	public void visitCode() {
		super.visitCode();
		
        initAtEntry();

        if (!isInstanceConstructor) processAtEntry();
	}

	@Override
	public void visitEnd() {
		// When entry processing never happened, for example a constructor with no matched <init>
		// call, no handlers are added and only the limits are written.
		if ((! initAtEntryProcessed) || (! atEntryProcessed)) {
			LogUtil.shouldNotHappen(logger, "visitEnd without processing at entry. {} {} at {}, rule: {}", this.initAtEntryProcessed, this.atEntryProcessed, this.methodFullName, this.rule.name);
			super.visitMaxs(this.maxStack, this.maxLocals);
			super.visitEnd();
			return;
		}
		
		this.outOfOrgCodeState = 1;
		
		// Added last, so the stack-clearer entries registered earlier are matched first for the
		// thrown clearer, and only real exceptions reach this handler.
		if (this.exceptionExitHandler != null) {
			// catch (Throwable)
			super.visitTryCatchBlock(
					this.beginEffectiveCode,
					this.endEffectiveCode,
					this.exceptionExitHandler,
					Variable.throwableClassname);
		}

		// try block end
		super.visitLabel(this.endEffectiveCode);
		
		// atExit
		if (this.rule.cmdAtExit() != null) {
			super.visitLabel(this.exitHandler);
			// The clearer's type is given as the stack contents for this handler frame.
			visitInjectedFrame(stackClearerOnStack);
			// the stack clearer object on the stack top is removed before inserted code.
			super.visitInsn(POP);

			// The exit code runs with an empty stack; the return value waits in lvReturn.
			visitLabelIfNotNull(this.beginInjectedAtExit);
			this.rule.cmdAtExit().inject(this);
			handlerErrorForInjected(this.endInjectedAtExit);

			// load return value from local variable
			if (lvReturn != null) loadMyLocalVar(lvReturn);

			// return
			super.visitInsn(this.returnOpcode);

			this.setMaxStack(this.rule.atExitMaxStackSize());

			logger.trace("injected code at exit {} time(s). at {}, rule: {}", this.exitCount, this.methodFullName, this.rule.name);
		}

		// atExceptionExit
		if (this.rule.cmdAtExceptionExit() != null) {
			// The handler is reached from any point of the original body, so its frame must not
			// depend on original locals.
			super.visitLabel(this.exceptionExitHandler);
			// stack has the exception object at top
			visitInjectedFrame(Variable.exceptionOnStack);

			// store exception into a local variable
			this.storeMyLocalVar(this.lvException);
			visitLabelIfNotNull(this.beginInjectedAtExceptionExit);
			this.rule.cmdAtExceptionExit().inject(this);
			// A failure inside the exception-exit code is reported, and the original exception is
			// still rethrown below.
			handlerErrorForInjected(this.endInjectedAtExceptionExit);
			this.loadMyLocalVar(this.lvException);
			// rethrow
			super.visitInsn(ATHROW);
			
			// Each injected section's own stack need is merged into the method maximum.
			this.setMaxStack(this.rule.atExceptionExitMaxStackSize());

			logger.trace("injected code at exception exit. at {}, rule: {}", this.methodFullName, this.rule.name);
		}

		// Ends the range used for the replayed this and argument debug entries.
		super.visitLabel(this.endCode);
		 
		// local variables			
		for (int i = 0; i < this.lvInfo.size(); i += 4) {
			// Each group of four is replayed with the full method range and its unshifted index.
			super.visitLocalVariable((String)this.lvInfo.get(i),
									(String)this.lvInfo.get(i + 1),
									(String)this.lvInfo.get(i + 2),
									this.beginCode,
									this.endCode,
									(Integer)this.lvInfo.get(i + 3));
		}
		
		// Limits gathered from visitMaxs and the injected sections are written only here.
		super.visitMaxs(this.maxStack, this.maxLocals);
        super.visitEnd();
	}
}
