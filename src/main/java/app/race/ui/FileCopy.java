/*
 * Copies a file's bytes to a destination, which is created or overwritten, in 1 KB chunks.
 * Try-with-resources closes both streams even when a read or write throws, and any IOException
 * reaches the caller.
 */
package app.race.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileCopy {
    public static void copyFile(File source, File destination)
    throws IOException
    {
        try( InputStream inStream = new FileInputStream(source) )
        {
            try( OutputStream outStream = new FileOutputStream(destination) )
            {
                byte buf[] = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ( ( len = inStream.read(buf) ) > 0 )
                {
                    outStream.write(buf, 0, len);
                }
            }
        }
    }
}
