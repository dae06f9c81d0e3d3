/*
 * Keeps an in-memory catalog of playable tracks, shared through one lazily created instance.
 * Callers register a track with createMediaMetadataCompat, which builds its metadata and records
 * its file path under the same numeric id. getMediaItems then lists every entry as a playable
 * browse item in id-string order, getMetaData returns a trimmed copy, and getMusicPathName
 * resolves an id back to its path. clearMediaMetadata empties both maps together, so they stay in
 * step.
 */
package com.zentano.pcmusicplayer.service.contentcatalogs;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class MusicLibrary {
    private static  final String TAG = "MusicLibrary";
    private static MusicLibrary instance = null;
    /**
     * Keyed by the media id string, so iteration order, and with it the order of getMediaItems, is
     * lexicographic: id "10" comes before "9".
     */
    private TreeMap<String, MediaMetadataCompat> musics = new TreeMap<>();
    /**
     * Maps the same ids, parsed as long, to the playable path or URL; every key in musics gets an
     * entry here when it is registered.
     */
    private LongSparseArray<String> musicPathName = new LongSparseArray<>();

    private MusicLibrary(){
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner one keeps two threads that both saw null from each creating an instance.
     */
    public static MusicLibrary getInstance() {
        if (instance==null)
        {
            synchronized (MusicLibrary.class){
                if (instance==null)
                {
                    instance = new MusicLibrary();
                }
            }

        }
        return instance;
    }

    /**
     * Copies only the media id and title from the stored entry into new metadata, so album,
     * artist, duration and art URIs are left out; the id must already have been registered through
     * createMediaMetadataCompat.
     */
    public MediaMetadataCompat getMetaData(Context context, String mediaId){
        MediaMetadataCompat metadataWithoutBitmap = musics.get(mediaId);
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        for (String key :
                new String[]{        MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                        MediaMetadataCompat.METADATA_KEY_TITLE}) {
            builder.putString(key, metadataWithoutBitmap.getString(key));
        }
        return builder.build();
    }

    /**
     * Registers one track under feedId with the given path and title, while every other field
     * (artist, album, genre, a 103-second duration and the album art name) is a fixed value.
     */
    public void createMediaMetadataCompat(long feedId, String pathUrl, String title){
        Log.e(TAG, "Player createMediaMetadataCompat feedId = "+feedId+", pathUrl = "+pathUrl);
        createMediaMetadataCompat(
                String.valueOf(feedId),
                title,
                "Media Right Productions",
                "Jazz & Blues",
                "Jazz",
                103,
                TimeUnit.SECONDS,
                pathUrl,
                -1,
                "album_jazz_blues");
    }

    private void createMediaMetadataCompat(
            String mediaId,
            String title,
            String artist,
            String album,
            String genre,
            long duration,
            TimeUnit durationUnit,
            String musicFilename,
            int albumArtResId,
            String albumArtResName) {
        // Duration is stored in milliseconds: 103 with TimeUnit.SECONDS converts to 103000. Both
        // art keys get the same resource URI.
        MediaMetadataCompat result =
                new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                                TimeUnit.MILLISECONDS.convert(duration, durationUnit))
                        .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                        .putString(
                                MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                                getAlbumArtUri(albumArtResName))
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                                getAlbumArtUri(albumArtResName))
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .build();
        // Registering an id that already exists replaces both its metadata and its path.
        musics.put(mediaId, result);
        // Long.valueOf throws NumberFormatException for a non-numeric id; the public overload
        // builds the id from a long, so it always parses.
        musicPathName.put(Long.valueOf(mediaId), musicFilename);
        Log.e(TAG, "Player getDescription  = "+result.getDescription());
    }

    private String getAlbumArtUri(String albumArtResName) {
        return "android.resource:///drawable/" + albumArtResName;
    }

    public void clearMediaMetadata(){
        Log.e(TAG, "Player clearMediaMetadata");
        musics.clear();
        musicPathName.clear();
    }

    /**
     * Builds a new list on each call; an empty catalog gives an empty list.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        for (MediaMetadataCompat metadata : musics.values()) {
            result.add(
                    new MediaBrowserCompat.MediaItem(metadata.getDescription(),
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return result;
    }

    public String getRoot() {
        return "root";
    }

    /**
     * Returns null when no path was registered for the id.
     */
    public String getMusicPathName(long medicId){
        String pathName = musicPathName.get(medicId, null);
        if (pathName==null)
        {
            pathName = musicPathName.get(medicId);
        }
        return pathName;
    }
}
