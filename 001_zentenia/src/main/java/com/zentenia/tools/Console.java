/*
 * Wraps a java.util.logging Logger for interactive console tools. The constructor swaps the root's
 * default console output for a console handler, plus an optional appending file handler, that
 * share one formatter. The prompt methods print a header through the logger and read trimmed lines
 * from a Scanner until an answer is acceptable. They return an InputVO holding the value and the
 * next step number, so a caller can run a numbered wizard in which "b" goes back and "e" exits. A
 * negative step turns navigation off.
 */
package com.zentenia.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Console {

	private Logger logger;

	public Console(String name, String logFile){

		//기본적으로 설정된 Logger를 삭제한다.
		Logger rootLogger = Logger.getLogger("");
		// Only the first root handler is removed, and only when it is a ConsoleHandler. Without
		// this, each record from the named logger would also pass up to the root and print a
		// second time in the default format.
		Handler[] handlers = rootLogger.getHandlers();

		if (handlers != null && handlers.length > 0
			&&  handlers[0] instanceof ConsoleHandler ) {
			rootLogger.removeHandler(handlers[0]);
		}

		//사용자 설정 : Logger
		logger = Logger.getLogger(name);
		logger.setLevel(Level.ALL);

		//log formatter 생성
		LogFormatter  formatter = new LogFormatter();

		//기본 콘솔에  Log 메세지를 출력하는 핸들러를 추가한다.
		Handler consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(formatter);
		logger.addHandler(consoleHandler);

		if (logFile != null){
			//파일로
			try{
				// The second argument makes the FileHandler append to an existing log instead of
				// truncating it.
				Handler fileHandler = new FileHandler(logFile, true);
				fileHandler.setFormatter(formatter);
				logger.addHandler(fileHandler);
			}catch(Exception e){
				// The console handler is already attached, so a failure to open the file is
				// reported on the console. The Console then keeps working without file output.
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * The console and file handlers share this formatter. INFO records get no prefix, SEVERE gets
	 * "ERROR : " and every other level gets its name, so warn("disk low") prints "WARNING : disk
	 * low" and a newline. It uses the raw getMessage text, so parameter placeholders are not
	 * filled in.
	 */
	private class LogFormatter extends Formatter {
		@Override
		public String format(LogRecord rec) {
			StringBuffer buf = new StringBuffer(1000);

			Level level = rec.getLevel();

			if (level != Level.INFO) {
				if (level == Level.SEVERE) {
					buf.append("ERROR : ");
				} else {
					buf.append(level + " : ");
				}
			}

			//로그 메세지를 추가한다.
			buf.append(rec.getMessage());

			//예외가 있는 경우, 로그에 추가한다.
			Throwable t = rec.getThrown();

			if (t!=null){
				buf.append(getStackTrace(t));
			}

			buf.append("\n");

			return buf.toString();
		}
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void error(String msg) {
		logger.severe(msg);
	}

	public void error(String msg, Throwable t) {
		logger.log(Level.SEVERE, msg, t);
	}

	public  void warn(String msg) {
		logger.warning(msg);
	}

	/**
	 * Prints the trace into an in-memory stream and decodes the bytes with the platform default
	 * charset.
	 */
	private String getStackTrace(Throwable t){
		//예외가 없다면 비어 있는 문자열을 돌려준다.
		if (t == null)
			return "";

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);

		t.printStackTrace(ps);

		return new String(os.toByteArray());
	}

	/**
	 * Shortcut for a required answer with navigation off (step -1), so "b" and "e" are read as
	 * ordinary input. The result is cast to type, so defValue must be an instance of it when it is
	 * returned.
	 */
	public <T> T getInputValue(Scanner scanner, Class<T> type, String msg, Object defValue){
		return type.cast(getInputValue(scanner, type, msg, null, defValue, true, -1).value);
	}

	/**
	 * A blank answer to an optional question yields null here.
	 */
	public Object getInputValue(Scanner scanner, Class<?> type, String msg, Object defValue, boolean required){
		return getInputValue(scanner, type, msg, null, defValue, required, -1).value;
	}

	public InputVO getInputValue(Scanner scanner, Class<?> type, String msg, Object defValue, boolean required, int step){
		return getInputValue(scanner, type, msg, null, defValue, required, step);
	}

	/**
	 * Prompts until an acceptable answer arrives and returns it together with the next step. With
	 * step 3, msg "Port", required and default 8080, the header reads "3. Port (*) (default:
	 * 8080)".
	 */
	public InputVO getInputValue(Scanner scanner, Class<?> type, String msg, Object[] values, Object defValue, boolean required, int step){
		String inputStr = null;

		StringBuilder printMsg = new StringBuilder(step>0 ? String.format("%d. %s", step, msg) : msg);

		if (required){
			printMsg.append(" (*)");
		}

		if (defValue != null){
			if (defValue instanceof Boolean){
				printMsg.append(String.format(" (default: %s)", (Boolean)defValue?"Yes":"No"));
			}else if (defValue instanceof Integer){
				// A negative Integer default hides the hint but is still returned on a blank line,
				// because the check below only tests for null and an empty value.
				int dValue = (Integer)defValue;
				if (dValue >= 0){
					printMsg.append(String.format(" (default: %d)", dValue));
				}
			}else{
				String defStr = defValue.toString();

				// An empty-string default gets no hint and, by the check below, is not used as a
				// default.
				if (!"".equals(defStr)){
					printMsg.append(String.format(" (default: %s)", defStr));
				}
			}
		}

		logger.info(printMsg.toString());

		while(true){
			try{
				InputVO input = new InputVO();
				String prompt = "> ";

				// Steps 0 and 1 offer only exit, higher steps also offer back, and a negative step
				// shows a bare "> ".
				if (step >= 0){
					if (step > 1){
						prompt = "[e] Exit [b] Back > ";
					}else{
						prompt = "[e] Exit > ";
					}
				}

				// The prompt goes straight to System.out, not through the logger, so it never
				// reaches the log file.
				System.out.print( "\n" + prompt );

				// When the Scanner has no more lines, nextLine throws NoSuchElementException; no
				// catch below handles it, so it leaves the method.
				inputStr = scanner.nextLine().trim();

				// Navigation words are checked before conversion, so with step >= 0 a String
				// question can never receive "b" or "e" as its value. Back from step 1 stays at 1,
				// and any other answer sets next to step + 1 before the value is parsed.
				if (step >= 0){
					if ("b".equalsIgnoreCase(inputStr)){
						input.next = step-1;
						if (input.next < 1) input.next = 1;
						return input;
					}else if ("e".equalsIgnoreCase(inputStr)){
						input.next = -1;
						return input;
					}else{
						input.next = step+1;
					}
				}

				if (inputStr == null  || "".equals(inputStr)){
					if (defValue != null && !"".equals(defValue)){
						input.value = defValue;

						return input;
					} else if (!required){
						return input;
					} else {
						continue; //재입력 유도
					}
				}

				Object inputObj  = null;

				if (type.equals(String.class)){
					inputObj = inputStr;
				}else if (type.equals(Integer.class)){
					// A non-numeric string makes these constructors throw NumberFormatException;
					// the first catch below logs the expected type and loops.
					inputObj = new Integer(inputStr);
				}else if  (type.equals(Long.class)){
					inputObj = new Long(inputStr);
				}else if  (type.equals(Float.class)){
					inputObj = new Float(inputStr);
				}else if  (type.equals(Double.class)){
					inputObj = new Double(inputStr);
				}else if (type.equals(Boolean.class)){
					if (inputStr.equalsIgnoreCase("yes") || inputStr.equalsIgnoreCase("y") || inputStr.equalsIgnoreCase("true")){
						inputObj = Boolean.TRUE;
					}else if (inputStr.equalsIgnoreCase("no") || inputStr.equalsIgnoreCase("n") || inputStr.equalsIgnoreCase("false")){
						inputObj = Boolean.FALSE;
					}else{
						throw new IllegalArgumentException("Invalid input [" + inputStr +  "]. enter yes or no");
					}
				}

				//입력값에 대해 선택 가능한 경우라면 검사한다.
				if (values != null){
					for(Object value : values){
						if ( inputObj == value || inputObj.equals(value) ){ //checking value
							input.value = value;
							return input;
						}
					}
				}

				input.value = inputObj;
				return input;

			}catch(NumberFormatException ne){
				logger.severe(String.format("Invalid input. enter number (%s).", type.getSimpleName()));
			}catch(IllegalArgumentException ne){
				logger.severe(ne.getMessage());
			}
		}
	}

	public Object getSelectValue(Scanner scanner, String msg, Object[] values, Object defValue){
		return getSelectValue(scanner, msg, values, defValue, -1).value;
	}

	/**
	 * 리스트에서 선택하도록한다.
	 */
	public InputVO getSelectValue(Scanner scanner, String msg, Object[] values, Object defValue, int step) {
		String inputStr = null;

		try{
			StringBuilder printMsg = new StringBuilder(step > 0 ? String.format("%d. %s", step, msg) : msg);
			StringBuilder selectValues = new StringBuilder();

			// A null or empty list returns null before anything is printed or read.
			if (values == null || values.length == 0){
				return null;
			}

			int idx =0;

			for(Object value : values){
				selectValues.append( String.format("  %d) %s %n", ++idx, value.toString()));

				// The default is found by identity or equals, and its hint shows its 1-based
				// position. For example, values {"a", "b"} with default "b" give " (default: 2.
				// b)".
				if (value==defValue || value.equals(defValue)){
					if (defValue instanceof Boolean){
						printMsg.append(String.format(" (default: %d. %s)", idx, (Boolean)defValue?"Yes":"No"));
					}else if (defValue instanceof Integer){
						int dValue = (Integer)defValue;

						if (dValue >= 0){
							printMsg.append(String.format(" (default: %d. %d)", idx, dValue));
						}
					}else{
						printMsg.append(String.format(" (default: %d. %s)", idx, defValue.toString()));
					}
				}
			}

			logger.info(printMsg.toString() + "\n");
			logger.info(selectValues.toString());

			while(true){
				try{
					String prompt = "> ";

					if (step >= 0){
						if (step > 1){
							prompt = "[e] Exit [b] Back > ";
						}else{
							prompt = "[e] Exit > ";
						}
					}

					System.out.print( "\n" + prompt );

					InputVO input = new InputVO();

					inputStr = scanner.nextLine().trim();

					if (step >= 0){
						if ("b".equalsIgnoreCase(inputStr)){
							input.next = step-1;
							if (input.next < 1) input.next = 1;
							return input;
						}else if ("e".equalsIgnoreCase(inputStr)){
							input.next = -1;
							return input;
						}else{
							input.next = step+1;
						}
					}

					// A blank line returns defValue even when it is not in the list. With no
					// default the loop re-prompts silently.
					if ("".equals(inputStr)){
						if ( defValue != null ) {
							input.value = defValue;
							return input;
						}

					} else {
						// The input is a 1-based index, so "2" returns values[1]. Numbers outside
						// 1..length log an error and re-prompt.
						int selectedNum = Integer.parseInt(inputStr);

						if ( selectedNum > 0 && selectedNum <= values.length) {
							input.value = values[selectedNum-1];
							return input;
						}else{
							logger.severe("Invalid number.");
						}
					}
				}catch(NumberFormatException ne){
					logger.severe("Invalid input. enter number.");
				}
			}
		}catch(RuntimeException | Error e){
			throw e;
		}catch(Throwable t){
			t.printStackTrace();
		}

		return null;
	}

	public int getSelectNum(Scanner scanner, String msg, Object[] values, int defNum) {
		return (Integer)getSelectNum(scanner, msg, values, defNum, -1).value;
	}

	/**
	 * Same flow as getSelectValue, but the default and the result are 1-based positions, and a
	 * defNum of 0 means no default.
	 */
	public InputVO getSelectNum(Scanner scanner, String msg, Object[] values, int defNum, int step) {
		try{
			StringBuilder printMsg = new StringBuilder(step > 0 ? String.format("%d. %s", step, msg) : msg);
			StringBuilder selectValues = new StringBuilder();

			if (values == null || values.length == 0){
				return null;
			}

			int idx =0;

			for(Object value : values){
				selectValues.append( String.format("  %d) %s %n", ++idx, value.toString()));

				if (idx == defNum){
					if (value instanceof Boolean){
						printMsg.append(String.format(" (default: %d. %s)", idx, (Boolean)value?"Yes":"No"));
					}else if (value instanceof Integer){
						int dValue = (Integer)value;

						if (dValue >= 0){
							printMsg.append(String.format(" (default: %d. %d)", idx, dValue));
						}
					}else{
						printMsg.append(String.format(" (default: %d. %s)", idx, value.toString()));
					}
				}
			}

			logger.info(printMsg.toString() + "\n");
			logger.info(selectValues.toString());

			while(true){
				try{
					String prompt = "> ";

					if (step >= 0){
						if (step > 1){
							prompt = "[e] Exit [b] Back > ";
						}else{
							prompt = "[e] Exit > ";
						}
					}

					System.out.print( "\n" + prompt );

					InputVO input = new InputVO();

					String inputStr = scanner.nextLine().trim();

					if (step >= 0){
						if ("b".equalsIgnoreCase(inputStr)){
							input.next = step-1;
							if (input.next < 1) input.next = 1;
							return input;
						}else if ("e".equalsIgnoreCase(inputStr)){
							input.next = -1;
							return input;
						}else{
							input.next = step+1;
						}
					}

					if ("".equals(inputStr)){
						// A non-zero defNum is returned as given, without a range check, e.g.
						// defNum 5 with three items returns 5.
						if ( defNum != 0 ) {
							input.value = defNum;
							return input;
						}

					} else {
						int selectedNum = Integer.parseInt(inputStr);

						if ( selectedNum > 0 && selectedNum <= values.length) {
							input.value = selectedNum;
							return input;
						}else{
							// Unlike in getSelectValue, these errors go to System.out, bypassing
							// the formatter and any log file.
							System.out.println("Invalid number.");
						}
					}
				}catch(NumberFormatException ne){
					System.out.println("Invalid input. enter number.");
				}
			}
		}catch(RuntimeException | Error e){
			throw e;
		}catch(Throwable t){
			t.printStackTrace();
		}

		return null;
	}

	/**
	 * In step mode, next is step + 1 after an answer, max(step - 1, 1) after "b" and -1 after "e".
	 * With a negative step it stays -1, and value is null for "b", "e" and blank optional answers.
	 */
	static class InputVO {

		int next = -1;
		Object value = null;
	}
}
