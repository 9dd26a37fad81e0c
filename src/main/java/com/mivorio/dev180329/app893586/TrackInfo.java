/*
 * Mutable tag holder whose public fields start as empty strings, so an untouched tag reads as ""
 * and not null.
 */
package com.mivorio.dev180329.app893586;

/**
 * Tags of a sound file. A tag the file does not have is an empty string.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public String description = "";
}
