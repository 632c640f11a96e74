package com.velnovex.HaschakSistersSongsOffline;

/**
 * Stand-in for the app's audio player service: only the hooks that the playlist manager calls,
 * which hand over the playlist that the audio side plays. No player is written here.
 */
public class AudioService {
    /**
     * The playlist that the audio side plays.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
