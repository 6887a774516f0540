/*
 * Runs an interactive console wizard that gathers agent installation settings, then copies the
 * agent files, writes a configuration and scripts for each profile, and prints the JVM options to
 * add. installConsole drives it. It calls inputOptions with a step number until that returns 0 to
 * go on or a negative value to quit. The profile step nests inputProfiles and, for Custom
 * profiles, inputProfile, both using the same step-returning style. All prompts read and write
 * shared instance fields, so each answer becomes the default for the next prompt, profile and
 * repeated installation. Defaults persist between runs through install.properties beside the
 * installer: the constructor loads it and storeDefValues saves it just before install runs.
 */
package com.zentenia.tools;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmcommon.NetworkInterfaceUtil;
import com.zentenia.bpmcommon.SEQUENCE;
import com.zentenia.bpmcommon.meta.LibMeta;
import com.zentenia.bpmcommon.util.ClassUtil;
import com.zentenia.bpmcommon.util.FileUtil;
import com.zentenia.bpmcommon.util.ProgressBar;
import com.zentenia.bpmcommon.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One instance holds both the wizard answers and the install state; the constructor is private, so
 * instances come only from installConsole.
 */
public class Installer {

	private final String VALID_IP = "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){3}$";
	
	private final String SELECT_INSTALL_MODE = "Choose installation mode";
	private final String ENTER_JAVA_HOME_DIR = "Input JAVA (JDK) installation path (use by WAS)";
	private final String ENTER_INSATLL_DIR = "Input APM Agent installation path";
	private final String ENTER_CONFIG_PATH = "Input configuration path";
	private final String ENTER_PROFILE_NAME = "Input profile name (Separated by spaces)";
	private final String ENTER_INSTANCE_NAME = "Input instane name";
	private final String ENTER_MANAGER_IP = "Input APM Manager ip";
	private final String ENTER_MANAGER_PORT = "Input APM manager port";
	private final String SELECT_AGENT_IP = "Choose APM Agent ip";
	private final String ENTER_AGENT_IP = "Input APM Agent ip";
	private final String SELECT_AGENT_HOSTNUM = "Choose host number mode";
	private final String ENTER_AGENT_HOSTNUM = "Input host number";
	private final String ENTER_ADMIN_ID = "Input Zenius account to register (Administrator account required)";
	private final String ENTER_WAS_PORT = "Input listen port of WAS (0: not used)";
	private final String ENTER_GROUP_NAME = "Input group name";
	private final String ENTER_MANUALLY = "Manual input";
	private final String SELECT_INATLL_TYPE = "Choose install type";

	/**
	 * install compares this case-insensitively against "pretransform"; any other value skips the
	 * pre-transform step.
	 */
	private String installMode = "Runtime";
	private String wasJavaHome = null;
	private String installerPath = null;
	private String installPath = null;
	private String configPath = null;
	private String managerIp = null;
	/**
	 * Initial default for the manager port prompt until install.properties or an answer replaces
	 * it.
	 */
	private Integer managerPort = 8081;
	private String agentIp = null;
	/**
	 * Holds the last host number chosen; loadDefValues sets it one past the saved value so a new
	 * run does not reuse it.
	 */
	private int hostNum = 1;
	/**
	 * Sorted and de-duplicated by Profile.compareTo, which uses the instance name, so two profiles
	 * with the same instance name cannot both be kept.
	 */
	private TreeSet<Profile> profileList = new TreeSet<Installer.Profile>();
	private String[] profileNames;
	private String profileName = null;
	private int installType = 0;
	private String group = null;
	private String adminId = "admin";
	private int wasPort = 0;
	/**
	 * Substituted into configs as ${ZPROTO_VER}; the constructor replaces it with the build number
	 * of the Bpm library when that lookup succeeds and is non-zero.
	 */
	private String initProtocolVersion = "1074";
	
	private final String CONFIG_SOURCE_NAME = "config.yaml.org";
	private final String CONFIG_FILE_NAME = "config.yaml";
	private final String EXMON_SCRIPT_NAME = "exmon";
	
	/**
	 * The java.home of the JVM running the installer, with forward slashes. It is the fallback
	 * Java home and decides whether pre-transformation can run in-process.
	 */
	private final String installerJavaHome;
	
	/**
	 * main sets this from the "verbose" argument; when true, install copies the full default
	 * configuration text into its log.
	 */
	private static boolean verbose = false;
	
	private static Console console = new Console("install", "./install.log");
	
	/**
	 * Order matters: installerPath comes first because loadDefValues reads install.properties from
	 * it. A default installPath is then built only when no saved one was loaded. For example, user
	 * home "C:\Users\op" becomes "C:/Users/op" plus a fixed agent sub-directory, resolved to an
	 * absolute path. If both user.home and user.dir are absent it falls back to the installer
	 * directory, and a trailing slash is trimmed in every case.
	 */
	private Installer()  {
		
		try {
			// Backslashes become forward slashes here and throughout, so paths can be joined with
			// "/" and written into configs the same way on every platform.
			installerPath = ClassUtil.getLocation(this.getClass()).replace("\\", "/");
			System.out.println(installerPath);
		}catch (Exception e) {
			console.warn("The installer directory is unknown.");
		}
		
		loadDefValues();
		
		if (installPath == null) {
			String userHome = System.getProperty("user.home");
			System.out.println(userHome);
			String workingDir = System.getProperty("user.dir");
			System.out.println(workingDir);
			String toInstall = null;

			if (userHome != null) {
				toInstall = userHome.replace("\\", "/");
			} else {
				if (workingDir != null) {
					toInstall = workingDir.replace("\\", "/");
				}
			}

			if (toInstall == null) {
				toInstall = installerPath;
			} else {
				toInstall = new File(toInstall.concat("/zenius8.0/apm/agent")).getAbsolutePath().replace("\\", "/");
			}

			if (toInstall.endsWith("/")) {
				toInstall = toInstall.substring(0, toInstall.length() - 1);
			}

			installPath = toInstall;
		}
		
		// Any failure, including a missing class, keeps the default protocol version; a build
		// number of 0 also maps to that default.
		try {
			int revision = LibMeta.getVersion(Bpm.class).getBuild();
			this.initProtocolVersion = String.valueOf((revision==0?1074:revision));
		}catch (Throwable e) {
			
		}
		
		String myJavaHome = System.getProperty("java.home");

		if (myJavaHome != null) {
			this.installerJavaHome = myJavaHome.replace("\\", "/");
		} else {
			this.installerJavaHome = null;
		}
	}
	
	/**
	 * Handles one top-level wizard step and returns the next one. A value greater than the current
	 * step means the answer was accepted; a smaller one means go back. Step 8 returns 0, which
	 * ends the wizard, and a negative value makes installConsole quit. Each case updates its field
	 * only when the console reports forward movement, so going back keeps earlier answers as
	 * defaults.
	 */
	@SuppressWarnings("unchecked")
	private int inputOptions(Scanner sc, int step) {
		Console.InputVO inputVO = null;
		
		switch (step) {
		case 1 : {
			String defJavaHome;
			// JAVA_HOME from the environment wins over the installer's own Java home as the
			// suggested default.
			String javaHomeEnv = System.getenv("JAVA_HOME");
			
			if(javaHomeEnv!=null) {
				defJavaHome = javaHomeEnv;
			}else {
				defJavaHome = installerJavaHome;
			}
			
			while(true) {
				inputVO = console.getInputValue(sc, String.class, ENTER_JAVA_HOME_DIR, null, defJavaHome, true, step);
				// A directory is accepted only if it contains bin/java or bin/java.exe; otherwise
				// the same prompt repeats instead of moving on.
				if (inputVO.next > step) {
					File dir = new File((String)inputVO.value);
					if (!dir.exists() || !dir.isDirectory()) {
						console.error("The path does not exist.");
						continue;
					}else {
						String runJava = dir.getAbsolutePath().concat("/bin/java");
						if (!(new File(runJava).exists()) && !(new File(runJava.concat(".exe")).exists())) {
							console.error("This is not a valid installation path.");
							continue;
						}
					}
					// Kept with forward slashes because install later substitutes it for
					// ${JAVA_HOME} in configs and scripts.
					wasJavaHome = dir.getAbsolutePath().replace("\\", "/");
					console.info(String.format("\n[%s]%n", wasJavaHome));
				} else {
					console.info("");
				}
				step = inputVO.next;
				break;
			}
			break;
		}
		case 2 : {
			inputVO = console.getSelectValue(sc, SELECT_INSTALL_MODE, new Object[] {"Runtime", "PreTransform"}, installMode, step);
			if (inputVO.next > step) {
				installMode = (String) inputVO.value;
				console.info(String.format("\n[%s]%n", installMode));
			} else {
				console.info("");
			}
			step = inputVO.next;
			break;
		}
		case 3 : {
			while(true) {
				inputVO =console.getInputValue(sc, String.class, ENTER_INSATLL_DIR, installPath, true, step);
				if (inputVO.next > step) {
					File dir = new File((String)inputVO.value);
					if (!dir.exists()) {
						console.info("");
						// A prompt given step -1 is an inline sub-question whose next-step value
						// is ignored. Declining creation repeats the path prompt. The directory is
						// not made here but in install.
						boolean create = (Boolean)console.getInputValue(sc, Boolean.class, "The directory does not exist. do you want to make it?", true, true, -1).value;
						if (!create) {
							continue;
						}
					}
					installPath = dir.getAbsolutePath().replace("\\", "/");
					console.info(String.format("\n[%s]%n", installPath));
				} else {
					console.info("");
				}
				step = inputVO.next;
				break;
			}
			break;
		}
		case 4 : {
			// wait until at least one local address is available
			List<String> ipList;
			do {
				ipList = NetworkInterfaceUtil.getIps(null);
			} while (ipList == null || ipList.size() <= 0);
			// The manual-entry label is appended as the last choice, so choosing it is detected by
			// comparing the selected value with that label.
			ipList.add(ENTER_AGENT_IP);
			String[] selectList = ipList.toArray(new String[ipList.size()]);
			inputVO =console.getSelectValue(sc, SELECT_AGENT_IP, selectList, agentIp, step);
			if (inputVO.next > step) {
				String ip = (String)inputVO.value;
				if (ENTER_AGENT_IP.equals(ip)) {
					while (true) {
						ip = (String)console.getInputValue(sc, String.class, ENTER_AGENT_IP, agentIp, true, -1).value;
						// The check looks for a literal backslash followed by a dot. Input like
						// "10\.0\..*" is treated as a regular expression and only has to compile;
						// anything else must pass isValidIp.
						if (ip.contains("\\.")) {
							try {
								Pattern.compile(ip);
							} catch (PatternSyntaxException e) {
								console.error("Invalid regex.");
								continue;
							}
						} else {
							if (!isValidIp(ip)) {
								console.error("Invalid address format.");
								continue;
							}
						}
						this.agentIp = ip;
						break;
					}
				}else {
					this.agentIp = ip;
				}
				console.info(String.format("\n[%s]%n", this.agentIp));
			} else {
				console.info("");
			}
			step = inputVO.next;
			break;
		}
		case 5 : {
			inputVO =console.getInputValue(sc, Boolean.class, "Create a profile?", true, true, step);
			if (inputVO.next > step) {
				boolean createProfile = (Boolean)inputVO.value;
				console.info(String.format("\n[%s]%n", (createProfile ? "Yes" : "No")));
			}else {
				console.info("");
			}
			step = inputVO.next;
			break;
		}
		case 6 : {
			// The profile list is rebuilt each time this step is entered, and action starts at 1,
			// so the first pass goes straight into adding profiles.
			profileList.clear();
			int action = 1;
			while (true) {
				if (action == 1) {
					int profileStep = 1;
					while (profileStep > 0) {
						profileStep = inputProfiles(sc, profileStep);
					}
				}else if (action == 2) {
					// Numbers are 1-based positions in the printed list, which follows TreeSet
					// order; out-of-range values, including the default 0, remove nothing. With
					// three profiles, 2 removes the second one in instance-name order.
					int deleteNum = (Integer)console.getInputValue(sc, Integer.class, "\nSelect number to delete", 0, false, -1).value;
					if (deleteNum > 0 && deleteNum <= profileList.size()) {
						Profile[] profiles = profileList.toArray(new Profile[0]);
						profileList.remove(profiles[deleteNum-1]);
					}
				}else if (action == 3) {
					console.info("");
					// Done and Exit leave this loop only by returning: Done moves forward to step
					// 7 and Exit goes back to step 5.
					step++;
					return step;
				}else if (action == 4) {
					console.info("");
					step--;
					return step;
				}
				console.info("\nProfiles to be registered");
				console.info("--------------------------------------------------\n");
				if (profileList.size() > 0) {
					Profile[] profiles = profileList.toArray(new Profile[0]);
					for (int i = -1; ++i < profiles.length;) {
						console.info(String.format("  [%d] %s", i+1, profiles[i].toString()));
					}
					console.info("");
				} else {
					console.info("  No profiles.\n");
				}
				console.info("--------------------------------------------------\n");
				// The choices map to actions 1-4 in order, with 3 (Done) passed as the default.
				action = console.getSelectNum(sc, "Choose the next", new String[] {"Add", "Remove", "Done", "Exit"}, 3);
			}
		}
		case 7 : {
			inputVO =console.getInputValue(sc, String.class, ENTER_ADMIN_ID, adminId, true, step);
			if (inputVO.next > step) {
				adminId = (String)inputVO.value;
				console.info(String.format("\n[%s]%n", adminId));
			} else {
				console.info("");
			}
			step = inputVO.next;
			break;
		}
		case 8 : {
			// Final step: shows the protocol version and returns 0, which ends the top-level loop
			// in installConsole.
			console.info(String.format("Protocol Version : %s%n%n", initProtocolVersion));
			step = 0;
			break;
		}
		default : {
			step = 0;
			break;
		}
		}
		return step;
	}
	
	
	/**
	 * Collects profile names and settings in steps 1-6 with the same step-return convention. Step
	 * 6 ends with 0, and a duplicate also returns 0, which leaves the remaining names unadded.
	 * Steps 3-5 ask for group, manager IP and port only for the Typical type. Custom skips them by
	 * incrementing the step and asks per profile in inputProfile instead.
	 */
	@SuppressWarnings("unchecked")
	private int inputProfiles(Scanner sc, int step) {
		Console.InputVO inputVO = null;

		switch (step) {
		
		case 1 : {
			console.info("----------------------------------------------------------------------\n");
			console.info("Profiles configuration \n");
			console.info("----------------------------------------------------------------------\n");;
			inputVO =console.getInputValue(sc, String.class, ENTER_PROFILE_NAME, null, true, step);
			if (inputVO.next > step) {
				console.info(String.format("\n[%s]%n", inputVO.value.toString()));
				// Names are split on runs of whitespace, so "web1  web2" gives ["web1", "web2"];
				// step 6 turns each into one profile.
				profileNames = ((String)inputVO.value).split("\\s+");
			}else {
				console.info("");
			}
			step = inputVO.next;
			break;
		}
		case 2 : {
			String[] typeEntries = new String[] {"Typical", "Custom"};
			inputVO =console.getSelectNum(sc, SELECT_INATLL_TYPE, typeEntries, 1, step);
			if (inputVO.next > step) {
				// The selection is a 1-based number, so 1 is Typical and 2 is Custom, and the echo
				// indexes the array with installType-1.
				installType = (Integer)inputVO.value;
				console.info(String.format("\n[%s]%n", typeEntries[installType-1]));
			} else {
				console.info("");
			}
			step = inputVO.next;
			break;
		}
		case 3 : {
			if(installType==1) {
				inputVO =console.getInputValue(sc, String.class, ENTER_GROUP_NAME, group, false, step);
				if (inputVO.next > step) {
					this.group = StringUtil.getString(inputVO.value, "");
					console.info(String.format("\n[%s]%n", this.group));
				}else {
					console.info("");
				}
				step = inputVO.next;
				break;
			}else {
				// Custom installs step past this prompt without asking; each Custom profile sets
				// its own group in inputProfile.
				step++;
				break;
			}
		}
		case 4 : {
			if(installType==1) {
				while(true) {
					inputVO =console.getInputValue(sc, String.class, ENTER_MANAGER_IP, managerIp, true, step);
					if (inputVO.next > step) {
						String ip = (String)inputVO.value;
						// When the console yields null, managerIp keeps its previous value and no
						// validation runs.
						if (ip != null) {
							if (!isValidIp(ip)) {
								console.error("Invalid address format.");
								continue;
							}
							this.managerIp = ip;
							console.info(String.format("\n[%s]%n", this.managerIp));
						}
					} else {
						console.info("");
					}
					step = inputVO.next;
					break;
				}
				break;
			}else {
				step++;
				break;
			}
		}
		case 5 : {
			if(installType==1) {
				while(true) {
					inputVO =console.getInputValue(sc, Integer.class, ENTER_MANAGER_PORT, managerPort, true, step);
					if (inputVO.next > step) {
						Integer port = (Integer)inputVO.value;
						if (port !=null) {
							// Zero and negative ports are rejected and the prompt repeats.
							if (port <= 0) {
								console.error("Invalid port number.");
								continue;
							}
							this.managerPort =port;
							console.info(String.format("%n[%d]%n", this.managerPort));
						}
					} else {
						console.info("");
					}
					step = inputVO.next;
					break;
				}
				break;
			}else {
				step++;
				break;
			}
		}
		case 6 : {
			// A Profile is built for each name: Typical fills it from the shared answers, while
			// Custom runs the inputProfile sub-wizard for it.
			for (String name : profileNames) {
				profileName = name;
				Profile newProfile = new Profile();
				newProfile.profileName = profileName;
				if(installType==1) {
					//각각의 hostNum 자동생성
					hostNum = SEQUENCE.nextIntSeq();
					newProfile.hostNum = SEQUENCE.nextIntSeq();
					
					newProfile.instanceName = profileName;
					newProfile.group = group;
					// Typical places each config directory at installPath/name; for example,
					// "/opt/agent" and "web1" give "/opt/agent/web1". If a config.yaml already
					// exists there, that name is skipped with an error.
					File configDir = new File(installPath+"/"+profileName);
					File configFile = new File(configDir.getAbsolutePath().concat("/").concat(CONFIG_FILE_NAME));
					if (configFile.exists()) {
						console.error(String.format("Profile already exists. [%s]", configFile.getAbsolutePath()));
						continue;
					}
					
					this.configPath = configDir.getAbsolutePath().replace("\\", "/");
					if(!configDir.exists()) {
						File installDir = new File(installPath);
						//설치 디렉토리와 프로파일경로가 다를경우 새로 만들어줌
						if (!installDir.equals(configDir)) {
							// This is only a notice; install creates the directory later.
							console.info("The directory does not exist. Will be created. " + this.configPath);
						}
					}
					newProfile.configPath = this.configPath;
					newProfile.wasPort = 0;
					
					//그룹설정시 매니저 아이피 포트 설정
					newProfile.agentIp = agentIp;
					newProfile.managerIp = managerIp;
					newProfile.managerPort = managerPort;
					
					// contains and add on the TreeSet go through compareTo, which compares
					// instance names; for Typical the instance name equals the profile name.
					if (profileList.contains(newProfile)) {
						console.error("Duplicate profile."+newProfile.toString());
						return 0;
					} else {
						profileList.add(newProfile);
					}
					
				}else {
					//하나씩 개별설정
					console.info("----------------------------------------------------------------------\n");
					console.info("Profile ["+newProfile.profileName+"] configuration\n");
					console.info("----------------------------------------------------------------------\n\n");
					int profileStep = 1;
					while (profileStep > 0) {
						profileStep = inputProfile(sc, newProfile, profileStep);
					}
					// Only a completed sub-wizard (0) adds the profile; a negative result leaves
					// it out.
					if (profileStep == 0) {
						if (profileList.contains(newProfile)) {
							console.error("Duplicate profile."+newProfile.toString());
							return 0;
						} else {
							profileList.add(newProfile);
						}
					}
				}
			}
			step = 0;
			break;
		}
		default : {
			step = 0;
			break;
		}
		}
		return step;
	}
	
	/**
	 * Per-profile sub-wizard for Custom installs, with steps 1-8 and 9 as the end, returning 0
	 * when done. Each answer is stored both on newProfile and in the shared field, so the next
	 * profile's prompts default to the previous profile's values.
	 */
	@SuppressWarnings("unchecked")
	private int inputProfile(Scanner sc, Profile newProfile, int step) {
		Console.InputVO inputVO = null;
		// Every prompt is prefixed with the profile name so answers for several profiles can be
		// told apart.
		String PROFILE_TAG = "["+newProfile.profileName+"] ";
		switch (step) {
		case 1 : {
			inputVO =console.getSelectNum(sc, PROFILE_TAG+SELECT_AGENT_HOSTNUM, new Object[] {"Auto (Agent generated)"
											, "Auto (Assigned by manager)"
											, ENTER_MANUALLY}, 1, step);
			if (inputVO.next > step) {
				int selected = (Integer)inputVO.value;
				// Choice 1 draws the next value from SEQUENCE, choice 2 stores -1 for the manager
				// to assign, and choice 3 asks for a number.
				if (selected == 1) {
					hostNum = SEQUENCE.nextIntSeq();
				} else if (selected == 2) {
					hostNum = -1;
				} else if (selected == 3) {
					while (true) {
						console.info("\n");
						int num = (Integer)console.getInputValue(sc, Integer.class, ENTER_AGENT_HOSTNUM, hostNum, true, -1).value;
						// Manual values from -2 to 999 inclusive are accepted; anything outside
						// repeats the prompt.
						if (num < -2 || num > 999) {
							console.error("Invalid host number. please enter between 0 and 999");
							continue;
						}
						hostNum = num;
						break;
					}
				}
				console.info(String.format("%n[%d]%n", hostNum));
				newProfile.hostNum = hostNum;
			}else {
				console.info("");
			}
			step = inputVO.next;
			break;
		}
		case 2 : {
			inputVO =console.getInputValue(sc, String.class, PROFILE_TAG+ENTER_INSTANCE_NAME, profileName, true, step);
			if (inputVO.next > step) {
				String instanceName = (String)inputVO.value;
				console.info(String.format("\n[%s]%n", instanceName));
				newProfile.instanceName = instanceName;
			}else {
				console.info("");
			}
			step = inputVO.next;
			break;
		}
		case 3 : {
			while(true) {
				// The default is installPath/profileName, where profileName is the shared field
				// that inputProfiles sets to the current name.
				inputVO =console.getInputValue(sc, String.class, PROFILE_TAG+ENTER_CONFIG_PATH, installPath+"/"+profileName, true, step);
				if (inputVO.next > step) {
					File configDir = new File((String)inputVO.value);
					File configFile = new File(configDir.getAbsolutePath().concat("/").concat(CONFIG_FILE_NAME));
					// An existing config.yaml means the directory already holds a profile, so a
					// different path is requested.
					if (configFile.exists()) {
						console.warn(String.format("Profile already exists. [%s]", configFile.getAbsolutePath()));
						continue;
					}else {
						if(!configDir.exists()) {
							console.info("");
							File installDir = new File(installPath);
							//설치 디렉토리와 프로파일경로가 다를경우 새로 만들어줌
							if (!installDir.equals(configDir)) {
								boolean makeIt = (Boolean)console.getInputValue(sc, Boolean.class, "The directory does not exist. do you want to make it?", true, true, -1).value;
								if (!makeIt) {
									continue;
								}
							}
						}
					}
					// The path is recorded even if the directory does not exist yet; install
					// creates it with mkdirs.
					this.configPath = configDir.getAbsolutePath().replace("\\", "/");
					console.info(String.format("\n[%s]%n", this.configPath));
					newProfile.configPath = this.configPath;
				} else {
					console.info("");
				}
				step = inputVO.next;
				break;
			}
			break;
		}
		case 4 : {
			inputVO =console.getInputValue(sc, String.class, PROFILE_TAG+ENTER_GROUP_NAME, group, false, step);
			if (inputVO.next > step) {
				this.group = StringUtil.getString(inputVO.value, "");
				console.info(String.format("\n[%s]%n", this.group));
				newProfile.group = this.group;
			}else {
				console.info("");
			}
			step = inputVO.next;
			break;
		}
		case 5 : {
			while(true) {
				inputVO =console.getInputValue(sc, String.class, PROFILE_TAG+ENTER_MANAGER_IP, managerIp, true, step);
				if (inputVO.next >= step) {
					String ip = (String)inputVO.value;
					if (!isValidIp(ip)) {
						console.error("Invalid address format.");
						continue;
					}
					this.managerIp = ip;
					console.info(String.format("\n[%s]%n", this.managerIp));
					newProfile.managerIp = this.managerIp;
				} else {
					console.info("");
				}
				step = inputVO.next;
				break;
			}
			break;
		}
		case 6 : {
			while(true) {
				inputVO =console.getInputValue(sc, Integer.class, PROFILE_TAG+ENTER_MANAGER_PORT, managerPort, true, step);
				if (inputVO.next > step) {
					int port = (Integer)inputVO.value;
					// Ports must be positive here, unlike the WAS port in step 8, where 0 is
					// allowed.
					if (port <= 0) {
						console.error("Invalid port number.");
						continue;
					}
					this.managerPort =port;
					console.info(String.format("%n[%d]%n", this.managerPort));
					newProfile.managerPort = this.managerPort;
				} else {
					console.info("");
				}
				step = inputVO.next;
				break;
			}
			break;
		}
		case 7: {
			// A null or empty address list leaves only the manual-entry choice, whereas the
			// top-level agent IP step waits for an address.
			List<String> ipList = NetworkInterfaceUtil.getIps(null);
			if(ipList==null) {
				ipList = new ArrayList<String>();
			}
			ipList.add(ENTER_AGENT_IP);
			String[] selectList = ipList.toArray(new String[ipList.size()]);
			inputVO =console.getSelectValue(sc, PROFILE_TAG+SELECT_AGENT_IP, selectList, agentIp, step);
			if (inputVO.next > step) {
				String ip = (String)inputVO.value;
				if (ENTER_AGENT_IP.equals(ip)) {
					while (true) {
						ip = (String)console.getInputValue(sc, String.class, ENTER_AGENT_IP, agentIp, true, -1).value;
						if (ip.contains("\\.")) {
							try {
								Pattern.compile(ip);
							} catch (PatternSyntaxException e) {
								console.error("Invalid regex.");
								continue;
							}
						} else {
							if (!isValidIp(ip)) {
								console.error("Invalid address format.");
								continue;
							}
						}
						this.agentIp = ip;
						break;
					}
				}else {
					this.agentIp = ip;
				}
				console.info(String.format("\n[%s]%n", this.agentIp));
				newProfile.agentIp = this.agentIp;
			} else {
				console.info("");
			}
			step = inputVO.next;
			break;
		}
		case 8 : {
			while(true) {
				inputVO =console.getInputValue(sc, Integer.class, PROFILE_TAG+ENTER_WAS_PORT, wasPort, false, step);
				if (inputVO.next > step) {
					int port = (Integer)inputVO.value;
					// 0 is allowed and, per the prompt, means the WAS port is not used; only
					// negative values are rejected.
					if (port < 0) {
						console.error("Invalid port number.");
						continue;
					}
					this.wasPort =port;
					console.info(String.format("%n[%d]%n", this.wasPort));
					newProfile.wasPort = this.wasPort;
				} else {
					console.info("");
				}
				step = inputVO.next;
				break;
			}
			break;
		}
		case 9 : {
			step = 0;
			break;
		}
		default : {
			step = 0;
			break;
		}
		}
		return step;
	}

	/**
	 * Prints the collected settings before confirmation. The Reg Account line repeats the one
	 * shared adminId for every profile, because profiles do not carry their own.
	 */
	private void printInstallValues() {

		if (this.installPath != null) {
			console.info("------------------------");
			console.info("Pre-Installation Summary");
			console.info("------------------------\n");
			console.info(String.format("Java Home           [%s]", this.wasJavaHome));
			console.info(String.format("Agent Install Path  [%s]", this.installPath));
			console.info(String.format("Protocol Version    [%s]", this.initProtocolVersion));
			console.info("");
		}

		if (profileList.size() > 0) {
			console.info("  --------------------------------");
			console.info("  Profile Pre-Installation Summary");
			console.info("  --------------------------------");
			Profile[] profiles = profileList.toArray(new Profile[0]);
			for (Profile profile : profiles) {
				console.info(String.format("  Profile Name        [%s]", profile.profileName));
				console.info(String.format("  Host Number         [%d]", profile.hostNum));
				console.info(String.format("  Instace Name        [%s]", profile.instanceName));
				console.info(String.format("  Group Name          [%s]", profile.group));
				console.info(String.format("  Manager IP          [%s]", profile.managerIp));
				console.info(String.format("  Manager Port        [%d]", profile.managerPort));
				console.info(String.format("  Agent IP            [%s]", profile.agentIp));
				console.info(String.format("  Profile Config Path [%s]", profile.configPath));
				console.info(String.format("  WAS Port            [%d]", profile.wasPort));
				console.info(String.format("  Reg Account         [%s]", this.adminId));
				console.info("  --------------------------------");
			}
			console.info("");
		}
	}

	/**
	 * Saves the current answers to install.properties in the installer directory for loadDefValues
	 * to read on the next run. configPath and managerIp are left out when null, and group is
	 * stored as an empty string when unset. A write failure only warns, so installation still goes
	 * ahead.
	 */
	private void storeDefValues() {
		Properties props = new Properties();
		props.setProperty("javaHome", wasJavaHome);
		props.setProperty("installPath", installPath);
		if (configPath != null) {
			props.setProperty("configPath", configPath);
		}
		if (managerIp != null) {
			props.setProperty("managerIp", managerIp);
		}
		props.setProperty("managerPort", String.valueOf(managerPort));
		props.setProperty("agentIp", agentIp);
		// This is the last host number chosen, which loadDefValues advances by one when it reads
		// the value back.
		props.setProperty("hostNum", String.valueOf(hostNum));
		props.setProperty("group", StringUtil.getString(group, ""));
		props.setProperty("adminId", adminId);
		props.setProperty("wasPort", String.valueOf(wasPort));

		File installDefFile = new File(installerPath.concat("/install.properties"));
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(installDefFile);
			bos = new BufferedOutputStream(fos);
			props.store(bos, "Installer default");
		}catch (IOException e) {
			console.warn("Failed to save default values. " + e.getMessage());
		}finally {
			try {
				if(bos!=null) {
					bos.close();
				}
			}catch (IOException e) {
			}
			try {
				if(fos!=null) {
					fos.close();
				}
			}catch (IOException e) {
			}
		}
	}

	/**
	 * Overlays saved values on the current fields; each missing key keeps the field's existing
	 * value. The host number is advanced so a following install gets a new one: a saved 5 loads as
	 * 6, while a saved -1 stays -1.
	 */
	private void loadDefValues() {
		File installDefFile = new File(installerPath.concat("/install.properties"));
		if(installDefFile.exists()) {
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			try {
				fis = new FileInputStream(installDefFile);
				bis = new BufferedInputStream(fis);
				Properties props = new Properties();
				props.load(bis);
				wasJavaHome = props.getProperty("javaHome", wasJavaHome);
				installPath = props.getProperty("installPath", installPath);
				this.configPath = props.getProperty("configPath", this.configPath);
				this.managerIp = props.getProperty("managerIp", this.managerIp);
				this.managerPort = Integer.parseInt(props.getProperty("managerPort", String.valueOf(this.managerPort)));
				this.agentIp = props.getProperty("agentIp", this.agentIp);
				this.hostNum = Integer.parseInt(props.getProperty("hostNum", String.valueOf(this.hostNum)));
				if (this.hostNum>=0) {
					this.hostNum++;
				}
				this.group = props.getProperty("group", this.group);
				this.adminId = props.getProperty("adminId", this.adminId);
				this.wasPort = Integer.parseInt(props.getProperty("wasPort", String.valueOf(this.wasPort)));
			}catch (IOException e) {
				e.printStackTrace();
			}finally {
				try {
					if(bis!=null) {
						bis.close();
					}
				}catch (IOException e) {
				}
				try {
					if(fis!=null) {
						fis.close();
					}
				}catch (IOException e) {
				}
			}
			console.info("Last input history loaded.\n");
		}
	}

	private boolean isValidIp(String ip) {
		if (!java.util.regex.Pattern.matches(VALID_IP, ip)) {
			return false;
		}
		return true;
	}

	/**
	 * Runs the installation and returns whether it finished. Any Exception from a step aborts the
	 * remaining steps, stops the progress bar and prints the partial log with the error. Output is
	 * collected in installLog and printed only at the end.
	 */
	private boolean install() {
		String CONFIG_CHARSET = "utf-8";
		ProgressBar bar = ProgressBar.getProgressBar(1, "%");
		bar.start();
		StringBuilder installLog = new StringBuilder();
		try {
			File sourceDir = new File(installerPath);
			File targetDir = new File(installPath);
			installLog.append("Install agent to " + targetDir.getAbsolutePath() + ".\n\n");
			// When mkdirs fails, a permission hint is added if the path is not writable; both
			// cases abort.
			if (!targetDir.exists()) {
				if (!targetDir.mkdirs()) {
					if(!targetDir.canWrite()) {
						throw new Exception("could not create installation path. write permission required. "+ targetDir.getAbsolutePath());
					}else {
						throw new Exception("could not create installation path. " + targetDir.getAbsolutePath());
					}
				}
			}
			bar.setCurrentProgressPercentage(10);
			
			// Files are copied only when installing somewhere other than the installer's own
			// directory; install.log.lck is excluded from the copy.
			if (!sourceDir.equals(targetDir)) {
				installLog.append("\n\t" + targetDir.getAbsolutePath() + ".\n\n");
				HashSet<String> exclude = new HashSet<String>();
				exclude.add("install.log.lck");
				FileUtil.copyDirectory(sourceDir, targetDir, null, exclude, true);
			}
			
			installLog.append(" [OK]\n");
			bar.setCurrentProgressPercentage(40);
			
			//Sigar libraries 설치
			installLog.append("\n");
			installLog.append("Install libraries.\n\n");
			// Creates the AIX 6 and 7 library names as soft links to the AIX 5 libraries, for both
			// ppc and ppc64, when they are missing. An IOException only adds a warning to the log,
			// and installation continues.
			try {
				String sigarPath = targetDir.getAbsolutePath()+"/hyperic-sigar-1.6.4";
				File ppc64Aix5Lib = new File(sigarPath+"/libsigar-ppc64-aix-5.so");
				File ppcAix5Lib = new File(sigarPath+"/libsigar-ppc-aix-5.so");
				File ppc64Aix6Link = new File(sigarPath+"/libsigar-ppc64-aix-6.so");
				if (!ppc64Aix6Link.exists()) {
					installLog.append("\t").append(ppc64Aix6Link.getAbsolutePath());
					FileUtil.createSoftLink(ppc64Aix5Lib, ppc64Aix6Link, true);
					installLog.append(" [OK]\n");
				}
				File ppc64Aix7Link = new File(sigarPath+"/libsigar-ppc64-aix-7.so");
				if (!ppc64Aix7Link.exists()) {
					installLog.append("\t").append(ppc64Aix7Link.getAbsolutePath());
					FileUtil.createSoftLink(ppc64Aix5Lib, ppc64Aix7Link, true);
					installLog.append(" [OK]\n");
				}
				File ppcAix6Link = new File(sigarPath+"/libsigar-ppc-aix-6.so");
				if (!ppcAix6Link.exists()) {
					installLog.append("\t").append(ppcAix6Link.getAbsolutePath());
					FileUtil.createSoftLink(ppcAix5Lib, ppcAix6Link, true);
					installLog.append(" [OK]\n");
				}
				File ppcAix7Link = new File(sigarPath+"/libsigar-ppc-aix-7.so");
				if (!ppcAix7Link.exists()) {
					installLog.append("\t").append(ppcAix7Link.getAbsolutePath());
					FileUtil.createSoftLink(ppcAix5Lib, ppcAix7Link, true);
					installLog.append(" [OK]\n");
				}
			} catch (IOException e) {
				installLog.append("Warning: "+e.getMessage()+". create manually if necessary");
			}
			bar.setCurrentProgressPercentage(50);
			installLog.append("\n");
			
			// Progress is at 50 here, and the remaining 50 is split across profiles in four equal
			// increments. For example, 3 profiles give 50/3=16 per profile and 16/4=4 per
			// increment, ending at 98 before the final jump to 100. With more than 50 profiles,
			// each share is 0.
			int crntPrgsPstg = 50;
			StringBuilder optionLog = new StringBuilder();
			if (profileList.size() > 0) {
				int profilePstg = 50/profileList.size(); 
				Profile[] profiles = profileList.toArray(new Profile[0]);
				for (Profile profile : profiles) {
					int stPstg = profilePstg/4; 
					File confDir = new File(profile.configPath);
					File confFile = new File(profile.configPath.concat("/").concat(CONFIG_FILE_NAME));
					File exmonSource = new File(installerPath.concat("/").concat(EXMON_SCRIPT_NAME).concat(".sh"));
					File exmonSource2 = new File(installerPath.concat("/").concat(EXMON_SCRIPT_NAME).concat(".cmd"));
					File exmonFile = new File(profile.configPath.concat("/").concat(EXMON_SCRIPT_NAME).concat(".sh"));
					File exmonFile2 = new File(profile.configPath.concat("/").concat(EXMON_SCRIPT_NAME).concat(".cmd"));
					if (!confDir.exists()) {
						if (!confDir.mkdirs()) {
							if(!confDir.canWrite()) {
								throw new Exception("could not create config path. write permission required.");
							}else {
								throw new Exception("could not create config path");
							}
						}
					}
					//preTransform mode
					if (this.installMode.toLowerCase().equals("pretransform")) {
						
						installLog.append("Install PreTransform library. ").append("\n");
						// When the WAS Java home lies under the installer's own Java home, the
						// transformation runs in this JVM; otherwise it is started externally with
						// the WAS Java home.
						if(wasJavaHome.startsWith(this.installerJavaHome)){
							installLog.append(PreTransformer.exec(null, confDir.getAbsolutePath()));
						}else {
							installLog.append(PreTransformer.externalExec(wasJavaHome, null, confDir.getAbsolutePath()));
						}
					}

					bar.setCurrentProgressPercentage(crntPrgsPstg+=stPstg);
					File configSource = new File(installerPath.concat("/").concat(CONFIG_SOURCE_NAME));
					installLog.append("Install configuration files.\n\n\t").append(confFile.getCanonicalPath());
					// A config.yaml.org beside the installer takes precedence: the file gets a
					// "#!" line naming the source, followed by the source bytes appended
					// unchanged. Otherwise the text comes from the "config" resource bundle,
					// Korean for a Korean default locale and US English for any other, headed by
					// "#!" and the bundle locale.
					if(configSource.exists()) {
						installLog.append("\n\tdefault from ").append(configSource.getName());
						byte[] defConfig = FileUtil.read(configSource);
						if (verbose) {
							installLog.append("\n\ndefault config : \n\n").append(new String(defConfig)).append("\n\n");
						}
						FileUtil.write(confFile, "#!".concat(configSource.getName()).concat("\n"), CONFIG_CHARSET, false);
						FileUtil.write(confFile, defConfig, true);
					}else {
						Locale myLocale = Locale.getDefault();
						ResourceBundle confBundle;
						if (myLocale.equals(Locale.KOREA) || myLocale.equals(Locale.KOREAN)) {
							confBundle = ResourceBundle.getBundle("config", Locale.KOREA);
						}else {
							confBundle = ResourceBundle.getBundle("config", Locale.US);
						}
						installLog.append(String.format("\n\tmy locale: %s, default from ResourceBundle: %s", myLocale, confBundle.getLocale()));
						String defConfig = confBundle.getString("config");
						if (verbose) {
							installLog.append("\n\ndefault config : \n\n").append(defConfig).append("\n\n");
						}
						FileUtil.write(confFile, "#!".concat(confBundle.getLocale().toString()).concat("\n").concat(defConfig), CONFIG_CHARSET, false);
					}
					installLog.append(" [OK]\n");
					bar.setCurrentProgressPercentage(crntPrgsPstg+=stPstg);
					
					installLog.append("\n");
					installLog.append("Install script files.\n\n");
					// A script is copied only when it exists beside the installer and the target
					// is not the same file, as happens when a profile is configured in the
					// installer directory.
					if (exmonSource.exists()
							&&!exmonSource.equals(exmonFile)) {
						installLog.append("\t").append(exmonFile.getCanonicalPath());
						FileUtil.copyFile(exmonSource, exmonFile, true);
						installLog.append(" [OK]\n");
					}
					if (exmonSource2.exists()
							&&!exmonSource2.equals(exmonFile2)) {
						installLog.append("\t").append(exmonFile2.getCanonicalPath());
						FileUtil.copyFile(exmonSource2, exmonFile2, true);
						installLog.append(" [OK]\n");
					}
					bar.setCurrentProgressPercentage(crntPrgsPstg+=stPstg);
					
					installLog.append("\n");
					installLog.append("Setup files.\n\n");
					// Each ${...} placeholder in the config and both scripts is replaced with the
					// profile's value or the shared value; a host number of -1 is written as "-1".
					FileUtil.Convert[] replaceList = new FileUtil.Convert[] {new FileUtil.Convert("${JAVA_HOME}",wasJavaHome)
													, new FileUtil.Convert("${ZAGNT_HOME}",installPath)
													, new FileUtil.Convert("${ZMA_IP}",profile.managerIp)
													, new FileUtil.Convert("${ZMA_PORT}",String.valueOf(profile.managerPort))
													, new FileUtil.Convert("${ZAGNT_IP}",profile.agentIp)
													, new FileUtil.Convert("${ZNUM}",String.valueOf(profile.hostNum))
													, new FileUtil.Convert("${INST_NAME}",profile.instanceName)
													, new FileUtil.Convert("${GROUP_NAME}",profile.group)
													, new FileUtil.Convert("${ZCONF_HOME}",profile.configPath)
													, new FileUtil.Convert("${ZWAS_PORT}", String.valueOf(profile.wasPort))
													, new FileUtil.Convert("${ZADM_ID}",adminId)
													, new FileUtil.Convert("${ZPROTO_VER}",initProtocolVersion)
													};

					
					installLog.append("\t").append(confFile.getCanonicalPath());
					FileUtil.replace(confFile, replaceList, CONFIG_CHARSET);
					installLog.append(" [OK]\n");
					
					installLog.append("\t").append(exmonFile.getCanonicalPath());
					FileUtil.replace(exmonFile, replaceList, CONFIG_CHARSET);
					installLog.append(" [OK]\n");
					
					installLog.append("\t").append(exmonFile2.getCanonicalPath());
					FileUtil.replace(exmonFile2, replaceList, CONFIG_CHARSET);
					installLog.append(" [OK]\n");
					bar.setCurrentProgressPercentage(crntPrgsPstg+=stPstg);

					//Agent option 설정
					installLog.append("\n");
					// The agent jar always comes from the install directory. The config directory
					// is passed as the agent argument only when it differs; for example, install
					// "/opt/agent" with config "/opt/agent/web1" gives
					// "-javaagent:/opt/agent/sujiboot.jar=/opt/agent/web1".
					StringBuilder agentOption = new StringBuilder(String.format("-javaagent:%s/%s",targetDir.getAbsolutePath().replace("\\", "/"), "sujiboot.jar"));
					if (!targetDir.equals(confDir)) {
						agentOption.append(String.format("=%s",confDir.getAbsolutePath().replace("\\", "/")));
					}
					
					//Optional
					String verifyOptsion = "-noverify";
					
					//OOM Exception Auto Analyzer
					String oomIssueOption = String.format("-XX:OnOutOfMemoryError=\"sh %s/exmon.sh oom\"",confDir.getAbsolutePath().replace("\\", "/"));
					
					//set heap dump option
					String heapDumpOption = String.format("-XX:+HeapDumpOnOutOfMemoryError -XX:HeapDumpPath=%s",confDir.getAbsolutePath().replace("\\", "/"));
					
					StringBuilder optionBd = new StringBuilder();
					// Each profile's block is written to its own agent.options and also appended
					// to optionLog, which is printed after the summary.
					optionBd.append("\n["+profile.profileName+"]\n\n");
					optionBd.append("Required.\n\n");
					optionBd.append("\t"+agentOption.toString()+"\n\n");
					optionBd.append("Optional\n\n");
					optionBd.append("\t"+verifyOptsion+"\n");
					optionBd.append("\t"+oomIssueOption+"\n");
					optionBd.append("\t"+heapDumpOption+"\n");
					optionBd.append("\n"+"----------------------------------------------------------------"+"\n");
					
					File optionFiles = new File(confDir.getAbsolutePath()+"/agent.options");
					// A failure to write agent.options is reported but does not fail the install.
					try {
						FileUtil.write(optionFiles, optionBd.toString().getBytes());
					}catch (Exception e) {
						console.error(String.format("Failed to save option. %s. %s", optionFiles.getAbsolutePath(), e.getMessage()));
					}
					optionLog.append(optionBd);
					
				}
			}
			// The bar is driven to 100 and joined so that its thread finishes before the summary
			// is printed.
			bar.setCurrentProgressPercentage(100);
			try {
				bar.join();
			}catch (InterruptedException e) {
			}
			console.info("\nInstallation completed.\n");
			console.info(installLog.toString() + "\n");
			if(optionLog.length()>0) {
				console.info("----------------------------------------------------------------------");
				console.info("Please add the following options.");
				console.info("----------------------------------------------------------------------");
				console.info(optionLog.toString()+"\n");
			}
			return true;
		} catch (Exception e) {
			// The bar is stopped rather than driven to 100, then joined before the partial log is
			// printed.
			bar.setRun(false);
			try {
				bar.join();
			} catch (InterruptedException e1) {
			}
			console.info("\n" + installLog.toString() + "\n");
			console.error(e.getMessage(), e);
			console.info("\nInstallation failed.\n");
		}
		return false;
	}

	/**
	 * Entry loop of the wizard. The same Installer instance is reused for every round, so later
	 * rounds start from the previous round's answers. The Scanner wraps System.in and is left
	 * open, since closing it would also close standard input for later prompts.
	 */
	public static void installConsole() {
		@SuppressWarnings("resource")
		Scanner sc = new Scanner(System.in);

		Installer installer = new Installer();
		console.info("\n(*) = required\n\n");
		
		while (true) {
			int step = 1;
			
			while (step > 0) {
				step = installer.inputOptions(sc, step);
			}

			// A negative step ends the program with no summary or install.
			if (step < 0) {
				console.info("Installation terminated by user.");
				return;
			}

			installer.printInstallValues();
			boolean runInstall = (Boolean)console.getInputValue(sc, Boolean.class, "Do you want to proceed with the installation?", true, true, -1).value;
			if (runInstall) {
				// Defaults are saved before installing, so they persist even when install fails.
				installer.storeDefValues();
				boolean isSuccess = installer.install();
				console.info("\nInstallation completed. " +  (isSuccess ? "Succeed" : "Failed") + "\n");
			}else {
				console.info("\nSkip installation.\n");
			}
			// The default answer is No; yes restarts from step 1 with the kept answers as
			// defaults.
			boolean otherInstall = (Boolean)console.getInputValue(sc, Boolean.class, "Do you want another installation?", false, true, -1).value;

			if (!otherInstall) {
				console.info("Installation terminated by user.");
				return;
			}else {
			
				console.info("----------------------------------------------------------------------");
			}
		}
	}

	/**
	 * One agent profile to install. TreeSet ordering and membership use compareTo on instanceName,
	 * so equals and hashCode play no part while profiles are kept in profileList.
	 */
	private static class Profile implements Comparable<Profile>{
		int hostNum = 0;
		String profileName = null;
		String instanceName = null;
		String group = null;
		int wasPort = 0;
		String configPath = null;
		String managerIp;
		int managerPort; 
		String agentIp;
		private int hashCode = 0;

		@Override
		public String toString() {
			return String.format("%s (Name: %s, Group: %s, Num: %d)", profileName, instanceName, group, hostNum);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}

			if (this == obj) {
				return true;
			}

			if (obj instanceof Profile) {
				Profile objP = (Profile)obj;
				if (!this.profileName.equals(objP.profileName)
						&& this.hostNum != objP.hostNum
						&& !this.configPath.equals(objP.configPath)) {
					return false;
				}
				return true;
			}else {
				return false;
			}
		}
		
		/**
		 * The hash is computed on the first call from the name, config path and host number and
		 * then reused; a computed value of 0 is recomputed on every call.
		 */
		@Override
		public int hashCode() {
			if (this.hashCode ==0) {
				this.hashCode = (this.profileName
						+ this.configPath
						+ this.hostNum).hashCode();
			}
			return this.hashCode;
		}

		/**
		 * Orders by instance name, so instanceName must be non-null for both profiles.
		 */
		@Override
		public int compareTo(Profile o) {
			return this.instanceName.compareTo(o.instanceName);
		}
	}

	public static void main(String[] args) {
		// Only a first argument of exactly "verbose" turns verbose mode on; other arguments are
		// ignored.
		if (args != null && args.length > 0 && "verbose".equals(args[0])) {
			verbose = true;
		}
		Installer.installConsole();
	}
}
