/*
 * Drives the playlist manager service through its load, expand, save and cancel actions by
 * starting it with intents and waiting for the local broadcast that ends each one. Each test
 * registers a recorder for the manager's broadcasts before building the service. It then checks
 * the broadcast extras, the status from readStatus and the static current playlist. Playlists are
 * written with Playlist.Serializer into the application's files, and the manager reads them by
 * file name.
 */
package com.calrovel.dev;

import static com.calrovel.dev.PlaylistManager.ACTION_CANCEL;
import static com.calrovel.dev.PlaylistManager.ACTION_EXPAND;
import static com.calrovel.dev.PlaylistManager.ACTION_LOAD;
import static com.calrovel.dev.PlaylistManager.ACTION_SAVE;
import static com.calrovel.dev.PlaylistManager.BROADCAST_ERROR;
import static com.calrovel.dev.PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
import static com.calrovel.dev.PlaylistManager.BROADCAST_PLAYLIST_LOADED;
import static com.calrovel.dev.PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
import static com.calrovel.dev.PlaylistManager.BROADCAST_PLAYLIST_SAVED;
import static com.calrovel.dev.Host.app;
import static com.calrovel.dev.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The playlist manager started with its intents as Android would, read through its broadcasts and status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix of the manager's extra keys; a name such as FILENAME or STATUS is appended to build
	 * each key by hand.
	 */
	private static final String EXTRA = "com.calrovel.dev.PlaylistManager.extra.";
	
	private List<Intent> received;
	/**
	 * Created once per test and started again for each command, so one service instance handles
	 * every intent of a test.
	 */
	private ServiceController<PlaylistManager> manager;
	/**
	 * Raised before every start so each command gets a new start id.
	 */
	private int startId;
	
	@Before
	public void setUp()
	{
		// Runs before record so the receiver registers on a new broadcast manager, not one kept
		// from an earlier test.
		Host.reset();
		received = Host.record(BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
		manager = Robolectric.buildService(PlaylistManager.class).create();
		// The current playlist is static and outlives a test, so it is cleared before expand or
		// save can see one from an earlier test.
		PlaylistManager.setCurrentPlaylist(null);
	}
	
	private Intent start(Intent intent, String broadcast) throws Exception
	{
		// Cleared first so that await cannot return a broadcast with the same action from an
		// earlier command.
		received.clear();
		manager.withIntent(intent).startCommand(0, ++startId);
		return await(received, broadcast);
	}
	
	private static Intent intent(String action, String filename)
	{
		return new Intent(action).putExtra(EXTRA + "FILENAME", filename);
	}
	
	private static PlaylistStatus status()
	{
		return PlaylistManager.readStatus(app());
	}
	
	/**
	 * A playlist of two tracks, saved to the file.
	 */
	private static Playlist saved(String filename) throws Exception
	{
		Playlist.Builder builder = new Playlist.Builder("id1", "Title");
		builder.description = "Description";
		// The four arrays give two tracks; the test below reads track 1 back with file b.mp3 and
		// type talk.
		Playlist playlist = builder.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
				new String[]{"first", "second"}, new String[]{"music", "talk"}).build();
		new Playlist.Serializer(playlist).save(app(), filename);
		return playlist;
	}
	
	@Test
	public void loadReadsFreshPlaylistOrSaysWhyNot() throws Exception
	{
		saved("list");
		
		Intent loaded = start(PlaylistManager.createLoadIntent(app(), "list"), BROADCAST_PLAYLIST_LOADED);
		
		assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist current = PlaylistManager.getCurrentPlaylist();
		// The load also hands the same object to AudioService.playlist, which is checked by
		// identity.
		assertSame(current, AudioService.playlist);
		assertEquals("Description", current.description);
		assertEquals("b.mp3", current.tracks.get(1).file);
		assertEquals("talk", current.tracks.get(1).type);
		
		Intent missing = start(intent(ACTION_LOAD, "missing"), BROADCAST_PLAYLIST_NOT_LOADED);
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
		// Makes the file written by saved at least 5 ms old, so a maximum age of 1 ms marks it
		// STALE.
		Thread.sleep(5);
		Intent stale = start(intent(ACTION_LOAD, "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), BROADCAST_PLAYLIST_NOT_LOADED);
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		// An empty file name gives an error broadcast and the ERROR_LOADING status, not
		// PLAYLIST_NOT_LOADED.
		start(intent(ACTION_LOAD, ""), BROADCAST_ERROR);
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}
	
	@Test
	public void expandRebuildsCurrentPlaylistAndSavesIt() throws Exception
	{
		// With no current playlist, which setUp ensures, expanding fails with ERROR_EXPANDING.
		start(intent(ACTION_EXPAND, "expanded"), BROADCAST_ERROR);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		PlaylistManager.setCurrentPlaylist(saved("list"));
		
		// The resource extras name Android's built-in string arrays: files and descriptions come
		// from one, titles and types from the other. This lets the track count and the second file
		// be checked against the real array.
		Intent expand = intent(ACTION_EXPAND, "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes);
		assertEquals("id1", start(expand, BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
		
		// The save follows the expansion, and the same recorded list is searched again, so a save
		// broadcast that has already arrived is still found.
		await(received, BROADCAST_PLAYLIST_SAVED);
		assertEquals(PlaylistStatus.SAVED, status());
		String[] files = app().getResources().getStringArray(android.R.array.emailAddressTypes);
		Playlist.Serializer reader = new Playlist.Serializer();
		reader.load(app(), "expanded");
		// Reads the written file back through a new Serializer, so the check covers what was saved
		// rather than the playlist in memory.
		Playlist expanded = new Playlist(reader, app());
		assertEquals(files.length, expanded.tracks.size());
		assertEquals(files[1], expanded.tracks.get(1).file);
		// The description survives the expansion, though the tracks now come from the resource
		// arrays.
		assertEquals("Description", expanded.description);
	}
	
	@Test
	public void saveWritesCurrentPlaylistOrReportsMissingName() throws Exception
	{
		// Saved under another name only to build the playlist; the save below has to create list
		// itself.
		Playlist playlist = saved("unused");
		PlaylistManager.setCurrentPlaylist(playlist);
		
		assertEquals("list", start(intent(ACTION_SAVE, "list"), BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app().getFileStreamPath("list").exists());
		assertEquals("ERROR_SAVING", start(intent(ACTION_SAVE, ""), BROADCAST_ERROR).getStringExtra(EXTRA + "STATUS"));
	}
	
	@Test
	public void cancelEndsLoadAndExpandThatFollow() throws Exception
	{
		PlaylistManager.setCurrentPlaylist(saved("list"));
		// Started without waiting, as no broadcast is recorded for a cancel.
		manager.withIntent(new Intent(ACTION_CANCEL)).startCommand(0, ++startId);
		
		// After the cancel, the load and the expand that follow each end in an error broadcast
		// carrying their cancelled status.
		assertEquals("CANCELLED_LOADING", start(intent(ACTION_LOAD, "list"), BROADCAST_ERROR).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", start(new Intent(ACTION_EXPAND), BROADCAST_ERROR).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}
	
	@Test
	public void statusShowsLoadInProgress() throws Exception
	{
		// A named pipe holds the load until the test writes the playlist into it
		new ProcessBuilder("mkfifo", app().getFileStreamPath("pipe").getPath()).start().waitFor();
		saved("list");
		// The load opens the pipe and blocks on it, which holds the manager in LOADING while the
		// test polls.
		manager.withIntent(intent(ACTION_LOAD, "pipe")).startCommand(0, ++startId);
		
		// Polls at most 1000 times 5 ms, about 5 s; if LOADING never shows, the assert below
		// fails.
		for (int i = 0; i < 1000 && status() != PlaylistStatus.LOADING; i++)
			Thread.sleep(5);
		assertTrue(PlaylistManager.isLoading(app()));
		assertFalse(PlaylistManager.isExpanding(app()));
		assertFalse(PlaylistManager.isSavingOrExpanding(app()));
		// Closing the stream ends the pipe's input, so the load reads the whole saved playlist and
		// can finish.
		try (FileOutputStream pipe = new FileOutputStream(app().getFileStreamPath("pipe")))
		{
			pipe.write(Files.readAllBytes(app().getFileStreamPath("list").toPath()));
		}
		await(received, BROADCAST_PLAYLIST_LOADED);
		assertEquals(PlaylistStatus.FRESH, status());
		assertFalse(PlaylistManager.isLoading(app()));
	}
}
