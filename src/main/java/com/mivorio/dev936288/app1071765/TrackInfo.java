/*
 * A plain tag holder: read() fills a new instance from a MediaMetadataRetriever whose data source
 * is already set, applying two fallbacks. The fields are public and can be changed by callers.
 */
package com.mivorio.dev936288.app1071765;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

/** A track's tags; a tag the file lacks is null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags of the retriever's data source: the album artist stands in for a missing
     * artist, and the date's year (its first four digits) for a missing year.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // TextUtils.isEmpty treats both null and "" as missing, so an empty artist tag also falls
        // back to the album artist.
        if (TextUtils.isEmpty(info.artist)) {
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (TextUtils.isEmpty(info.year)) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // The date must begin with four digits. A date starting "2004" gives year "2004"; any
            // other date leaves year as it was extracted, null or "".
            if (date != null && date.matches("\\d{4}.*")) {
                info.year = date.substring(0, 4);
            }
        }
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }
}
