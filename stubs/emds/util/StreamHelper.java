// Stand-in for the platform's stream helper: reads up to an end byte, or to the end of the stream.
package emds.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamHelper {
    /** The bytes before the first of the end bytes, or before the end of the stream. */
    public static byte[] readUntil(InputStream in, byte[] endBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            for (byte end : endBytes) {
                if (b == (end & 0xff)) return bytes.toByteArray();
            }
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    public static byte[] readContent(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
