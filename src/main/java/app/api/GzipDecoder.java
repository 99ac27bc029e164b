/*
 * Turns a response body into a string, decompressing it first when it starts with the gzip header.
 */
package app.api;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public abstract class GzipDecoder {
    public static String readBody(byte[] body) throws IOException {
        StringBuilder outStr = new StringBuilder();
        // Null or empty input gives an empty string.
        if (body == null || body.length == 0) {
            return "";
        }
        if (isGzipped(body)) {
            GZIPInputStream gis = new GZIPInputStream(
                    new ByteArrayInputStream(body));

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
            String line;
            // readLine drops line breaks, so decompressed text comes back as one joined line while
            // plain bodies keep theirs.
            while ((line = bufferedReader.readLine()) != null) {
                outStr.append(line);
            }
        } else {
            outStr.append(new String(body, "UTF-8"));
        }
        return outStr.toString();
    }

    /**
     * Compares the first two bytes with the gzip header; content shorter than two bytes is not gzip.
     */
    public static boolean isGzipped(final byte[] content) {
        // GZIP_MAGIC is 0x8b1f; its low byte 0x1f comes first in the stream, followed by 0x8b.
        return content.length > 1 && content[0] == (byte)(GZIPInputStream.GZIP_MAGIC) && content[1] == (byte)(GZIPInputStream.GZIP_MAGIC >> 8);
    }

}
