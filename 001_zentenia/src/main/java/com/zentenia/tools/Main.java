/*
 * Picks an action from the first argument, trimmed and lower-cased: print library versions, run an
 * installer or a class transformer, or print the logical core count. The installer and transformer
 * are loaded by name through a class loader from LocalURLClassLoader, falling back to Main's own
 * loader and then the system loader. Their static no-argument methods are invoked reflectively, so
 * they run with classes resolved by that loader. Exceptions from any action are printed, not
 * rethrown.
 */
package com.zentenia.tools;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.loader.LocalURLClassLoader;
import com.zentenia.bpmcommon.meta.LibMeta;
import com.zentenia.suji.SujiMain;

import java.lang.reflect.Method;

public class Main {
	public static void main(String[] args) {
		if (args == null || args.length==0) {
			printUsage();
			return;
		}

		if ( args[0] == null ) {
			printUsage();
			return;
		}

		Object classLoader = LocalURLClassLoader.getClassLoader(Main.class);

		if (classLoader == null) {
			classLoader = Main.class.getClassLoader();
		}

		if (classLoader == null) {
			classLoader = ClassLoader.getSystemClassLoader();
		}

		try{
			String option = args[0].trim().toLowerCase();

			if ( "-version".equals(option) ) { //대소문자 구할지 않도록
				System.out.println("[ Versions of Zenius APM Agent ]\n");

				version();

			} else if ("-install".equals(option)) {

				System.out.println("[ Installer for Zenius APM Agent ]\n");
				System.out.println("----------------------------------");

				// Loading by name rather than calling Installer directly makes the chosen loader
				// define the class. invoke(null) works because installConsole is static, and
				// anything it throws arrives wrapped in InvocationTargetException and is printed
				// below.
				Class<?> installClazz = ((ClassLoader)classLoader).loadClass(Installer.class.getName());
				Method install = installClazz.getMethod("installConsole");
				install.invoke(null);

			} else if ("-transform".equals(option)) {

				System.out.println("[ Transformer for Zenius APM Agent ]\n");

				Class<?> transClazz = ((ClassLoader)classLoader).loadClass(PreTransformer.class.getName());
				Method exec = transClazz.getMethod("externalExecConsole");
				exec.invoke(null);

			} else if ("-lcore".equals(option)) {

				System.out.println("[ Number of logical cores (cpu) on this host ]\n");

				cpuLogicalCore();

			} else {
				System.out.println(String.format("Invalid Option : %s\n", option));
				printUsage();
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static  void version() {
		// Each version is looked up through a class that belongs to that library.
		LibMeta.Version bpmAgentVersion = LibMeta.getVersion(Bpm.class);
		LibMeta.Version bpmCommVersion = LibMeta.getVersion(GPB.class);
		LibMeta.Version sujiVersion = LibMeta.getVersion(SujiMain.class);

		StringBuilder prntMsg;

		prntMsg = new StringBuilder();
		prntMsg.append(String.format("bpmagent   v%s\n", bpmAgentVersion.getVersion()))
			.append(String.format("bpmcommon  v%s\n", bpmCommVersion.getVersion()))
			.append(String.format("suji       v%s\n", sujiVersion.getVersion()));

		System.out.println();
		System.out.println(prntMsg.toString());
		System.out.println();
	}

	public static void cpuLogicalCore() {
		int coreCount = Runtime.getRuntime().availableProcessors();
		System.out.println();
		System.out.println("Logical Core : " + coreCount);
		System.out.println();
	}

	private static void printUsage(){
		StringBuilder use = new StringBuilder();
		use.append("Usage:\n\n")
			.append("\t-version : Printing version information\n")
			.append("\t-install : Installing Zenius APM Agent\n")
			.append("\t-transform : Transforming classes\n")
			.append("\t-lcore : Number of logical cores (cpu) on this host \n");

		System.out.println();
		System.out.println(use.toString());
		System.out.println();
	}
}
