/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome with a local broadcast. Progress is kept in two
 * places: the volatile status field and a private SharedPreferences entry. The static query
 * methods read that entry, so callers can check state without a service instance. The last loaded
 * or expanded playlist is held in a static field that EXPAND and SAVE read. CANCEL is handled on
 * arrival in onStartCommand, which flags and cancels the current serializer or expander while the
 * worker may still be running.
 */
package com.dorsalia.app.zrikaphone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio222052_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each service instance. Successful LOAD and EXPAND replace it, and
     * EXPAND and SAVE start from it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, so once a CANCEL arrives every later request handled by this instance
     * is treated as cancelled.
     */
    private volatile boolean cancelled;

    public Audio222052_PlaylistManager()
    {
        super("Audio222052_PlaylistManager");

        // This initial value lives only in memory; the stored status changes only through
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.action.LOAD", null, context, Audio222052_PlaylistManager.class);
        i.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. No status is
     * set here for the cancelled case; a FAILED load reports ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxSavedPlaylistAge)
    {
        Playlist playlist = null;
        // Each load replaces the shared loader, so a later CANCEL acts on this one.
        loader = new Playlist.Serializer();
        if(loader != null) {
        	try
        	{
		        // The time is taken before reading, so age counts from the start of the load.
		        // Example: now 10000, savedAt 4000 and max age 5000 give age 6000, which is STALE.
		        // A savedAt later than now also counts as STALE.
		        long now = System.currentTimeMillis();
		        loader.load(this, filename);
	        	if (!loader.isCancelled() && loader.state != Playlist.Serializer.LoadState.FAILED)
	        	{
	                long age = now - this.loader.savedAt;
	                // A non-positive maximum age accepts a saved playlist of any age
	                if(maxSavedPlaylistAge > 0L && (age < 0L || age > maxSavedPlaylistAge))
	                {
	                    setStatus(PlaylistStatus.STALE);
	                    return null;
	                }
	                playlist = new Playlist(loader, this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService is told before onHandleIntent stores the playlist and
	                // broadcasts it.
	                AudioService.onPlaylistLoaded(playlist);
	                return playlist;
	        	}
	        	// A cancelled load returns null with the status still LOADING; onHandleIntent then
	        	// turns it into CANCELLED_LOADING.
	        	if (loader.state == Playlist.Serializer.LoadState.FAILED)
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	return playlist;
	        } catch (FileNotFoundException ex)
	        {
	        	// This catch must come before the IOException one because FileNotFoundException is
	        	// its subclass.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
        	catch (IOException ex)
	        {
	        	ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
    	PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    /**
     * Every action and broadcast string used in this class begins with this prefix.
     */
    public static String getActionPrefix()
    {
        return "com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
        // with an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Serializer(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                DataOutputStream dataoutputstream;
            	// The loader is marked as saving so onDestroy and onStartCommand can tell a write
            	// is under way.
            	loader.state = Playlist.Serializer.LoadState.SAVING;
                dataoutputstream = null;
                try
            	{
                	// MODE_PRIVATE replaces any existing file of that name in the app's private
                	// storage.
                	dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.write(dataoutputstream);
                    loader.state = Playlist.Serializer.LoadState.DONE;
                } catch(IOException ioexception) {
                	loader.state = Playlist.Serializer.LoadState.FAILED;
                	throw ioexception;
                }
                finally {
                	if (dataoutputstream != null) {
                		// close still runs if flush throws. An IOException from opening, writing,
                		// flushing or closing reaches the outer catch and ends in ERROR_SAVING.
                		try {
                			dataoutputstream.flush();
                		} finally {
                			dataoutputstream.close();
                		}
                	}
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME", filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException exception)
            {
                exception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status goes into the same preferences entry getStatus reads. commit writes
     * synchronously, so the new value is visible as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first; every call
     * here does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
    	PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
    	PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager is set here because onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Runs when the service stops. A loading or saving serializer is marked cancelled unless
        // the status is SAVING, and a started or running expansion is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Serializer.LoadState.LOADING || loader.state == Playlist.Serializer.LoadState.SAVING))
        {
            loader.state = Playlist.Serializer.LoadState.CANCELLED;
        }
        if(expander != null && (expander.expandState == Playlist.Expander.ExpandState.STARTED || expander.expandState == Playlist.Expander.ExpandState.EXPANDING))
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
    		String action = intent.getAction();
    		Playlist playlist;
	    	
    		if
	        ("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.action.LOAD".equals(action))
	        {
	        	// LOADING is stored before reading so isLoadingOrExpanding reports the load while
	        	// it runs.
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME");
	        	// The one-day default applies only when the extra is absent. createLoadIntent
	        	// always sends 0.
	        	long playlistMaxAge = intent.getLongExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	            if(filename != null && !"".equals(filename)) {
	            	playlist = loadPlaylist(filename, playlistMaxAge);
	            	// Cancellation can come from the flag, the loader, or an expander left over
	            	// from an earlier EXPAND in this instance.
	            	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	            		if(playlist != null)
			            {
			            	Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                setCurrentPlaylist(playlist);
			                broadcastIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME", filename);
			                broadcastIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                broadcastManager.sendBroadcast(broadcastIntent);
			            } else {
			            	Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The extra carries the reason loadPlaylist stored, normally STALE,
			                // NOT_FOUND or ERROR_LOADING.
			                broadcastIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.STATUS", status.name());
			                broadcastIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME", filename);
			                broadcastManager.sendBroadcast(broadcastIntent);
			            }
			        } else {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
			        }
	            } else {
		       		// Reached for a missing or empty filename.
		       		setStatus(PlaylistStatus.ERROR_LOADING);
		       		broadcastError(filename, null);
	            }
	        } else {
	        	if("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.action.EXPAND".equals(action))
	 	        {
	 	        	setStatus(PlaylistStatus.EXPANDING);
			        playlist = getCurrentPlaylist();
			        if (playlist != null)
			        {
			        	String playlistId = playlist.id;
			        	Playlist expandedPlaylist = null;
			        	// Resource ids default to 0 and are passed unchecked to getStringArray
			        	// below.
			        	int filesResId = intent.getIntExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILES_RES_ID", 0);
			            int titlesResId = intent.getIntExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.TITLES_RES_ID", 0);
			            int descriptionsResId = intent.getIntExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			            int trackTypesResId = intent.getIntExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			            String saveFilename = intent.getStringExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME");
			            boolean saveAfterExpanding = false;
			            // A missing filename is null, which is not "", so the save flag is still
			            // read. savePlaylist then rejects the null name with ERROR_SAVING.
			            if (!"".equals(saveFilename))
			            	saveAfterExpanding = intent.getBooleanExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			            if (cancelled) {
			            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            	broadcastError(null, playlist.id);
			            } else {
			            	if (playlist != null) {
			            		Resources resources = getResources();
	        					if (resources != null)
		        				{
		        					// The expander takes the current playlist's id and title. The
		        					// metadata copied next carries over into the expanded
		        					// playlist.
		        					expander = new Playlist.Expander(this, playlist.id, playlist.title);
		        					if (expander != null)
		        					{
		        						String[] filesArray = resources.getStringArray(filesResId);
		        						String[] titlesArray = resources.getStringArray(titlesResId);
		        						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
		        						String[] trackTypesArray = resources.getStringArray(trackTypesResId);
		        						expander.source = playlist.source;
		        						expander.author = playlist.author;
		        						expander.category = playlist.category;
		        						expander.artwork = playlist.artwork;
				        				// The arrays are passed in the order files, titles,
				        				// descriptions, track types.
				        				expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			        				}
		        				}
			            	}
			            }
			            // Cancellation is checked first, so a cancelled expansion reports
			            // CANCELLED_EXPANDING even if a playlist was built.
			            if(expander != null && expander.isCancelled())
			            {
			            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            	broadcastError(null, playlistId);
			            } else if (expandedPlaylist != null) {
				            setStatus(PlaylistStatus.EXPANDED);
				            // AudioService gets the expanded playlist before it becomes current
				            // and is broadcast.
				            AudioService.onPlaylistExpanded(expandedPlaylist);
				            if(expandedPlaylist != null)
				            {
				            	Intent broadcastIntent = new Intent();
				                broadcastIntent.setAction("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                setCurrentPlaylist(expandedPlaylist);
				                broadcastIntent.putExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				                broadcastManager.sendBroadcast(broadcastIntent);
				            }
				            if(saveAfterExpanding)
				            {
				                // Saving runs only after the expanded broadcast, and its status
				                // then overwrites EXPANDED.
				                savePlaylist(expandedPlaylist, saveFilename);
				            }
				        } else if (!cancelled) {
				            setStatus(PlaylistStatus.ERROR_EXPANDING);
				            broadcastError(null, playlistId);
				        }
			        } else {
			        	// Reached when no playlist has been loaded or expanded yet.
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			       		broadcastError(null, null);
	            	}
	 	        } else {
	 	        	if("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.action.SAVE".equals(action))
	 	 	        {
	 	 	        	setStatus(PlaylistStatus.SAVING);
	 	 	        	savePlaylist(Audio222052_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.dorsalia.app.zrikaphone.PlaylistManager.extra.FILENAME"));
	 	 	        } else {
	 	 	        	// CANCEL intents are still queued and arrive here after onStartCommand has
	 	 	        	// acted on them, so nothing more is done.
	 	 	        	if("com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.action.CANCEL".equals(action));
	 	 	        }
	 	 	    }
	 		}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancellation is handled here because onHandleIntent runs the queued intents one at a time
        if(intent != null && "com.dorsalia.app.zrikaphone.Audio222052.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Runs on the main thread while the worker may be busy, so the flag and the cancel
            // calls reach the running load or expansion.
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.Serializer.LoadState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
