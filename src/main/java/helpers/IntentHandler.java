/*
 * Turns an incoming Intent into an IntentInfo. A content or file URI opened with ACTION_VIEW
 * counts as a data file. Its extension comes from the provider's display name or from the last
 * path segment. Any other URI, and any EXTRA_TEXT, count as launch data. Files with the extension
 * "amk" are read in full and stored trimmed as the payload. readText is also what the bridge uses
 * to read a pending file.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class IntentHandler {

    /**
     * Every field has a default of false, "" or null, so a caller can read a field that parse
     * never set.
     */
    public static class IntentInfo {
        public boolean hasData = false;
        public String type = "";
        public Uri dataUri = null;
        public String payload = "";
        public boolean hasLaunchData = false;
        public String launchData = "";
        public String launchExtra = "";
    }

    public static IntentInfo parse(Context context, Intent intent) {

        IntentInfo info = new IntentInfo();
        Uri uri = intent.getData();

        if (uri != null) {

            String scheme = uri.getScheme();
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && ("content".equals(scheme) || "file".equals(scheme))) {

                // ** A file opened with the app
                info.hasData = true;
                info.dataUri = uri;
                String name = displayName(context, uri);
                // lastIndexOf takes the last dot: "store123.AMK" gives "amk" after lowercasing,
                // "a.b.txt" gives "txt", and a name with no dot leaves the type "".
                int dot = name.lastIndexOf('.');
                if (dot >= 0) info.type = name.substring(dot + 1).toLowerCase(Locale.ROOT);
                // Only "amk" files are read here; trim drops the surrounding spaces and the
                // newline, so " key-123 \n" becomes "key-123".
                if (info.type.contentEquals("amk")) info.payload = readText(context, uri).trim();

            } else {

                info.hasLaunchData = true;
                info.launchData = uri.toString();

            }

        }

        // Checked separately from the URI, so one intent can fill in both a file or link and
        // launchExtra.
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            info.hasLaunchData = true;
            info.launchExtra = text;
        }

        return info;

    }

    private static String displayName(Context context, Uri uri) {

        if ("content".equals(uri.getScheme())) {
            // The try-with-resources block closes the cursor; query may return null, and the next
            // line checks for that.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // The provider's name is used only when it has a first row and that row's name is
                // not null.
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
            } catch (RuntimeException e) {
                // ** No provider name: fall back to the path
            }
        }
        // File URIs, and content URIs whose provider gives no name, fall back to the last path
        // segment, or "" when there is none.
        String segment = uri.getLastPathSegment();
        return segment == null ? "" : segment;

    }

    // ** The text of a file or content URI, "" when it can't be read
    public static String readText(Context context, Uri uri) {

        // openInputStream handles both the content and the file scheme; any failure, including a
        // missing file, ends in the catch and gives "".
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read reports the end of the stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // The bytes are decoded only after all of them are read, so a multi-byte UTF-8
            // character split across two chunks still decodes correctly.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

}
