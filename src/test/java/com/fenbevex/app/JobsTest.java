/*
 * Robolectric tests that drive ScarfaceActivity's file jobs the way a user would. Each test calls
 * an activity method that starts a picker, takes the started Intent from the ShadowActivity and
 * checks its action and type. It then feeds a result back through answer() and reads what the
 * activity passed to its native callbacks from NativeGame's static queue. Callbacks made inside
 * onActivityResult are read at once with told.poll(). Save and mod jobs run in the background, so
 * their results are awaited with NativeGame.next(). The queue is shared by every test and is
 * emptied before each one.
 */
package com.fenbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * NativeGame takes the place of the activity's native callbacks, so no native library is needed
 * for them to record anything. DetachFd lets descriptors be handed out on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NativeGame.class, JobsTest.DetachFd.class })
public class JobsTest {
    /** On a JVM the real detachFd() calls a method only Android's libcore has. */
    @Implements(ParcelFileDescriptor.class)
    public static class DetachFd extends ShadowParcelFileDescriptor {
        /**
         * Returns the descriptor number the shadow still holds. The test can then read that same
         * descriptor through /proc/self/fd.
         */
        @Implementation
        protected int detachFd() {
            return getFd();
        }
    }

    /** A provider's answer to the display-name query. */
    private static class NameCursor extends BaseCursor {
        private final String name;

        NameCursor(String name) {
            this.name = name;
        }

        /**
         * Always reports a row. getString ignores the column index, so whichever column the
         * activity reads for the display name, it gets the given name.
         */
        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public String getString(int column) {
            return name;
        }

        @Override
        public void close() {}
    }

    // A new folder is made for each test and deleted afterwards, so files and zips never carry
    // over between tests.
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ScarfaceActivity activity;
    private ShadowActivity shadow;

    @Before
    public void launch() {
        // told is static and outlives each activity, so a line left from an earlier test would
        // otherwise be read as this test's answer.
        NativeGame.told.clear();
        // setup() runs the activity through create, start and resume before any test touches it.
        activity = Robolectric.buildActivity(ScarfaceActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    // Delivers RESULT_OK for the given request, carrying the read-grant flag that a real picker
    // sets. Reusing one request lets a test answer the same picker several times.
    private void answer(Intent request, Uri uri) {
        Intent data = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadow.receiveResult(request, Activity.RESULT_OK, data);
    }

    // Creates the parent folders first, so nested names such as "slot1/save.dat" work.
    private File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    // Arguments alternate entry name and entry text. For example, zip("a/", "", "a/b.txt", "x")
    // gives a folder entry and one file. An odd count throws at namesAndTexts[i + 1].
    private Uri zip(String... namesAndTexts) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return Uri.fromFile(f);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // The folder id here is lower case, while the restore test's zip spells it "5655003F". Files
    // still land here, so the activity matches the id regardless of case.
    private File saveDir() {
        return new File(activity.getExternalFilesDir(null), "hdd/E/UDATA/5655003f");
    }

    @Test
    public void isoPickerHandsTheDiscToTheGame() throws Exception {
        activity.openIsoPicker();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", request.getType());

        Uri disc = Uri.parse("content://com.example.docs/document/game.iso");
        answer(request, disc);
        // Read with poll() and no wait, so the callback must happen inside the result delivery.
        // The expected name equals the URI's last segment.
        assertEquals("iso " + disc + " game.iso", NativeGame.told.poll());
        List<UriPermission> persisted = activity.getContentResolver().getPersistedUriPermissions();
        assertEquals(disc, persisted.get(0).getUri());
        assertTrue(persisted.get(0).isReadPermission());

        activity.openIsoPicker();
        // A cancelled picker must reach the game with nothing at all.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(NativeGame.told.isEmpty());
    }

    @Test
    public void pickedDocumentsOpenAndAreNamed() throws Exception {
        File disc = file(tmp.getRoot(), "game.iso", "disc bytes");
        int fd = activity.openPersistedUriFd(Uri.fromFile(disc).toString());
        assertTrue(fd >= 0);
        // Reading through /proc/self/fd proves the number is an open descriptor for the picked
        // file.
        assertEquals("disc bytes", read(new File("/proc/self/fd/" + fd)));
        // An empty string and a missing file both give -1 rather than an exception.
        assertEquals(-1, activity.openPersistedUriFd(""));
        assertEquals(-1, activity.openPersistedUriFd(Uri.fromFile(new File(tmp.getRoot(), "none")).toString()));

        Uri named = Uri.parse("content://com.example.docs/document/1234");
        shadowOf(activity.getContentResolver()).setCursor(named, new NameCursor("Disc One.iso"));
        assertEquals("Disc One.iso", activity.getDisplayNameForUri(named.toString()));
        assertEquals("game.iso", activity.getDisplayNameForUri(Uri.fromFile(disc).toString()));
        // With no path to take a name from, the whole URI string comes back. An empty input comes
        // back empty.
        assertEquals("content://com.example.docs", activity.getDisplayNameForUri("content://com.example.docs"));
        assertEquals("", activity.getDisplayNameForUri(""));
    }

    @Test
    public void folderPickerMapsTheTreeToAPath() throws Exception {
        String authority = "com.android.externalstorage.documents";
        activity.openFolderPicker();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());

        // The "primary" volume maps to the external storage directory plus the path after the
        // colon. Here that gives "<external>/Games/Disc".
        answer(request, DocumentsContract.buildTreeDocumentUri(authority, "primary:Games/Disc"));
        assertEquals("folder " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Games/Disc",
                NativeGame.told.poll());
        // Any other volume id maps to /storage/<id>/<rest>.
        answer(request, DocumentsContract.buildTreeDocumentUri(authority, "1A2B-3C4D:Games"));
        assertEquals("folder /storage/1A2B-3C4D/Games", NativeGame.told.poll());
        // A "raw:" document id is already a path and is passed on as it stands.
        answer(request, DocumentsContract.buildTreeDocumentUri(authority, "raw:/sdcard/Disc"));
        assertEquals("folder /sdcard/Disc", NativeGame.told.poll());

        // A plain document URI, which is not a tree URI, produces no callback.
        answer(request, Uri.parse("content://" + authority + "/document/primary%3AGames"));
        assertTrue(NativeGame.told.isEmpty());
    }

    @Test
    public void savesBackUpIntoAZip() throws Exception {
        File target = tmp.newFile("backup.zip");
        activity.exportSavesZip();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("application/zip", request.getType());
        answer(request, Uri.fromFile(target));
        // The first answer comes before any save folder exists, so the job reports failure through
        // the saves callback. It runs in the background, hence next().
        assertEquals("saves false No save folder found", NativeGame.next());

        file(saveDir(), "profile.dat", "profile");
        file(saveDir(), "slot1/save.dat", "slot one");
        answer(request, Uri.fromFile(target));
        // The count covers files only. The slot1 folder adds no entry of its own.
        assertEquals("saves true Backup ZIP saved (2 file(s))", NativeGame.next());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(target))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                entries.add(e.getName() + "=" + new String(zis.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Entries are sorted because the zip's entry order is not what the test asserts. Names are
        // relative to the save folder.
        entries.sort(null);
        assertEquals(List.of("profile.dat=profile", "slot1/save.dat=slot one"), entries);
    }

    @Test
    public void savesRestoreFromAZip() throws Exception {
        activity.importSavesZip();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());

        // Of the four entries, only the first is imported. Its "Backup/UDATA/" prefix is dropped
        // and "5655003F" is matched to the save folder. The folder entry, the __MACOSX metadata
        // and the "../" entry are all skipped, which gives a count of 1.
        answer(request, zip(
                "Backup/UDATA/5655003F/slot0/save.dat", "slot zero",
                "5655003f/slot1/", "",
                "__MACOSX/5655003f/slot0/._save.dat", "mac metadata",
                "../escape.dat", "outside"));
        assertEquals("saves true Imported 1 file(s) cleanly", NativeGame.next());
        assertEquals("slot zero", read(new File(saveDir(), "slot0/save.dat")));
        assertFalse(new File(saveDir(), "slot0/._save.dat").exists());
        // escape.dat would sit beside the save folder if "../" were followed.
        assertFalse(new File(saveDir().getParentFile(), "escape.dat").exists());

        // A zip holding only metadata and a folder entry imports nothing, which is reported as
        // failure.
        answer(request, zip("__MACOSX/._x", "mac metadata", "5655003f/", ""));
        assertEquals("saves false No valid save files found inside ZIP", NativeGame.next());
    }

    @Test
    public void modsImportIntoTheModsFolder() throws Exception {
        activity.importModZip();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());

        // A leading "mods/" is stripped from entry names, and a .tsv at the zip's root goes into
        // mods/ptbr/. Both count, giving 2.
        answer(request, zip("mods/textures/car.png", "png", "dialogue.tsv", "ola\tmundo"));
        assertEquals("mod true Imported 2 mod file(s) into mods/", NativeGame.next());
        File mods = new File(activity.getExternalFilesDir(null), "mods");
        assertEquals("png", read(new File(mods, "textures/car.png")));
        assertEquals("ola\tmundo", read(new File(mods, "ptbr/dialogue.tsv")));

        answer(request, zip("mods/", "", "__MACOSX/._car.png", "mac metadata"));
        assertEquals("mod false No valid mod/translation files inside ZIP", NativeGame.next());
    }

    @Test
    public void allFilesAccessFollowsTheSystem() {
        ShadowEnvironment.addExternalDir(tmp.getRoot().getAbsolutePath());
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        int uid = activity.getApplicationInfo().uid;
        // The result follows the app-op mode set for this app's uid and package: MODE_ALLOWED
        // gives true, and MODE_ERRORED gives false.
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(activity.hasAllFilesAccess());
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(activity.hasAllFilesAccess());

        // The settings page is opened with a plain startActivity, not for a result, and is
        // addressed to this package through a "package:" URI.
        activity.requestAllFilesAccess();
        Intent page = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.getAction());
        assertEquals(Uri.parse("package:com.fenbevex.app"), page.getData());
    }

    @Test
    public void deviceFactsReachTheGame() {
        // With no sticky battery broadcast yet, the method answers -1.
        assertEquals(-1f, activity.getBatteryTempC(), 0f);
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2.
        assertEquals(31.2f, activity.getBatteryTempC(), 0.001f);

        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("pt", "BR"));
            // Only the language is returned: pt_BR gives "pt".
            assertEquals("pt", activity.getSystemLanguage());
        } finally {
            // The default locale is restored even if the assertion fails, so later tests in the
            // same JVM keep theirs.
            Locale.setDefault(before);
        }
    }
}
