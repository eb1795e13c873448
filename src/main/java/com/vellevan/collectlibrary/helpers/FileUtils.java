/*
 * Finds, creates and manages the app's on-device folder tree. Its root is an "RDMS" folder, placed
 * either on external storage or in the app's private files dir. Under it sit sub-folders for
 * images, audio, video, files, autosave, templates, maps and database backups, several of them
 * split further by a guid. Paths flow from getStorageDirectory to getApplicationStorageDirectory,
 * then to per-category getters. Each getter accepts an existing folder only when it can be read
 * and written, or creates it with makeDirectories, and returns null on failure, sometimes with a
 * toast. The static flags and the two cached base folders are shared state, set through
 * initializeStorage by the static initializer. Text and byte copy helpers, zip and unzip, cleanup,
 * free-space sums and MigrateFilesTask sit on top of these. MigrateFilesTask copies the external
 * RDMS tree into internal storage in the background, reports progress to a weakly held listener,
 * and empties the external tree only when every file copied.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static members; the warning suppression covers the deprecated platform calls used
 * below, such as PreferenceManager, AsyncTask, Environment.getExternalStorageDirectory and the
 * int-based StatFs block methods.
 */
@SuppressWarnings("deprecation")
public class FileUtils {
    /**
     * The folder names below are relative to the RDMS root that getApplicationStorageDirectory
     * returns. The extensions include their leading dot because they are appended directly to UUID
     * or timestamp names.
     */
    private static final String AUDIO_RECORDER_FOLDER = "audios";
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
    private static final String VIDEO_RECORDER_FOLDER = "videos";
    private static final String VIDEO_RECORDER_FILE_EXT_MP4 = ".mp4";

    private static final String AUTO_SAVE_FOLDER = "autosave";
    private static final String AUTO_SAVE_FILE_NAME = "autosave.txt";

    /**
     * Name of the root folder under whichever base storage is chosen. getInternalFile also
     * searches for this exact segment to rebase an external path onto internal storage.
     */
    private static final String RDMS_FOLDER = "RDMS";
    /**
     * The temporary recording lives directly in the shared audios folder, not in a guid
     * sub-folder, so each call to getTempAudioFile names the same file.
     */
    private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.raw";
    private static final String EXTERNAL_FILES_FOLDER = "files";
    private static final String IMAGE_FOLDER = "images";
    private static final String MAP_FOLDER = "maps";
    private static final String DB_BACKUP_FOLDER = "dbBackup";
    private static final String DOC_TEMPLATES = "templates";
    private static final String LOG_FILE_NAME = "log.txt";


    /**
     * Set to true only by determineExternalStorageState when the media is mounted read-write.
     * While it is false, getExternalStorage returns null, so every getter built on external
     * storage yields null.
     */
    private static boolean mExternalStorageAvailable = false;

    /**
     * Selects the base storage for getStorageDirectory and getApplicationStorageDirectory;
     * initializeStorage refreshes it from the app preference.
     */
    private static boolean useExternalStorage = true;

    /**
     * Filled lazily on first lookup and never reset, so later calls keep the first directory the
     * platform reported, even after initializeStorage runs again.
     */
    private static File externalStorageDirectory = null;
    private static File internalStorageDirectory = null;

    static {
        // Runs once when the class is first used, so the preference and mount state are read
        // before any getter; later changes take effect only when initializeStorage is called
        // again.
        initializeStorage();
    }


    /**
     * When internal storage is selected, the external mount flag is left at its previous value
     * rather than cleared.
     */
    public static void initializeStorage() {
        useExternalStorage = AppHelper.isUseExternalStorage();
        if (useExternalStorage) {
            determineExternalStorageState();
        }
    }


    /**
     * Writes the preference with commit, which is synchronous, so the initializeStorage call that
     * follows reads the new true value.
     */
    private static void resetForTesting() {
        Context ctx = CollectApp.getCollectContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("useExternalStorage", true);
        edit.commit();
        initializeStorage();
    }

    /**
     * Returns true only when the device policy service reports active encryption. Every other
     * status, a missing service, or a platform level below 11 gives false.
     */
    private static boolean isDeviceEncrypted() {
        if (Build.VERSION.SDK_INT >= 11) {
            DevicePolicyManager dpm = (DevicePolicyManager) CollectApp.getCollectContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null) {
                int status = dpm.getStorageEncryptionStatus();
                if (status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * True only when both hold: device storage is encrypted and the app is set to external
     * storage, which is the setup MigrateFilesTask moves files away from.
     */
    public static boolean needsMigration() {
        return isDeviceEncrypted() && useExternalStorage;
    }

    /**
     * The platform root is cached once, but it is returned only while the mount flag is true;
     * otherwise the result is null even though the cache is filled.
     */
    private static File getExternalStorage() {
        if (externalStorageDirectory == null) {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null) {
                externalStorageDirectory = dir;
            }
        }

        return mExternalStorageAvailable ? externalStorageDirectory : null;
    }

    /**
     * Lazy cache of the app's private files dir; unlike the external case, no availability flag
     * gates the result.
     */
    private static File getInternalStorage() {
        Context context = CollectApp.getCollectContext();
        if (internalStorageDirectory == null) {
            File dir = context.getFilesDir();
            if (dir != null) {
                internalStorageDirectory = dir;
            }
        }

        return internalStorageDirectory;
    }

    /**
     * May return null when external storage is selected but not mounted, and every path getter
     * checks for that case.
     */
    static File getStorageDirectory() {
        return useExternalStorage ? getExternalStorage() : getInternalStorage();
    }

    /**
     * Writes the text one line at a time with println, so line endings become the platform
     * separator and the output always ends with one. Closes both the reader and the output stream;
     * saveAutoSaveFile relies on this to finish its file.
     */
    private static void copyStringReaderToStream(StringReader in, OutputStream out) throws IOException {
        BufferedReader buffin = new BufferedReader(in);
        PrintWriter pw = new PrintWriter(out);
        synchronized (in) {
            synchronized (out) {
                String line = null;
                while ((line = buffin.readLine()) != null) {
                    pw.println(line);
                }
                pw.flush();
                pw.close();
            }
            in.close();
        }
    }

    /**
     * Returns null if reading fails. Otherwise returns the text with every line ended by "\n", so
     * an empty stream gives "".
     */
    public static String readFile(InputStream in) {
        StringWriter writer = new StringWriter();
        try {
            copyStreamToStringWriter(in, writer);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return writer.toString();
    }

    /**
     * Null for a null, missing or unreadable file, or when opening fails; the stream opened here
     * is closed inside copyStreamToStringWriter.
     */
    public static String readFile(File f) {
        String contents = null;
        if (f != null && f.exists() && f.canRead()) {
            try {
                InputStream in = new FileInputStream(f);
                contents = readFile(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return contents;
    }

    /**
     * readLine drops line terminators, so every line is written followed by a single "\n". For
     * example, input "a\r\nb" comes out as "a\nb\n".
     */
    private static void copyStreamToStringWriter(InputStream in, StringWriter out) throws IOException {
        BufferedReader buffin = new BufferedReader(new InputStreamReader(in));
        // Both caller objects are locked for the whole copy. Afterwards the writer is closed
        // inside the inner lock and the input stream after leaving it.
        synchronized (in) {
            synchronized (out) {
                String line = null;
                while ((line = buffin.readLine()) != null) {
                    out.write(line);
                    if (!line.endsWith("\n")) {
                        out.write("\n");
                    }

                }
                out.flush();
                out.close();
            }
            in.close();
        }


    }

    /**
     * Depth-first: a sub-folder is emptied before its own delete call, because File.delete fails
     * on a folder that isn't empty. The folder passed in is kept, and failed deletes are ignored.
     */
    private static void purgeDirectory(File dir) {
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        purgeDirectory(file);
                    }
                    file.delete();
                }
            }
        }
    }


    /**
     * Empties whichever RDMS root getApplicationStorageDirectory resolves at the moment of the
     * call, but leaves the root folder itself.
     */
    private static void deleteCurrentStorage() {
        File appStorage = FileUtils.getApplicationStorageDirectory();
        purgeDirectory(appStorage);
    }

    /**
     * Reads from the InputStream and writes data to the OutputStream. Closes both streams when finished.
     *
     * @param in
     * @param out
     * @return
     * @throws IOException
     */
    private static long copyStreams(InputStream in, OutputStream out) throws IOException {
        long totalRead = 0;
        synchronized (in) {
            synchronized (out) {
                InputStream bin = new BufferedInputStream(in);
                OutputStream bout = new BufferedOutputStream(out);
                int datum = -1;
                // Copies one byte at a time through the buffered wrappers, counting each byte, so
                // a 3-byte source returns 3.
                while ((datum = bin.read()) != -1) {
                    ++totalRead;
                    bout.write(datum);
                }
                bout.flush();
                // Closing the buffered wrapper flushes it and closes the underlying output stream;
                // the input stream is closed afterwards, outside the inner lock.
                bout.close();
            }
            in.close();
        }
        return totalRead;
    }

    /**
     * Reads the source file, and writes it to the destination file. If the destination file does not exist, it is created.
     *
     * @param src
     * @param dst
     * @return number of bytes transferred or 0 if error
     */
    public static long migrateFile(File src, File dst) {
        long numBytes = 0;
        if (src != null && dst != null) {
            // The count reported is the source length taken before the copy, not what transferTo
            // returned. Any exception or incomplete copy makes it 0, and an empty source also
            // gives 0, which migrateDirectory accepts when the source is empty and dst exists.
            numBytes = src.length();
            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                inChannel = new FileInputStream(src).getChannel();
                // FileOutputStream creates the destination or truncates it. Its parent folder must
                // already exist, which migrateDirectory ensures with makeDirectory before calling
                // this.
                outChannel = new FileOutputStream(dst).getChannel();
                long size = inChannel.size();
                long position = 0;
                // transferTo may move fewer bytes than asked, so the loop continues from the new
                // position. A move of zero or less ends the loop so it cannot spin forever.
                while (position < size) {
                    long moved = inChannel.transferTo(position, size - position, outChannel);
                    if (moved <= 0) {
                        break;
                    }
                    position += moved;
                }
                // A partial copy is reported as 0, the same as an error, so a non-empty source
                // that stopped early counts as failed.
                if (position < size) {
                    numBytes = 0;
                }
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                numBytes = 0;
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                numBytes = 0;
            } catch (NonReadableChannelException nrce) {
                nrce.printStackTrace();
                numBytes = 0;
            } catch (NonWritableChannelException nwce) {
                nwce.printStackTrace();
                numBytes = 0;
            } catch (ClosedByInterruptException cie) {
                cie.printStackTrace();
                numBytes = 0;
            } catch (AsynchronousCloseException ace) {
                ace.printStackTrace();
                numBytes = 0;
            } catch (ClosedChannelException cce) {
                cce.printStackTrace();
                numBytes = 0;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                numBytes = 0;
            } finally {
                if (inChannel != null) {
                    try {
                        inChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outChannel != null) {
                    try {
                        outChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        return numBytes;
    }

    /**
     * Public copy of the stream-to-text logic: each line is followed by one "\n", and both the
     * stream and the writer are closed when it finishes.
     */
    public static void copyStream(InputStream in, StringWriter out) throws IOException {
        BufferedReader buffin = new BufferedReader(new InputStreamReader(in));
        synchronized (in) {
            synchronized (out) {
                String line = null;
                while ((line = buffin.readLine()) != null) {
                    out.write(line);
                    if (!line.endsWith("\n")) {
                        out.write("\n");
                    }

                }
                out.flush();
                out.close();
            }
            in.close();
        }
    }

    /**
     * Arguments are evaluated left to right, so a missing source fails before the destination is
     * created or truncated. Every failure returns false and the exception is dropped.
     */
    public static boolean copyFile(File source, File destination) {
        boolean copied = false;

        try {
            copyStreams(new FileInputStream(source), new FileOutputStream(destination));
            copied = true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return copied;
    }

    /**
     * The last two path segments are read as guid and image name. For example, "x/abc/p.jpg" is
     * checked as images/abc/p.jpg. Resolving the path can create the images/abc folder, and fewer
     * than two segments gives false.
     */
    public static boolean imageFileExists(String filename) {
        boolean exists = false;
        String[] pathComponents = filename.split("/");
        int len = pathComponents.length;
        if (len >= 2) {
            String imageFilename = pathComponents[len - 1];
            String guid = pathComponents[len - 2];
            File imageFile = getImageFile(imageFilename, guid);
            if (imageFile != null && imageFile.exists() && imageFile.isFile()) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Maps "…/guid/name" to the absolute path in audios/guid. With fewer than two segments, or no
     * audio folder, the input is returned unchanged.
     */
    private static String getAudioFilename(String filename) {
        String[] pathComponents = filename.split("/");
        int len = pathComponents.length;
        if (len >= 2) {
            String audioFilename = pathComponents[len - 1];
            String guid = pathComponents[len - 2];
            File audioFile = getAudioFile(audioFilename, guid);
            if (audioFile != null) {
                filename = audioFile.getAbsolutePath();
            }
        }
        return filename;
    }

    /**
     * getAudioDirectory creates the guid folder if it is missing, so resolving a name can leave an
     * empty folder behind.
     */
    private static File getAudioFile(String filename, String guid) {
        File parentFile = getAudioDirectory(guid);
        return parentFile != null ? new File(parentFile, filename) : null;
    }

    /**
     * Same mapping as getAudioFilename, but into videos/guid; the input comes back unchanged when
     * it can't be resolved.
     */
    private static String getVideoFilename(String filename) {
        String[] pathComponents = filename.split("/");
        int len = pathComponents.length;
        if (len >= 2) {
            String videoFilename = pathComponents[len - 1];
            String guid = pathComponents[len - 2];
            File videoFile = getVideoFile(videoFilename, guid);
            if (videoFile != null) {
                filename = videoFile.getAbsolutePath();
            }
        }
        return filename;
    }

    /**
     * getVideoDirectory may create the guid folder as a side effect; the file itself is only named
     * here, not created.
     */
    private static File getVideoFile(String filename, String guid) {

        File parentFile = getVideoDirectory(guid);
        return parentFile != null ? new File(parentFile, filename) : null;
    }

    /**
     * Rebases "anything/abc/p.jpg" to "<root>/RDMS/images/abc/p.jpg". If the images folder can't
     * be resolved, the input is returned as given, after getImagesDir has shown its toast.
     */
    public static String getImageFilename(String filename) {
        String[] pathComponents = filename.split("/");
        int len = pathComponents.length;
        if (len >= 2) {
            String imageFilename = pathComponents[len - 1];
            String guid = pathComponents[len - 2];
            File imageFile = getImageFile(imageFilename, guid);
            if (imageFile != null) {
                filename = imageFile.getAbsolutePath();
            }
        }
        return filename;
    }

    /**
     * On external storage, an RDMS folder that exists with read and write access is reused;
     * otherwise it is created. An RDMS folder that exists without read or write access ends in
     * failure, because mkdirs returns false for an existing path. Any failure shows a toast and
     * returns null, and every getter below inherits that null.
     */
    static File getApplicationStorageDirectory() {
        File internalAppDir;
        if (useExternalStorage) {
            File baseStorage = getStorageDirectory();
            if (baseStorage != null) {
                internalAppDir = new File(baseStorage, RDMS_FOLDER);
                if (internalAppDir.exists() && internalAppDir.canRead() && internalAppDir.canWrite()) {
                    return internalAppDir;
                }

                internalAppDir = makeDirectories(internalAppDir);
                if (internalAppDir != null) {
                    // The .nomedia marker stops the media scanner from indexing the tree; it is
                    // added only on this external path and only right after the folder is created.
                    createNoMediaFile(internalAppDir);
                    return internalAppDir;
                }
            }
        } else {
            internalAppDir = getInternalAppDir();
            if (internalAppDir != null) {
                return internalAppDir;
            }
        }

        showDirectoryCreationError(R.string.error_rdms_directory_create);
        return null;


    }

    /**
     * Same reuse-or-create rule as the external branch, but it shows no toast and adds no .nomedia
     * file. It is also used directly to measure internal free space.
     */
    private static File getInternalAppDir() {

        File baseStorage = getInternalStorage();
        if (baseStorage != null) {
            File file = new File(baseStorage, RDMS_FOLDER);
            if (file.exists() && file.canRead() && file.canWrite()) {
                return file;
            }

            file = makeDirectories(file);
            if (file != null) {
                return file;
            }
        }
        return null;
    }

    /**
     * An existing guid folder must be a folder with read and write access, otherwise the result is
     * null. A missing one is created, and a null video root gives null.
     */
    private static File getVideoDirectory(String guid) {
        File parentDir = getVideoDir();
        File videoDir;
        if (parentDir == null) {
            videoDir = null;
        } else {
            videoDir = new File(parentDir, guid);
            if (videoDir.exists()) {
                if (!videoDir.isDirectory() || !videoDir.canRead() || !videoDir.canWrite()) {
                    videoDir = null;
                }
            } else {
                videoDir = makeDirectories(videoDir);
            }
        }

        return videoDir;
    }


    /**
     * Unlike makeDirectories, an existing usable folder counts as success and mkdirs runs only
     * otherwise. Migration needs this because many files share a parent that already exists.
     */
    private static File makeDirectory(File dir) {
        if (dir == null) {
            dir = null;
        } else if (!dir.exists() || !dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
            boolean success = dir.mkdirs();
            if (!success) {
                dir = null;
            }
        }
        return dir;
    }

    /**
     * Succeeds only if mkdirs creates the folder now, because mkdirs returns false for a path that
     * already exists. Callers therefore check exists first and call this only for missing folders.
     */
    static File makeDirectories(File dir) {

        if (dir == null) {
            dir = null;
        } else {
            boolean success = dir.mkdirs();

            if (!success) {
                dir = null;
            } else if (!dir.canRead() || !dir.canWrite()) {
                dir = null;
            }
        }
        return dir;
    }

    /**
     * Same rule as the other guid getters, but any failure here shows the assessment-folder toast
     * before returning null.
     */
    private static File getImagesDir(String guid) {
        File parentDir = getImagesDir();
        File imagesDir;
        if (parentDir == null) {
            imagesDir = null;
        } else {
            imagesDir = new File(parentDir, guid);
            if (imagesDir.exists()) {
                if (imagesDir.isDirectory() && imagesDir.canRead() && imagesDir.canWrite()) {
                    return imagesDir;
                }
            } else {
                imagesDir = makeDirectories(imagesDir);
                if (imagesDir != null) {
                    return imagesDir;
                }
            }
            showDirectoryCreationError(R.string.error_asmnt_directory_create);
            imagesDir = null;

        }

        return imagesDir;
    }

    /**
     * Resolves files/<guid> under the RDMS root: an existing entry must be a usable folder, and a
     * missing one is created.
     */
    private static File getFilesDir(String guid) {
        File parentDir = getFilesDir();
        File dir;
        if (parentDir == null) {
            dir = null;
        } else {
            dir = new File(parentDir, guid);
            if (dir.exists()) {
                if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
                    dir = null;
                }
            } else {
                dir = makeDirectories(dir);
            }
        }

        return dir;
    }

    /**
     * Resolves the shared files folder directly under the RDMS root, with the same
     * exists-or-create rule as the other folder getters.
     */
    private static File getFilesDir() {
        File parentDir = getApplicationStorageDirectory();
        File dir = new File(parentDir, EXTERNAL_FILES_FOLDER);
        if (dir.exists()) {
            if (!dir.isDirectory() || !dir.canWrite() || !dir.canRead()) {
                dir = null;
            }
        } else {
            dir = makeDirectories(dir);
        }

        return dir;
    }

    /**
     * Resolves the shared videos folder under the RDMS root; the guid sub-folders are built on top
     * of this result.
     */
    private static File getVideoDir() {
        File parentDir = getApplicationStorageDirectory();
        File dir = new File(parentDir, VIDEO_RECORDER_FOLDER);
        if (dir.exists()) {
            if (!dir.isDirectory() || !dir.canWrite() || !dir.canRead()) {
                dir = null;
            }
        } else {
            dir = makeDirectories(dir);
        }

        return dir;
    }

    /**
     * Reuses or creates the images folder. Both an unusable existing entry and a failed creation
     * fall through to the toast and return null.
     */
    private static File getImagesDir() {
        File parentDir = getApplicationStorageDirectory();
        File dir = new File(parentDir, IMAGE_FOLDER);
        if (dir.exists()) {
            if (!dir.isDirectory() || !dir.canWrite() || !dir.canRead()) {
                dir = null;
            } else {
                return dir;
            }
        } else {
            dir = makeDirectories(dir);
            if (dir != null) {
                return dir;
            }

        }

        showDirectoryCreationError(R.string.error_image_directory_create);
        return null;

    }

    /**
     * Best effort: nothing happens for a null or unwritable folder, and a failed create is
     * ignored.
     */
    private static void createNoMediaFile(File directory) {
        if (directory != null && directory.canWrite()) {
            File nomedia = new File(directory, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                }
            }
        }
    }

    public static String imageUrl(String filename) {
        String filePath = getImageFilename(filename);
        return "file://" + filePath;
    }

    /**
     * Builds the file URL for the "_thumb" variant derived by getThumbnailFilename.
     */
    public static String getThumbnailUrl(String filename) {
        String filePath = getThumbnailFilename(filename);
        return "file://" + filePath;
    }

    /**
     * A null or empty name gives false without touching the file system; otherwise the derived
     * thumbnail path is checked for existence.
     */
    public static boolean thumbnailExists(String filename) {
        boolean exists = false;
        if (filename != null && !filename.isEmpty()) {
            String thumName = getThumbnailFilename(filename);
            if (thumName != null) {
                File f = new File(thumName);
                exists = f.exists();
            }
        }
        return exists;
    }

    /**
     * start and end span exactly the last dot, which is replaced by "_thumb.". For example,
     * ".../abc/p.jpg" becomes ".../abc/p_thumb.jpg", and only the final dot is affected.
     */
    public static String getThumbnailFilename(String filename) {
        String imagePath = getImageFilename(filename);
        StringBuilder builder = new StringBuilder(imagePath);
        int start = builder.lastIndexOf(".");
        int end = builder.lastIndexOf(".") + 1;
        builder.replace(start, end, "_thumb.");
        return builder.toString();
    }


    /**
     * Cuts at the last dot only when its index is 1 or more. So "a.b.jpg" becomes "a.b", while
     * ".nomedia" and "noext" stay as they are; null or empty input is returned unchanged.
     */
    public static String stripExension(String filename) {
        if (filename != null && !filename.isEmpty()) {
            int dotIndex = filename.lastIndexOf('.');
            if (dotIndex >= 1) {
                filename = filename.substring(0, dotIndex);
            }
        }
        return filename;
    }


    /**
     * Takes the last path segment without its extension; for example, "/x/abc/1234.jpg" gives
     * "1234".
     */
    public static String getImageMediaGuid(String filename) {
        File file = new File(filename);
        String name = file.getName();
        return FileUtils.stripExension(name);
    }


    /**
     * A random UUID followed by the extension; the caller supplies the dot, as the constants above
     * do.
     */
    private static String generateUniqueFilename(String extension) {
        return UUID.randomUUID().toString() + extension;
    }


    /**
     * Only names a file; nothing is created on disk apart from the videos/<guid> folder. Returns
     * null for an empty guid or when the folder is unavailable.
     */
    public static File getUniqueVideoFile(String guid) {
        File file = null;
        if (guid != null && !guid.isEmpty()) {
            String filename = generateUniqueFilename(VIDEO_RECORDER_FILE_EXT_MP4);
            File videoDir = getVideoDirectory(guid);
            if (videoDir != null) {
                file = new File(videoDir, filename);
            }
        }

        return file;
    }


    /**
     * Splits on "/" and uses the last two segments as guid and name. Fewer than two segments gives
     * null.
     */
    private static File getImageFile(String filename) {
        String[] pathComponents = filename.split("/");
        int len = pathComponents.length;
        File file;
        if (len < 2) {
            file = null;
        } else {
            String imageFilename = pathComponents[len - 1];
            String guid = pathComponents[len - 2];
            file = getImageFile(imageFilename, guid);
        }

        return file;
    }

    /**
     * May create images/<guid>, and shows a toast if it can't; the returned file may or may not
     * exist.
     */
    public static File getImageFile(String filename, String guid) {

        File parentFile = getImagesDir(guid);
        return parentFile != null ? new File(parentFile, filename) : null;
    }


    /**
     * Names files/<guid>/<uuid><ext>; requires both arguments to be non-empty and creates only the
     * folder.
     */
    public static File getUniqueExternalFile(String guid, String extension) {
        File file = null;
        if (guid != null && !guid.isEmpty() && extension != null && !extension.isEmpty()) {
            String filename = generateUniqueFilename(extension);
            File filesDir = getFilesDir(guid);
            if (filesDir != null) {
                file = new File(filesDir, filename);
            }
        }

        return file;
    }

    /**
     * Same as getUniqueExternalFile, but in images/<guid>; a failure to resolve that folder also
     * shows the images toast.
     */
    public static File getUniqueImageFile(String guid, String extension) {
        File file = null;
        if (guid != null && !guid.isEmpty() && extension != null && !extension.isEmpty()) {
            String filename = generateUniqueFilename(extension);
            File imagesDir = getImagesDir(guid);
            if (imagesDir != null) {
                file = new File(imagesDir, filename);
            }
        }

        return file;
    }


    /**
     * Appends '\n' after every line read from the raw resource, so the result always ends with a
     * newline unless the resource is empty. An IOException gives null.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            Log.i("IOException", "sav");
            return null;
        }
        return text.toString();
    }

    /**
     * Absolute path of the maps folder, creating the folder if it is missing; null when it can't
     * be resolved.
     */
    public static String getMapFilePath() {
        File dir = getMapsDirectory();
        return dir != null ? dir.getAbsolutePath() : null;
    }

    /**
     * Names log.txt at the RDMS root without creating it.
     */
    public static File getLogFile() {
        File parentDir = getApplicationStorageDirectory();
        return parentDir == null ? null : new File(parentDir, LOG_FILE_NAME);
    }

    /**
     * Runs only from initializeStorage when external storage is selected, so a later change in
     * mount state is not seen until it runs again.
     */
    private static void determineExternalStorageState() {
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            // We can only read the media
            mExternalStorageAvailable = false;

        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }
    }


    /**
     * Free space on the volume that holds the current RDMS root; this resolves, and possibly
     * creates, that root first.
     */
    public static long getAvailableStorage() {
        File storageDir = getApplicationStorageDirectory();
        return FileUtils.getAvailableStorage(storageDir);
    }


    /**
     * restat refreshes the figures before reading. Both factors are widened to long before
     * multiplying so large volumes don't overflow an int. For example, 1,000,000 free blocks ×
     * 4096 bytes gives 4,096,000,000. A missing path or a non-folder gives 0.
     */
    public static long getAvailableStorage(File storageDir) {
        long available;
        if (storageDir != null && storageDir.exists() && storageDir.isDirectory()) {
            String storagePath = storageDir.getAbsolutePath();

            StatFs stat = new StatFs(storagePath);
            stat.restat(storagePath);
            available = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } else {
            available = 0;
        }
        return available;
    }

    /**
     * Sums the byte lengths of all regular files under dir, carrying the running total through the
     * recursion. For example, files of 100 and 50 bytes plus a sub-folder file of 25 bytes give
     * 175, and a null or unlistable folder adds nothing.
     */
    private static long countFiles(File dir, long currentCount) {
        long newCount = currentCount;
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.isDirectory()) {
                        newCount += f.length();
                    } else {
                        newCount = countFiles(f, newCount);
                    }
                }
            }
        }
        return newCount;
    }


    /**
     * Free bytes on the volume holding the internal RDMS folder, which is created if missing; 0 if
     * it can't be resolved.
     */
    public static long getAvailableInternalStorage() {
        File dir = getInternalAppDir();
        return dir != null ? getAvailableStorage(dir) : 0;
    }

    /**
     * Total byte size of every file under the current RDMS root, counted with countFiles starting
     * from 0.
     */
    public static long getCurrentFilesByteCount() {
        long numBytes = 0;
        File dir = getApplicationStorageDirectory();
        numBytes = countFiles(dir, numBytes);
        return numBytes;
    }


    /**
     * Existing autosave entries are checked only for read and write access, not for being a
     * folder; a missing one is created.
     */
    private static File getAutoSaveDirectory() {
        File parentFile = getApplicationStorageDirectory();
        File autoSaveDir;
        if (parentFile == null) {
            autoSaveDir = null;
        } else {
            autoSaveDir = new File(parentFile, AUTO_SAVE_FOLDER);
            if (autoSaveDir.exists()) {
                if (!autoSaveDir.canRead() || !autoSaveDir.canWrite()) {
                    autoSaveDir = null;
                }
            } else {
                autoSaveDir = makeDirectories(autoSaveDir);
            }
        }
        return autoSaveDir;
    }

    /**
     * Resolves the per-guid autosave folder under the autosave root, with the same folder, read
     * and write checks as the other guid getters.
     */
    private static File getAutoSaveDirectory(String guid) {
        File parentDir = getAutoSaveDirectory();
        File autoSaveDir;
        if (parentDir == null) {
            autoSaveDir = null;
        } else {
            autoSaveDir = new File(parentDir, guid);
            if (autoSaveDir.exists()) {
                if (!autoSaveDir.isDirectory() || !autoSaveDir.canRead() || !autoSaveDir.canWrite()) {
                    autoSaveDir = null;
                }
            } else {
                autoSaveDir = makeDirectories(autoSaveDir);
            }
        }

        return autoSaveDir;

    }

    /**
     * Names autosave/<guid>/autosave.txt. The guid folder may be created as a side effect, but the
     * file is not.
     */
    public static File getAutoSaveFile(String guid) {
        String filename = AUTO_SAVE_FILE_NAME;
        File parentDir = getAutoSaveDirectory(guid);

        return parentDir == null ? null : new File(parentDir, filename);
    }

    /**
     * Returns null when the file is missing, unreadable or fails to read; otherwise the content
     * comes back with every line ended by "\n".
     */
    public static String readAutoSaveFile(String guid) {
        String contents = null;
        File file = FileUtils.getAutoSaveFile(guid);
        StringWriter writer = new StringWriter();
        if (file != null && file.exists() && file.canRead()) {
            try {
                InputStream in = new FileInputStream(file);
                copyStreamToStringWriter(in, writer);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return contents;
            } catch (IOException e) {
                e.printStackTrace();
                return contents;
            }
            contents = writer.toString();
        }
        return contents;
    }

    /**
     * The guid folder is deleted only after the file delete succeeds, and that folder delete works
     * only if nothing else remains in it. A missing file is logged and returns false.
     */
    public static boolean deleteAutoSaveFile(String guid) {
        File autoSaveFile = FileUtils.getAutoSaveFile(guid);
        File parentFile = getAutoSaveDirectory(guid);

        boolean success = false;
        if (autoSaveFile != null && autoSaveFile.exists()) {
            success = autoSaveFile.delete();
            if (!success) {
                Log.d("FileUtils", "could not delete auto save file  " + autoSaveFile.getAbsolutePath() + " because the delete method failed.");
            }
        } else if (autoSaveFile == null) {
            Log.d("FileUtils", "could not delete auto save file  " + guid + " because the file was null");
        } else if (!autoSaveFile.exists()) {
            Log.d("FileUtils", "could not delete auto save file  " + autoSaveFile.getAbsolutePath() + " because the file does not exist");
        }

        if (success) {
            success = parentFile.delete();
            if (!success) {
                Log.d("FileUtils", "could not delete auto save directory  " + parentFile.getAbsolutePath() + " because the delete call failed");
            }
        }

        return success;

    }


    /**
     * Rejects a null or empty guid or data. Otherwise the whole file is overwritten, and true is
     * returned only after copyStringReaderToStream has written and closed it.
     */
    public static boolean saveAutoSaveFile(String guid, String data) {
        boolean saved = false;
        if (guid != null && data != null && !guid.isEmpty() && !data.isEmpty()) {
            StringReader reader = new StringReader(data);
            File file = FileUtils.getAutoSaveFile(guid);
            if (file == null) {
                return false;
            }
            file.getAbsolutePath();
            try {
                OutputStream out = new FileOutputStream(file);
                copyStringReaderToStream(reader, out);
                saved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return saved;
    }

    /**
     * Lists the templates folder; null when the folder is unavailable or can't be listed.
     */
    public static File[] getTemplates() {
        File dir = FileUtils.getTemplatesDirectory();
        return dir == null ? null : dir.listFiles();
    }

    /**
     * Deletes the templates folder and everything in it; the next getTemplatesDirectory call
     * creates it again.
     */
    public static void clearTemplatesDirectory() {
        File dir = getTemplatesDirectory();
        if (dir != null) {
            FileUtils.cleanDirectory(dir);
        }
    }

    /**
     * Appends ".docx" to the name, so "Report" is looked up as templates/Report.docx. A null or
     * empty name, a missing file or an unreadable file gives null.
     */
    public static File getTemplate(String templateName) {
        File template;
        if (templateName != null && !templateName.isEmpty()) {
            File dir = FileUtils.getTemplatesDirectory();
            if (dir == null) {
                template = null;
            } else {
                String searchName = templateName + ".docx";
                template = new File(dir, searchName);
                if (!template.exists() || !template.canRead()) {
                    template = null;
                }
            }
        } else {
            template = null;
        }

        return template;

    }


    /**
     * Like the autosave root, an existing entry here is checked only for read and write access,
     * not for being a folder.
     */
    public static File getTemplatesDirectory() {
        File parentFile = getApplicationStorageDirectory();
        File templateDir;
        if (parentFile == null) {
            templateDir = null;
        } else {
            templateDir = new File(parentFile, DOC_TEMPLATES);
            if (templateDir.exists()) {
                if (!templateDir.canRead() || !templateDir.canWrite()) {
                    templateDir = null;
                }
            } else {
                templateDir = makeDirectories(templateDir);
            }
        }

        return templateDir;
    }


    /**
     * Resolves templates/<identifier> with the folder, read and write checks, creating it if
     * missing.
     */
    public static File getTemplatesDirectory(String identifier) {
        File parentDir = getTemplatesDirectory();
        File templatesDir;
        if (parentDir == null) {
            templatesDir = null;
        } else {
            templatesDir = new File(parentDir, identifier);
            if (templatesDir.exists()) {
                if (!templatesDir.isDirectory() || !templatesDir.canRead() || !templatesDir.canWrite()) {
                    templatesDir = null;
                }
            } else {
                templatesDir = makeDirectories(templatesDir);
            }

        }

        return templatesDir;

    }


    /**
     * Shared audio folder under the RDMS root, holding the temp recording and the per-guid
     * sub-folders.
     */
    private static File getAudioDirectory() {
        File parentFile = getApplicationStorageDirectory();
        File audioDir;
        if (parentFile == null) {
            audioDir = null;
        } else {
            audioDir = new File(parentFile, AUDIO_RECORDER_FOLDER);
            if (audioDir.exists()) {
                if (!audioDir.canRead() || !audioDir.canWrite()) {
                    audioDir = null;
                }

            } else {
                audioDir = makeDirectories(audioDir);
            }

        }

        return audioDir;
    }

    /**
     * Public per-guid audio folder: an existing entry must be a usable folder, and a missing one
     * is created.
     */
    public static File getAudioDirectory(String guid) {
        File parentDir = getAudioDirectory();
        File audioDir;
        if (parentDir == null) {
            audioDir = null;
        } else {
            audioDir = new File(parentDir, guid);
            if (audioDir.exists()) {
                if (!audioDir.isDirectory() || !audioDir.canRead() || !audioDir.canWrite()) {
                    audioDir = null;
                }
            } else {
                audioDir = makeDirectories(audioDir);
            }

        }

        return audioDir;

    }

    /**
     * Always names the same record_temp.raw in the shared audios folder, so a new recording
     * replaces the previous one.
     */
    public static File getTempAudioFile() {
        String filename = AUDIO_RECORDER_TEMP_FILE;
        File audioDir = getAudioDirectory();
        return audioDir == null ? null : new File(audioDir, filename);
    }


    /**
     * Names audios/<guid>/<uuid>.wav, creating only the folder; null for an empty guid or an
     * unavailable folder.
     */
    public static File getUniqueAudioFile(String guid) {

        File file = null;
        if (guid != null && !guid.isEmpty()) {
            String filename = generateUniqueFilename(AUDIO_RECORDER_FILE_EXT_WAV);
            File audioDir = getAudioDirectory(guid);
            if (audioDir != null) {
                file = new File(audioDir, filename);
            }
        }

        return file;
    }


    /**
     * Names the file from the current time in milliseconds, for example "12345.wav". The loop
     * retries with a fresh time while that name already exists in the shared audios folder.
     */
    public static File getUniqueAudioFile() {
        String filename = System.currentTimeMillis() + AUDIO_RECORDER_FILE_EXT_WAV;
        File audioDir = getAudioDirectory();
        File audioFile;
        if (audioDir == null) {
            audioFile = null;
        } else {
            audioFile = new File(audioDir, filename);

            while (audioFile.exists()) {
                filename = System.currentTimeMillis() + AUDIO_RECORDER_FILE_EXT_WAV;
                audioFile = new File(audioDir, filename);
            }
        }
        return audioFile;
    }


    /**
     * Resolves the maps folder under the RDMS root with the folder, read and write checks,
     * creating it when absent.
     */
    public static File getMapsDirectory() {
        File baseDir = FileUtils.getApplicationStorageDirectory();
        File mapsDir;
        if (baseDir == null) {
            mapsDir = null;
        } else {
            mapsDir = new File(baseDir, MAP_FOLDER);
            if (mapsDir.exists()) {
                if (!mapsDir.isDirectory() || !mapsDir.canRead() || !mapsDir.canWrite()) {
                    mapsDir = null;
                }
            } else {
                mapsDir = makeDirectories(mapsDir);
            }
        }
        return mapsDir;
    }

    /**
     * Names a file in the maps folder without checking whether it exists.
     */
    public static File getMapFile(String filename) {
        File mapsDir = getMapsDirectory();
        return mapsDir == null ? null : new File(mapsDir, filename);

    }


    /**
     * Resolves dbBackup under the RDMS root; an unusable existing entry gives null, and a missing
     * one is created.
     */
    public static File getBackupDatabaseDirectory() {
        File parentDir = FileUtils.getApplicationStorageDirectory();
        File dir;
        if (parentDir == null) {
            dir = null;
        } else {
            dir = new File(parentDir, DB_BACKUP_FOLDER);
            if (dir.exists()) {
                if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
                    dir = null;
                }
            } else {
                dir = makeDirectories(dir);
            }

        }

        return dir;

    }


    /**
     * Only the last segment of dbName is used, so "/data/…/app.db" maps to dbBackup/app.db.
     */
    public static File getBackupDatabase(String dbName) {
        File dbFile = new File(dbName);
        String name = dbFile.getName();

        File dbDir = getBackupDatabaseDirectory();

        return dbDir != null ? new File(dbDir, name) : null;
    }

    /**
     * Copies the live database file over its backup; returns false if the source is missing or
     * unreadable, the backup folder is unavailable, or the copy fails.
     */
    public static boolean backupDatabase(String dbName) {
        File file = new File(dbName);
        if (file.exists() && file.canRead()) {
            File backupFile = getBackupDatabase(dbName);
            if (backupFile != null) {
                return copyFile(file, backupFile);
            }
        }

        return false;
    }

    /**
     * Reverse of backupDatabase: both the live file and the backup must already exist, the live
     * file writable and the backup readable.
     */
    public static boolean restoreDatabase(String dbName) {
        File file = new File(dbName);
        if (file.exists() && file.canWrite()) {
            File backupFile = getBackupDatabase(dbName);
            if (backupFile != null && backupFile.exists() && backupFile.canRead()) {
                return copyFile(backupFile, file);
            }
        }

        return false;
    }


    /**
     * True only if a backup existed and File.delete removed it.
     */
    public static boolean deleteBackupDatabase(String dbName) {
        File dbFile = getBackupDatabase(dbName);
        return dbFile != null && dbFile.exists() && dbFile.delete();
    }


    /**
     * Looks up the message text by resource id and shows it as a long centered toast through the
     * app context.
     */
    private static void showDirectoryCreationError(int resourceId) {
        Resources res = CollectApp.getCollectResources();
        Context ctx = CollectApp.getCollectContext();
        String errorMessage = res.getString(resourceId);
        ToastMaster.showLongCenteredToast(ctx, errorMessage);
    }


    /**
     * Removes the images, autosave, video and audio folders for the guid; files/<guid> is left
     * alone. Each getter may first create its folder if it is missing, and the folder is then
     * removed.
     */
    public static void deleteAssessmentFilesDirectories(String guid) {
        File imagesDir = getImagesDir(guid);
        if (imagesDir != null && imagesDir.exists()) {
            FileUtils.cleanDirectory(imagesDir);
        }

        File autoSaveDir = getAutoSaveDirectory(guid);
        if (autoSaveDir != null && autoSaveDir.exists()) {
            FileUtils.cleanDirectory(autoSaveDir);
        }

        File videoDir = FileUtils.getVideoDirectory(guid);
        if (videoDir != null && videoDir.exists()) {
            FileUtils.cleanDirectory(videoDir);
        }

        File audioDir = FileUtils.getAudioDirectory(guid);
        if (audioDir != null && audioDir.exists()) {
            FileUtils.cleanDirectory(audioDir);
        }
    }


    /**
     * First deletes the RDMS root with its contents. Then it deletes each top-level entry in the
     * private files dir, where File.delete skips folders that aren't empty. Last, it drops every
     * database the context lists.
     */
    public static void purgeAll() {
        // delete the application storage directory, the saved files and the databases
        File rdms = FileUtils.getApplicationStorageDirectory();
        if (rdms != null && rdms.exists()) {
            FileUtils.cleanDirectory(rdms);
        }

        String[] savedFiles = CollectApp.getCollectContext().fileList();
        File dir;
        File file;

        Context ctx = CollectApp.getCollectContext();
        for (int i = 0; i < savedFiles.length; i++) {
            String fileName = savedFiles[i];
            dir = ctx.getFilesDir();
            file = new File(dir, fileName);
            file.delete();
        }

        // delete all databases
        String[] dbFiles = ctx.databaseList();
        if (dbFiles != null) {
            for (String dbName : dbFiles) {
                ctx.deleteDatabase(dbName);
            }

        }
    }


    /**
     * Each entry is read as a "…/guid/name" path and deleted when present; a null or empty list
     * does nothing.
     */
    public static void deleteImages(List<String> imageList) {
        if (imageList != null && !imageList.isEmpty()) {
            for (String imageString : imageList) {
                File file = FileUtils.getImageFile(imageString);
                if (file != null && file.exists()) {
                    file.delete();
                }
            }

        }

    }


    /**
     * True only when the per-guid autosave file exists; this check can create the guid folder.
     */
    public static boolean hasAutoSaveFile(String guid) {
        File autoSaveFile = FileUtils.getAutoSaveFile(guid);
        return autoSaveFile != null && autoSaveFile.exists();
    }

    /**
     * Matches the exact file name, extension included, unlike getTemplate, which appends ".docx"
     * itself.
     */
    public static boolean hasDocumentTemplate(String templateName) {
        boolean found = false;
        File templateDirectory = getTemplatesDirectory();
        if (templateDirectory != null) {
            String[] list = templateDirectory.list();
            for (String filename : list) {
                if (filename.equals(templateName)) {
                    return true;
                }
            }
        } else {
            return found;
        }

        return found;

    }

    /**
     * Joins the username and both ids with no separator; for example, user "ann" with ids 12 and 3
     * gives "ann123".
     */
    public static String getJsonFileName(int programId, int assessmentId) {
        final String currentUser = UserHelper.getCurrentUsername();
        final String jsonFilename = currentUser + programId + assessmentId;
        return jsonFilename;
    }

    /**
     * Works on the named file in the private files dir; returns true when it is already absent,
     * otherwise the result of delete.
     */
    public static boolean clearJsonFile(int programId, int assessmentId) {

        final String jsonFilename = getJsonFileName(programId, assessmentId);
        File file = CollectApp.getCollectContext().getFileStreamPath(jsonFilename);
        if (file.exists()) {
            return file.delete();
        } else {

            return true;
        }

    }

    /**
     * Checks the same private file name that getJsonFileName builds.
     */
    public static boolean isJsonFileExists(int programId, int assessmentId) {
        final String jsonFilename = getJsonFileName(programId, assessmentId);
        File file = CollectApp.getCollectContext().getFileStreamPath(jsonFilename);
        return file.exists();
    }

    /**
     * Deletes every top-level private file whose name begins with userName, which covers the names
     * getJsonFileName builds for that user. An empty userName matches every file.
     */
    public static void deleteUserFiles(String userName) {
        // does not delete user media files.
        String[] savedFiles = CollectApp.getCollectContext().fileList();
        int length = userName.length();
        for (int i = 0; i < savedFiles.length; i++) {
            String fileName = savedFiles[i];
            if (fileName.length() >= length && fileName.substring(0, length).equals(userName)) {
                File dir = CollectApp.getCollectContext().getFilesDir();
                File file = new File(dir, fileName);
                file.delete();
            }
        }
    }

    /**
     * A fixed string built with lowercase "rdms"; it is not derived from the storage root on disk.
     */
    public static String getImagePattern(String guid) {
        return "/rdms/images/" + guid;
    }

    /**
     * Entry names are taken relative to folder, because the same folder is passed as both start
     * and base. IO errors are rethrown, and the stream is closed in the finally block.
     */
    public static void zipDirectory(File folder, File outputFile) throws IOException {
        ZipOutputStream zipOutput = null;
        try {
            zipOutput = new ZipOutputStream(new FileOutputStream(outputFile));
            zip(folder, folder, zipOutput);
            zipOutput.close();
        } catch (IOException e) {
            throw e;
        } finally {
            if (zipOutput != null) {
                try {
                    zipOutput.close();
                } catch (IOException e) {
                    // do nothing;
                }
            }

        }

    }


    /**
     * Recurses with the same base, so names keep their sub-path: with base "/a/b", the file
     * "/a/b/c/d.txt" becomes "c/d.txt". Folders get no entries of their own, so empty folders are
     * not stored. Data is copied in 8 KB blocks.
     */
    private static void zip(File directory, File base,
                            ZipOutputStream zos) throws IOException {
        File[] files = directory.listFiles();
        byte[] buffer = new byte[8192];
        int read = 0;
        for (int i = 0, n = files.length; i < n; i++) {
            if (!files[i].isDirectory()) {
                FileInputStream in = new FileInputStream(files[i]);
                ZipEntry entry = new ZipEntry(files[i].getPath().substring(base.getPath().length() + 1));

                zos.putNextEntry(entry);
                while (-1 != (read = in.read(buffer))) {
                    zos.write(buffer, 0, read);
                }
                in.close();
            } else {
                zip(files[i], base, zos);
            }
        }
    }


    /**
     * Each entry is resolved against the destination, parent folders are created as needed, and
     * data is copied one byte at a time. IO errors are rethrown after the zip file is closed.
     */
    public static void unzip(File inputFile, File unzipDestFolder) throws IOException {
        Enumeration<? extends ZipEntry> oEnum;
        InputStream inputStream = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(inputFile);
            oEnum = zipFile.entries();

            while (oEnum.hasMoreElements()) {
                ZipEntry zipEntry = oEnum.nextElement();
                File file = new File(unzipDestFolder, zipEntry.getName());
                // skip entries that would be written outside the destination folder
                if (!file.getCanonicalPath().startsWith(unzipDestFolder.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                } else {

                    if (!file.getParentFile().exists())
                        file.getParentFile().mkdirs();

                    inputStream = zipFile.getInputStream(zipEntry);
                    BufferedInputStream buffInputStream = new BufferedInputStream(inputStream);
                    FileOutputStream fos = new
                            FileOutputStream(file);
                    BufferedOutputStream bos = new
                            BufferedOutputStream(fos);
                    int byteData;
                    while ((byteData = buffInputStream.read()) != -1)
                        bos.write((byte) byteData);
                    bos.close();
                    fos.close();
                    buffInputStream.close();

                }

            }
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // do nothing
            }
        }
    }


    /**
     * Removes everything under d and then d itself; a null or missing folder is ignored.
     */
    static void cleanDirectory(File d) {
        if (d != null && d.exists()) {
            purgeDirectory(d);
            d.delete();
        }
    }


    /**
     * Background copy of the external RDMS tree into internal storage. The first progress value
     * published is the total bytes needed; later values are running byte counts.
     */
    public static class MigrateFilesTask extends AsyncTask<Void, Long, Boolean> {
        /**
         * Held weakly so the task doesn't keep the listener reachable; every callback checks that
         * the reference still resolves.
         */
        private WeakReference<MigrateFilesProgressListener> progressRef;
        private File sourceDir;
        /**
         * Running total of bytes copied. While it is still zero, onProgressUpdate treats an
         * incoming value as the total instead of progress.
         */
        private long numBytesProcessed;
        private String baseFailureMessage;
        private String directoryFailedFormatMessage;
        private String fileFailedFormatMessage;

        /**
         * Set by whichever step fails first and passed to the listener in onPostExecute.
         */
        private String errorMessage;

        /**
         * The source is the external base plus RDMS, and the message texts are loaded from app
         * resources once, here, for use in the background.
         */
        public MigrateFilesTask(WeakReference<MigrateFilesProgressListener> progressReference) {
            this.progressRef = progressReference;
            File dir = FileUtils.getExternalStorage();
            this.sourceDir = new File(dir, RDMS_FOLDER);
            baseFailureMessage = getString(R.string.migration_failure);
            directoryFailedFormatMessage = getString(R.string.migration_directory_failed_format_string);
            fileFailedFormatMessage = getString(R.string.migration_file_failed_format_string);

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Bytes needed, summed over the source tree, are compared with free internal space. If
            // space is short, the task fails with a message and copies nothing.
            long totalNeeded = FileUtils.countFiles(this.sourceDir, 0);
            long totalAvailable = FileUtils.getAvailableInternalStorage();
            Boolean b;
            if (totalAvailable < totalNeeded) {
                errorMessage = baseFailureMessage + "\n" + getString(R.string.migration_not_enough_space);
                b = false;
            } else {
                // Published while numBytesProcessed is still 0, so the listener receives this
                // value through setTotalBytes.
                publishProgress(totalNeeded);
                boolean success = this.migrateExternalFilesToInternal();
                if (success) {
                    // The external tree is emptied only after every file was copied, so a failed
                    // run leaves the source intact.
                    FileUtils.deleteCurrentStorage();
                }
                b = success;
            }
            return b;
        }

        private String getString(int id) {
            Context context = CollectApp.getCollectContext();
            return context.getString(id);
        }


        /**
         * Runs on the UI thread, as AsyncTask does; only the first value of each publish is used.
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            long progressToSend = values[0];
            if (progressRef != null) {
                MigrateFilesProgressListener listener = progressRef.get();
                if (listener != null) {

                    if (numBytesProcessed != 0) {
                        listener.updateProgress(progressToSend);
                    } else {
                        listener.setTotalBytes(progressToSend);
                    }
                }
            }
        }

        /**
         * Sends exactly one of completion or failure, with errorMessage on failure; nothing is
         * sent if the listener is gone.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                if (progressRef != null) {
                    MigrateFilesProgressListener listener = progressRef.get();
                    if (listener != null) {
                        listener.migrationComplete();
                    }
                }
            } else {
                if (progressRef != null) {
                    MigrateFilesProgressListener listener = progressRef.get();
                    if (listener != null) {
                        listener.migrationFailed(errorMessage);
                    }
                }
            }
        }


        /**
         * A missing or null source counts as success because there is nothing to move.
         */
        private boolean migrateExternalFilesToInternal() {
            return sourceDir != null && sourceDir.exists() ? migrateDirectory(sourceDir) : true;
        }

        /**
         * Walks the tree depth-first and stops at the first failure. Error messages format the
         * name of the folder being walked, not the file that failed. A null or missing folder
         * counts as success.
         */
        private boolean migrateDirectory(File dir) {
            boolean result;
            if (dir == null) {
                result = true;
            } else if (!dir.exists()) {
                result = true;
            } else if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
                errorMessage = baseFailureMessage + "\n" + String.format(directoryFailedFormatMessage, dir.getName());
                result = false;
            } else {
                File[] files = dir.listFiles();
                if (files == null) {
                    result = true;
                } else {
                    for (File externalFile : files) {
                        long bytesMoved = 0;
                        boolean movedDir;
                        boolean movedFile;
                        if (externalFile.isDirectory()) {
                            movedDir = migrateDirectory(externalFile);
                            if (!movedDir) {
                                errorMessage = baseFailureMessage + "\n" + String.format(directoryFailedFormatMessage, dir.getName());
                                result = false;
                                return result;
                            }

                        } else {
                            // Maps the external path to the same relative path under internal
                            // storage; null means no RDMS segment was found.
                            File internalFile = getInternalFile(externalFile);
                            if (internalFile == null) {
                                errorMessage = baseFailureMessage + "\n" + String.format(fileFailedFormatMessage, dir.getName());
                                return false;
                            }

                            File parentFile = internalFile.getParentFile();
                            // The parent may already exist from an earlier file, which
                            // makeDirectory accepts as success.
                            File pFile = makeDirectory(parentFile);
                            if (pFile == null) {
                                errorMessage = baseFailureMessage + "\n" + String.format(directoryFailedFormatMessage, dir.getName());
                                result = false;
                                return result;
                            }
                            // The .nomedia marker is not copied and counts as moved with 0 bytes.
                            if (externalFile.getName().equals(".nomedia")) {
                                movedFile = true;
                            } else {
                                bytesMoved = migrateFile(externalFile, internalFile);
                                // A result of 0 is accepted only when the source is empty and the
                                // destination now exists. An empty file copies as 0 and succeeds,
                                // while a 10-byte file that failed also gives 0 and is treated as
                                // a failure.
                                if (bytesMoved == 0 && (externalFile.length() != 0 || !internalFile.exists())) {
                                    movedFile = false;
                                } else {
                                    movedFile = true;
                                }
                            }

                            if (!movedFile) {
                                errorMessage = baseFailureMessage + "\n" + String.format(fileFailedFormatMessage, dir.getName());
                                result = false;
                                return result;
                            } else {
                                // The running total grows per file and is published after each
                                // one, so the listener sees cumulative bytes.
                                numBytesProcessed += bytesMoved;
                                publishProgress(numBytesProcessed);
                            }
                        }
                    }
                    result = true;
                }
            }

            return result;
        }

        /**
         * Keeps the path from the first "RDMS" segment onward and prefixes the internal files dir.
         * For example, "/sdcard/RDMS/images/abc/p.jpg" becomes "<filesDir>/RDMS/images/abc/p.jpg".
         */
        private File getInternalFile(File externalFile) {
            File file = null;
            if (externalFile != null) {
                String path = externalFile.getAbsolutePath();
                String[] pathComponents = path.split("/");
                if (pathComponents != null) {
                    StringBuilder sb = new StringBuilder();

                    File internalStorage = FileUtils.getInternalStorage();
                    if (internalStorage != null) {
                        sb.append(internalStorage.getAbsolutePath());
                        String sep = "/";
                        boolean rdmsFound = false;
                        for (String pathComponent : pathComponents) {

                            if (!rdmsFound && pathComponent.equals(RDMS_FOLDER)) {
                                rdmsFound = true;
                            }

                            if (rdmsFound) {
                                sb.append(sep);
                                sb.append(pathComponent);
                            }
                        }

                        if (rdmsFound) {
                            path = sb.toString();
                            file = new File(path);
                        }
                    }
                }
            }
            return file;
        }
    }


    /**
     * Callbacks arrive on the UI thread: setTotalBytes first, then cumulative updateProgress
     * values, and finally either migrationFailed or migrationComplete.
     */
    public interface MigrateFilesProgressListener {
        public void updateProgress(long numBytesCopied);

        public void setTotalBytes(long numBytes);

        public void migrationFailed(String errorMessage);

        public void migrationComplete();
    }
}
