package com.obrorix.diagnostics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple utility class used to execute native commands.
 * 
 */
public class CommandRunner {
    /**
     * A plain Logger, so LoggerFactory handlers and setLogLevel do not apply to it.
     */
    private static final Logger log = Logger.getLogger(CommandRunner.class.getName());

    private String command = null;
    private String[] commandArray = null;
    /**
     * Output is appended over repeated runs, and lines are joined with no separator: "a" then "b"
     * gives "ab".
     */
    private String output = "";
    private String errorOutput = "";
    private boolean logStdout = false;
    /**
     * Stderr lines are logged at WARNING by default; stdout only after setLogStdout(true).
     */
    private boolean logStderr = true;

    /**
     * Class constructor specifying the command to execute.
     */
    public CommandRunner(String command) {
        this.command = command;
    }
    
    /**
     * Class constructor specifying the command array to execute.
     */
    public CommandRunner(String[] commandArray) {
        this.commandArray = commandArray;
    }

    /**
     * Executes the command
     * @param waitFor If true, waits for the end of execution
     */
    public final int run(boolean waitFor) {
        BufferedReader userInput = null;
        Process process = null;
        int code;

        try {
        	// Execute OS command
        	if (commandArray != null){
        		// With the array passed as parameters, {0} shows only its first element.
        		log.log(Level.INFO, "Runtime query: {0}", (Object[])commandArray);
        		process = Runtime.getRuntime().exec(commandArray);
        	} else {
        		log.log(Level.INFO, "Runtime query: {0}", command);
        		// A single-string command is split on whitespace, with no quote handling.
        		process = Runtime.getRuntime().exec(command);
        	}


            // Get error output, on its own thread so that a full stdout pipe cannot block the
            // command while stderr is read
            final BufferedReader errorInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            Thread errorReader = new Thread() {
                @Override
                public void run() {
                    try {
                        String line;
                        while ((line = errorInput.readLine()) != null) {
                            errorOutput += line;
                            if (logStderr) {
                            	log.log(Level.WARNING, "> {0}", line);
                            }
                        }
                        errorInput.close();
                    } catch (IOException ioe) {
                    	log.log(Level.SEVERE, "Cannot read command errors, IOException", ioe);
                    }
                }
            };
            errorReader.start();

            // Get command output
            userInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = userInput.readLine()) != null) {
                output += line;
                if (logStdout) {
                	log.log(Level.FINE, "> {0}", line);
                }
            }
            userInput.close();
            try {
                errorReader.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }

			if (waitFor) {
				try {
					code = process.waitFor();
				} catch (InterruptedException ex) {
					log.log(Level.SEVERE, "Command waitFor interrupted", ex);
					Thread.currentThread().interrupt();
					code = -1;
				}
			} else {
				try {
					// exitValue throws while the process still runs; that case is reported as -1,
					// like any failure.
					code = process.exitValue();
				} catch (IllegalThreadStateException itse) {
					code = -1;
				}
			}
        } catch (SecurityException se) {
        	log.log(Level.SEVERE, "Cannot execute command, SecurityException", se);
            // Every failure gives -1, which a command exiting with -1 also gives.
            code = -1;
        } catch (IOException ioe) {
        	log.log(Level.SEVERE, "Cannot execute command, IOException", ioe);
            code = -1;

        }

        return code;
    }

    /**
     * Gets the stdout of the executed command.
     */
    public final String getOutput() {
        return output;
    }

    /**
     * Gets the stderr of the executed command.
     */
    public final String getErrorOutput() {
        return errorOutput;
    }

    /**
     * Sets whether stdout should be displayed in the log trace.
     */
    public final void setLogStdout(boolean logStdout) {
        this.logStdout = logStdout;
    }
}
