package app.io;

import org.apache.commons.io.output.StringBuilderWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

/** Utility class - static methods to help copy streams. */
public class StreamCopier {
    /** Number of characters to be used as a buffer. */
    public final static int BUFFER_SIZE = 4096;

    static {
        // Writes a line separator into a small buffer; the result is not kept.
        try (StringBuilderWriter buffer = new StringBuilderWriter(4);
             PrintWriter out = new PrintWriter(buffer)) {
            out.println();
            buffer.toString();
        }
    }

    /** Copies the contents of the given {@link Reader} to the
     * given {@link Writer} using a temporary buffer of size 4096.
     *
     * @param pReader
     *   The reader to use as the data source.
     * @param pWriter
     *   The writer to use as the data destination.
     *
     * @return the number of characters copied, or -1 to indicate overflow
     *
     * @throws IOException
     *   There was an error reading or writing to one of the streams.
     */
    public static int copyLimited(Reader pReader, Writer pWriter)  {
        // copy returns a long, so counts above Integer.MAX_VALUE (2,147,483,647) come back as -1.
        // For example, 3,000,000,000 characters copied returns -1 even though all of them were
        // written.
        long result = copy(pReader, pWriter);
        if (result > Integer.MAX_VALUE) {
            return -1;
        } else {
            return (int) result;
        }
    }

    /** Copies the contents of the given {@link Reader} to the
     * given {@link Writer} using a temporary buffer of size 4096.
     *
     * @param pReader
     *   The reader to use as the data source.
     * @param pWriter
     *   The writer to use as the data destination.
     *
     * @return the number of characters copied.
     *
     * @throws IOException
     *   There was an error reading or writing to one of the streams.
     */
    public static long copy(Reader pReader, Writer pWriter) {
        char[] buffer = new char[BUFFER_SIZE];
        // Each call allocates its own 4096-char buffer, so concurrent callers never share one.
        return copyWithBuffer(pReader, pWriter, buffer);
    }

    /** Copies the contents of the given {@link Reader} to the
     * given {@link Writer}.
     *
     * @param pReader
     *   The reader to use as the data source.
     * @param pWriter
     *   The writer to use as the data destination.
     * @param pBuffer
     *   The buffer used while copying.
     *
     * @return the number of characters copied.
     *
     * @throws IOException
     *   There was an error reading or writing to one of the streams.
     */
    public static long copyWithBuffer(Reader pReader, Writer pWriter, char[] pBuffer) {
        try {
            long count = 0;
            for (;;) {
                // Only -1 (end of stream) ends the loop.
                int res = pReader.read(pBuffer);
                if (res == -1) {
                    break;
                }
                // Writes just the chars read, because the last read can fill the buffer partly.
                // For example, 5000 chars arrive as reads of 4096 and 904.
                pWriter.write(pBuffer, 0, res);
                count += res;
            }
            return count;
        } catch (IOException e) {
            // sneakyThrow never returns. The throw only satisfies the compiler, and callers see
            // the original IOException undeclared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads everything into a string. The buffer is closed here, but the given reader is left
     * open.
     */
    public static String readAll(Reader pReader) {
        StringBuilderWriter buffer = new StringBuilderWriter();
        try {
            copyLimited(pReader, buffer);
            return buffer.toString();
        } finally {
            buffer.close();
        }
    }

    /** Rethrows the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so it never fails at runtime and any Throwable passes through
        // unchanged.
        throw (T) thrown;
    }
}
