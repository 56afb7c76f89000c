package app.io.output;

import java.io.StringWriter;

/** A Writer that collects the text written to it; toString() gives the text. */
public class TextBuffer extends StringWriter {

    public TextBuffer() {
        super();
    }

    public TextBuffer(int initialSize) {
        super(initialSize);
    }

    /** Nothing to release: the text stays readable after close. */
    @Override
    public void close() {
    }
}
