/*
 * Exercises the picocli converters that validate option values: path converters must reject
 * missing or wrong-kind paths with TypeConversionException, and the positive-integer converter
 * accepts only whole numbers above zero.
 */
package picocli.custom;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine.TypeConversionException;

class CustomTypeConvertersTest {

    @TempDir
    File dir;

    @Test
    void filesAndDirectoriesMustBeWhatTheOptionNeeds() throws Exception {
        // One path that does not exist, and one whose parent directory does not exist.
        String missing = new File(dir, "missing").getPath();
        String missingParent = new File(dir, "missing/out.jpeg").getPath();

        assertThatThrownBy(() -> new CustomTypeConverters.ReadableFile().convert(missing))
                .isInstanceOf(TypeConversionException.class);
        // An existing directory is not accepted where a readable file is needed.
        assertThatThrownBy(() -> new CustomTypeConverters.ReadableFile().convert(dir.getPath()))
                .isInstanceOf(TypeConversionException.class);
        assertThatThrownBy(() -> new CustomTypeConverters.ReadableDirectory().convert(missing))
                .isInstanceOf(TypeConversionException.class);
        assertThatThrownBy(() -> new CustomTypeConverters.ExistingWriteableDirectory().convert(missing))
                .isInstanceOf(TypeConversionException.class);
        // A directory is rejected as a writeable file.
        assertThatThrownBy(() -> new CustomTypeConverters.WriteableFile().convert(dir.getPath()))
                .isInstanceOf(TypeConversionException.class);
        // Called directly, getWriteableFile raises a MessageOnlyException whose string form is
        // only the message, without class name.
        assertThatThrownBy(() -> CustomTypeConverters.WriteableFile.getWriteableFile(missingParent))
                .isInstanceOf(MessageOnlyException.class)
                .hasToString("parent directory does not exist");
        // A file that does not exist yet is accepted when its parent directory exists, here the
        // temp directory.
        assertThat(CustomTypeConverters.WriteableFile.getWriteableFile(missing)).isEqualTo(new File(missing));
    }

    @Test
    void onlyWholeNumbersAboveZeroArePositive() {
        assertThat(new CustomTypeConverters.PositiveInteger().convert("3")).isEqualTo(3);
        assertThatThrownBy(() -> new CustomTypeConverters.PositiveInteger().convert("0"))
                .isInstanceOf(TypeConversionException.class);
        assertThatThrownBy(() -> new CustomTypeConverters.PositiveInteger().convert("x"))
                .isInstanceOf(TypeConversionException.class);
    }
}
