/*
 * Turns raw text and byte streams into usable data: it splits delimited lines while leaving quoted
 * separators alone, copies one stream into another, positions a zip stream at its first entry and
 * reads a whole stream as a string. The copy and zip helpers pass checked failures through
 * sneakyThrow, so callers get the original exception unchanged without a throws clause.
 */
package com.ixlavio.instaSave.data;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class IoUtils {
    /**
     * The tag uses BaseDatabaseHelper's simple name, so openZip logs under that class's tag.
     */
    private final static String TAG = BaseDatabaseHelper.class.getSimpleName();

    /**
     * Quote marks stay in the fields, and empty fields are dropped: splitting a,,"b,c" on ','
     * gives [a, "b,c"], because the second comma finds the builder empty and the comma inside the
     * quotes is appended.
     */
    public static List<String> splitOutsideQuotes(String str, char ch) {
        List<String> fields = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        char[] chars = str.toCharArray();
        for (int i = 0; i < str.length(); i++) {
            if (chars[i] == '"') {
                inQuotes = !inQuotes;
            }
            if (chars[i] == ch && !inQuotes) {
                if (sb.length() > 0) {
                    fields.add(sb.toString().trim());
                    sb = new StringBuilder();
                }
            } else {
                sb.append(chars[i]);
            }
        }
        if (sb.length() > 0) {
            fields.add(sb.toString().trim());
        }
        return fields;
    }

    /**
     * Copies to end of stream, then closes both streams, also when the copy fails. Checked
     * exceptions are rethrown unchecked.
     */
    public static void copyStream(InputStream in, OutputStream out) {
        try (InputStream input = in; OutputStream output = out) {
            byte[] tmp = new byte[1024];
            int i;
            while ((i = input.read(tmp)) > 0) {
                output.write(tmp, 0, i);
            }
            output.flush();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static ZipInputStream openZip(InputStream in) {
        ZipInputStream zis;
        try {
            zis = new ZipInputStream(in);
            // getNextEntry leaves the stream at the first entry's data, so reads return that
            // entry's bytes; an archive with no entries makes the method return null.
            ZipEntry ze = zis.getNextEntry();
            if(ze != null) {
                Log.w(TAG, "extracting file: '" + ze.getName() + "'...");
                return zis;
            }
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
        return null;
    }

    /**
     * The delimiter matches only at the start of input, so next() returns everything left in the
     * stream as one token.
     */
    public static String readAll(InputStream in) {return new Scanner(in).useDelimiter("\\A").next();}

    // Rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the throwable leaves unchanged. Returning
        // RuntimeException lets callers write throw sneakyThrow(e), which tells the compiler the
        // branch ends.
        throw (T) thrown;
    }
}
