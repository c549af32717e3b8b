/*
 * Holds the storage paths, server addresses and preference key names that the adapters and
 * AppPreferance join into file paths, request URLs and keys.
 */
package com.selvanor.chatstickersemoji.adpter_class;

public class Constant {
    public static String path = "/sdcard/StickersApp/";

    /**
     * Thumbnail folder under path; category images are saved here as the category name plus
     * ".png".
     */
    public static String catImagePath = path + "categoryBigImage";

    public static String mainUri = "http://apps.sticker-host.example/sticker_app/";

    public static String subUri = mainUri + "stickers/";

    /*
    category url*/
    public static String categoryUri = mainUri + "stickers_category/app_category_stickers.json";

    /*
    category get items url*/
    public static String categoryItemUri = subUri + "get_stickers/";



    /*
    pref category key*/

    public static final String PREF_CARTEGORY_COUNT = "totalCategoryCount";
    public static final String PREF_CARTEGORY_ITEMS = "totalCategoryItems";
    /**
     * A category name is appended to form that category's item-count key.
     */
    public static final String PREF_CARTEGORY_ITEM_COUNT = "totalCategoryItemCount";


    public static String[] color = {"#F5AB35", "#E54F7C", "#E27C31", "#D16CD5", "#49B4F6", "#138C74", "#E12828", "#16A085", "#26A65B"};
}
