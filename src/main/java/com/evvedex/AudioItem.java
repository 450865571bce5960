/*
 * Holds one playlist track as four immutable strings set in the constructor; path also serves as
 * the track's key in the cache.
 */
package com.evvedex;

/**
 * One track of a playlist: its title as name, its file or URL as path, and the description and
 * track type its playlist entry carries.
 */
public class AudioItem {
    public final String name;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String name, String path, String description, String type) {
        this.name = name;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
