/*
 * An IntentService that loads, expands and saves one shared playlist held in a static field, and
 * reports progress through a status stored in SharedPreferences and through broadcasts. Each LOAD,
 * EXPAND or SAVE intent is handled in turn on the worker thread by onHandleIntent. onStartCommand
 * intercepts CANCEL on the main thread and raises flags that running work checks. A load accepts a
 * file only if it is young enough, and an expand builds a new playlist from four string-array
 * resources and may save it afterwards. Static helpers let other components read the stored status
 * without talking to the service.
 */
package com.telbevik.lovelyzsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio306335_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives service instances; load and expand replace it, and save and expand
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Nothing resets
	 * it, so once set it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast send
	 * it to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field, like expander below, so CANCEL and onDestroy can reach the file operation
	 * that is running.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio306335_PlaylistManager()
	{
		super("Audio306335_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/**
	 * Returns a playlist only when the file opened without cancel or failure and passes the age
	 * test; every other path returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left unchanged if the file was cancelled. Example: with the one-day default 86400000 and a
	 * file written two hours ago, age is 7200000 and it is FRESH; a modification time in the
	 * future makes age negative, so it is STALE. A max_age of zero or less skips the age test.
	 */
	private Playlist loadPlaylist(String name, long max_age)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before open, so time spent reading does not count toward the
				// file's age.
				long when = System.currentTimeMillis();
				playlistFile.open(this, name);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = when - playlistFile.lastModified;
					if (max_age <= 0 || (age >= 0 && age <= max_age))
					{
						// file is fresh and we're done
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Falls back to UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf( sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist, or a null or empty name, goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException from save. On success it sends PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String name)
	{
		if (playlist != null && name != null && !"".equals(name))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, name);
				
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", name);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}
	/**
	 * Uses commit rather than apply, so the write is finished and visible to readStatus in other
	 * components by the time this returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences sp = getSharedPreferences("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	/**
	 * Sends the current status so receivers can tell which failure happened; the filename and
	 * playlist id are added only when given.
	 */
	private void broadcastError(String name, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.STATUS", status.name());
		if (name != null)
			intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", name);
		if (playlistId != null)
			intent.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	/**
	 * This and the next two helpers read only the persisted status.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. A load or other file operation is marked
		// cancelled, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String name = intent.getStringExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day in milliseconds.
				long max_age = intent.getLongExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (name != null && !"".equals(name))
				{
					Playlist playlist = loadPlaylist(name, max_age);
					// Even a playlist that loaded is dropped if any cancel flag is set, and the
					// request is reported as CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent intent_bcast = new Intent();
								intent_bcast.setAction("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent_bcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								intent_bcast.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", name);
								sendBroadcast(intent_bcast);
							}
						}
						else
						{
							// The status extra tells receivers why nothing loaded, for example
							// STALE or NOT_FOUND.
							Intent intent_bcast = new Intent();
							intent_bcast.setAction("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent_bcast.addCategory(Intent.CATEGORY_DEFAULT);
							intent_bcast.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.STATUS", status.name());
							intent_bcast.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME", name);
							sendBroadcast(intent_bcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(name, null);
					}
				}
				else
				{
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(name, null);
				}
			}
			else if ("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist current = getCurrentPlaylist();
				if (current != null)
				{
					// The id is captured before expansion so the cancel and error broadcasts name
					// the playlist the request started from.
					final String playlistId = current.playlistId;
					// All four ids must be given; 0 is no resource id, and getStringArray throws
					// for it, which ends in ERROR_EXPANDING.
					int files_res_id = intent.getIntExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename) &&
							intent.getBooleanExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					// A cancel that arrived before expansion began ends the request without
					// reading resources.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.playlistId);
						return;
					}
					else if (current != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(current.playlistId, current.title);
							if (expander != null)
							{
								try
								{
									String[] files = res.getStringArray(files_res_id);
									String[] titles = res.getStringArray(titles_res_id);
									String[] descriptions = res.getStringArray(descriptions_res_id);
									String[] track_types = res.getStringArray(track_types_res_id);
									Playlist.PlaylistExpander expander = this.expander;
									// The new playlist inherits artist, genre, album and sort
									// order from the current one.
									expander.artist = current.artist;
									expander.genre = current.genre;
									expander.albumName = current.albumName;
									expander.sortOrder = current.sortOrder;
									playlist = expander.expand(files, titles, descriptions, track_types).build();
								}
								catch (Resources.NotFoundException e)
								{
									// playlist stays null, which ends in ERROR_EXPANDING below
									e.printStackTrace();
								}
							}
						}
					}
					else
					{
						playlist = null;
					}
					// Cancellation is checked first, so a cancelled expansion never replaces the
					// current playlist, even if expand returned one.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent intent_bcast = new Intent();
							intent_bcast.setAction("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent_bcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intent_bcast.putExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							sendBroadcast(intent_bcast);
						}
						// The save runs after the EXPANDED broadcast and stores the expanded
						// playlist, so the status moves on to SAVING, then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever playlist is current; if there is none, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String name = intent.getStringExtra("com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), name);
			}
			else if ("com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker thread may still be busy, which is why
		// cancel flags are set here rather than in onHandleIntent. The CANCEL intent is still
		// passed to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null && "com.telbevik.lovelyzsongs.Audio306335.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
