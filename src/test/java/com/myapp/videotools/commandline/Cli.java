package com.myapp.videotools.commandline;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs the program as its main method does and keeps what it printed.
 */
class Cli {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    int run(String... args) {
        // Reset so out() and err() hold only the output of the last run.
        out.reset();
        err.reset();
        // runProgram returns the exit code instead of ending the JVM, so one test can make many
        // runs.
        return CommandLineInterpreter.runProgram(new PrintStream(out, true), new PrintStream(err, true), args);
    }

    String out() {
        return out.toString();
    }

    String err() {
        return err.toString();
    }
}
