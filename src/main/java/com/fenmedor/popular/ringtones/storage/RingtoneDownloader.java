/*
 * Fetches ringtone audio over HTTP into folders on external storage. downloadRingtone streams the
 * response to a temporary file in the destination folder and reports progress through a listener.
 * It then copies the data to a unique .mp3 name and records that path on the item. cancel() clears
 * a volatile flag that the download loop checks after each read, so it is meant to be called from
 * another thread. previewRingtone fetches the same endpoint with a preview action into one reused
 * preview file, and the static helpers do the copying and closing.
 */
package com.fenmedor.popular.ringtones.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.fenmedor.popular.ringtones.R;
import com.fenmedor.popular.ringtones.classes.str_ringtone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;

public class RingtoneDownloader {

    /**
     * Default target folders under external storage, named after the app; ringtonesPath is used
     * when the settings hold no other destination.
     */
    private String ringtonesPath;
    private String wallpapersPath;
    /**
     * Set true at the start of each download and false by cancel(); volatile so the reading thread
     * sees the change.
     */
    private volatile boolean downloading;

    public RingtoneDownloader(Context context) {
        ringtonesPath = Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.app_name) + "/ringtones/";
        wallpapersPath = Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.app_name) + "/wallpapers/";
    }

    public String getRingtonesPath() {
        return ringtonesPath;
    }

    public interface DownloadListener {
        void onProgress(int downloaded, int total);

        void onComplete();
    }

    /**
     * On success, returns the item with its download path set; on cancel, returns the same item
     * without a path; on any exception or a null stream, returns null, with errors swallowed.
     * Calling cancel() before this starts has no effect, since the flag is reset to true here.
     */
    public str_ringtone downloadRingtone(str_ringtone item, Context context, DownloadListener listener) {
        str_ringtone result = null;

        try {
            downloading = true;

            String downloadFile = item.getRingtone();

            String path = ApiClient.baseUrl + ApiClient.ringtoneDownloadPath;

            HashMap<String, String> params = new HashMap<>();
            params.put("action", "download");
            params.put("id", String.valueOf(item.getId()));
            params.put("file", item.getRingtone().replace(" ", "%20"));
            params.put("loc", Locale.getDefault().getLanguage());

            String url = path + "?" + HttpClient.buildQuery(params);

            SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The destination is the folder saved under r_cur_path in the settings preferences,
            // falling back to ringtonesPath.
            String destinationPath = preferences.getString("r_cur_path", ringtonesPath);

            URLConnection connection = new URL(url).openConnection();
            connection.connect();

            int fileLength;
            InputStream inputStream;

            if ((inputStream = connection.getInputStream()) != null) {

                // The content length is -1 when the response does not state one, and listeners
                // then receive that value as the total.
                fileLength = connection.getContentLength();

                (new File(destinationPath)).mkdirs();

                // The time-stamped temp name keeps partial data apart from finished files until
                // the copy succeeds.
                File outputFile = new File(destinationPath, "download_" + System.currentTimeMillis() + ".tmp");

                FileOutputStream fos = new FileOutputStream(outputFile);

                byte[] buffer = new byte[1024 * 16];
                int count, total = 0;

                while ((count = inputStream.read(buffer)) > 0) {
                    if (downloading) {
                        fos.write(buffer, 0, count);
                        total += count;
                        listener.onProgress(total, fileLength);
                    } else {
                        break;
                    }
                }

                fos.close();
                inputStream.close();

                if (!downloading) {
                    // Cancelled: drop the partial file and hand back the item unchanged
                    outputFile.delete();
                    result = item;
                } else {
                    // Keeps letters, digits, spaces and carets, drops everything else, then caps
                    // the name at 24 characters; for example, "Song-1.mp3" becomes "Song1mp3" and
                    // is saved as "Song1mp3.mp3".
                    String name = downloadFile.replaceAll("[^a-z^A-Z^0-9 ]+", "");

                    if (name.length() > 24) {
                        name = name.substring(0, 24);
                    }

                    File songFile = new File(destinationPath, name + ".mp3");

                    int i = 0;

                    // On a name clash, the suffix counts up from 0 (name.mp3, then name_0.mp3,
                    // name_1.mp3 and so on) until a free name is found.
                    while (songFile.exists()) {
                        songFile = new File(destinationPath, name + "_" + i++ + ".mp3");
                    }

                    copyFile(outputFile, songFile);

                    outputFile.delete();

                    // onComplete fires before the saved path is stored on the item.
                    listener.onComplete();

                    item.setDownloadPath(songFile.getAbsolutePath());
                    result = item;
                }
            }

        } catch (Exception e) {
        }

        return result;
    }

    public void cancel() {
        downloading = false;
    }

    /**
     * Returns true once the whole response is stored as preview.dat in the app's folder under
     * Android/data, replacing any earlier preview. There is no progress reporting or cancel, and
     * any exception gives false.
     */
    public boolean previewRingtone(str_ringtone item, Context context) {
        boolean result = false;

        try {
            String path = ApiClient.baseUrl + ApiClient.ringtoneDownloadPath;

            HashMap<String, String> params = new HashMap<>();
            params.put("action", "preview");
            params.put("id", String.valueOf(item.getId()));
            params.put("file", item.getRingtone().replace(" ", "%20"));
            params.put("loc", Locale.getDefault().getLanguage());

            String url = path + "?" + HttpClient.buildQuery(params);

            URLConnection connection = new URL(url).openConnection();
            connection.connect();

            InputStream inputStream;

            if ((inputStream = connection.getInputStream()) != null) {

                File previewDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/preview/");
                previewDir.mkdirs();

                File tempFile = new File(previewDir.getPath(), "download_" + System.currentTimeMillis() + ".tmp");
                FileOutputStream fos = new FileOutputStream(tempFile);

                byte[] buffer = new byte[1024 * 16];
                int read;

                while ((read = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }

                fos.close();
                inputStream.close();

                File previewFile = new File(previewDir.getPath(), "preview.dat");

                copyFile(tempFile, previewFile);

                tempFile.delete();

                result = true;
            }

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Copies unless the destination is an existing directory, overwriting an existing file, then
     * checks that the sizes match and copies the source's modification time. A size mismatch or a
     * directory target throws IOException.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {

        if (!destFile.exists() || !destFile.isDirectory()) {

            FileInputStream in = new FileInputStream(sourceFile);
            try {
                FileOutputStream out = new FileOutputStream(destFile);
                try {
                    copyStream(in, out);
                } finally {
                    closeQuietly(out);
                }
            } finally {
                closeQuietly(in);
            }

            if (sourceFile.length() != destFile.length()) {
                throw new IOException("Failed to copy full contents from '" + sourceFile + "' to '" + destFile + "'");
            }

            destFile.setLastModified(sourceFile.lastModified());

        } else {
            throw new IOException("Destination '" + destFile + "' exists but is a directory");
        }
    }

    // Returns -1 when the copied size does not fit in an int.
    public static int copyStream(InputStream input, OutputStream output) throws IOException {
        long count = copyStreamLong(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Reads 4 KB chunks until end of stream and returns the byte total as a long, leaving both
     * streams open for the caller.
     */
    public static long copyStreamLong(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[4096];
        long totalWritten = 0;

        int read;
        while (-1 != (read = input.read(buf))) {
            output.write(buf, 0, read);
            totalWritten += read;
        }

        return totalWritten;
    }

    /**
     * Null-tolerant close that ignores IOException; copyFile uses it in its finally blocks so a
     * failed close does not replace the copy's own exception.
     */
    public static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

}
