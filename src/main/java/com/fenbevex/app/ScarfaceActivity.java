/*
 * Hosts the SDL game in a fullscreen, immersive Android activity and connects the native side to
 * the system file pickers, save backups and mod installs. The public picker methods post to the UI
 * thread and start a system document screen, each with its own request code. onActivityResult
 * sends the chosen URI by that code. An ISO or folder choice keeps read permission and is handed
 * to native as a URI plus display name, or as a decoded file path. Save export, save import and
 * mod import run ZIP work on a background thread and report back through nativeOnSavesResult or
 * nativeOnModImportResult. Save files live under <base>/hdd/E/UDATA/5655003f and mods under
 * <base>/mods, where base is the external files directory, or the internal files directory when
 * that is null.
 */
package com.fenbevex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.libsdl.app.SDLActivity;

public class ScarfaceActivity extends SDLActivity {

    /**
     * Request codes must stay distinct from one another, because onActivityResult chooses its
     * branch by comparing against each of them.
     */
    private static final int REQ_PICK_ISO = 1001;
    /**
     * Set before super.onCreate and cleared in onDestroy only while it still points at this
     * activity, so destroying an older instance cannot clear a newer one.
     */
    private static volatile ScarfaceActivity sInstance = null;

    /**
     * Native callbacks: every call site catches UnsatisfiedLinkError where a missing native method
     * should not crash the UI thread.
     */
    private static native void nativeOnIsoPicked(String uri, String displayName);
    private static final int REQ_PICK_FOLDER = 1002;
    private static native void nativeOnFolderPicked(String treePathOrUri);
    private static final int REQ_EXPORT_SAVES = 1003;
    private static final int REQ_IMPORT_SAVES = 1004;
    private static final int REQ_IMPORT_MOD = 1005;

    private static native void nativeOnSavesResult(boolean ok, String message);
    private static native void nativeOnModImportResult(boolean ok, String message);

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these native libraries in array order, so SDL3 is loaded before main.
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the static reference already exists while SDL sets
        // itself up.
        sInstance = this;
        super.onCreate(savedInstanceState);

        if (getWindow() != null) {
            final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // ALWAYS lets the game surface draw into the display cutout area on both the short and
            // long edges.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(layoutParams);
        }

        applyImmersive();
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be cleared while the window loses focus, for example behind a dialog
        // or the picker screens, so they are applied again whenever focus returns.
        if (hasFocus) applyImmersive();
    }

    private void applyImmersive() {
        // Returns quietly when there is no window or decor view yet, which makes it safe to call
        // early in onCreate.
        if (getWindow() == null || getWindow().getDecorView() == null) return;
        // STICKY immersive keeps the bars hidden; a swipe shows them only for a moment. The LAYOUT
        // flags keep the content laid out at full size whether or not the bars are showing.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    public void openIsoPicker() {
        // Posted through runOnUiThread, so callers on other threads can start the picker. Any
        // failure is swallowed, and native gets no callback in that case.
        runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // The grant flags ask the picker for read access that can be persisted.
                // onActivityResult then takes that persistable grant, so the ISO stays readable
                // after a restart.
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                );
                startActivityForResult(intent, REQ_PICK_ISO);
            } catch (Exception ignored) {}
        });
    }

    public void openFolderPicker() {
        // Opens the tree picker for a whole directory. The result is turned into a filesystem path
        // by decodeTreeUriToPath, not kept as a URI.
        runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                );
                startActivityForResult(intent, REQ_PICK_FOLDER);
            } catch (Exception ignored) {}
        });
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Canonical save path:
    //   <files>/hdd/E/UDATA/5655003f
    // ──────────────────────────────────────────────────────────────────────────

    public void exportSavesZip() {
        // Lets the user choose where the backup ZIP goes, with a suggested file name. The actual
        // writing happens in runExportSavesAsync once the result arrives. A launch failure is
        // reported to native as an unsuccessful save result.
        runOnUiThread(() -> {
            try {
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("application/zip");
                i.putExtra(Intent.EXTRA_TITLE, "LittleRecomp_Saves.zip");
                startActivityForResult(i, REQ_EXPORT_SAVES);
            } catch (Exception ex) {
                try { nativeOnSavesResult(false, "Cannot open file creator: " + ex.getMessage()); } catch (UnsatisfiedLinkError ignored) {}
            }
        });
    }

    public void importSavesZip() {
        runOnUiThread(() -> {
            try {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/zip", "application/x-zip-compressed", "application/octet-stream"
                });
                startActivityForResult(i, REQ_IMPORT_SAVES);
            } catch (Exception ex) {
                try { nativeOnSavesResult(false, "Cannot open file picker: " + ex.getMessage()); } catch (UnsatisfiedLinkError ignored) {}
            }
        });
    }

    public void importModZip() {
        runOnUiThread(() -> {
            try {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/zip", "application/x-zip-compressed", "application/octet-stream"
                });
                // Uses the same picker setup as the save import, but its own request code sends
                // the result to runImportModAsync, and failures go through the mod callback.
                startActivityForResult(i, REQ_IMPORT_MOD);
            } catch (Exception ex) {
                try { nativeOnModImportResult(false, "Cannot open file picker: " + ex.getMessage()); } catch (UnsatisfiedLinkError ignored) {}
            }
        });
    }

    private File getSavesTitleDir() {
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead. runImportSavesAsync and runImportModAsync repeat this
        // same choice of base.
        File baseExt = getExternalFilesDir(null);
        File base = (baseExt != null) ? baseExt : getFilesDir();
        return new File(base, "hdd/E/UDATA/5655003f");
    }

    /**
     * Walks dir depth-first and writes each regular file as a ZIP entry, with its path relative to
     * root and '/' as the separator. It returns how many files were written. Empty directories
     * produce no entry, and an unreadable directory, where listFiles gives null, adds 0.
     */
    private int zipDirRecursive(File root, File dir, ZipOutputStream zos, byte[] buf) throws Exception {
        int count = 0;
        File[] list = dir.listFiles();
        if (list == null) return 0;

        String rootAbs = root.getAbsolutePath();
        for (File f : list) {
            if (f.isDirectory()) {
                count += zipDirRecursive(root, f, zos, buf);
                continue;
            }
            if (!f.isFile()) continue;

            String fAbs = f.getAbsolutePath();
            String rel;
            // Example: root /x/5655003f and file /x/5655003f/slot0/save.dat give the entry
            // "slot0/save.dat". A file outside root keeps only its bare name.
            if (fAbs.startsWith(rootAbs + File.separator)) {
                rel = fAbs.substring(rootAbs.length() + 1);
            } else {
                rel = f.getName();
            }
            rel = rel.replace(File.separatorChar, '/');
            zos.putNextEntry(new ZipEntry(rel));
            // buf is shared across the whole recursion to avoid one allocation per file, so it
            // must not be used anywhere else during the walk.
            try (FileInputStream in = new FileInputStream(f)) {
                int n;
                while ((n = in.read(buf)) > 0) zos.write(buf, 0, n);
            }
            zos.closeEntry();
            count++;
        }
        return count;
    }

    private void runExportSavesAsync(Uri zipUri) {
        // The ZIP is written on its own "save_export" thread so the UI thread never blocks on file
        // I/O. Every outcome, including exceptions, is reported through nativeOnSavesResult.
        new Thread(() -> {
            try {
                File saveDir = getSavesTitleDir();
                if (!saveDir.exists() || !saveDir.isDirectory()) {
                    try { nativeOnSavesResult(false, "No save folder found"); } catch (UnsatisfiedLinkError ignored) {}
                    return;
                }

                int written = 0;
                // Mode "wt" truncates the chosen document, so a file the user overwrites does not
                // keep trailing bytes from its earlier content.
                try (OutputStream os = getContentResolver().openOutputStream(zipUri, "wt")) {
                    if (os == null) {
                        nativeOnSavesResult(false, "Failed to open output file");
                        return;
                    }
                    // The ZipOutputStream is closed before the result is reported, so the ZIP's
                    // central directory is complete when native is told the export succeeded.
                    try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os))) {
                        byte[] buf = new byte[16 * 1024];
                        written = zipDirRecursive(saveDir, saveDir, zos, buf);
                    }

                    // A save folder with no regular files still leaves an empty ZIP at the chosen
                    // location, but it is reported as a failure.
                    if (written == 0) {
                        nativeOnSavesResult(false, "No save files found to export");
                    } else {
                        nativeOnSavesResult(true, "Backup ZIP saved (" + written + " file(s))");
                    }
                }
            } catch (Exception ex) {
                try { nativeOnSavesResult(false, "Export failed: " + ex.getMessage()); } catch (UnsatisfiedLinkError ignored) {}
            }
        }, "save_export").start();
    }

    /**
     * Writes a one-byte ".write_probe" file to check that saveDir is writable, and deletes it on
     * success. If the write fails, the whole <base>/hdd tree is renamed to hdd.bak_<milliseconds>
     * and the save directory is recreated empty. base must be the same root that getSavesTitleDir
     * uses.
     */
    private void ensureWritableSavesDir(File base, File saveDir) {
        if (!saveDir.exists()) saveDir.mkdirs();
        File probe = new File(saveDir, ".write_probe");
        try (FileOutputStream fos = new FileOutputStream(probe)) {
            fos.write(1);
            probe.delete();
            return;
        } catch (Exception ignored) {
            if (probe.exists()) probe.delete();
        }

        File hdd = new File(base, "hdd");
        if (hdd.exists()) {
            File backup = new File(base, "hdd.bak_" + System.currentTimeMillis());
            hdd.renameTo(backup);
        }
        saveDir.mkdirs();
    }

    private void runImportSavesAsync(Uri zipUri) {
        // Runs on a "save_import" thread. It guarantees a writable save directory, then extracts
        // each ZIP file entry into it, ignoring folder wrappers in front of the save folder name.
        new Thread(() -> {
            try {
                File baseExt = getExternalFilesDir(null);
                File base = (baseExt != null) ? baseExt : getFilesDir();
                File saveDir = getSavesTitleDir();
                ensureWritableSavesDir(base, saveDir);

                int imported = 0;
                // Canonical paths resolve ".." and symlinks. Adding the separator makes the prefix
                // test accept only paths inside saveDir, not a sibling whose name merely starts
                // the same way.
                String canonicalRootPrefix = saveDir.getCanonicalPath() + File.separator;

                try (InputStream is = getContentResolver().openInputStream(zipUri)) {
                    if (is == null) {
                        nativeOnSavesResult(false, "Failed to open ZIP file");
                        return;
                    }

                    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
                        ZipEntry e;
                        byte[] buf = new byte[16 * 1024];

                        while ((e = zis.getNextEntry()) != null) {
                            // Directory entries are skipped; the directories needed are created
                            // from each file's parent path.
                            if (e.isDirectory()) {
                                zis.closeEntry();
                                continue;
                            }

                            String name = e.getName();
                            if (name == null) {
                                zis.closeEntry();
                                continue;
                            }

                            // Backslashes are changed to '/' and leading slashes removed, so
                            // Windows-made ZIPs and absolute names both resolve beneath saveDir.
                            name = name.replace('\\', '/');
                            while (name.startsWith("/")) name = name.substring(1);

                            // The marker is matched case-insensitively, but the cut is taken from
                            // the original name, so case is kept. Example:
                            // "Backup/UDATA/5655003F/slot0/save.dat" becomes "slot0/save.dat".
                            // With no marker, the name is used as is. A "__MACOSX/" entry is
                            // left uncut, so the skip below catches it.
                            String lower = name.toLowerCase(Locale.US);
                            String marker = "5655003f/";
                            int idx = lower.indexOf(marker);
                            if (idx >= 0 && !name.startsWith("__MACOSX/")) {
                                name = name.substring(idx + marker.length());
                            }

                            if (name.isEmpty() || name.startsWith("__MACOSX/")) {
                                zis.closeEntry();
                                continue;
                            }

                            File out = new File(saveDir, name);
                            String canonicalOut = out.getCanonicalPath();
                            // Skips any entry whose resolved path leaves saveDir, such as
                            // "../other/file", so nothing is written outside the save folder.
                            if (!canonicalOut.startsWith(canonicalRootPrefix)) {
                                zis.closeEntry();
                                continue;
                            }

                            File parent = out.getParentFile();
                            if (parent != null && !parent.exists()) parent.mkdirs();

                            if (out.exists()) {
                                // Existing files are overwritten.
                                out.delete();
                            }

                            long total = 0;
                            try (FileOutputStream fos = new FileOutputStream(out)) {
                                int n;
                                while ((n = zis.read(buf)) > 0) {
                                    total += n;
                                    // Bytes are counted per entry. Once an entry passes 64 MiB the
                                    // exception ends the whole import, and it is reported as
                                    // "Import failed: Save entry too large". Entries written
                                    // earlier stay on disk.
                                    if (total > (64L * 1024L * 1024L)) {
                                        throw new IllegalStateException("Save entry too large");
                                    }
                                    fos.write(buf, 0, n);
                                }
                            }

                            // Only counts entries that were written; every skipped entry is left
                            // out of the total.
                            imported++;
                            zis.closeEntry();
                        }
                    }
                }

                if (imported == 0) {
                    nativeOnSavesResult(false, "No valid save files found inside ZIP");
                } else {
                    nativeOnSavesResult(true, "Imported " + imported + " file(s) cleanly");
                }
            } catch (Exception ex) {
                try { nativeOnSavesResult(false, "Import failed: " + ex.getMessage()); } catch (UnsatisfiedLinkError ignored) {}
            }
        }, "save_import").start();
    }

    private void runImportModAsync(Uri zipUri) {
        // Runs on a "mod_import" thread and extracts the ZIP into <base>/mods, creating that
        // directory if needed. It uses the same name cleanup and containment check as the save
        // import, with a larger size limit.
        new Thread(() -> {
            try {
                File baseExt = getExternalFilesDir(null);
                File base = (baseExt != null) ? baseExt : getFilesDir();
                File modsDir = new File(base, "mods");
                if (!modsDir.exists()) modsDir.mkdirs();

                String canonicalRootPrefix = modsDir.getCanonicalPath() + File.separator;
                int imported = 0;

                try (InputStream is = getContentResolver().openInputStream(zipUri)) {
                    if (is == null) {
                        nativeOnModImportResult(false, "Failed to open mod ZIP");
                        return;
                    }

                    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
                        ZipEntry e;
                        byte[] buf = new byte[16 * 1024];

                        while ((e = zis.getNextEntry()) != null) {
                            if (e.isDirectory()) {
                                zis.closeEntry();
                                continue;
                            }

                            String name = e.getName();
                            if (name == null) {
                                zis.closeEntry();
                                continue;
                            }

                            name = name.replace('\\', '/');
                            while (name.startsWith("/")) name = name.substring(1);
                            // A leading "mods/" is matched in any case and removed by length (5
                            // characters), so "Mods/ptbr/x.tsv" is stored as "ptbr/x.tsv" and is
                            // not nested as mods/mods.
                            if (name.toLowerCase(Locale.US).startsWith("mods/")) {
                                name = name.substring(5);
                            }

                            if (name.isEmpty() || name.startsWith("__MACOSX/")) {
                                zis.closeEntry();
                                continue;
                            }

                            // Allow "*.tsv" at ZIP root (e.g. dialogue.tsv) to mean mods/ptbr/dialogue.tsv
                            if (!name.contains("/") && name.toLowerCase(Locale.US).endsWith(".tsv")) {
                                name = "ptbr/" + name;
                            }

                            File out = new File(modsDir, name);
                            String canonicalOut = out.getCanonicalPath();
                            // Canonical containment check: entries resolving outside modsDir are
                            // skipped.
                            if (!canonicalOut.startsWith(canonicalRootPrefix)) {
                                zis.closeEntry();
                                continue;
                            }

                            File parent = out.getParentFile();
                            if (parent != null && !parent.exists()) parent.mkdirs();

                            long total = 0;
                            // Unlike the save import there is no delete first; FileOutputStream
                            // truncates an existing file, so matching mod files are replaced.
                            try (FileOutputStream fos = new FileOutputStream(out)) {
                                int n;
                                while ((n = zis.read(buf)) > 0) {
                                    total += n;
                                    // The per-entry limit here is 256 MiB. Going past it throws,
                                    // which aborts the rest of the import and is reported as a
                                    // failed mod import.
                                    if (total > (256L * 1024L * 1024L)) {
                                        throw new IllegalStateException("Mod entry too large");
                                    }
                                    fos.write(buf, 0, n);
                                }
                            }

                            imported++;
                            zis.closeEntry();
                        }
                    }
                }

                if (imported == 0) {
                    nativeOnModImportResult(false, "No valid mod/translation files inside ZIP");
                } else {
                    nativeOnModImportResult(true, "Imported " + imported + " mod file(s) into mods/");
                }
            } catch (Exception ex) {
                try { nativeOnModImportResult(false, "Mod import failed: " + ex.getMessage()); } catch (UnsatisfiedLinkError ignored) {}
            }
        }, "mod_import").start();
    }

    public boolean hasAllFilesAccess() {
        // Reports whether the app currently holds the all-files storage permission; this only
        // checks and never prompts the user.
        return Environment.isExternalStorageManager();
    }

    public void requestAllFilesAccess() {
        // Tries the settings screen for this package first. If no activity handles that intent, it
        // falls back to the general all-files access list, and a failure there is ignored.
        runOnUiThread(() -> {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception ex) {
                try {
                    Intent i = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(i);
                } catch (Exception ignored) {}
            }
        });
    }

    public int openPersistedUriFd(String uriString) {
        // Returns a raw read-only descriptor, or -1 on empty input or any failure.
        if (uriString == null || uriString.isEmpty()) return -1;
        try {
            Uri uri = Uri.parse(uriString);
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) return -1;
            // detachFd hands ownership of the descriptor to the caller, who must close it. The
            // ParcelFileDescriptor no longer manages it after this call.
            return pfd.detachFd();
        } catch (Exception ignored) {
            return -1;
        }
    }

    public String getDisplayNameForUri(String uriString) {
        // Lookup order: the provider's DISPLAY_NAME column, then the URI's last path segment, then
        // the URI string itself. Empty input returns "".
        if (uriString == null || uriString.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(uriString);
            Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String n = cursor.getString(0);
                        if (n != null) {
                            return n;
                        }
                    }
                } finally {
                    // The cursor is closed in finally, even when the name is found and returned
                    // from inside the try.
                    cursor.close();
                }
            }
            String seg = uri.getLastPathSegment();
            return seg != null ? seg : uriString;
        } catch (Exception ignored) {
            return uriString;
        }
    }

    // System language code (e.g. "pt", "en", "ja")
    public String getSystemLanguage() {
        // Returns the language of the default locale only, with no region, so "pt-BR" gives "pt".
        return Locale.getDefault().getLanguage();
    }

    // Best-effort device battery temperature in C, or -1 if unavailable.
    public float getBatteryTempC() {
        try {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast just
            // returns the last battery intent; no receiver stays registered.
            Intent intent = registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            );
            if (intent == null) return -1.0f;
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 becomes 31.5. A missing
            // value, zero or a negative reading all return -1, which means sub-zero temperatures
            // are reported as unavailable.
            if (temp <= 0) return -1.0f;
            return temp / 10.0f;
        } catch (Exception ignored) {
            return -1.0f;
        }
    }

    /**
     * Turns a document-tree URI into a filesystem path from its tree document ID. Any failure, or
     * an empty ID, gives "", and the caller then skips the native callback.
     */
    private static String decodeTreeUriToPath(Uri treeUri) {
        if (treeUri == null) return "";
        try {
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            if (docId == null || docId.isEmpty()) return "";

            // A "raw:" ID already holds an absolute path, so only the prefix is removed.
            if (docId.startsWith("raw:")) return docId.substring(4);

            String vol = docId;
            String rel = "";
            // The ID is split at the first ':' into volume and relative path. "primary:Games/ISO"
            // becomes the external storage directory plus "/Games/ISO". "1A2B-3C4D:Roms" becomes
            // "/storage/1A2B-3C4D/Roms". An ID with no ':' is treated entirely as a volume name.
            int idx = docId.indexOf(':');
            if (idx >= 0) {
                vol = docId.substring(0, idx);
                rel = docId.substring(idx + 1);
            }

            String base;
            if ("primary".equalsIgnoreCase(vol)) {
                base = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                base = "/storage/" + vol;
            }

            if (rel.isEmpty()) return base;
            return base + File.separator + rel;
        } catch (Exception ignored) {
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, or a result with no URI, ends here with no callback to native.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        Uri uri = data.getData();

        if (requestCode == REQ_PICK_ISO || requestCode == REQ_PICK_FOLDER) {
            // Keeps only the read and write bits the provider granted and forces read on. The mask
            // on the persist call then requests read alone, so persisting never asks for write
            // access.
            int flags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
                flags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
            }
            try {
                // Persisting can fail, for example on a URI that cannot be persisted. That is
                // ignored, and the URI is still passed on for use in this session.
                getContentResolver().takePersistableUriPermission(uri, flags & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }

        if (requestCode == REQ_PICK_ISO) {
            String uriStr = uri.toString();
            // The display name is resolved here on the UI thread, so native receives the URI and a
            // readable name together.
            String name = getDisplayNameForUri(uriStr);
            try {
                nativeOnIsoPicked(uriStr, name);
            } catch (UnsatisfiedLinkError ignored) {
            }
        } else if (requestCode == REQ_PICK_FOLDER) {
            String p = decodeTreeUriToPath(uri);
            if (p.isEmpty()) return;
            try {
                nativeOnFolderPicked(p);
            } catch (UnsatisfiedLinkError ignored) {
            }
        } else if (requestCode == REQ_EXPORT_SAVES) {
            // Export and import results go straight to background workers. They use only the
            // temporary grant from this result and never persist permission.
            runExportSavesAsync(uri);
        } else if (requestCode == REQ_IMPORT_SAVES) {
            runImportSavesAsync(uri);
        } else if (requestCode == REQ_IMPORT_MOD) {
            runImportModAsync(uri);
        }
    }
}
