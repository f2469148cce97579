/*
 * Saves any object to a file as UTF-8 JSON text through JsonConverter and reads it back into a
 * given class, so what writeObject stores readObject can restore with the same field names.
 */
package ir.tapsell.sdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Stores objects in files as JSON.
 */
public class FileUtils {

    public static void writeObject(Context context, File file, Object object) throws IOException {
        // Opening the FileOutputStream truncates an existing file; try-with-resources closes the
        // writer, which flushes it, even if writing throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(JsonConverter.getInstance().toJson(object));
        }
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    public static <T> T readObject(Context context, File file, Class<T> type) throws IOException {
        StringBuilder json = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // Reads 4096-char chunks until -1 marks the end; only the first count chars of each
            // read are appended, since the last chunk is usually partial.
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                json.append(buffer, 0, count);
            }
        }
        // An empty file gives an empty string, which Gson turns into null.
        return JsonConverter.getInstance().fromJson(json.toString(), type);
    }
}
