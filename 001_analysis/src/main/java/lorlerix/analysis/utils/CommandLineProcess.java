/*
 * Runs an external command in a given working directory and collects its combined stdout and
 * stderr. execute starts the process, reads output until the stream ends, waits up to 60 seconds
 * and returns the exit code. Each line can also be handed to an optional consumer as it is read.
 */
package lorlerix.analysis.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CommandLineProcess {
    private ProcessBuilder processBuilder;
    private final Consumer<String> outputWriter;
    private String processOutput;
	private static final int PROCESS_TIMEOUTS_SECONDS = 60;

	public CommandLineProcess(String rootDirectory, String[] args, Consumer<String> outputWriter) {
        File workingDirectory = new File(rootDirectory);
        this.processBuilder = new ProcessBuilder(args).directory(workingDirectory);
        // Stderr is merged into stdout, so one read drains both.
        this.processBuilder.redirectErrorStream(true);
        this.outputWriter = outputWriter;
    }

    public CommandLineProcess(String rootDirectory, String[] args) {
        this(rootDirectory, args, null);
    }

    public int execute() {
        int result = 0;
        Process process = null;
        try {
            process = this.processBuilder.start();
            // Reading to the end of the stream comes before the timed wait, so the 60 seconds
            // start only after the process closes its output.
            this.processOutput = readStream(process.getInputStream());
			process.waitFor(PROCESS_TIMEOUTS_SECONDS, TimeUnit.SECONDS);
            // exitValue throws if the process is still running after the wait. That, like any
            // failure here, destroys the process and is rethrown as a RuntimeException.
            result = process.exitValue();
        } catch(Exception e) {
            if (process != null) {
                process.destroyForcibly();
            }
            throw new RuntimeException("Failed executing process", e);
        }
        
        return result;
    }

    private String readStream(InputStream st)  throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(st));
        String line = reader.readLine();
        StringBuilder res = new StringBuilder();
        while (line != null) {
            // Lines are joined with no separator between them.
            res.append(line);
            if(this.outputWriter != null) {
                this.outputWriter.accept(line);
            }
            line = reader.readLine();
        }
        return res.toString();
    }

    /**
     * Null until execute has read the output.
     */
    public String getProcessOutput() {
        return this.processOutput;
    }
}
