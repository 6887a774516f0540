/*
 * Builds a jar of statically transformed class files: class names are gathered (added explicitly,
 * or every .class entry on the loader's URLs or the JVM boot class path), each class's bytes are
 * read, passed through a StaticTransformer built from a config string and a rules text, and the
 * non-null results are packed into bpmbootstrap.jar with manifest attributes taken from LibMeta.
 * The static exec methods choose the rules (a file named by rules.yaml.path, or the bundled
 * def.rules.yaml), make sure the output directory exists and then call toTransform. externalExec
 * instead starts the java binary of a given installation running this class's main, so that JVM's
 * own boot classes get scanned; externalExecConsole collects those inputs interactively. Each
 * instance reuses one byte buffer for every read, so readByte must not run concurrently on the
 * same instance.
 */
package com.zentenia.tools;

import com.zentenia.bpmcommon.jar.JarFile;
import com.zentenia.bpmcommon.loader.LocalURLClassLoader;
import com.zentenia.bpmcommon.loader.ResourceHelper;
import com.zentenia.bpmcommon.meta.LibMeta;
import com.zentenia.bpmcommon.runtime.ProcessHelper;
import com.zentenia.bpmcommon.util.FileUtil;
import com.zentenia.suji.StaticTransformer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.jar.Attributes;

public class PreTransformer {
	
	
	/**
	 * Names may be dotted ("a.b.C") or, when filled by findAllClasses, slash-separated ("a/b/C");
	 * both resolve because readByte and the jar entry name only turn dots into slashes.
	 */
	private HashSet<String> classNameList = new HashSet<String>();
	/**
	 * When null, readByte reads through this class's own loader and findAllClasses scans the boot
	 * class path; exec always builds instances this way.
	 */
	private URLClassLoader loader = null;
	/**
	 * Shared scratch buffer for readByte, reset before each class is read.
	 */
	private ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
	private String rule ;
	private String conf ;
	
	/**
	 * Both flags come from JVM system properties; trace also logs classes the transformer returns
	 * null for, and either flag replaces the progress counter with per-class lines.
	 */
	private static boolean debug = Boolean.getBoolean("com.brainz.debug");
	private static boolean trace = Boolean.getBoolean("com.brainz.trace");
	
	private static Console console = new Console("install", "./install.log");
	
	
	
	private PreTransformer(String conf, String rule) {
		this.rule = rule;
		this.conf = conf;
	}
	
	private PreTransformer(URLClassLoader loader, String conf, String rule) {
		this(conf, rule);
		this.loader = loader;
	}
	
	public void addClassName(String name) {
		classNameList.add(name);
	}
	
	public void addClassName(Collection<String> set) {
		classNameList.addAll(set);
	}

	/**
	 * Transform classes registered in the list
	 * @param jarFilePath path of jar file to create
	 * @param out print stream
	 * @return true if success
	 */
	public boolean toTransform(String jarFilePath, PrintStream out) {
		
		// Collect all classes when none were registered.
		if(classNameList.size() == 0) {
			// With no names registered, every class on the scanned class path becomes a candidate.
			findAllClasses();
		}
		
		// If nothing could be found, no jar is written.
		if(classNameList.size() == 0)
			return false;
		
		HashSet<String> entries = new HashSet<String>();
		JarFile jarFile = new JarFile();
		
		StaticTransformer transformer = new StaticTransformer(loader, conf, rule);
		
		Iterator<String> nItor = classNameList.iterator();
		
		// indicator
		int ijCnt = 0;
		
		while(nItor.hasNext()) {
			String className = nItor.next();
			// Skips a class already written to the jar.
			if(entries.contains(className)) continue;
			
			byte[] source = readByte(className);
			if(source == null)
				continue;
		
			// A null result means the class is left out of the jar, so the jar only holds classes
			// the transformer returned bytes for.
			byte[] changed = transformer.transform(className, source);
			
			if(changed == null) {
				if(trace) {
					out.println(String.format("[0] : %s", className));
				}
				continue;
			}
			
			// log
			if(trace|debug) {
				out.println(String.format("[1] %s %d", className, changed.length));
			} else {
				// The leading carriage return rewrites the same console line, so the user sees a
				// running count of classes written.
				out.print(String.format("\rTransform %d", ++ijCnt));
			}
			
			// Entry path from the class name, e.g. "java.lang.String" becomes
			// "java/lang/String.class"; slash-form names pass through unchanged.
			jarFile.addEntry(new JarFile.JarEntryElement(className.replace(".", "/").concat(".class"), changed));
			entries.add(className);
		}
		
		// Ends the carriage-return progress line before further output.
		out.println();
		
		// Transforming is finished.
		// Create jar file.
		try {
			LibMeta.Version version = LibMeta.getVersion();
			Attributes attrs = new Attributes();
			attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			// Build number goes under a custom manifest attribute whose name is
			// LibMeta.BUILD_NUMBER.
			attrs.put(new Attributes.Name(LibMeta.BUILD_NUMBER), String.valueOf(version.getBuild()));
			attrs.put(Attributes.Name.IMPLEMENTATION_VENDOR, "Zentenia, Inc.");
			attrs.put(Attributes.Name.IMPLEMENTATION_VERSION, version.getVersion());
			
			// Any IOException from reading the version or packing is printed and turns into a
			// false result.
			jarFile.pack(jarFilePath, attrs);
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}
	
	/**
	 * Returns the raw bytes of a class file, or null when the resource cannot be found or reading
	 * fails, which makes toTransform skip that class.
	 */
	private byte[] readByte(String className) {
		String resourceName = className.replace(".", "/").concat(".class");
		
		InputStream is;
		if(loader != null) {
			is = loader.getResourceAsStream(resourceName);
		} else {
			is = this.getClass().getClassLoader().getResourceAsStream(resourceName);
		}
		
		if(is == null) {
			return null;
		}
		
		// Needed because bos is shared across calls; without it each result would include the
		// bytes of every earlier class.
		bos.reset();
		byte[] buffer = new byte[1024];
		int l;
		
		try {
			while((l = is.read(buffer))>0) {
				bos.write(buffer, 0, l);
			}
		} catch (IOException e) {
			console.info("resource : " + resourceName);
			return null;
		} finally {
			try { is.close(); } catch(IOException e) {}
		}
		
		return bos.toByteArray();
	}
	
	/**
	 * Fills classNameList from one of three sources: the given loader's URLs, the boot class path
	 * property, or the libraries under java.home when that property is missing.
	 */
	private void findAllClasses() {

		HashSet<URL> urls = new HashSet<>();
		
		if(loader == null) {
			String separator = System.getProperty("path.separator");
			String bootClasspath = System.getProperty("sun.boot.class.path");
			
			// Without the boot class path property, the runtime library directory is located from
			// java.home instead.
			if(separator == null || bootClasspath == null) {
				String javaHome = System.getProperty("java.home");
				console.info("Java Home : " + javaHome);
				
				File javaDir = new File(javaHome);
				if(javaDir.exists()) {
					javaHome = javaDir.getAbsolutePath();
					
					String rutimeLibPath;
					// Prefers <home>/jre/lib, then <home>/lib, and otherwise uses the home
					// directory itself.
					if(new File(javaHome.concat("/jre/lib")).exists())
						rutimeLibPath = javaHome.concat("/jre/lib");
					else if(new File(javaHome.concat("/lib")).exists())
						rutimeLibPath = javaHome.concat("/lib");
					else
						rutimeLibPath = javaHome;
					
					console.info("Java Library Home : " + rutimeLibPath);
					
					LocalURLClassLoader lLoader = null;
					try {
						// The loader is only used to list URLs for the library path and is closed
						// right after, even on failure.
						lLoader = new LocalURLClassLoader( null, rutimeLibPath );
						URL[] sUrls = lLoader.getURLs();
						if(sUrls != null && sUrls.length > 0) {
							for(URL url : sUrls) {
								urls.add(url);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						if(lLoader != null)
							try { lLoader.close(); } catch(IOException e) {}
					}
				}
			} else {
				// Each boot class path element becomes a file URL; elements that cannot form a URL
				// are skipped.
				String[] paths = bootClasspath.split(separator);
				for(String path : paths) {
					try {
						urls.add(new File(path).toURI().toURL());
					} catch (MalformedURLException e) {
						continue;
					}
				}
			}
		} else {
			URL[] cUrls = loader.getURLs();
			for(URL url : cUrls) {
				urls.add(url);
			}
		}
		
		Iterator<URL> uItor = urls.iterator();
		while(uItor.hasNext()) {
			
			String libPath = null;
			try {
				 // Converting through a URI decodes escapes such as %20; URLs that are not valid
				 // URIs are skipped.
				 libPath = uItor.next().toURI().getPath();
			} catch(URISyntaxException e1) {					
				continue;
			}
			
			try {
				File libFile = new File(libPath);
				// Any IOException while opening or listing this URL as a jar is logged and the
				// next URL is tried.
				JarFile jarFile = new JarFile(libFile);
				
				JarFile.JarEntryElement[] list = jarFile.getEntryList();
				for(JarFile.JarEntryElement entry : list) {
					String resourceName = entry.getName();
					if(resourceName.endsWith(".class")) {
						// Strips the suffix only, e.g. "java/lang/String.class" gives
						// "java/lang/String".
						addClassName(resourceName.substring(0, resourceName.length() - ".class".length()));
					}
				}
				
			} catch (IOException e) {
				console.error(String.format("Unable to access the file. url: %s error: %s", libPath, e.getMessage()));
				continue;
			}
		}
	}
	
	/**
	 * Output directory is the first argument, else the current directory; the rules text is read
	 * from the file named by rules.yaml.path, and a missing or unreadable file leaves it null so
	 * exec uses the default rules.
	 */
	public static void main(String [] args) {
		String rule = null;
		String rulesPath = System.getProperty("rules.yaml.path");
		String jar2path = null;
		if(args != null && args.length > 0) {
			jar2path = args[0];
		} else {
			jar2path = new File("").getAbsolutePath().replace("\\", "/");
		}
		
		if(rulesPath != null) {
			File rFile = new File(rulesPath);
			if(rFile.exists()) {
				try {
					console.info("Rules: ".concat(rFile.getAbsolutePath().replace("\\", "/")));
					rule = new String(FileUtil.read(rFile));
				} catch (IOException e) {
					console.error(e.getMessage());
					rule = null;
				}
			}
		}
		
		PreTransformer.exec(rule, jar2path, System.out);
	}
	
	/**
	 * Captures all progress output in memory and returns it as text decoded with the platform
	 * charset.
	 */
	public static String exec(String rule, String jar2path) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		exec(rule, jar2path, baos);
		return new String(baos.toByteArray());
	}
	
	/**
	 * Closing the buffered stream in finally flushes everything printed into out and then closes
	 * out as well.
	 */
	public static boolean exec(String rule, String jar2path, OutputStream out) {
		
		BufferedOutputStream bos = null;
		PrintStream ps;
		if(out == null)
			ps = System.out;
		else {
			bos = new BufferedOutputStream(out);
			ps = new PrintStream(bos);
		}
		
		try {
			return exec(rule, jar2path, ps);
		}
		finally {
			if(bos != null)
				try { bos.close(); } catch(IOException e1) {}
		}
	}
	
	public static boolean exec(String rule, String jar2path, PrintStream out) {
		if(out == null) {
			out = System.out;
		}		
		ClassLoader classLoader = PreTransformer.class.getClassLoader();
		
		// Throws MissingResourceException if the "config" bundle or its "config" key is absent.
		ResourceBundle confBundle = ResourceBundle.getBundle("config");
		String defConfig = confBundle.getString("config");
		
		if(rule == null) {
			// A null rule selects the bundled default rules file.
			rule = ResourceHelper.getResource(classLoader, "def.rules.yaml");
			out.println("Rules: default");
		}
		
		if(debug) {
			out.println("-----------------------------");
			out.println(rule);
			out.println("-----------------------------");
		}
		
		out.println();
		
		File jarToDir = new File(jar2path);
		
		// The output directory is created with all missing parents; failure ends the run with
		// false before any transforming.
		if(!jarToDir.exists()) {
			String jarPath = jarToDir.getAbsolutePath().replace("\\", "/");
			if(!jarToDir.mkdirs()) {
				if(!jarToDir.canWrite()) 
					out.println("could not create directory. write permission required. " + jarPath);
				else
					out.println("could not create directory. " + jarPath);
				return false;
			} else {
				out.println("Directory created: " + jarPath);
			}
		}
		
		PreTransformer pTransformer = new PreTransformer(defConfig, rule);
		
		// The jar name is fixed, so repeated runs into the same directory replace the earlier jar.
		File toJarFile = new File(jarToDir.getAbsolutePath().concat("/bpmbootstrap.jar"));
		
		out.println("Library created: " + toJarFile.getAbsolutePath().replace("\\", "/"));
		
		if(toJarFile.exists())
			out.println("File already exists. will be overwritten.");
		
		boolean success = pTransformer.toTransform(toJarFile.getAbsolutePath(), out);
		out.println(success ? "Completed" : "Fail");
		return success;
	}
	
	public static boolean externalExecConsole()  {
		Scanner scanner = new Scanner(System.in);
		
		String javaHome = null;
		File dir;
		// Prompts until the entered path passes isValidJavaHome; the default offered is JAVA_HOME,
		// or this JVM's java.home when that variable is unset.
		do {
			javaHome = System.getenv("JAVA_HOME");
			if(javaHome == null)
				javaHome = System.getProperty("java.home");
			
			String enterPath = console.getInputValue(scanner, String.class, "Enter the java installation path", javaHome);
			dir = new File(enterPath);				
		} while(!isValidJavaHome(dir));
		
		javaHome = dir.getAbsolutePath().replace("\\", "/");
		
		console.info(String.format("[%s]%n", javaHome));
		
		String rulePath = null;
		while(true) {
			String enterPath = console.getInputValue(scanner, String.class, "Enter the rule yaml path", "none");
			
			// The literal answer "none" means no rules file, so the child run falls back to the
			// default rules.
			if(enterPath.equals("none")) {
				rulePath = null;
				break;
			}
			
			File yaml = new File(enterPath);
			
			if(!yaml.exists()) {
				console.error("The file does not exist.");
				continue;
			}
			
			if(yaml.isFile()) {
				rulePath = yaml.getAbsolutePath().replace("\\", "/");
				break;
			}
			
			console.error("It's not a file.");
			continue;
		}
		
		console.info(String.format("[%s]%n", rulePath == null ? "none" : rulePath));
		
		String toDirPath = new File("").getAbsolutePath().replace("\\", "/");
		File toDir;
	
		while(true) {
			String enterPath = console.getInputValue(scanner, String.class, "Enter file creation path", toDirPath);
			toDir = new File(enterPath);
			
			// Declining to create the directory asks for the path again; accepting does not create
			// it here, as the child run's exec does that.
			if(!toDir.exists()) {
				boolean create = console.getInputValue(scanner, Boolean.class, "The directory does not exist. make it?", true);
				if(!create)
					continue;
			}
			
			File toJarFile = new File(toDir.getAbsolutePath().concat("/bpmbootstrap.jar"));
			
			// A free target ends the loop; an existing jar needs a confirmation whose default
			// answer is no.
			if(!toJarFile.exists())
				break;
			
			console.warn("File already exists. > " + toJarFile.getAbsolutePath().replace("\\", "/"));
			boolean overwrite = console.getInputValue(scanner, Boolean.class, "Do you want to overwrite the existing file?", false);
			
			if(overwrite)
				break;
		} 
		
		toDirPath = toDir.getAbsolutePath().replace("\\", "/");
		
		console.info(String.format("[%s]%n", toDirPath));
		
		try {
			return externalExec(javaHome, rulePath, toDirPath, System.out);
		} catch(Exception e) {
			console.error(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Same as the stream variant but returns the child's output captured as text.
	 */
	public static String externalExec(String javaHome, String rulePath, String jar2path) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		externalExec(javaHome, rulePath, jar2path, baos);
		return new String(baos.toByteArray());
	}
	
	public static boolean externalExec(String javaHome, String rulePath, String jar2path, OutputStream out) throws Exception {
		
		BufferedOutputStream bos = null;
		PrintStream ps;
		if(out == null)
			ps = System.out;
		else {
			bos = new BufferedOutputStream(out);
			ps = new PrintStream(bos);
		}
		
		try {
			return externalExec(javaHome, rulePath, jar2path, ps);
		}  catch(Exception e) {
			throw (e);
		} finally {
			if(bos != null)
				try { bos.close(); } catch(IOException e1) {}
		}
	}
	
	/**
	 * Runs this class's main in a new JVM from the given Java home, passing the rules path as a
	 * system property and the output directory as the argument.
	 */
	public static boolean externalExec(String javaHome, String rulePath, String jar2path, PrintStream out) throws Exception {
		
		if(javaHome == null || jar2path == null) {
			console.error(String.format("parameter is null. [%s] [%s] [%s]", javaHome, rulePath, jar2path));
			return false;
		}
		
		if(out == null) {
			out = System.out;
		}

		String runJava = new File(javaHome).getAbsolutePath().concat("/bin/java");
		String classPath = System.getProperty("java.class.path");
		String separator = System.getProperty("path.separator");
		
		StringBuilder classPathBd = new StringBuilder();
		
		ClassLoader loader = PreTransformer.class.getClassLoader();
		// Entries from this class's URLClassLoader go first, then java.class.path, so the child
		// can load this class and its libraries.
		if(loader instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader) loader).getURLs();
			if(urls != null) {
				for(URL url : urls) {
					classPathBd.append(url.getPath()).append(separator);
				}
			}
		}
		
		classPathBd.append(classPath);
		
		ArrayList<String> args = new ArrayList<String>();
		args.add(" -cp ".concat(classPathBd.toString()));
		
		if(rulePath != null) {	
			args.add(" -Drules.yaml.path=".concat(rulePath));
		}
		
		args.add(" " + PreTransformer.class.getName() + " " + jar2path);
		
		ProcessHelper.exec(runJava, args.toArray(), out);

		return true;
	}
	
	/**
	 * A directory counts as a Java home when it holds bin/java or bin/java.exe.
	 */
	private static boolean isValidJavaHome(File javaHome) {
		
		if(!javaHome.exists() || !javaHome.isDirectory()) {
			console.error("The path does not exist.");
			return false;
		}
		
		String runJava = javaHome.getAbsolutePath().concat("/bin/java");
		if(!new File(runJava).exists() && !new File(runJava.concat(".exe")).exists()) {
			console.error("Invalid java home path.");
			return false;
		}
		
		return true;
	}
}
