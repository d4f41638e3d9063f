package com.calrovel.dev;

/**
 * Audio playback: keeps the playlist it is handed for playback. Nothing in the project plays yet.
 */
public class AudioService
{
	/// The playlist to play
	static volatile Playlist playlist;
	
	/**
	 * Called from the playlist worker thread. The volatile field makes the new value visible to
	 * other threads.
	 */
	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}
	
	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
