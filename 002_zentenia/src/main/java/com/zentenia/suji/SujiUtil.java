/*
 * Static helpers shared by the transformer. They convert class names between dotted, internal and
 * descriptor forms, validate and take apart descriptors with ASM's Type, load raw class bytes
 * through a class loader, read a class-file version without parsing code, and resolve settings
 * that a JVM property can override.
 */
package com.zentenia.suji;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Type;

public class SujiUtil {

	private SujiUtil() {
	}

	public static String toInternalName(String className) {
		if (className == null) return null;
		return className.replace('.', '/');
	}

	public static String toClassName(String internalName) {
		if (internalName == null) return null;
		return internalName.replace('/', '.');
	}

	/**
	 * A non-String element yields null; an index out of range still throws from List.get.
	 */
	public static String getString(List<?> params, int i) {
		Object o = params.get(i);
		if (o instanceof String) {
			return (String) o;
		}
		return null;
	}

	/**
	 * Null and unparsable values both give -1, so a real -1 cannot be told apart from a missing
	 * one.
	 */
	public static int getInt(List<?> params, int i) {
		Object o = params.get(i);
		if (o == null) {
			return -1;
		}
		if (o instanceof Integer) {
			return (Integer) o;
		}
		try {
			return Integer.parseInt(o.toString());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static final int maxL = 150;

	/**
	 * The result is the class name, "@" and the identity hash in hex, cut to 150 characters plus "
	 * ..." when longer.
	 */
	public static String objShortInfo(Object o) {
		if (o == null) {
			return "null";
		}
		String s = String.format("%s@%s", o.getClass().getName(), Integer.toHexString(System.identityHashCode(o)));
		if (s.length() > maxL) {
			s = s.substring(0, maxL) + " ...";
		}
		return s;
	}

	// =========================================================================
	public static Type getType(String desc) {
		// Any exception from parsing, or a failed check, gives null instead of a thrown error.
		try {
			Type t = Type.getType(desc);
			return checkType(t);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Arrays are checked through their element type and method types through every argument and
	 * the return type. Object types need "L", a Java identifier start, no "//" and no trailing
	 * "/", so "Ljava//lang;" and "L1a;" are rejected. Primitive sorts pass as they are.
	 */
	private static Type checkType(Type t) {
		int s = t.getSort();

		if (s == Type.ARRAY) {
			Type it = t.getElementType();
			if (checkType(it) == null) return null;
			return t;
		} else if (s == Type.METHOD) {
			Type[] at = t.getArgumentTypes();
			if (at != null && at.length > 0) {
				for (int i = 0; i < at.length; ++i) {
					if (checkType(at[i]) == null) return null;
				}
			}

			Type rt = t.getReturnType();
			if (checkType(rt) == null) return null;

			return t;
		} else if (s == Type.OBJECT) {
			String desc = t.getDescriptor();
			int l = desc.length();
			if (l < 3 || desc.charAt(0) != 'L' || desc.charAt(l - 1) != ';') return null;
			if (!Character.isJavaIdentifierStart(desc.charAt(1))) return null;

			boolean lastWasSeparator = false;

			for (int i = 2; i < l - 1; ++i) {
				char c = desc.charAt(i);
				if (c == '/') {
					if (lastWasSeparator) return null;
					lastWasSeparator = true;
				} else {
					if (!Character.isJavaIdentifierPart(desc.charAt(i))) return null;
					lastWasSeparator = false;
				}
			}

			if (lastWasSeparator) return null; // cannot be a / at the end

			return t;
		} else {
			return t;
		}
	}

	public static String getDescriptor(Class<?> c) {
		return Type.getDescriptor(c);
	}

	/**
	 * Convert internal class name ("com/test/MyClass") into descriptor ("Lcom/test/MyClass;"). If already a descriptor is provided (like "[Ljava/lang/String;" or "Ljava/lang/String;") then return that.
	 */
	public static String toDescriptor(String className) {
		// check valid or not: ASM 6 and later throw for a name that is not a descriptor
		try {
			if (Type.getType(className).getClassName() != null) {
				return className;
			}
		} catch (IllegalArgumentException e) {
			// not a descriptor: converted below
		}
		// general case (no arrays of arrays etc.)
		StringBuilder desc = new StringBuilder();
		// Every '[' adds one array level, and the base name ends at the first '['. For example
		// "int[][]" gives "[[I", and "java.lang.String[]" gives "[Ljava/lang/String;".
		int l = className.length();
		int subIdx = l;
		for (int j = 0; j < l; ++j) {
			if (className.charAt(j) == '[') {
				desc.append("[");
				if (subIdx == l) subIdx = j;
			}
		}

		String clazz = className.substring(0, subIdx);

		if (clazz.equals("boolean")) {
			desc.append(Type.BOOLEAN_TYPE.getDescriptor());
		} else if (clazz.equals("char")) {
			desc.append(Type.CHAR_TYPE.getDescriptor());
		} else if (clazz.equals("byte")) {
			desc.append(Type.BYTE_TYPE.getDescriptor());
		} else if (clazz.equals("short")) {
			desc.append(Type.SHORT_TYPE.getDescriptor());
		} else if (clazz.equals("int")) {
			desc.append(Type.INT_TYPE.getDescriptor());
		} else if (clazz.equals("float")) {
			desc.append(Type.FLOAT_TYPE.getDescriptor());
		} else if (clazz.equals("long")) {
			desc.append(Type.LONG_TYPE.getDescriptor());
		} else if (clazz.equals("double")) {
			desc.append(Type.DOUBLE_TYPE.getDescriptor());
		} else if (clazz.equals("void")) {
			desc.append(Type.VOID_TYPE.getDescriptor());
		} else {
			desc.append("L" + toInternalName(clazz) + ";");
		}

		return desc.toString();
	}

	public static String getInternalName(Class<?> c) {
		return Type.getInternalName(c);
	}

	/**
	 * Text that parses as a descriptor gives its internal name; anything else gets a dot-to-slash
	 * conversion.
	 */
	public static String getInternalName(String desc) {
		try {
			Type type = Type.getType(desc);
			if (type != null) return type.getInternalName();
		} catch (IllegalArgumentException e) {
			// not a descriptor: converted below
		}

		return toInternalName(desc);
	}

	public static String getReturnInternalName(String desc) {
		// Built from the Java class name, so primitives stay as "int" and arrays keep "[]". For
		// example "()[Ljava/lang/String;" gives "java/lang/String[]".
		return toInternalName(Type.getReturnType(desc).getClassName());
	}

	public static String getReturnDescriptor(String desc) {
		return Type.getReturnType(desc).getDescriptor();
	}

	/**
	 * Same form as getReturnInternalName, one entry per argument in declaration order.
	 */
	public static String[] getArgInternalNames(String desc) {
		Type[] types = Type.getArgumentTypes(desc);
		String[] names = new String[types.length];
		int idx = -1;
		for (Type type : types) {
			names[++idx] = toInternalName(type.getClassName());
		}
		return names;
	}

	public static String[] getArgDescriptors(String desc) {
		Type[] types = Type.getArgumentTypes(desc);
		String[] argDesc = new String[types.length];
		int idx = -1;
		for (Type type : types) {
			argDesc[++idx] = type.getDescriptor();
		}
		return argDesc;
	}

	public static String[] getArgInternalNames(Method method) {
		Type[] types = Type.getArgumentTypes(method);
		String[] names = new String[types.length];
		int idx = -1;
		for (Type type : types) {
			names[++idx] = toInternalName(type.getClassName());
		}
		return names;
	}

	public static String getInternalSignature(Method method) {
		return method.getName() + Type.getMethodDescriptor(method);
	}

	public static String getHumanReadableSignature(Method method) {
		// Gives text like "void run(int, java.lang.String)", using Class.getName for each type.
		StringBuilder signature = new StringBuilder(method.getReturnType().getName()).append(" ").append(method.getName()).append("(");
		Class<?>[] args = method.getParameterTypes();
		if (args != null && args.length > 0) {
			boolean first = true;
			for (Class<?> arg : args) {
				signature.append(first ? "" : ", ");
				signature.append(arg.getName());
				first = false;
			}
		}
		signature.append(")");
		return signature.toString();
	}

	public static String getDescriptor(Method method) {
		return Type.getMethodDescriptor(method);
	}

	public static byte[] getBytes(Class<?> clazz) throws IOException {
		return getBytes(clazz.getName(), clazz.getClassLoader());
	}

	/**
	 * A null loader means lookup through the system class loader. A missing resource is reported
	 * as IOException. The reader consumes the whole stream and its buffer is returned. Errors on
	 * close are ignored.
	 */
	public static byte[] getBytes(String className, ClassLoader loader) throws IOException {
		InputStream is = null;

		try {
			final String resource = toInternalName(className) + ".class";

			if (loader == null) {
				is = ClassLoader.getSystemResourceAsStream(resource);
			} else {
				is = loader.getResourceAsStream(resource);
			}

			if (is == null) throw new IOException("resource not found");

			ClassReader cr = new ClassReader(is);
			return cr.b;
		} catch (IOException ie) {
			throw ie;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	private static final class SimpleChecker extends ClassVisitor {
		private SimpleChecker(ClassReader reader) {
			super(Config.asmApiVersion);
			// SKIP_CODE keeps the pass cheap, since only the header callback is needed.
			reader.accept(this, ClassReader.SKIP_CODE);
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			// ASM packs the minor version into the upper 16 bits, so the mask keeps only the major
			// version for comparison with the Opcodes.V constants.
			this.classVersion = version & 0xFFFF;
		}

		private int classVersion = 0;
	}

	public static int exportClassVersion(ClassReader reader) {
		return new SimpleChecker(reader).classVersion;
	}

	public static String getProperty(Properties prop, String k) {
		return getProperty(prop, k, null);
	}

	private static final String SYS_PROP_PREFIX = "com.zentenia.";

	/**
	 * The value from the properties, or the default when absent, is passed to
	 * AgentUtil.JVM.getProperty together with the prefixed key; for example key "x" is looked up
	 * as "com.zentenia.x".
	 */
	public static String getProperty(Properties prop, String k, String defValue) {
		String value;
		if (prop == null) {
			value = defValue;
		} else {
			value = prop.getProperty(k);

			if (value == null) value = defValue;
		}

		return AgentUtil.JVM.getProperty(SYS_PROP_PREFIX + k, value);
	}
}
