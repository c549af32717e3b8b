package com.selvanor.chatstickersemoji.adpter_class;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Static helpers over the one private preferences file "StickerApp". Every setter commits
 * synchronously, so the values are on disk when it returns.
 */
public class AppPreferance {
    static SharedPreferences prefs;

    private static final String MY_PREFS_NAME = "StickerApp";

    /*
    counting the no of categories*/
    public static void setCategoryCountPref(Context mContext, String key, int size) {
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, size);
        editor.commit();
    }

    public static int getCategoryCountPref(Context mContext, String key) {
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        int arraySize = prefs.getInt(key, 0);
        return arraySize;
    }

    /*
    handling category data*/
    public static void setCategoryPref(Context mContext, String key, ArrayList<CategoryClass> array) {
        // Each element is stored under key plus a suffix and its index. For example, key
        // "totalCategoryItems" with i = 2 gives "totalCategoryItems_name2". The count is not
        // written here: store it with setCategoryCountPref, or readers see no entries.
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < array.size(); i++) {
            CategoryClass mClass = array.get(i);
            String catName = mClass.getCatName();
            String carUri = mClass.getCarUri();
            int id = mClass.getId();
            editor.putInt(key + "_id" + i, id);
            editor.putString(key + "_name" + i, catName);
            editor.putString(key + "_uri" + i, carUri);
            editor.commit();
        }
    }

    /**
     * The count always comes from PREF_CARTEGORY_COUNT, whatever key is passed. Missing entries
     * read back as id 0 with empty name and uri.
     */
    public static ArrayList<CategoryClass> getCategoryPref(Context mContext, String key) {
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList<CategoryClass> mStudents = new ArrayList<>();
        int arraySize = prefs.getInt(Constant.PREF_CARTEGORY_COUNT, 0);
        for (int i = 0; i < arraySize; i++) {
            String catName = prefs.getString(key + "_name" + i, "");
            String carUri = prefs.getString(key + "_uri" + i, "");
            int id = prefs.getInt(key + "_id" + i, 0);
            CategoryClass mClass = new CategoryClass(id, catName, carUri);
            mStudents.add(mClass);
        }
        return mStudents;
    }


    /*
   handling category Items data*/
    public static void setCategoryItemPref(Context mContext, String key, ArrayList<CategoryItemClass> array) {
        // Same key layout as setCategoryPref without the id: key_nameN and key_uriN. The count
        // lives under a separate key that the caller writes.
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < array.size(); i++) {
            CategoryItemClass mClass = array.get(i);
            String catName = mClass.getName();
            String carUri = mClass.getUri();
            editor.putString(key + "_name" + i, catName);
            editor.putString(key + "_uri" + i, carUri);
            editor.commit();
        }
    }

    /**
     * ItemCount names the preference that holds the count. If it is zero or absent, the list is
     * empty.
     */
    public static ArrayList<CategoryItemClass> getCategoryItemsPref(Context mContext, String key, String ItemCount) {
        prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList<CategoryItemClass> mStudents = new ArrayList<>();
        int arraySize = prefs.getInt(ItemCount, 0);
        for (int i = 0; i < arraySize; i++) {
            String catName = prefs.getString(key + "_name" + i, "");
            String carUri = prefs.getString(key + "_uri" + i, "");
            CategoryItemClass mClass = new CategoryItemClass(catName, carUri);
            mStudents.add(mClass);
        }
        return mStudents;
    }

}
