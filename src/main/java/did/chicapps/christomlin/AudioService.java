package did.chicapps.christomlin;

/**
 * Stand-in for the app's playback service, which is not part of this code. It only keeps the
 * playlist that the playlist manager last handed to it.
 */
public class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
