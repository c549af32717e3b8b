/*
 * Runs MainActivity under Robolectric against a local HTTP server that serves stubs/stickers.
 * setUp routes all HTTP traffic to that server through the proxy system properties, so the app's
 * own URLs reach it, and points Constant's storage paths at a fresh temporary folder. Each test
 * resets PermissionHandler's statics first. tearDown waits for queued thumbnail work before
 * stopping the server, so no download outlives its test. Tests see finished images only after
 * awaitThumbnails has drained the serial executor and the main looper.
 */
package com.selvanor.chatstickersemoji;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calldorado.permissions.OptInActivity;
import com.selvanor.chatstickersemoji.adpter_class.AppPreferance;
import com.selvanor.chatstickersemoji.adpter_class.CategoryClass;
import com.selvanor.chatstickersemoji.adpter_class.CategoryItemClass;
import com.selvanor.chatstickersemoji.adpter_class.Constant;
import com.selvanor.chatstickersemoji.adpter_class.GridViewAdpter;
import com.selvanor.chatstickersemoji.adpter_class.MainListAdpter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.permission.PermissionHandlerTest;
import stubs.server.StickerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from MainActivity against the sticker host stand-in, which serves stubs/stickers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StickerServer server;

    @Before
    public void setUp() throws Exception {
        PermissionHandlerTest.reset();
        // With invalid data refused, a body that is not an image decodes to nothing, and
        // bitmapWidth then reads 0.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Constant.path and catImagePath are static, so each test repoints them at its own folder
        // before an activity creates the thumbnail folder.
        Constant.path = temp.getRoot().getPath() + "/";
        Constant.catImagePath = Constant.path + "categoryBigImage";
        server = new StickerServer(0, new File("stubs/stickers"));
        // Making the server the HTTP proxy sends requests for any host name to it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws InterruptedException {
        // Waits before stopping the server so a queued download does not run against a stopped
        // server.
        awaitThumbnails();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Waits for the thumbnail downloads queued so far, then runs what they posted to the UI thread.
     */
    private static void awaitThumbnails() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countDown runs only after every task
        // queued before it; the ten-second bound turns a hang into a failure.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int bitmapWidth(View row) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) row.findViewById(R.id.imgQueue)).getDrawable();
        // A drawable without a bitmap counts as width 0; the cast requires the row's image to hold
        // a BitmapDrawable.
        return drawable.getBitmap() == null ? 0 : drawable.getBitmap().getWidth();
    }

    @Test
    public void showsFetchedCategoriesWithTheirThumbnails() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.categoryGrid);
        awaitThumbnails();

        // The served list has two categories; row 1 is Faces, and its thumbnail must be both shown
        // and saved as Faces.png under catImagePath.
        assertEquals(2, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Faces", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(48, bitmapWidth(row));
        assertTrue(new File(Constant.catImagePath, "Faces.png").isFile());
    }

    @Test
    public void showsTheStoredCategoriesWithoutNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<CategoryClass> stored = new ArrayList<>();
        // Stored with an empty thumbnail URL, and the server is stopped before launch, so only the
        // stored copy can fill the grid and no image can load.
        stored.add(new CategoryClass(9, "Stored", ""));
        AppPreferance.setCategoryPref(context, Constant.PREF_CARTEGORY_ITEMS, stored);
        AppPreferance.setCategoryCountPref(context, Constant.PREF_CARTEGORY_COUNT, 1);
        server.stop();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.categoryGrid);

        assertEquals(1, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Stored", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(0, bitmapWidth(row));
    }

    @Test
    public void thumbnailsDownloadInTheBackgroundAndMissingOrEscapingOnesAreNotShown() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String host = "http://apps.sticker-host.example/sticker_app/stickers/";
        ArrayList<CategoryClass> categories = new ArrayList<>();
        // Three rows: a URL the server lacks, a name that would climb out of catImagePath, and a
        // valid one. The checks after the wait require that neither bad row shows an image or
        // writes a file.
        categories.add(new CategoryClass(1, "Missing", host + "Faces/none.png"));
        categories.add(new CategoryClass(2, "../escape", host + "Faces/sad.png"));
        categories.add(new CategoryClass(3, "Later", host + "Faces/sad.png"));
        MainListAdpter adapter = new MainListAdpter(activity, activity, categories);

        View missing = adapter.getView(0, null, null);
        View escape = adapter.getView(1, null, null);
        View later = adapter.getView(2, null, null);
        // Before the wait even the valid row has no image, so getView must not download on the
        // calling thread.
        assertEquals(0, bitmapWidth(later));
        awaitThumbnails();

        assertEquals(48, bitmapWidth(later));
        assertEquals(0, bitmapWidth(missing));
        assertEquals(0, bitmapWidth(escape));
        // catImagePath/../escape.png resolves to escape.png in the temp root, the file that must
        // not exist.
        assertFalse(new File(temp.getRoot(), "escape.png").exists());
        assertFalse(new File(Constant.catImagePath, "Missing.png").exists());
    }

    @Test
    public void opensACategoryAndGoesBack() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView categories = (GridView) activity.findViewById(R.id.categoryGrid);
        GridView stickers = (GridView) activity.findViewById(R.id.stickerGrid);
        // Plants an extra file, old.png, in the Faces folder before the tap; the count of 3 below
        // is checked with it present.
        new File(Constant.path + "Faces").mkdirs();
        Files.copy(new File("stubs/stickers/Faces/sad.png").toPath(), new File(Constant.path + "Faces/old.png").toPath());

        // Position 1 is Faces in the served list; the click runs openCategory synchronously, so
        // the grids have swapped by the next line.
        categories.performItemClick(null, 1, 1);

        assertEquals(View.VISIBLE, stickers.getVisibility());
        assertEquals(View.GONE, categories.getVisibility());
        assertEquals(3, stickers.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(48, bitmapWidth(stickers.getAdapter().getView(i, null, stickers)));
        }
        assertTrue(new File(Constant.path + "Faces/happy.png").isFile());
        assertTrue(new File(Constant.path + "Faces/sad.png").isFile());

        // The first Back only swaps the grids back; the second, with the category grid showing,
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStickerTheHostLacksLeavesNoFile() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String host = "http://apps.sticker-host.example/sticker_app/stickers/";
        ArrayList<CategoryItemClass> items = new ArrayList<>();
        items.add(new CategoryItemClass("sad", host + "Faces/sad.png"));
        items.add(new CategoryItemClass("none", host + "Faces/none.png"));
        // Stores two Faces items directly, one the server lacks: the adapter for position 1, which
        // is Faces, must count only the sticker it could fetch and leave no file for the other.
        AppPreferance.setCategoryItemPref(activity, Constant.PREF_CARTEGORY_ITEMS + "Faces", items);
        AppPreferance.setCategoryCountPref(activity, Constant.PREF_CARTEGORY_ITEM_COUNT + "Faces", items.size());

        assertEquals(1, new GridViewAdpter(activity, 1).getCount());
        assertFalse(new File(Constant.path + "Faces/none.png").exists());
    }

    @Test
    public void sharesAStickerWithWhatsApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Registers two share targets for image/png sends under two package names, so the chooser
        // must build two initial intents in registration order.
        for (String packageName : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
            ResolveInfo whatsapp = new ResolveInfo();
            whatsapp.nonLocalizedLabel = "WhatsApp";
            whatsapp.activityInfo = new ActivityInfo();
            whatsapp.activityInfo.packageName = packageName;
            whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), whatsapp);
        }
        ((GridView) activity.findViewById(R.id.categoryGrid)).performItemClick(null, 0, 0);
        GridView stickers = (GridView) activity.findViewById(R.id.stickerGrid);

        // Clicking the third sticker's view must start a chooser whose main intent has no package
        // and carries the same stream Uri as the initial intents.
        stickers.getAdapter().getView(2, null, stickers).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, initial.length);
        assertEquals("com.whatsapp", ((Intent) initial[0]).getPackage());
        assertEquals("com.whatsapp.w4b", ((Intent) initial[1]).getPackage());
        Uri sticker = ((Intent) initial[1]).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file lies directly in the Animals folder under Constant.path.
        assertEquals(new File(Constant.path + "Animals").getAbsolutePath(), new File(sticker.getPath()).getParent());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(target.getPackage());
        assertEquals(sticker, target.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void initializesTheSdkThenShowsTheOptIn() {
        Robolectric.setupActivity(MainActivity.class);
        // Once the main looper idles, the first launch must have set sdkIsInitialized in the SDK's
        // file.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences sdk = RuntimeEnvironment.getApplication().getSharedPreferences("calldorado", 0);
        assertTrue(sdk.getBoolean("sdkIsInitialized", false));

        // A second launch, with the SDK now initialized, must start the opt-in once and nothing
        // after it.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);

        Intent started = shadowOf(next).getNextStartedActivity();
        assertEquals(OptInActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(next).getNextStartedActivity());
    }
}
