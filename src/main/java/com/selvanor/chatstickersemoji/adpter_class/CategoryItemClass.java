/*
 * Value built from one entry of a category's item JSON, its name and uri fields; it has no
 * setters, so entries change only by storing a new list.
 */
package com.selvanor.chatstickersemoji.adpter_class;

/**
 * One sticker of a category: its name (the PNG file name without ".png") and its URL.
 */
public class CategoryItemClass {
    private String name;
    private String uri;

    public CategoryItemClass(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }
}
