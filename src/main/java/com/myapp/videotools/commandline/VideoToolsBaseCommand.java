package com.myapp.videotools.commandline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

/**
 * Base of the subcommands: the shared file options, the usage help option and the exceptions
 * that runProgram reports with exit code 1 (parameters) or 2 (execution).
 */
public abstract class VideoToolsBaseCommand implements Runnable {

    /**
     * getClass names the logger after the concrete subcommand.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Mixin
    InOut io = new InOut();

    @Option(names = {"--help", "-?", "-help"}, usageHelp = true, description = "Show this help message and exit.")
    boolean usageHelpRequested;

    @Spec
    CommandSpec spec;

    protected abstract void executeImpl();

    @Override
    public void run() {
        // Exceptions from executeImpl propagate to picocli, which maps them to the exit codes
        // above.
        executeImpl();
    }

    protected ParameterException paramEx(String option, String message) {
        // The option name leads the message, so the user sees which option is at fault.
        return new ParameterException(spec.commandLine(), option + " " + message);
    }

    protected ExecutionException execEx(String message, Throwable cause) {
        return new ExecutionException(spec.commandLine(), message, cause);
    }
}
