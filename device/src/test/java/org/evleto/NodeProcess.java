package org.evleto;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Another node (or the host) as a JVM of its own, started from this test's class path on the
 * given air folder. Its output goes to a file that the test reads.
 */
public class NodeProcess {

    private final Process process;
    private final File output;
    private final Writer input;

    /** settings are NAME=VALUE system properties; then the main class and its arguments. */
    public NodeProcess(File air, String address, String[] settings, String... mainAndArgs) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dspot.air=" + air, "-Dspot.address=" + address));
        for (String setting : settings) {
            command.add("-D" + setting);
        }
        command.addAll(Arrays.asList(mainAndArgs));
        output = File.createTempFile("node-" + address, ".log");
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        input = new OutputStreamWriter(process.getOutputStream());
    }

    public String output() throws IOException {
        return new String(Files.readAllBytes(output.toPath()));
    }

    /** Waits until the output holds the text; fails with the output when it does not come. */
    public void await(String text, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!output().contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no \"" + text + "\" from the node:\n" + output());
            }
            Thread.sleep(200);
        }
    }

    /** Types a line on the process's standard input. */
    public void type(String line) throws IOException {
        input.write(line + "\n");
        input.flush();
    }

    public Process process() {
        return process;
    }

    public void stop() {
        process.destroy();
    }
}
