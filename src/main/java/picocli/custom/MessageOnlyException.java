package picocli.custom;

/**
 * Checked exception whose string form is only its message, so it can be embedded in user facing
 * texts.
 */
public class MessageOnlyException extends Exception {

    public MessageOnlyException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        // Without the class name, the text reads plainly when concatenated, e.g. "file is not
        // writable: x.jpeg".
        return getMessage();
    }
}
