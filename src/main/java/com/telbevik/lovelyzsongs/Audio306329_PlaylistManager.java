package com.telbevik.lovelyzsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current Playlist on a worker thread and reports
 * the results through broadcasts and a status kept in SharedPreferences.
 */
public class Audio306329_PlaylistManager extends IntentService {
    
    // Write status (so triggered service can read and activity read it if running):
	private static final String PLAYLIST_MGR_PREFS_KEY= "com.telbevik.lovelyzsongs.Audio306329.PlaylistManager";
	/**
	 * Only this key is stored. readStatus() maps it back with PlaylistStatus.valueOf, so the
	 * stored text must be an enum constant name.
	 */
	private static final String PLAYLIST_MGR_STATUS_KEY= "STATUS";

	/**
	 * onHandleIntent() handles these actions. onStartCommand() also acts on CANCEL as soon as it
	 * arrives.
	 */
	public static final String LOAD_ACTION= "com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.action.LOAD";
    public static final String SAVE_ACTION= "com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.action.SAVE";
    public static final String EXPAND_ACTION= "com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.action.EXPAND";
    public static final String CANCEL_ACTION= "com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.action.CANCEL";

	/**
	 * Results go out as broadcasts with CATEGORY_DEFAULT, and receivers match on these action
	 * strings.
	 */
	public static final String PLAYLIST_EXPANDED_BROADCAST= "com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST= "com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED_BROADCAST= "com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST= "com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_ERROR_BROADCAST= "com.telbevik.lovelyzsongs.Audio306329.PlaylistManager.broadcast.ERROR";
    /**
     * Holds a PlaylistStatus name. Only ERROR and NOT_LOADED broadcasts carry it.
     */
    public static final String STATUS_EXTRA= "com.telbevik.lovelyzsongs.PlaylistManager.extra.STATUS";

    
    // filename extra is required for loading and saving
    public static final String FILENAME_EXTRA= "com.telbevik.lovelyzsongs.PlaylistManager.extra.FILENAME";
	/**
	 * Set on EXPANDED broadcasts, and on expand error broadcasts when the playlist ID is known.
	 */
	public static final String PLAYLIST_ID_EXTRA= "com.telbevik.lovelyzsongs.PlaylistManager.extra.PLAYLIST_ID";
    
    // Optional for calling intent to load a playlist:
	public static final String MAX_AGE_EXTRA= "com.telbevik.lovelyzsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// For calling intent to expand a playlist:
	public static final String FILES_RES_ID_EXTRA= "com.telbevik.lovelyzsongs.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * All four resource extras name string-array resources. A missing one reads as 0.
	 */
	public static final String TITLES_RES_ID_EXTRA= "com.telbevik.lovelyzsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA= "com.telbevik.lovelyzsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA= "com.telbevik.lovelyzsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Defaults to false. It only takes effect when FILENAME_EXTRA is not empty.
	 */
	public static final String SAVE_AFTER_EXPANDING_EXTRA= "com.telbevik.lovelyzsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The Playlist most recently loaded or expanded (or set by a caller):
	private static Playlist currentPlaylist;
    
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent(), while
	 * onStartCommand() and onDestroy() read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
	
	// Set when a CANCEL action arrives in onStartCommand():
	private volatile boolean cancelled;

	// Status set by the most recent operation of this service:
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

	/**
	 * The name is given to the worker thread.
	 */
	public Audio306329_PlaylistManager() {
		super("Audio306329_PlaylistManager");
	}

	/**
	 * This is a static field, so the playlist outlives any one service instance but not the
	 * process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, and the status set here says
	 * which.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result= null;
        this.playlistFile= new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
    		try {
	        	// The time is taken before opening, so time spent opening does not count toward
	        	// the age.
	        	long now= System.currentTimeMillis();
	            this.playlistFile.open(this, filename);
	            if (!(this.playlistFile.isCancelled() || this.playlistFile.hasFailed())) {
	    			// Example: with a maxAge of 86,400,000 ms, a file modified 2 h ago has age
	    			// 7,200,000 and is FRESH. A future lastModified gives a negative age, which
	    			// counts as STALE unless maxAge <= 0.
	    			long age= now - this.playlistFile.lastModified;
	    			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {	// a non-positive maxAge never makes the file stale
		            	result= this.playlistFile.toPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	    			} else {
	                    setStatus(PlaylistStatus.STALE);
	    			}
	            } else if (this.playlistFile.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
    		} catch (FileNotFoundException e) {
	            // Just set status so it can be read by triggered broadcast receiver
	            setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
	            // Just set status so it can be read by triggered broadcast receiver
    			e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
		return result;
	}
	
	/**
	 * Call this to get status set by most recent service call. This is the
	 * only way that the caller can know what happened during onHandleIntent
	 * that called setStatus(), since onHandleIntent cannot call back to its
	 * caller when it's on another thread and the calls return immediately.
	 * @return Status set by most recent service call
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus result= PlaylistStatus.UNKNOWN;
		// Same file and key as setStatus(), so readers see the last status even after the service
		// has stopped.
		SharedPreferences prefs= context.getSharedPreferences(PLAYLIST_MGR_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MGR_STATUS_KEY)) {
			result= PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MGR_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	
	/**
	 * Replaces the current Playlist held by this service.
	 * @param playlist
	 */
    static void setCurrentPlaylist(Playlist playlist) {
    	// SAVE_ACTION saves whatever playlist is current at the moment it is handled.
    	currentPlaylist= playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
    	// A null playlist, or a null or empty filename, falls through to ERROR_SAVING below.
    	if (playlistToSave != null && filename != null && !"".equals(filename)) {
            // SAVING is set first so that onDestroy() leaves the file alone while it is written.
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile= new Playlist.PlaylistFile(playlistToSave);
            
            if (this.playlistFile == null) {
            	return;
            }
        	try {
                this.playlistFile.save(this, filename);
                
                // The status is written before the broadcast, so a receiver calling readStatus()
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);

				Intent responseIntent= new Intent();
				responseIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(FILENAME_EXTRA, filename);
				
				sendBroadcast(responseIntent);
				return;
        	} catch (IOException e) {
        		// Fall to error block below
        		e.printStackTrace();
        	}
        }
		// Too many errors to make any assumptions, so save state and broadcast it:
        setStatus(PlaylistStatus.ERROR_SAVING);
        // When the filename is null, the broadcast carries no FILENAME_EXTRA.
        broadcastError(filename, null);
    }
    
	/**
	 * Keeps an in-memory copy for onDestroy() and broadcasts, and a persisted copy for
	 * readStatus().
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status= newStatus;
		
		// Persist status so it will survive process destruction:
		SharedPreferences prefs= getSharedPreferences(PLAYLIST_MGR_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor= prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MGR_STATUS_KEY, newStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows. Callers run on the worker thread.
				prefsEditor.commit();
			}
		}
	}

    /**
     * Reads this.status, so callers must set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent responseIntent= new Intent();
		responseIntent.setAction(PLAYLIST_ERROR_BROADCAST);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always include status, then filename (load, save) or playlist ID (expand) when known
		responseIntent.putExtra(STATUS_EXTRA, this.status.name());
		if (filename != null) {
			responseIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(responseIntent);
    }
	
	// Utility methods for clients:
	
	/**
	 * Helper method to determine if a
	 * PlaylistManager is expanding a Playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they report the last recorded state even
        // when no service is running.
        return Audio306329_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

    /**
     * Helper method to determine if a
     * PlaylistManager is loading or expanding a Playlist
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status= Audio306329_PlaylistManager.readStatus(context); 
        // EXPANDING counts as loading here, and in isSaving() it also counts as saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Helper method to determine if a
	 * PlaylistManager is saving or expanding a Playlist
	 */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status= Audio306329_PlaylistManager.readStatus(context); 
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * An in-progress load is marked CANCELLED, but the file is left alone while the status is
	 * SAVING. A running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Do not interrupt a save
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
			this.playlistFile.state= Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();		// interrupt anything
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to
	 * {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
        		// Just set status so it can be read by triggered broadcast receiver, and onDestroy()
                setStatus(PlaylistStatus.LOADING);

                String filename= intent.getStringExtra(FILENAME_EXTRA);
                // When the extra is missing, maxAge is one day. Pass 0 or less to accept a file of
                // any age.
                long maxAge= intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);	// one day
                
                if (filename != null && !"".equals(filename)) {
                	Playlist newPlaylist= loadPlaylist(filename, maxAge);
                    // A CANCEL received, a cancelled file or a cancelled expander each end as
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
		                if (newPlaylist != null) {
		            		if (newPlaylist != null) {
								Intent responseIntent= new Intent();
								responseIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on success, so a failed load keeps the previous
								// current playlist.
								Audio306329_PlaylistManager.currentPlaylist= newPlaylist;
								responseIntent.putExtra(FILENAME_EXTRA, filename);
								
								sendBroadcast(responseIntent);
		            		}
		                } else {
		                	// Status was set by loadPlaylist() (not found, stale, error, ...)
							Intent responseIntent= new Intent();
							responseIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							responseIntent.putExtra(STATUS_EXTRA, this.status.name());
							responseIntent.putExtra(FILENAME_EXTRA, filename);
							
							sendBroadcast(responseIntent);
		                }
                    } else {
	            		// Loading was cancelled
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
                    }
                } else {
                	// No filename to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
        		// Just set status so it can be read by triggered broadcast receiver, and onDestroy()
                setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist newPlaylist= null;

            	// Read once into a local, so a concurrent setCurrentPlaylist() cannot change the
            	// source mid-expand.
            	Playlist current= Audio306329_PlaylistManager.currentPlaylist;
                if (current != null) {
                	String playlistId= current.playlistId;
		            
		            int filesResId= intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
		            int titlesResId= intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
		            int descriptionsResId= intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
		            int trackTypesResId= intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
		            String filename= intent.getStringExtra(FILENAME_EXTRA);
		            // A null filename still gives saveNow true when the flag is set, and the save
		            // then ends as ERROR_SAVING.
		            boolean saveNow= !("".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

		        	Resources resources= null;
					if (this.cancelled) {
	            		// Cancelled before expanding started
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, current.playlistId);
	                    return;
					} else if (current != null) {
						resources= getResources();
						if (resources != null) {
							this.expander= new Playlist.PlaylistExpander(current.playlistId, current.title);
							if (this.expander != null) {
								try {
									String[] files= resources.getStringArray(filesResId);
									String[] titles= resources.getStringArray(titlesResId);
									String[] descriptions= resources.getStringArray(descriptionsResId);
									String[] trackTypeArray= resources.getStringArray(trackTypesResId);

									// Copy the current playlist's settings to the expanded one
									this.expander.sortOrder= current.sortOrder;
									this.expander.tag= current.tag;
									this.expander.shuffle= current.shuffle;
									this.expander.version= current.version;

									newPlaylist= this.expander.expand(files, titles, descriptions, trackTypeArray).build();
								} catch (Resources.NotFoundException e) {
									// A missing or wrong array id leaves newPlaylist null: ERROR_EXPANDING below
									e.printStackTrace();
								}
							}
						}
					}
                	
					// First, check for cancellation:
		            if (this.expander != null && this.expander.isCancelled()) {
	            		// User elected to cancel expanding the playlist
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
		            } else if (newPlaylist == null) {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
       				} else {
						// EXPANDED is set before the broadcast. A following save then moves the
						// status to SAVING, then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							Intent responseIntent= new Intent();
							responseIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the save, so a later SAVE_ACTION also writes the
							// expanded playlist.
							Audio306329_PlaylistManager.currentPlaylist= newPlaylist;
							responseIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.playlistId);
							sendBroadcast(responseIntent);
	            		}
	        			if (saveNow) {
		            		savePlaylist(newPlaylist, filename);
	        			}
				    }		
                } else {
            		// currentPlaylist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist() reports a missing playlist or filename as ERROR_SAVING
	            savePlaylist(Audio306329_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }    
        
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread when the intent arrives. onHandleIntent() would only see CANCEL
    	// after the running request finished.
    	if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
    		this.cancelled= true;
    		if (playlistFile != null) {
    			this.playlistFile.state= Playlist.PlaylistFile.FileState.CANCELLED;
    		}
	        if (this.expander != null) {
				this.expander.cancel();
	        }
	        // Stopping drops intents still queued and leads to onDestroy().
	        this.stopSelf();
    	}
    	// The CANCEL intent is still passed on, and onHandleIntent() ignores it.
    	return super.onStartCommand(intent, flags, startId);
	}
}
