package cgn.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public abstract class BitmapUtil {
    /**
     * Returns null for a null URL, on IOException, or when BitmapFactory cannot decode the bytes.
     * The whole image is buffered in memory before decoding.
     */
    public static Bitmap loadBitmap(URL url) {
        if (url == null) {
            return null;
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(url.openStream(), 4096);
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, 4096);
            copy(in, out);
            // Flush before toByteArray, otherwise bytes still held in the 4096-byte buffer would
            // be missing from the data.
            out.flush();

            final byte[] data = dataStream.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            Log.e("CGN", "Could not load Bitmap from: " + url);
        } finally {
            // Closed in finally so the connection stream is released on both success and failure;
            // closeStream ignores null.
            closeStream(in);
            closeStream(out);
        }
        return null;
    }

    /**
     * Copy the content of the input stream into the output stream, using a
     * temporary 4096 byte buffer.
     *
     * @param in  The input stream to copy from.
     * @param out The output stream to copy to.
     * @throws IOException If any error occurs during the copy.
     */
    private static void copy(InputStream in, OutputStream out)
            throws IOException {
        byte[] b = new byte[4096];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * Closes the specified stream.
     *
     * @param stream The stream to close.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e("CGN", "Could not close stream", e);
            }
        }
    }
}
