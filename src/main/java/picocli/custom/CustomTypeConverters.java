/*
 * Picocli converters that turn an argument string into a File or a positive Integer, or throw
 * TypeConversionException, which picocli reports as a parse error naming the option. Each file
 * converter first checks that the path exists and is of the right kind, then checks the
 * permission, and returns the File it built. WriteableFile keeps its checks in a public static
 * method that reports through MessageOnlyException and can be called without picocli. Its convert
 * appends the rejected value to that message.
 */
package picocli.custom;

import java.io.File;

import picocli.CommandLine.ITypeConverter;
import picocli.CommandLine.TypeConversionException;

/**
 * Converters that check files, directories and numbers while the arguments are parsed, so that a
 * bad value is reported by picocli as a parse error.
 */
public class CustomTypeConverters {

    private CustomTypeConverters() {
    }

    /** An existing, readable file. */
    public static class ReadableFile implements ITypeConverter<File> {
        @Override
        public File convert(String value) {
            File file = new File(value);
            // isFile is false both for directories and for missing paths, so both get this
            // message.
            if (!file.isFile()) {
                throw new TypeConversionException("not an existing file: " + value);
            }
            if (!file.canRead()) {
                throw new TypeConversionException("file is not readable: " + value);
            }
            return file;
        }
    }

    /** A file that is writable if it exists, or can be created in an existing writable directory. */
    public static class WriteableFile implements ITypeConverter<File> {
        @Override
        public File convert(String value) {
            try {
                return getWriteableFile(value);
            } catch (MessageOnlyException e) {
                throw new TypeConversionException(e.getMessage() + ": " + value);
            }
        }

        public static File getWriteableFile(String value) throws MessageOnlyException {
            File file = new File(value);
            if (file.exists()) {
                // A path to an existing directory is refused here, before anything tries to open
                // it for writing.
                if (!file.isFile()) {
                    throw new MessageOnlyException("exists but is not a file");
                }
                if (!file.canWrite()) {
                    throw new MessageOnlyException("file is not writable");
                }
                return file;
            }
            // getAbsoluteFile comes first so that a bare name such as "out.jpeg" resolves against
            // the working directory. Its parent would otherwise be null.
            File parent = file.getAbsoluteFile().getParentFile();
            // Only a filesystem root has a null parent.
            if (parent == null || !parent.isDirectory()) {
                throw new MessageOnlyException("parent directory does not exist");
            }
            if (!parent.canWrite()) {
                throw new MessageOnlyException("parent directory is not writable");
            }
            // Nothing is created here; the checks describe the file system only at the moment the
            // arguments are parsed.
            return file;
        }
    }

    /** An existing, readable directory. */
    public static class ReadableDirectory implements ITypeConverter<File> {
        @Override
        public File convert(String value) {
            File dir = new File(value);
            if (!dir.isDirectory()) {
                throw new TypeConversionException("not an existing directory: " + value);
            }
            if (!dir.canRead()) {
                throw new TypeConversionException("directory is not readable: " + value);
            }
            return dir;
        }
    }

    /** An existing, writable directory. */
    public static class ExistingWriteableDirectory implements ITypeConverter<File> {
        @Override
        public File convert(String value) {
            File dir = new File(value);
            if (!dir.isDirectory()) {
                throw new TypeConversionException("not an existing directory: " + value);
            }
            if (!dir.canWrite()) {
                throw new TypeConversionException("directory is not writable: " + value);
            }
            return dir;
        }
    }

    /** A whole number greater than zero. */
    public static class PositiveInteger implements ITypeConverter<Integer> {
        @Override
        public Integer convert(String value) {
            int number;
            try {
                // trim accepts " 4 ". Values such as "4.0" or "3000000000" fail parseInt and land
                // in the catch.
                number = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new TypeConversionException("not a whole number: " + value);
            }
            // Zero and negative numbers parse fine, so they are refused here with their own
            // message.
            if (number <= 0) {
                throw new TypeConversionException("must be greater than 0: " + value);
            }
            return number;
        }
    }
}
