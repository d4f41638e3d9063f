/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Every status change is kept both in a field and in
 * SharedPreferences, so other components can query progress through the static readers without
 * binding to the service. A cancel request is caught in onStartCommand on the main thread, which
 * sets a flag and cancels whichever serializer or builder is running. Load and expand store their
 * result in the static currentPlaylist, and expand and save both read it, so they depend on an
 * earlier load or on setCurrentPlaylist.
 */
package com.calrovel.dev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
	/**
	 * PREFS_NAME and PREF_STATUS name the preference entry written by writeStatus and read by
	 * readStatus.
	 */
	private static final String ACTION_PREFIX = "com.calrovel.dev.Audioplayer_1597508824_09868b5b30.PlaylistManager.",
			BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
			PREFS_NAME = "com.calrovel.dev.Audioplayer_1597508824_09868b5b30.PlaylistManager",
			PREF_STATUS = "STATUS",
			EXTRA_PREFIX = "com.calrovel.dev.PlaylistManager.extra.",
			EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
	
	BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Static, so it outlives each service instance; the expand and save actions read it, and
	 * successful load and expand replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.Serializer playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by the cancel action and never reset in this class.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public PlaylistManager()
	{
		super("PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets one day from onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here as well as in isExpanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs && sharedPrefs.contains(PREF_STATUS))
		{
			String statusString = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(statusString);
		}
		
		return retval;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null on every failure, with the status recording why: STALE, NOT_FOUND or
	 * ERROR_LOADING; if the serializer was cancelled or failed, the status stays as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistLoader = new Playlist.Serializer();
		Playlist playlist = null;
		if (null != playlistLoader)
			try
			{
				long beforeLoading = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.Serializer.State.FAILED)
				{
					// Age is measured from the time before loading, so load time does not count,
					// and a future timestamp gives a negative age that also counts as stale.
					// Example: max age 86,400,000 and a timestamp two days old gives 172,800,000,
					// so STALE.
					long playlistAge = beforeLoading - playlistLoader.timestamp;
					// if maxAge == 0, don't check for stale.
					if (0 < maxAgeMillis && (playlistAge < 0 || playlistAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here; onHandleIntent sends the loaded broadcast
						// afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return playlist;
	}
	
	/**
	 * An empty or null filename or a null playlist gives ERROR_SAVING without touching the file;
	 * success sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (null == playlist || null == filename || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.Serializer(playlist);
			if (null == playlistLoader)
				return;
			else
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
				
			}
		}
		// Checks the field, so both the invalid-argument path and an IOException end with an error
		// broadcast.
		if (status == PlaylistStatus.ERROR_SAVING)
			broadcastError(filename, null);
		
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status carried here to tell which failure or cancellation occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the serializer's state is left as it is, so destroying the service does
		// not mark the save cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (null != playlistLoader)
			{
				if (playlistLoader.state == Playlist.Serializer.State.PENDING ||
						playlistLoader.state == Playlist.Serializer.State.RUNNING)
				{
					playlistLoader.state = Playlist.Serializer.State.CANCELLED;
				}
			}
		}
		
		if (null != playlistExpander &&
				(playlistExpander.state == Playlist.Builder.State.PENDING ||
						playlistExpander.state == Playlist.Builder.State.RUNNING))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// The stored status is LOADING before the filename is even checked, so isLoading
			// reports true from here on.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if (null != filename && !"".equals(filename))
			{
				playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because a cancel can arrive on the main thread while
				// loadPlaylist runs; it reports CANCELLED_LOADING even if a playlist was built.
				if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (null == playlist)
			{
				// The not-loaded broadcast carries the status set by loadPlaylist, such as STALE
				// or NOT_FOUND.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			} else
			{
				if (null != playlist)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action))
		{
			// Builds a new playlist from currentPlaylist's id, title and metadata plus tracks read
			// from four string-array resources whose IDs come from the intent.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist, originalPlaylist = null;
			boolean savePlaylist;
			String filename, outerPlaylistId = null;
			int filesId, titlesId, descriptionsId, trackTypesId;
			
			originalPlaylist = currentPlaylist;
			if (null == originalPlaylist)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			outerPlaylistId = originalPlaylist.id;
			
			// Each ID is 0 when the extra is absent.
			filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a filename other than "", and a null filename passes
			// this test, after which savePlaylist reports ERROR_SAVING.
			savePlaylist = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			playlist = null;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else if (null != originalPlaylist)
			{
				Resources resources = getResources();
				if (null != resources)
				{
					// The builder keeps the original id and title, and the metadata fields below
					// are copied across.
					playlistExpander = new Playlist.Builder(originalPlaylist.id, originalPlaylist.title);
					if (null != playlistExpander)
					{
						String[] files, titles, descriptions, trackTypes;
						files = resources.getStringArray(filesId);
						titles = resources.getStringArray(titlesId);
						descriptions = resources.getStringArray(descriptionsId);
						trackTypes = resources.getStringArray(trackTypesId);

						playlistExpander.description = originalPlaylist.description;
						playlistExpander.category = originalPlaylist.category;
						playlistExpander.artwork = originalPlaylist.artwork;
						playlistExpander.extras = originalPlaylist.extras;
						
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation is tested before the null check so a cancelled build reports
			// CANCELLED_EXPANDING, not ERROR_EXPANDING.
			if (null != playlistExpander && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, outerPlaylistId);
				return;
			}
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original playlist here, not the one just built.
				AudioService.onPlaylistExpanded(originalPlaylist);
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, outerPlaylistId);
				return;
			}
			
			if (null != playlist)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the original before the broadcast and before any
				// save.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			if (savePlaylist)
			{
				savePlaylist(playlist, filename);
			}
		} else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever currentPlaylist holds; a null playlist or a null or empty filename
			// ends in ERROR_SAVING and an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the main thread because onHandleIntent only runs queued intents one
		// after another, so a cancel there would wait for the running work; the intent is still
		// passed to super, and onHandleIntent ignores it since it matches no branch.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (null != playlistLoader)
			{
				playlistLoader.state = Playlist.Serializer.State.CANCELLED;
			}
			if (null != playlistExpander)
				playlistExpander.cancel();
			// stopSelf with no start id asks the service to stop even with intents still queued,
			// and onDestroy then cancels any pending or running work again.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
