package com.zentenia.bpmagent.jd;

import ch.qos.logback.classic.Level;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.github.kwart.jd.IOUtils;
import com.github.kwart.jd.cli.CLIArguments;
import com.github.kwart.jd.cli.ExtCommander;
import com.github.kwart.jd.cli.InputOutputPair;
import com.github.kwart.jd.input.ClassFileInput;
import com.github.kwart.jd.input.DirInput;
import com.github.kwart.jd.input.JDInput;
import com.github.kwart.jd.input.ZipFileInput;
import com.github.kwart.jd.output.DirOutput;
import com.github.kwart.jd.output.JDOutput;
import com.github.kwart.jd.output.MultiOutput;
import com.github.kwart.jd.output.PrintStreamOutput;
import com.github.kwart.jd.output.ZipOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDCliHelper {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JDCliHelper.class);

    public static String decompile(String classPath) {
    	// Raises the logback root logger to DEBUG on every call, which changes the level for every
    	// logger in the process that inherits from root.
    	setLoggingLevel(Level.DEBUG);
    	
        String[] args = new String[]{"-n"};
        CLIArguments cliArguments = new CLIArguments();
        // Parse
        ExtCommander jCmd = new ExtCommander(cliArguments);
        jCmd.parse(args);
        // The parsed arguments are the decompiler's options
        com.github.kwart.jd.JavaDecompiler javaDecompiler = new com.github.kwart.jd.JavaDecompiler(cliArguments);
        File file = new File(classPath);
        // A missing path returns null before any plugin is created, so callers see the same null
        // as for a failed run.
        if(!file.exists()) {
        	LOGGER.warn("class file {} doesn't exist", file);
        	return null;
        }

        try {
            List<JDOutput> outPlugins = new ArrayList<JDOutput>();

            // If filePath is a directory, a Source(JDInput) is an instance of DirInput, else if filePath is zip(or jar, war, ear) a Source is an instance of ZipFileInput otherwise a Source is an instance of ClassFileInput.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            // Text written to this print stream lands in byteOut, which is read back after the
            // input plugin has finished.
            outPlugins.add(new PrintStreamOutput(new PrintStream(byteOut)));

            JDOutput outputPlugin = new MultiOutput(outPlugins);
            InputOutputPair inOut = getInOutPlugins(file, outputPlugin);
            inOut.getJdInput().decompile(javaDecompiler, inOut.getJdOutput());

            byte[] bytes = byteOut.toByteArray();
            if(bytes != null && bytes.length > 0) {
                // new String(bytes) uses the platform default charset, so non-ASCII identifiers or
                // literals depend on the JVM's encoding.
                String source = new String(bytes);

                // A result that is just the text null, or that begins with a null line, is treated
                // as no source and mapped to a null return.
                if(source.equals("null") || source.startsWith("null\n") || source.startsWith("null\r\n")) {
                    return null;
                }
                return source.replace("/* ", "/").replace(" */", "/");
            }
        }catch(Exception e) {
        	// Any exception from plugin construction or from the run, including the
        	// IllegalArgumentException for an unrecognised file, ends here and falls through to a
        	// null return.
        	LOGGER.warn("Problem occured during instantiating plugins", e);
        }

		return null;
	}
    
    /**
     * A directory becomes a DirInput paired with a DirOutput named after it plus .src, and a plain
     * file is identified by its first four bytes. The caller's outPlugin is passed as the pair's
     * second argument, next to the chosen output.
     */
    public static InputOutputPair getInOutPlugins(File inputFile, JDOutput outPlugin) throws NullPointerException, IOException
    {
    	// Create input plugins
        JDInput JDIn = null;
        JDOutput JDOut = null;
        Object in = null;
        Object out = null;

        if (inputFile.isDirectory()) {
            in = new DirInput(inputFile.getPath());
            out = new DirOutput(new File(inputFile.getName() + ".src"));
        } else {
            // readInt reads four bytes big-endian; a file shorter than four bytes throws
            // EOFException, which propagates as an IOException after the stream is closed.
            DataInputStream dis = new DataInputStream(new FileInputStream(inputFile));
            int magic = 0;
            try {
                magic = dis.readInt();
            } finally {
                IOUtils.closeQuietly(dis);
            }

            switch (magic) {
                // 0xCAFEBABE is the standard header of a Java class file.
                case 0xCAFEBABE:
                    in = new ClassFileInput(inputFile.getPath());
                    out = new PrintStreamOutput(System.out);
                    break;
                // 0x504B0304 is the zip local file header signature, so jar, war and ear files
                // also match here.
                case 0x504B0304:
                    in = new ZipFileInput(inputFile.getPath());
                    String decompiledZipName = inputFile.getName();
                    int suffixPos = decompiledZipName.lastIndexOf(".");
                    if (suffixPos >= 0) {
                        // The .src marker goes before the extension, e.g. app.jar becomes
                        // app.src.jar, and a name with no dot such as lib becomes lib.src.
                        decompiledZipName = decompiledZipName.substring(0, suffixPos) + ".src" + decompiledZipName.substring(suffixPos);
                    } else {
                        decompiledZipName = decompiledZipName + ".src";
                    }
                    // The output File has no parent directory, so it resolves against the process
                    // working directory rather than the input's directory.
                    out = new ZipOutput(new File(decompiledZipName));
                    break;
                default:
                    throw new IllegalArgumentException("File type of was not recognized: " + inputFile);
            }
        }

        JDIn = (JDInput) in;
        JDOut = (JDOutput) out;
        return(new InputOutputPair(JDIn, outPlugin, JDOut));
    }
    
    private static void setLoggingLevel(Level level) {
    	((ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT")).setLevel(level);
    }
}
