/*
 * Sets up the Robolectric device that tests run against. prepare registers the in-memory media
 * store, fixes settings, voices, permissions and volume, and launch calls it before opening the
 * splash screen and then the main screen that splash starts. install and
 * enableAccessibilityService add other apps and the accessibility service. inFrontOfCamera,
 * shared, page and square supply pictures. waitFor drives the main looper while the app's worker
 * threads run, and spoken and said read back what text-to-speech was given. MediaImages and
 * MediaStoreProvider make media store reads and writes go to real files.
 */
package com.drarelor.speak;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.github.florent37.camerafragment.CameraFragment;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device the app runs on in Robolectric: what a phone has before the app starts (an
 * ANDROID_ID, English and French voices, a network (this machine), the camera and storage permissions, a sound volume), a
 * picture held in front of the camera stand-in, and what the app spoke.
 */
final class Host {

    /**
     * Returns the Robolectric application after changing static and system state; launch calls it,
     * so a test that uses launch need not.
     */
    static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY sends the app's media store inserts, queries,
        // updates, deletes and file opens to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A click left from an earlier run, whose looper is gone, would keep the buttons debounced.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // No run sends traffic out of the machine: the network check pings this machine.
        System.setProperty(CameraFragmentMainActivity.PING_HOST_PROPERTY, "localhost");
        // A fixed ANDROID_ID, so every read of that setting gives the same value in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0d3c2b1a0f9e");
        // Only these two locales are reported as available by the text-to-speech shadow.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        // Granted up front, so the app's permission checks pass without any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        return app;
    }

    /** Installs another app, such as Lens or Facebook, with its launcher screen. */
    static void install(String packageName) {
        // A package with an ApplicationInfo of the same name, which the package manager shadow
        // needs to install it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        // The launcher component is named after the package, for example com.example.app becomes
        // com.example.app.Main.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(launcher);
        // The MAIN and LAUNCHER filter makes a query for that package's launcher activities
        // resolve to this component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /** The user has switched Speak's accessibility service on. */
    static void enableAccessibilityService() {
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = "com.drarelor.speak";
        // The service name must be the class name of MyAccessibilityService under Speak's package,
        // since the enabled entry is matched by package and class.
        resolve.serviceInfo.name = MyAccessibilityService.class.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // AccessibilityServiceInfo keeps its resolve info in the field mResolveInfo, so the field
        // is set through reflection.
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        AccessibilityManager manager = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Replaces the enabled list with this single service.
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /** Starts the app as the launcher does and gives the main screen it opens. */
    static CameraFragmentMainActivity launch() {
        prepare();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.drarelor.speak");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The main screen is built from the intent that the splash screen started, as the real
        // launch path would pass it.
        return Robolectric.buildActivity(CameraFragmentMainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    static void waitFor(BooleanSupplier condition, int seconds) {
        // The deadline is in milliseconds; multiplying by 1000L works in long, so 10 seconds gives
        // 10000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Idling runs every task posted to the main looper, such as runOnUiThread calls from
            // worker threads, and the condition is checked after each round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // The pause gives the app's worker threads time to run between rounds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message lists everything spoken so far, to show how far the app got.
        fail("timed out; spoken: " + spoken());
    }

    /** Everything the text-to-speech engines were asked to say. */
    static List<String> spoken() {
        // Only the most recently created TextToSpeech instance is read. When no shadow comes back,
        // the result is an empty list.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // A copy, so speech that happens later does not change a list a test already holds.
        return tts == null ? new ArrayList<String>() : new ArrayList<String>(tts.getSpokenTextList());
    }

    static String said() {
        // Joins every utterance with spaces and collapses runs of whitespace; for example, "Hello
        // world" and "Bye" give "Hello world Bye".
        return String.join(" ", spoken()).replaceAll("\\s+", " ");
    }

    /** Puts a picture in front of the camera stand-in. */
    static File inFrontOfCamera(Bitmap picture) {
        File file = save(picture);
        // The file path is published under the system property key that CameraFragment defines.
        System.setProperty(CameraFragment.PICTURE_PROPERTY, file.getPath());
        return file;
    }

    /** A picture that another app shares, as its content URI. */
    static Uri shared(Bitmap picture) {
        File file = save(picture);
        // A content URI under a gallery authority, ending in the temporary file's name.
        Uri uri = Uri.parse("content://com.example.gallery/images/" + file.getName());
        // The supplier opens a new stream on the file for every openInputStream on this URI, so
        // the picture can be read more than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        return uri;
    }

    static File save(Bitmap picture) {
        try {
            // A new temporary PNG per call. PNG is lossless, so the quality argument does not
            // change the pixels.
            File file = File.createTempFile("picture", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Black lines of text on white, centred. */
    static Bitmap page(String... lines) {
        // Always 1200 pixels wide and 200 + 90 per line high; for example, three lines give 470
        // high.
        Bitmap page = Bitmap.createBitmap(1200, 200 + 90 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(52);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall at 150, 240, 330 and so on, centred on x = 600.
            canvas.drawText(lines[i], page.getWidth() / 2f, 150 + 90 * i, paint);
        }
        return page;
    }

    static Bitmap square(int color) {
        // A 400x400 bitmap filled with a single colour, for colour detection.
        Bitmap square = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        square.eraseColor(color);
        return square;
    }

    /**
     * The media store reads shared pictures for real, where Robolectric's own shadow gives a
     * blank 100x100 bitmap.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaImages {
        /**
         * Replaces MediaStore.Images.Media.getBitmap and decodes the URI's stream. It returns null
         * when the bytes are not an image.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The device's media store: rows and their files, kept in memory and in temporary files. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows keyed by id. LinkedHashMap keeps insertion order, so queries list rows oldest
         * first.
         */
        private final Map<Long, ContentValues> rows = new LinkedHashMap<Long, ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * A URI ending in "media" matches every row; otherwise its last segment must equal the row
         * id. A selection starting with title= must equal title='<row title>' exactly, and one
         * starting with _data= compares args[0] with the row's path. Any other selection filters
         * nothing.
         */
        private List<Long> matching(Uri uri, String selection, String[] args) {
            List<Long> ids = new ArrayList<Long>();
            for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
                ContentValues v = row.getValue();
                boolean byId = uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(row.getKey()));
                boolean byTitle = selection == null || !selection.startsWith("title=") || selection.equals("title='" + v.getAsString("title") + "'");
                boolean byData = selection == null || !selection.startsWith("_data=") || args[0].equals(v.getAsString("_data"));
                if (byId && byTitle && byData) ids.add(row.getKey());
            }
            return ids;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and are one more than the current row count.
            long id = rows.size() + 1;
            ContentValues row = new ContentValues(values);
            row.put("_id", id);
            // Each row points at a new path in the temp directory. The file itself is created only
            // when it is opened for writing, since parseMode("w") includes create.
            row.put("_data", new File(System.getProperty("java.io.tmpdir"), "media" + id + "-" + System.nanoTime()).getPath());
            rows.put(id, row);
            // The returned URI is always under EXTERNAL_CONTENT_URI, whatever URI the insert was
            // given.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // These columns are used when no projection is given. A column the row lacks reads as
            // null.
            String[] columns = {"_id", "title", "_data", "orientation"};
            MatrixCursor cursor = new MatrixCursor(projection == null ? columns : projection);
            for (long id : matching(uri, selection, args)) {
                ContentValues row = rows.get(id);
                Object[] values = new Object[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) values[i] = row.get(cursor.getColumnName(i));
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            List<Long> ids = matching(uri, selection, args);
            // Matching rows are merged with the new values, and the count of rows changed is
            // returned.
            for (long id : ids) rows.get(id).putAll(values);
            return ids.size();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            List<Long> ids = matching(uri, selection, args);
            // Only the row is removed; its file stays in the temp directory.
            for (long id : ids) rows.remove(id);
            return ids.size();
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI's last segment is parsed as the row id, so a URI ending in something other
            // than a number throws NumberFormatException.
            ContentValues row = rows.get(Long.parseLong(uri.getLastPathSegment()));
            if (row == null) throw new FileNotFoundException(uri.toString());
            // The file is opened at the row's _data path with the caller's mode string converted
            // to ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(new File(row.getAsString("_data")), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
