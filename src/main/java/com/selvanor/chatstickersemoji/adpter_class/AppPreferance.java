/*
 * Stores category and sticker-item lists in one private SharedPreferences file, flattening each
 * list into indexed keys such as key + "_name" + i. The list setters write no length, so callers
 * store it separately through setCategoryCountPref. The getters read that count first and then
 * fetch entries 0 to count-1, so a list reads back whole only when the count and the entries are
 * written under matching keys.
 */
package com.selvanor.chatstickersemoji.adpter_class;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class AppPreferance {
    /**
     * Reassigned by every method before use, so no call depends on an earlier one having set it.
     */
    static SharedPreferences prefs;

    private static final String MY_PREFS_NAME = "StickerApp";

    /*
    counting the no of categories*/
    public static void setCategoryCountPref(Context mContext, String key, int size) {
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, size);
        // commit writes synchronously and returns only once the value is stored.
        editor.commit();
    }

    public static int getCategoryCountPref(Context mContext, String key) {
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    /*
    handling category data*/
    public static void setCategoryPref(Context mContext, String key, ArrayList<CategoryClass> array) {
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Commits after each entry, and entries at indices past array.size() left from an earlier,
        // longer list stay in place. Example: key "totalCategoryItems" with i = 2 gives the key
        // "totalCategoryItems_id2".
        for (int i = 0; i < array.size(); i++) {
            CategoryClass category = array.get(i);
            String catName = category.getCatName();
            String carUri = category.getCarUri();
            int id = category.getId();
            editor.putInt(key + "_id" + i, id);
            editor.putString(key + "_name" + i, catName);
            editor.putString(key + "_uri" + i, carUri);
            editor.commit();
        }
    }

    public static ArrayList<CategoryClass> getCategoryPref(Context mContext, String key) {
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList<CategoryClass> categories = new ArrayList<>();
        // The count always comes from the fixed PREF_CARTEGORY_COUNT key, whatever key is passed.
        // Entries missing below that count read back as "" and 0.
        int arraySize = prefs.getInt(Constant.PREF_CARTEGORY_COUNT, 0);
        for (int i = 0; i < arraySize; i++) {
            String catName = prefs.getString(key + "_name" + i, "");
            String carUri = prefs.getString(key + "_uri" + i, "");
            int id = prefs.getInt(key + "_id" + i, 0);
            CategoryClass category = new CategoryClass(id, catName, carUri);
            categories.add(category);
        }
        return categories;
    }


    /*
   handling category Items data*/
    public static void setCategoryItemPref(Context mContext, String key, ArrayList<CategoryItemClass> array) {
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each entry is committed separately, and only name and uri are kept. The count must be
        // saved under its own key for getCategoryItemsPref to read the list back.
        for (int i = 0; i < array.size(); i++) {
            CategoryItemClass item = array.get(i);
            String name = item.getName();
            String uri = item.getUri();
            editor.putString(key + "_name" + i, name);
            editor.putString(key + "_uri" + i, uri);
            editor.commit();
        }
    }

    /**
     * itemCountKey names the preference that holds the count. If it is zero or absent, the list is
     * empty.
     */
    public static ArrayList<CategoryItemClass> getCategoryItemsPref(Context mContext, String key, String itemCountKey) {
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList<CategoryItemClass> items = new ArrayList<>();
        int arraySize = prefs.getInt(itemCountKey, 0);
        for (int i = 0; i < arraySize; i++) {
            String name = prefs.getString(key + "_name" + i, "");
            String uri = prefs.getString(key + "_uri" + i, "");
            CategoryItemClass item = new CategoryItemClass(name, uri);
            items.add(item);
        }
        return items;
    }

}
