/*
 * Value built from one entry of the category JSON's id, name and uri fields; MainActivity fetches
 * items by id and keys stored stickers by catName, so names must differ between categories.
 */
package com.selvanor.chatstickersemoji.adpter_class;

/**
 * One sticker category: its id on the sticker host, its name and its thumbnail URL.
 */
public class CategoryClass {
    private int id;
    private String catName;
    private String carUri;

    public CategoryClass(int id, String catName, String carUri) {
        this.id = id;
        this.catName = catName;
        this.carUri = carUri;
    }

    public int getId() {
        return id;
    }

    public String getCatName() {
        return catName;
    }

    public String getCarUri() {
        return carUri;
    }
}
