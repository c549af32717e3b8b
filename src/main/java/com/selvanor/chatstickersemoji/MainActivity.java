/*
 * Order matters in onCreate: the thumbnail folder is made and the category fetch is stored before
 * the adapter reads preferences, so the grid shows the latest successful fetch. Both fetches share
 * read, a blocking GET on the UI thread, and parse the whole JSON array before storing anything.
 * openCategory stores stickers under keys suffixed with the category name and gives GridViewAdpter
 * only the position. The two grids' visibility is the only navigation state.
 */
package com.selvanor.chatstickersemoji;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calldorado.Calldorado;
import com.selvanor.chatstickersemoji.adpter_class.AppPreferance;
import com.selvanor.chatstickersemoji.adpter_class.CategoryClass;
import com.selvanor.chatstickersemoji.adpter_class.CategoryItemClass;
import com.selvanor.chatstickersemoji.adpter_class.Constant;
import com.selvanor.chatstickersemoji.adpter_class.GridViewAdpter;
import com.selvanor.chatstickersemoji.adpter_class.MainListAdpter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;

import app.permission.PermissionHandler;

/**
 * Shows the sticker categories; a tap on one shows its stickers, and Back returns to the
 * categories. Both lists are fetched from the sticker host and stored, so the stored ones show
 * when the host can't be reached.
 */
public class MainActivity extends Activity {

    public static Timer mTimer;

    private GridView categoryGrid;
    private GridView stickerGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Network and disk access on the UI thread, as in the adapters.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // MainListAdpter saves thumbnails here and does not create the folder itself.
        new File(Constant.catImagePath).mkdirs();

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionHandler.initCalldorado(this, true, Calldorado.OptInPresentationType.ServerControlled, permissions);

        categoryGrid = (GridView) findViewById(R.id.categoryGrid);
        stickerGrid = (GridView) findViewById(R.id.stickerGrid);
        // Must run before the adapter is built, since the adapter gets the list read back from
        // preferences, not this fetch's result.
        fetchCategories();
        categoryGrid.setAdapter(new MainListAdpter(this, this, AppPreferance.getCategoryPref(this, Constant.PREF_CARTEGORY_ITEMS)));
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the stored list, which matches the adapter's rows because both
                // come from the same preference.
                openCategory(position);
            }
        });
    }

    /*
    a failed fetch leaves the stored categories as they are*/
    private void fetchCategories() {
        try {
            // No network, an HTTP error status (getInputStream throws), malformed JSON or a
            // missing field all land in the catch before either preference is written, so the
            // stored list and its count never get out of step.
            JSONArray array = new JSONArray(read(Constant.categoryUri));
            ArrayList<CategoryClass> categories = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                categories.add(new CategoryClass(item.getInt("id"), item.getString("name"), item.getString("uri")));
            }
            AppPreferance.setCategoryPref(this, Constant.PREF_CARTEGORY_ITEMS, categories);
            AppPreferance.setCategoryCountPref(this, Constant.PREF_CARTEGORY_COUNT, categories.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCategory(int pos) {
        // Rereads the stored list rather than asking the adapter. This line is outside the try, so
        // an out-of-range position throws IndexOutOfBoundsException instead of being caught.
        CategoryClass category = AppPreferance.getCategoryPref(this, Constant.PREF_CARTEGORY_ITEMS).get(pos);
        String catName = category.getCatName();
        try {
            // The id is appended as text: a category with id 2 fetches categoryItemUri followed by
            // "2".
            JSONArray array = new JSONArray(read(Constant.categoryItemUri + category.getId()));
            ArrayList<CategoryItemClass> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new CategoryItemClass(item.getString("name"), item.getString("uri")));
            }
            // Both keys are suffixed with the category name, so each category keeps its own stored
            // stickers; GridViewAdpter gets only pos and must find these entries from it.
            AppPreferance.setCategoryItemPref(this, Constant.PREF_CARTEGORY_ITEMS + catName, items);
            AppPreferance.setCategoryCountPref(this, Constant.PREF_CARTEGORY_ITEM_COUNT + catName, items.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a failed fetch too, so whatever was stored earlier for this category stays
        // in place for the adapter.
        stickerGrid.setAdapter(new GridViewAdpter(this, pos));
        categoryGrid.setVisibility(View.GONE);
        stickerGrid.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // With the sticker grid showing, Back only swaps the grids; otherwise the activity handles
        // Back as usual.
        if (stickerGrid.getVisibility() == View.VISIBLE) {
            stickerGrid.setVisibility(View.GONE);
            categoryGrid.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    private static String read(String uri) throws Exception {
        // No timeouts are set, so a stalled host blocks the calling thread; an HTTP error status
        // makes getInputStream throw, which both callers treat as a failed fetch.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // The body is decoded as UTF-8 whatever charset the response declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line ends, so one is put back after each line, including the
                // last, which the JSON parser skips as whitespace.
                body.append(line).append('\n');
            }
            return body.toString();
        } finally {
            // disconnect in finally releases the connection whether reading succeeds or throws.
            connection.disconnect();
        }
    }
}
