/*
 * Reads a class-path resource fully into a byte array, and throws FileNotFoundException with the
 * resource name when the loader can't find it.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class ResourceBytes {
    static byte[] load(String name) throws IOException {
        InputStream in = ResourceBytes.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream in chunks of up to 8192 bytes until read returns -1 at the end of
            // the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream whether reading finishes or throws.
            in.close();
        }
    }
}
