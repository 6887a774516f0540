package com.zentenia.suji;

import com.zentenia.suji.clazz.ClassInfo;
import com.zentenia.suji.clazz.ClassInfoHandler;

import org.objectweb.asm.ClassWriter;

/**
 * ASM ClassWriter which computes the common super class of two types from their ClassInfo
 */
public class ComputeClassWriter extends ClassWriter {
    /**
     * Resolved lazily on the first getCommonSuperClass call and kept, so later calls reuse the
     * same loader.
     */
    private ClassLoader loader = null;
    private int flags;

    public ComputeClassWriter(int flags, ClassLoader loader) {
        super(flags);
        this.flags = flags;
        this.loader = loader;
    }

    @Override
    protected String getCommonSuperClass(final String type1, final String type2) {
        // With flags 0 ASM computes no frames and has no reason to call this, so a call here fails
        // loudly with both type names.
        if (flags == 0) {
            throw new RuntimeException("getCommonSuperClass should not be called. " + type1 + " " + type2);
        }
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        // Falls back to the loader of this class when no system loader is available.
        if (loader == null) {
            loader = ComputeClassWriter.class.getClassLoader();
        }

        // Both types are resolved through the handler's ClassInfo with one loader. If either is
        // missing, the write is aborted.
        ClassInfoHandler cih = ClassInfoHandler.getHandler();
        ClassInfo typeInfo1 = cih.takeClassInfo(type1, loader);
        ClassInfo typeInfo2 = cih.takeClassInfo(type2, loader);

        if (typeInfo1 == null || typeInfo2 == null) {
            throw new RuntimeException("class info not found. " + type1 + ", " + type2 + ", " + loader);
        }
        // from lower to upper inheritance
        if (typeInfo1.isAssignableFrom(typeInfo2)) {
            return type1;
        }
        // from lower to upper inheritance
        if (typeInfo2.isAssignableFrom(typeInfo1)) {
            return type2;
        }

        if (typeInfo1.isInterface || typeInfo2.isInterface) {
            // if either is intf and the above case doesn't apply, it's definitely Object
            return "java/lang/Object";
        }

        // Find the least common super class; interfaces are not included in this search
        String sps[] = typeInfo1.getAllSuperClasses();
        // The first name in sps that type2 also has is returned, so the order getAllSuperClasses
        // returns decides the result.
        if (sps != null && sps.length > 0) {
            for (String spNm : sps) {
                if (typeInfo2.containSuperClass(spNm)) {
                    return spNm;
                }
            }
        }
        // by def, they both extend Object somewhere
        return "java/lang/Object";
    }

}
