package com.selvanor.chatstickersemoji;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calldorado.permissions.OptInActivity;
import com.selvanor.chatstickersemoji.adpter_class.AppPreferance;
import com.selvanor.chatstickersemoji.adpter_class.CategoryClass;
import com.selvanor.chatstickersemoji.adpter_class.Constant;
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
import java.util.ArrayList;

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
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Constant.path = temp.getRoot().getPath() + "/";
        Constant.catImagePath = Constant.path + "categoryBigImage";
        server = new StickerServer(0, new File("stubs/stickers"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static int bitmapWidth(View row) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) row.findViewById(R.id.imgQueue)).getDrawable();
        return drawable.getBitmap() == null ? 0 : drawable.getBitmap().getWidth();
    }

    @Test
    public void showsFetchedCategoriesWithTheirThumbnails() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.categoryGrid);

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
    public void missingOrEscapingThumbnailsAreNotShown() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String host = "http://apps.sticker-host.example/sticker_app/stickers/";
        ArrayList<CategoryClass> categories = new ArrayList<>();
        categories.add(new CategoryClass(1, "Missing", host + "Faces/none.png"));
        categories.add(new CategoryClass(2, "../escape", host + "Faces/sad.png"));
        MainListAdpter adapter = new MainListAdpter(activity, activity, categories);

        assertEquals(0, bitmapWidth(adapter.getView(0, null, null)));
        assertEquals(0, bitmapWidth(adapter.getView(1, null, null)));
        assertFalse(new File(temp.getRoot(), "escape.png").exists());
    }

    @Test
    public void opensACategoryAndGoesBack() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView categories = (GridView) activity.findViewById(R.id.categoryGrid);
        GridView stickers = (GridView) activity.findViewById(R.id.stickerGrid);

        categories.performItemClick(null, 1, 1);

        assertEquals(View.VISIBLE, stickers.getVisibility());
        assertEquals(View.GONE, categories.getVisibility());
        assertEquals(2, stickers.getAdapter().getCount());
        assertEquals(48, bitmapWidth(stickers.getAdapter().getView(0, null, stickers)));
        assertTrue(new File(Constant.path + "Faces/happy.png").isFile());
        assertTrue(new File(Constant.path + "Faces/sad.png").isFile());

        activity.onBackPressed();
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharesAStickerWithWhatsApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.nonLocalizedLabel = "WhatsApp";
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), whatsapp);
        ((GridView) activity.findViewById(R.id.categoryGrid)).performItemClick(null, 0, 0);
        GridView stickers = (GridView) activity.findViewById(R.id.stickerGrid);

        stickers.getAdapter().getView(2, null, stickers).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, initial.length);
        Intent share = (Intent) initial[0];
        assertEquals("com.whatsapp", share.getPackage());
        Uri sticker = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(Constant.path + "Animals").getAbsolutePath(), new File(sticker.getPath()).getParent());
    }

    @Test
    public void initializesTheSdkThenShowsTheOptIn() {
        Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences sdk = RuntimeEnvironment.getApplication().getSharedPreferences("calldorado", 0);
        assertTrue(sdk.getBoolean("sdkIsInitialized", false));

        MainActivity next = Robolectric.setupActivity(MainActivity.class);

        Intent started = shadowOf(next).getNextStartedActivity();
        assertEquals(OptInActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(next).getNextStartedActivity());
    }
}
