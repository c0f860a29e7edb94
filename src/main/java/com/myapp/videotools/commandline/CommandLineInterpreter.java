/*
 * Parses the command line with picocli, runs one of the registered subcommands and turns the
 * outcome into an exit code: 0 for success or help, 1 for no arguments or a parse error, 2 when
 * the subcommand throws. runProgram first handles empty input and leading help flags itself. It
 * then parses once only to detect help requests, and parses again to execute. Errors go to the
 * error stream, and stack traces go only to the debug log.
 */
package com.myapp.videotools.commandline;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.DefaultExceptionHandler;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Help;
import picocli.CommandLine.Help.Ansi;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.ParseResult;
import picocli.CommandLine.PicocliException;
import picocli.CommandLine.RunLast;

@Command(
        subcommands = {
            picocli.CommandLine.HelpCommand.class,
            BigPictureCommand.class,
            CaptureFrameCommand.class,
            CreateThumbsCommand.class,
            CheckForDownloadableMoviesCommand.class
        })
public class CommandLineInterpreter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandLineInterpreter.class);

    // The process streams are passed in here, so runProgram itself writes only to the streams it
    // is given.
    public static void main(String[] args) {
        System.exit(runProgram(System.out, System.err, args));
    }

    /** Run the commandline. */
    public static int runProgram(PrintStream out, PrintStream err, String... args) {
        if (args == null) {
            throw new NullPointerException("args is null");
        }
        var testCommand = new CommandLine(new CommandLineInterpreter());
        // No arguments counts as a usage error, so usage goes to err with code 1; a help flag as
        // first argument prints the same usage to out with code 0.
        if (args.length == 0) {
            showUsage(err, testCommand);
            return 1;
        } else if (args[0].equals("--help") || args[0].equals("-?") || args[0].equals("-help")) {
            showUsage(out, testCommand);
            return 0;
        }
        // The anonymous handler can only capture effectively final locals, so the exit code lives
        // in this mutable holder; it stays 0 unless a handler sets 1 or 2.
        AtomicInteger exitCode = new AtomicInteger(0);
        DefaultExceptionHandler<List<Object>> eh =
                new DefaultExceptionHandler<List<Object>>() {

                    @Override
                    public List<Object> handleException(
                            ParameterException ex, PrintStream out, Ansi ansi, String... args) {
                        return handleParseException(ex, args);
                    }

                    @Override
                    public List<Object> handleExecutionException(ExecutionException ex, ParseResult pr) {
                        exitCode.set(2);
                        String errorMessage = ex.getMessage();
                        // Walks the cause chain and reports the message of the first exception
                        // that is not a picocli exception, i.e. what the subcommand threw; if
                        // every link is a picocli exception, the wrapper's message is kept.
                        Throwable cause = ex;
                        while (cause != null) {
                            if (!(cause instanceof PicocliException)) {
                                errorMessage = cause.getMessage();
                                break;
                            }
                            cause = cause.getCause();
                        }
                        err.println("ERROR: " + errorMessage);
                        LOGGER.debug("An error occured during execution.", ex);
                        return null;
                    }

                    @Override
                    public List<Object> handleParseException(ParameterException ex, String[] args) {
                        exitCode.set(1);
                        err.println("ERROR: " + ex.getMessage());
                        LOGGER.debug("An error occured during parsing " + Arrays.toString(args), ex);
                        return null;
                    }
                };
        eh.useErr(err);
        eh.useOut(out);
        List<CommandLine> commandLines;
        try {
            // This parse only looks for help requests; a parse error here is reported through the
            // handler, which sets the code to 1.
            commandLines = testCommand.parse(args);
        } catch (ParameterException pe) {
            eh.handleException(pe, err, eh.ansi(), args);
            return exitCode.get();
        }
        // A help option on any parsed command prints that command's usage, while the built-in help
        // subcommand prints the top-level usage.
        Optional<CommandLine> helpCmdOptional =
                commandLines.stream().filter(CommandLine::isUsageHelpRequested).findFirst();
        if (helpCmdOptional.isPresent()) {
            CommandLine commandLine = helpCmdOptional.get();
            showUsage(out, commandLine);
            return 0;
        }
        Optional<CommandLine> helpOptional =
                commandLines.stream().filter(c -> c.getCommandSpec().helpCommand()).findFirst();
        if (helpOptional.isPresent()) {
            showUsage(out, testCommand);
            return 0;
        }
        // A new instance is parsed again and RunLast executes the last matched subcommand;
        // failures reach the handler above, which records the exit code.
        CommandLine commandLine = new CommandLine(new CommandLineInterpreter());
        commandLine.parseWithHandlers(new RunLast(), eh, args);
        return exitCode.get();
    }

    private static void showUsage(PrintStream printStream, CommandLine commandLine) {
        Help help = new Help(commandLine.getCommandSpec(), Help.defaultColorScheme(Help.Ansi.AUTO));
        // Reads the COLUMNS system property, else the environment variable, and keeps the first
        // value of two or three digits: "120" gives 120, "1000" is skipped, and nothing usable
        // yields -1.
        int width = Stream.of(System.getProperty("COLUMNS"), System.getenv("COLUMNS"))
                .map(StringUtils::trimToEmpty)
                .filter(StringUtils::isNotEmpty)
                .filter(s -> s.matches("\\d{2,3}"))
                .mapToInt(Integer::parseInt)
                .findFirst()
                .orElse(-1);
        // Only widths from 80 to 399 replace picocli's default, so "60" passes the pattern but is
        // ignored.
        if (width >= 80 && width < 400) {
            commandLine.setUsageHelpWidth(width);
        }
        String usage = commandLine.getUsageMessage(help.colorScheme());
        printStream.println(usage);
    }
}
