// Stand-in for the platform's Base64 coder: java.util.Base64 does the coding.
package emds.epi.impl.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Base64 {
    public static byte[] decode(byte[] source, int offset, int length) {
        return java.util.Base64.getDecoder().decode(Arrays.copyOfRange(source, offset, offset + length));
    }

    /** Encodes what was written when it is flushed, with no line breaks. */
    public static class OutputStream extends FilterOutputStream {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        public OutputStream(java.io.OutputStream out, int options) {
            super(out);
        }

        @Override
        public void write(int b) {
            pending.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            pending.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            out.write(java.util.Base64.getEncoder().encode(pending.toByteArray()));
            pending.reset();
            out.flush();
        }
    }
}
