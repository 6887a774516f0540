/*
 * Describes one method by its trimmed name and descriptor, with a byte of option flags and the
 * last recorded trace stack and its time. Flags are tested, set and cleared bit by bit. The
 * constructor that takes options marks the trace as checked when the stack-trace flag is among
 * them.
 */
package com.zentenia.suji.clazz;

import com.zentenia.suji.SujiUtil;

public class MethodInfo {
    public final String name;
    public final String desc;

    private boolean checkedTrace = false;
    private long tracedStackAt = 0L;

    private String stack = null;
    private byte options = 0;

    /**
     * Each option is a separate bit, so several combine in options, e.g. 0x01 | 0x08 = 0x09.
     */
    public static final byte OPTION_TRACE_STACK = 0x01;
    public static final byte OPTION_PROFILING = 0x02;
    public static final byte OPTION_CANTRANSACTION = 0x04;
    public static final byte OPTION_SAVE_ARGS = 0x08;
    public static final byte OPTION_SAVE_RETURN = 0x10;

    public MethodInfo(int modifier, String name, String desc) {
        this.name = name.trim();
        this.desc = desc.trim();
    }

    public MethodInfo(int modifier, String name, String desc, byte options) {
        this.name = name.trim();
        this.desc = desc.trim();
        this.options = options;
        if( this.isTransformOption(OPTION_TRACE_STACK) ) {
            checkedTrace = true;
        }
    }

    public boolean isTransformOption(byte option) {
        return (options & option) != 0;
    }
    public void setTransformOption(byte option) {
        options |= option;
    }
    public void unSetTransformOption(byte option) {
        // XOR clears a set bit, e.g. 0x03 with 0x01 gives 0x02; the check keeps it from turning a
        // clear bit on.
        if( isTransformOption(option) ) {
            options ^= option;
        }
    }

    /**
     * stack 정보를 저장하고 저장 시각을 기록한다. null 이면 무시한다.
     * @param stack trace stack
     */
    public void setStack(String stack) {
        // A null stack leaves both the stored stack and its time unchanged.
        if( stack == null ) return;
        tracedStackAt = System.currentTimeMillis();
        this.stack = stack;
    }
    /**
     * stack 정보 없이 stack 정보를 확인한 시간만 설정한다.
     * @param time tracedStackAt 시간정보.
     */
    public void setStackTime(long time) {
        tracedStackAt = time;
    }

    public String getStack() { return stack; }
    public long getStackTime() { return tracedStackAt; }

    public String getSignature() {
        // Name and descriptor are joined directly, e.g. "run" and "()V" give "run()V".
        return name + desc;
    }

    /**
     * 반환 타입, 이름, 인자 타입 순으로 읽기 쉬운 시그니처를 만든다.
     *
     * @return human readable signature.
     */
    public String getHumanReadableSignature() {
        StringBuilder signature = new StringBuilder(SujiUtil.toClassName(SujiUtil.getReturnInternalName(desc))).append(" ").append(name).append("(");
        String[] argClassNames = SujiUtil.getArgInternalNames(desc);
        // sw stays false until the first argument, so commas go only between arguments, and no
        // arguments give "()".
        boolean sw = false;
        for( String argClassName : argClassNames ) {
            if( sw ) {
                signature.append(", ");
            }
            else {
                sw = true;
            }
            signature.append(SujiUtil.toClassName(argClassName));
        }
        signature.append(")");
        return signature.toString();
    }

    public boolean isCheckTrace() {
        return checkedTrace;
    }
    public void setCheckTrace(boolean check) {
        checkedTrace = check;
    }

    @Override public String toString() {
        return getHumanReadableSignature();
    }
}
