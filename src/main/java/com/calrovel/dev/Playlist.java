package com.calrovel.dev;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what describes it, and its tracks.
 */
public class Playlist implements Serializable
{
	public final String id, title, description, category, artwork, extras;
	public final List<Track> tracks;
	
	private Playlist(String id, String title, String description, String category, String artwork, String extras, List<Track> tracks)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.category = category;
		this.artwork = artwork;
		this.extras = extras;
		this.tracks = tracks;
	}
	
	/**
	 * Makes a playlist from what a serializer read.
	 */
	public Playlist(Serializer serializer, Context context)
	{
		// serializer.playlist must already be loaded. Otherwise this throws NullPointerException.
		this(serializer.playlist.id, serializer.playlist.title, serializer.playlist.description,
				serializer.playlist.category, serializer.playlist.artwork, serializer.playlist.extras,
				serializer.playlist.tracks);
	}
	
	public static class Track implements Serializable
	{
		public final String file, title, description, type;
		
		Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}
	
	/**
	 * Work on a playlist that another thread may cancel.
	 */
	static abstract class Task
	{
		/**
		 * PENDING moves to RUNNING, and RUNNING moves to FINISHED or FAILED. cancel sets CANCELLED
		 * from any state.
		 */
		enum State
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}
		
		volatile State state = State.PENDING;
		
		void cancel()
		{
			state = State.CANCELLED;
		}
		
		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
		
		/**
		 * Marks pending work running, unless it was cancelled.
		 */
		void start()
		{
			// A task cancelled before it starts stays CANCELLED. A task that is already running or
			// has ended is left as it is.
			if (state == State.PENDING)
				state = State.RUNNING;
		}
		
		/**
		 * Marks running work finished or failed, unless it was cancelled meanwhile.
		 */
		void end(boolean succeeded)
		{
			if (state == State.RUNNING)
				state = succeeded ? State.FINISHED : State.FAILED;
		}
	}
	
	/**
	 * Reads a playlist from, or writes one to, an application file, with the time of saving.
	 */
	public static class Serializer extends Task
	{
		/// When the playlist was saved
		long timestamp;
		private Playlist playlist;
		
		public Serializer()
		{
		}
		
		public Serializer(Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		/**
		 * @throws java.io.FileNotFoundException If there is no such file.
		 */
		void load(Context context, String filename) throws IOException
		{
			start();
			boolean succeeded = false;
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
			{
				// Read in the same order that save writes: the long timestamp first, then the
				// playlist.
				timestamp = in.readLong();
				playlist = (Playlist) in.readObject();
				succeeded = true;
			} catch (ClassNotFoundException e)
			{
				throw new IOException(e);
			} finally
			{
				// Also runs when an exception is thrown, and then marks the task FAILED unless it
				// was cancelled.
				end(succeeded);
			}
		}
		
		void save(Context context, String filename) throws IOException
		{
			start();
			boolean succeeded = false;
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
			{
				// The save time in milliseconds since the epoch. PlaylistManager compares it with
				// the load time to judge staleness.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				out.writeObject(playlist);
				succeeded = true;
			} finally
			{
				end(succeeded);
			}
		}
	}
	
	/**
	 * Builds a playlist from arrays of track values.
	 */
	public static class Builder extends Task
	{
		private final String id, title;
		public String description, category, artwork, extras;
		private final List<Track> tracks = new ArrayList<>();
		
		public Builder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}
		
		/**
		 * Adds one track for each file, with the values at the same index of the other arrays.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			start();
			// Cancellation is checked before each track, so a cancel leaves a partial list. The
			// other arrays must be at least as long as files, or ArrayIndexOutOfBoundsException is
			// thrown.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}
		
		public Playlist build()
		{
			// A cancelled builder still returns a playlist with the tracks added so far. The track
			// list is copied, so later additions do not reach the returned playlist.
			end(true);
			return new Playlist(id, title, description, category, artwork, extras, new ArrayList<>(tracks));
		}
	}
}
