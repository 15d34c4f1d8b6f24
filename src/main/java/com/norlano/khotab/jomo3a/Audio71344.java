/*
 * Shows one audio playlist as a scrolling list with play, pause, stop, previous, next, shuffle and
 * repeat controls. It drives a bound AudioService by sending it start intents and follows the
 * service's state through broadcasts. The playlist is either built straight from resource arrays,
 * or loaded, expanded and saved by a playlist manager service that reports back through broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them, so the two must stay paired. Shuffle and repeat modes live
 * in shared preferences and are copied onto both the activity's playlist and the service's
 * playlist. A track's context menu can share it, show its info, work on the cache, or set it as
 * ringtone, notification or alarm sound after a chain of permission requests.
 */
package com.norlano.khotab.jomo3a;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio71344 extends AndromoActivity implements 
		android.view.View.OnClickListener,
		PlaylistAdapter.OnItemSelectedListener,
		PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Position of this class in the activity_000_classes array, found in onCreate by matching the
     * full class name. It stays -1 when no entry matches, and is then passed to
     * ActivityNames.getTitle for the fallback share text.
     */
    int activityIndex = -1;

    /**
     * Both are created in onCreate. Later code such as playTrackAt and the broadcast handlers
     * calls recyclerView.getAdapter() without a null check, so they depend on onCreate having run
     * first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu reads it
     * and expands the refresh item once the menu is built. It is saved in the instance state so
     * the request survives recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * The pending sound type (1 ringtone, 2 notification, 3 alarm) and the playlist position. They
     * persist across the permission dialogs and the system settings screen. -1 means no request is
     * pending, and each outcome path sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
     * playlist can be expanded. Saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is built, and null again when needRefreshAction removes the
     * item. showRefreshItem and hideRefreshItem check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The activity's own playlist. Receivers and controls compare it with the service's playlist
     * through isSame. After onServiceConnected or a manager broadcast it may be the same object
     * the service holds.
     */
    private Playlist playlist;

    /**
     * The last text given to setTrackTitleText, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether to blank the title. It is saved
     * across recreation.
     */
    private String statusText;
    
    /**
     * These views are looked up lazily. onStop clears trackTitleView and seekBar so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * updatePlayPauseButtons shows one of these two and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * onStop cancels this task and clears the field.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * True while track info dialog 2 is open. It is cleared by that dialog's OK button or by
     * cancelling it, and saved so the dialog's data can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text. onSaveInstanceState records it and onPrepareDialog
     * scrolls back to it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tints for the control bar. These are only the starting values, since applyToolbarColor at
     * the end of onCreate replaces both from the theme or the toolbar font color.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Track info strings shown by dialog 2. fillTrackInfo sets them, onPrepareDialog hides each
     * empty section, and they are saved across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog and onSaveInstanceState look up its
     * child views.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. The context menu sets it before showDialog(3), and
     * onPrepareDialog(3) uses it to start the fetch. It is saved as a parcelable so a restored
     * progress dialog can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml treats a URI equal to this value as not new, which makes onPrepareDialog skip
     * the stream statistics fetch. Being volatile, a write on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * serviceBinding becomes true just before bindService, and serviceBound becomes true in
     * onServiceConnected. onStart binds only when both are false, and onStop unbinds when either
     * is true and then clears both, which keeps bindService and unbindService balanced.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Nearly every
     * control path checks it for null first, because the service connects asynchronously after
     * onStart.
     */
    private AudioService audioService;
    
    /**
     * Set by cacheServiceConnection. cacheService is used directly for downloads and deletions
     * when present, and intents to AudioCacheService are sent instead when it is null.
     */
    private boolean cacheBound = false;
    private CacheStateListener cacheStateListener;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static boolean firstLaunch = true;
    /**
     * Whether the playlist comes from the playlist manager instead of the resource arrays. It
     * controls saving in onStop and reloading in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True only when the activity was created without saved state. The first of onServiceConnected
     * and refreshAdapter that finds both a playlist and a service starts track 0 if allowed and
     * clears it, so autoplay happens at most once per fresh creation.
     */
    private boolean freshStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * onCreateTrackContextMenu adds a menu entry only while its flag is true, and
     * onContextItemSelected checks the flag again. With these values only the share entry is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible icon; otherwise it
     * removes the item.
     */
    private boolean shareMenuEnabled = true;
    
    /**
     * Phase of the paused-time blink; the blink runnable applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity. showTrackInfo and
     * onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Runs the blink runnable. startBlinking and stopBlinking post and remove its task and keep
     * its running flag in step.
     */
    private BlinkTimer blinkTimer;
    /**
     * Display rotation read at the end of onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    // --Constructor----------------------------------------------------------------------

    public Audio71344()
    {
        super();

        // Toggles the current time display while playback is paused.
        blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                // Each run applies the current phase and then flips it, so successive runs show
                // and hide the current time. Nothing happens while the view has not been looked
                // up.
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    
                    // The flip comes after the visibility is set, so the first run after
                    // blinkVisible was false hides the text.
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }
    
    // --Inner Classes-------------------------------------------------------------------

    // Handles a broadcast message from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives the service's state, position, now-playing, track and error broadcasts,
         * registered in onStart. Each updates the seek bar, buttons, title or list rows.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback started from another playlist never moves this screen's controls.
            if (isServicePlayingPlaylist())
            {
            	AudioService.State playerState;
            	
            	if ("com.norlano.khotab.jomo3a.broadcast.STATE_CHANGED".equals(action))
            	{
            		String extraState = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.STATE");

            		// Enum.valueOf needs the extra to be an exact constant name; a missing extra
            		// throws NullPointerException and an unknown name throws
            		// IllegalArgumentException.
            		playerState = AudioService.State.valueOf(extraState);

                	switch (playerState)
                	{
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            
                            // On stop the title is blanked, except when it already shows the
                            // no_track text, which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                            
                            break;
                        case Playing:
                        	updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            
                        	break;
                        case Preparing:
                            // A new track is being prepared, so the title takes the service's
                            // now-playing text and the position restarts at zero. The pause button
                            // is shown before playback actually begins.
                            if (audioService != null)
                                setTrackTitleText(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            
                            setCurrentTimeText("0:00");
                            break;
                        default:
                        	break;
                	}

                    // After any state change the whole list is rebound so each row can reflect the
                    // new player state.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
            	}
            	else if ("com.norlano.khotab.jomo3a.broadcast.POSITION_CHANGED".equals(action))
            	{
            		// The position extra is in the same units as the seek bar's maximum, which
            		// updateSeekBar takes from getDuration. When the extra is missing, 0 is used.
            		if (seekBar != null)
            		{
	            		int position = intent.getIntExtra("com.norlano.khotab.jomo3a.extra.SEEK_POSITION", 0);
	            		
	            		seekBar.setProgress(position);
	            		setCurrentTimeText(TimeFormatter.format(position));
            		}
            	}
            	else if ("com.norlano.khotab.jomo3a.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.NOW_PLAYING_TEXT");
                    
                    // An empty or missing text becomes no_track. A real text is replaced by an
                    // empty title when the service is stopped and the title is not no_track,
                    // matching the Stopped case above.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                        nowPlayingText = getString(R.string.no_track);
                    else if ((audioService != null) &&
                             (audioService.getState() == AudioService.State.Stopped) &&
                             (statusText != null) &&
                             !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    
                    setTrackTitleText(nowPlayingText);
                }
            	else if ("com.norlano.khotab.jomo3a.broadcast.TRACK_CHANGED".equals(action))
            	{
            		// Nothing to do when the track changes.
            	}
            	else if ("com.norlano.khotab.jomo3a.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title only when the broadcast carries one.
                    String errorMessage = intent.getStringExtra("com.norlano.khotab.jomo3a.extra.ERROR_MESSAGE");
                    
                    if (errorMessage != null)
                    	setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.norlano.khotab.jomo3a.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.norlano.khotab.jomo3a.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * activity's playlist, a failed load falls back to expansion, and expansion errors hide the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            	// Worked out before the playlist field is replaced, so isSame compares the service
            	// against the old playlist. It is true when the service has no playlist or was
            	// holding the one being replaced.
            	boolean updateService =
            			(audioService != null) &&
            			((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
            	
            	// The modes come from preferences before the swap, so the user's saved choices
            	// override whatever modes the loaded file carried.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
                // The manager hands over its result through this static, not through the intent.
                Playlist playlist = Audio71344_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio71344.this.playlist = playlist;
                    
                    Audio71344.this.playlist.repeatMode = repeatMode;
                    Audio71344.this.playlist.shuffleMode = shuffleMode;
                    
                    // Keeps the service on its current track by moving the new playlist's index to
                    // the matching item, as done in applyPlaylistToService.
                    applyPlaylistToService(Audio71344.this.playlist);
                    
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the playlist back with the modes just applied, and publishes it again
                    // as the manager's current playlist.
                    savePlaylist();
                    
                    // Sets the service's playlist to the new object again and clears the resume
                    // position, because applyPlaylistToService can return without handing it over.
                    if (updateService)
                    {
                    	audioService.setPlaylist(Audio71344.this.playlist);
                    	audioService.resumePosition = 0;
                    }
                    
                    updateSeekBar();
                    
                    // A playlist arriving while the service is paused on it starts the paused-time
                    // blink.
                    if (audioService != null)
                    {
                        if (isServicePlayingPlaylist())
                        {
	                        if (audioService.getState() == AudioService.State.Paused)
	                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that did not produce a playlist is followed by an expansion from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            	// Same steps as PLAYLIST_LOADED except savePlaylist. expandPlaylist already asks
            	// the manager to save after expanding.
            	boolean updateService =
            			(audioService != null) &&
            			((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));

            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
                Playlist playlist = Audio71344_PlaylistManager.getCurrentPlaylist();
                
                if (playlist != null)
                {
                    Audio71344.this.playlist = playlist;

                    Audio71344.this.playlist.repeatMode = repeatMode;
                    Audio71344.this.playlist.shuffleMode = shuffleMode;
                    
                    applyPlaylistToService(Audio71344.this.playlist);

                    refreshAdapter();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                    	audioService.setPlaylist(Audio71344.this.playlist);
                    	audioService.resumePosition = 0;
                    }
                }
                
                // Runs whether or not a playlist was delivered, so the refresh progress ends with
                // every expansion result.
                hideRefreshItem();
            }
            else if ("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is a PlaylistStatus constant name; valueOf throws for any other name.
                // Only ERROR_EXPANDING acts, by ending the refresh progress.
                String status =
                    intent.getStringExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.STATUS");
                
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
						default:
							break;
                    }
                }
            }
        }
    }

	// AudioServiceConnection is used to handle the connection between the
    // AudioService and this activity.
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the seek bar, and then reconciles
        // playlists. An empty service gets the activity's playlist, and a service already on the
        // same playlist makes the activity adopt the service's object so both share the index and
        // shuffle order.
        @Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder must be a ServiceBinder, and audioService is dereferenced below without a
            // check, so serviceRef must yield the service.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            
            if (audioService.getState() == AudioService.State.Paused)
                startBlinking();
            
            // The playlist does not exist yet when expansion is still running; the manager
            // broadcast then does the handover in PlaylistManagerReceiver.
            if ((playlist != null) && (audioService != null))
            {
    			Playlist servicePlaylist = audioService.getPlaylist();
    				
    			if (servicePlaylist == null || servicePlaylist.size() == 0)
    			{
					audioService.setPlaylist(playlist);
	               	audioService.resumePosition = 0;
                   	audioService.setAutoResume(false);
    			}
    			else if (playlist.isSame(servicePlaylist))
    			{
    				// The adapter is pointed at the service's object too, so list rows show the
    				// index the service moves.
    				playlist = servicePlaylist;
	               	audioService.resumePosition = 0;
                   	audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        
                    if (adapter != null)
                       	adapter.setPlaylist(servicePlaylist);
    			}
    			
                // A fresh start plays the first track as soon as both the playlist and the service
                // exist, under the same rule as refreshAdapter: only when the service is stopped,
                // or paused on a different playlist. Whichever runs first clears freshStart.
                if (freshStart)
                {
                	// servicePlaylist is the value read before the first branch may have replaced
                	// it. If the service had no playlist, isSame decides the paused case on that
                	// earlier value.
                	if (audioService.isStopped() ||
                	    (audioService.isPaused() && !playlist.isSame(servicePlaylist)))
                		playTrackAt(0);
                	freshStart = false;
                }
            }
            
            // Indicators come from preferences rather than from the service, so they show the
            // saved choice even when the service holds another playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
		public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, makes sure the cache service holds this activity's cache file. It loads the
     * file when none is loaded, and saves a different loaded file first when another file is
     * loaded.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            if ("Audio71344_cache.dat".length() > 0)
            {
                // If no cache file is loaded yet, load the requested one;
                // if a different file is loaded, save it first and load the
                // requested one afterwards.

                if ((cacheService.loadedFileName == null) || (cacheService.loadedFileName.length() == 0))
                {
                	cacheService.startLoad("Audio71344_cache.dat");
                }
                else if (!"Audio71344_cache.dat".equals(cacheService.loadedFileName))
                {
                    cacheService.pendingFileName = "Audio71344_cache.dat";
                    cacheService.startSave(cacheService.loadedFileName);
                }
                else
                {
                	// The requested file is already loaded, so any pending name is cleared and no
                	// later load takes place.
                	cacheService.pendingFileName = "";
                }
            }
        }

        @Override
		public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService itself is left as it was; only the bound flag and the listener are
            // reset.
            cacheBound = false;
            cacheStateListener = null;
        }
    };

    /**
     * Polls the service's position once per second while it plays. The runnable posts itself again
     * on the seek bar, so the chain stops on its own when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public final void run()
		{
			int position;
			
			if (audioService != null)
			{
				if (seekBar != null)
				{
					position = audioService.getPosition();
					
					// -1 means the position is unknown. The bar then gets -1, which ProgressBar
					// clamps to its minimum, and the time reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

	                // Repost only while playing; updateSeekBar starts a new chain when playback
	                // resumes.
	                if (audioService.isPlaying())
	                	seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
    };
    
    // --Classes and interfaces----------------------------------------------------------

    // Brings the cache state of the playlist items up to date in the background.
    final class CacheStatusTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * doInBackground dereferences this without a check, so it must be set before execute.
         */
        Audio71344 activity;
        
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Walks the playlist off the UI thread and returns a Boolean that is true when any cache
		 * flag or status changed. It checks isCancelled before each item so a cancel in onStop
		 * ends the walk early.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
            AudioItem currentItem;
            AudioItem item;
            boolean cacheAudio;
            boolean updateNeeded = false;
            
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                AudioCacheService acs = activity.cacheService;
                
                boolean mounted = false;

                // A read-only mount counts as mounted because only file existence is checked.
                String externalStorageState = Environment.getExternalStorageState();

                if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
                    mounted = true;

                // Queued items are handed to the downloader only when auto-caching is on.
                cacheAudio = CacheSettings.isAutoCacheEnabled();

                // With a service, the walk also corrects playing, streaming and paused statuses.
                // Without one it only checks that downloaded files still exist.
                if (activity.audioService != null)
                {
                   	// When the service is on another playlist, every item is compared against an
                   	// empty item, so none counts as selected.
                   	boolean playingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());

                   	if (playingPlaylist)
                   		currentItem = activity.audioService.getCurrentItem();
                   	else
                   		currentItem = AudioItem.empty();
                    	
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                                
                            // Whether this item is the one the service is currently on.
                                
                            boolean cacheSelected = 
                              	(currentItem != null) &&
                               	(item.uri != null) &&
                               	(currentItem.uri != null) &&
                               	AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

                            // Only items the cache knows about get the file check and the status
                            // correction.
                            if (acs.hasItem(uri))
                            {
                                CacheItem cacheItem;
                                CacheItem.Status status;

                                cacheItem = acs.getItem(uri);

                                // A downloaded item whose file is missing, or whose storage is not
                                // mounted, has its downloaded flag cleared, because haveFile stays
                                // false in both cases.
                                if (cacheItem.downloaded)
                                {
                                    boolean haveFile = false;
                                        
                                    if ((mounted) &&
                                        (acs != null) &&
                                        (uri != null) &&
                                        (uri.length() > 0))
                                    {
                                        File file = new File(acs.getItemPath(uri));
                                            
                                        if (file.exists())
                                            haveFile = true;
                                    }
                                        
                                    if (!haveFile)
                                    {
                                        acs.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                }

                                status = cacheItem.status;

                                // Queued items are handed to the downloader when
                                // caching is enabled and the item can be cached.

                                if (cacheAudio && (status == CacheItem.Status.QUEUED))
                                {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                        acs.downloadItem(item.uri, false, false);
                                }
                                else if ((status == CacheItem.Status.PLAYING) ||
                                         (status == CacheItem.Status.STREAMING))
                                {
                                   	if (!playingPlaylist ||
                                   		!cacheSelected)
                                   	{
	                                    // Marked as playing but not the current item:
	                                    // mark it as stopped.

	                                    acs.setItemStatus(uri, CacheItem.Status.STOPPED);
	                                    updateNeeded = true;
                                   	}
                                }
                            }
                                
                            // Now, if it's playing, update the playing/paused/streaming status

                            if (playingPlaylist &&
                               	cacheSelected)
                            {
	                            // This runs whether or not the cache knew the item. Other player
	                            // states, such as stopped, leave the status unchanged.
	                            if (activity.audioService.isPlaying())
	                            {
	                                if (activity.audioService.isStreaming())
	                                {
	                                    // Streaming
	                                    acs.setItemStatus(uri, CacheItem.Status.STREAMING);
	                                    updateNeeded = true;
	                                }
	                                else
	                                {
	                                    // Playing from cache
	                                    acs.setItemStatus(uri, CacheItem.Status.PLAYING);
	                                    updateNeeded = true;
	                                }
	                            }
	                            else if (activity.audioService.isPaused())
	                            {
	                                acs.setItemStatus(uri, CacheItem.Status.PAUSED);
	                                updateNeeded = true;
	                            }
                            }
                                
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (acs.hasItem(uri))
                            {
                                CacheItem cacheItem = acs.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean haveFile = false;
                                        
                                    if ((mounted) &&
                                        (acs != null) &&
                                        (uri != null) &&
                                        (uri.length() > 0))
                                    {
                                        File file = new File(acs.getItemPath(uri));
                                            
                                        if (file.exists())
                                            haveFile = true;
                                    }
                                        
                                    if (!haveFile)
                                    {
                                        acs.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
			
			// Autoboxed to Boolean, which onPostExecute unboxes.
			return updateNeeded;
		}
		
		/**
		 * Rebinds the list only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean update = (Boolean) result;
			
			if (!isCancelled() &&
				update &&
				(activity.recyclerView != null))
			{
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                
                if (adapter != null)
                	adapter.notifyDataSetChanged();
			}
        }
    }

    // --Private methods-----------------------------------------------------------------
    
    private String buildTrackLabel(AudioItem item)
	{
		// The label is the title, then album, artist and year in brackets, skipping empty parts,
		// then the URI when it is shareable. For example title T, album A, no artist, year Y gives
		// "T (A, Y)". With no title the URI alone is used. The result is passed to the
		// listening_to format string.
		String trackLabel = "";
		
		if (item != null)
		{
            String title = item.title;
            
			if ((title != null) &&
					(title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Commas go only between present parts: with only an artist and a year the
				// brackets read "(artist, year)".
				if (hasAlbum || hasArtist || hasYear)
				{
					trackLabel = title + " (";

					if (hasAlbum)
					{
						trackLabel += album;

						if (hasArtist)
							trackLabel += ", " + artist;

						if (hasYear)
							trackLabel += ", " + year;
					}
					else if (hasArtist)
					{
						trackLabel += artist;

						if (hasYear)
							trackLabel += ", " + year;
					}
					else if (hasYear)
					{
						trackLabel += year;
					}

					trackLabel += ")";
				}
				else
					trackLabel = title;
				
				// A space separates the label from the URI; the label has at least the title here.
				if (item.hasShareableUri())
				{
					if (trackLabel.length() > 0)
						trackLabel += " ";
					
					trackLabel += item.uri;
				}
			}
			else
			{
                // In the title-less branch the URI is used without the shareable check.
                if (item.uri != null &&
                        item.uri.length() > 0)
                    trackLabel = item.uri;
			}
		}
		
		// The label is wrapped even when empty, so callers get the format string's own text in
		// that case.
		trackLabel = getString(R.string.listening_to, trackLabel);
		
		return trackLabel;
	}
    
    /**
     * id selects the sound type (1 ringtone, 2 notification, 3 alarm) and position is the
     * track's place in the playlist. Both are stored first so onRequestPermissionsResult can
     * finish the request.
     */
    private void requestStoragePermission(int id, int position)
    {
        // Stored before any dialog opens, because the grant arrives later in
        // onRequestPermissionsResult and only these fields carry the position there.
        pendingPermissionRequest = id;
        pendingPermissionPosition = position;
        
        // With storage permission already held, the sound is set at once and the pending fields
        // are cleared below.
        if (ContextCompat.checkSelfPermission(
        		this,
        		Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        		PackageManager.PERMISSION_GRANTED)
        {
        	// When the system says a rationale should be shown, a confirm dialog comes first, and
        	// the permission request is made only if OK is pressed.
        	if (ActivityCompat.shouldShowRequestPermissionRationale(
        			this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
        		DialogInterface.OnClickListener dialogClickListener =
        				new DialogInterface.OnClickListener()
		        		{
		        			@Override
		        			public final void onClick(DialogInterface dialog, int which)
		        			{
		        		        switch (which)
		        		        {
		        		        case DialogInterface.BUTTON_POSITIVE:
		        		            // The pending id doubles as the request code, so
		        		            // onRequestPermissionsResult can tell the sound types apart by
		        		            // cases 1 to 3.
		        		            ActivityCompat.requestPermissions(
		        		            		Audio71344.this,
		        		                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		        		                    pendingPermissionRequest);
		        		            break;
		        		        // Any button other than OK or Cancel also abandons the request.
		        		        default:
			        				pendingPermissionRequest = -1;
			        		        pendingPermissionPosition = -1;
		        		        	break;
		        		        case DialogInterface.BUTTON_NEGATIVE:
			        				pendingPermissionRequest = -1;
			        		        pendingPermissionPosition = -1;
		        		            break;
		        		        }
		        			}
		        		};
		        			
        		// Dismissing the dialog without a button, for example with Back, abandons the
        		// request.
        		DialogInterface.OnCancelListener cancelListener =
        				new DialogInterface.OnCancelListener()
        				{
		        			@Override
		        			public final void onCancel(DialogInterface dialog)
		        			{
		        				pendingPermissionRequest = -1;
		        		        pendingPermissionPosition = -1;
		        			}
        				};
        				
        		showConfirmDialog(
        			getString(R.string.file_save_permission_request),
        			dialogClickListener,
        			cancelListener
        		);
            }
            else
	            ActivityCompat.requestPermissions(
        			this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    id);
        }
        else
        {
            // Ids other than 1, 2 and 3 match no case and set nothing.
            switch (id)
            {
            case 1:
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Cleared only on this immediate path; the asynchronous paths clear them in their own
            // callbacks.
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the playlist file, passing maxAge in milliseconds
     * as the limit on a saved copy's age. The receiver registered in onStart handles the manager's
     * loaded and not-loaded broadcasts.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent startIntent = new Intent(
            "com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.action.LOAD",
            null,
            this,
            Audio71344_PlaylistManager.class
        );
        startIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILENAME",
            "Audio71344_playlist.json");
        // 0 is passed while track info is open, and a day otherwise; see onCreate and onRestart.
        startIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * Fills the track info strings for dialog 2 from the item and, for streams, from the
     * statistics the fetch returned.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats)
    {
        // Platform line separator, used between the title, the song and each statistic line.
        String separator = System.getProperty("line.separator");

        // With valid stream statistics, the title is followed by the current
        // song and the statistics are listed separately.

        if ((stats != null) && (stats != StreamStats.empty()))
        {
            // stats is compared with StreamStats.empty() by reference, so only real statistics
            // reach here. With title "Station" and song "Tune" the title becomes "Station", two
            // separators, then "Tune".
            String statsData = stats.getSongTitle();
            
            if (statsData.length() > 0)
                trackInfoTitle = item.title + separator + separator + statsData;
            else
                trackInfoTitle = item.title;

            // Five lines: online or offline (nonzero streamStatus means online), current and
            // unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = 
            	(stats.streamStatus != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + separator +
                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared on every call, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows dialog 2 for an item once its info is known. It can be reached from a fetch task's
     * callback, so the dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        // Cleared first so a later onPrepareDialog(3), such as one after recreation, does not
        // start the fetch again.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removes the progress dialog before showing the info dialog, and the scroll
                    // offset restarts at the top for the new item.
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Sets the shuffle button's look for a mode. Sequential and any other mode show the shuffle
     * icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        
        if (imageButton != null)
        {
	        switch (shuffleMode)
	        {
	        case SEQUENTIAL:
	            Drawable shuffleOnDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
	            imageButton.setImageDrawable(shuffleOnDrawable);
	        	imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	            break;
	        // Shuffle only changes the tint, keeping the drawable the button already has.
	        case SHUFFLE:
	        	imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	        	break;
	        default:
	            Drawable shuffleOffDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
	            imageButton.setImageDrawable(shuffleOffDrawable);
	        	imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	        	break;
	        }
        }
    }
    
    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, stores it under
     * PLAYLIST_MODE, and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToastMessage)
    {
    	// Turning shuffle on makes a new order for the activity's playlist; turning it off only
    	// changes the mode field.
    	if (playlist != null)
    	{
    		playlist.shuffleMode = shuffleMode;
    		
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
    	}
    	
    	// The service's playlist can be a different object, or the same object adopted in
    	// onServiceConnected; in both cases it gets the mode.
    	Playlist servicePlaylist =
    			(audioService != null) ? audioService.getPlaylist() : null;
    	
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.shuffleMode = shuffleMode;
    		
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			// The service reuses the activity's order so both walk the tracks in the same
    			// sequence. For example, 10 items with an order of size 10 are copied, but a
    			// service playlist of 8 items is reshuffled by itself.
    			boolean synced = false;
    			
    			if (playlist != null)
    			{
    				if (playlist.shuffleOrder != null)
    				{
    					// Reuse the current playlist's shuffle order when the
    					// service playlist has no items or the same number.
    					
    					if (
    						(servicePlaylist.items == null) ||
    						(servicePlaylist.items.size() == 0) ||
    						(playlist.shuffleOrder.size() == servicePlaylist.items.size())
    					)
    					{
    						// A new ArrayList copies the order, so later changes to one list do
    						// not change the other.
    						servicePlaylist.shuffleOrder =
    							new ArrayList<>(playlist.shuffleOrder);
    						
    						synced = true;
    					}
    				}
    			}
    			
    			if (!synced)
    				servicePlaylist.shuffle();
    		}
    	}
    	
    	updateShuffleIndicator(shuffleMode);

        // getShuffleMode reads this same file and key, so the change lasts across launches.
        SharedPreferences preferences = getSharedPreferences(
                "com.norlano.khotab.jomo3a.AudioActivity",
                Context.MODE_PRIVATE
        );

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
    	
    	// The options menu passes null here, so only the shuffle button shows a toast.
    	if ((showToastMessage != null) &&
    		(showToastMessage.length() > 0))
    		showToast(showToastMessage);
    }
    
    /**
     * Sets the repeat button's icon and tint for a mode: repeat-one for ONE_TRACK, the plain
     * repeat icon otherwise, active tint for ONE_TRACK and ALL_TRACKS, and inactive tint for OFF
     * and any other mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        
        if (imageView != null)
        {
	        switch (repeatMode)
	        {
	        case OFF:
	        	Drawable repeatOffDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
	        	imageView.setImageDrawable(repeatOffDrawable);
	        	imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	            break;
	        case ONE_TRACK:
	        	Drawable repeatOneDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
	        	imageView.setImageDrawable(repeatOneDrawable);
	        	imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	        	break;
	        case ALL_TRACKS:
                Drawable repeatAllDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
	        	imageView.setImageDrawable(repeatAllDrawable);
	        	imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	        	imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	        	break;
	        default:
	        	Drawable repeatOffDefDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
	        	imageView.setImageDrawable(repeatOffDefDrawable);
	        	imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	            break;
	        }
        }
    }
    
    /**
     * Applies a repeat mode to the service and the activity's playlist, updates the indicator, and
     * stores the mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToastMessage)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
    	
    	if (playlist != null)
    		playlist.repeatMode = repeatMode;
    	
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.norlano.khotab.jomo3a.AudioActivity",
                Context.MODE_PRIVATE
        );

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    	
    	if ((showToastMessage != null) &&
    		(showToastMessage.length() > 0))
    		showToast(showToastMessage);
    }
    
    /**
     * Shows a message with OK and Cancel, passing Back or outside-tap dismissal to cancelListener.
     */
    private void showConfirmDialog(
    	String message,
    	DialogInterface.OnClickListener clickListener,
    	DialogInterface.OnCancelListener cancelListener
    )
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        
        // Cancel button shares the click listener.
        // The same listener handles both buttons, so callers' listeners must switch on the which
        // argument.
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        // The cancel listener covers dismissal without a button press, which the click listener
        // never sees.
        builder.setOnCancelListener(cancelListener).create().show();
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
    	// Show the pause button only while the service is playing
    	// this activity's playlist.

    	playing = playing && isServicePlayingPlaylist();
    	
        // The buttons are looked up on first use. With both found, exactly one is visible.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the URI differs from lastBadHtml, and false for a null URI. For example, with
     * lastBadHtml null any non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri)
    {
        boolean isNew = false;

        if (uri != null)
            isNew = !uri.equals(lastBadHtml);
        
        return isNew;
    }
    
    /**
     * Needed before setting sounds when the app cannot write system settings. After confirmation
     * it opens the system page for this package, and onActivityResult with code 50 continues to
     * requestStoragePermission with the stored id and position.
     */
    private void requestWriteSettingsPermission(int id, int position)
    {
        pendingPermissionRequest = id;
        pendingPermissionPosition = position;

        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
		        				// The data URI names this app's package so the settings screen
		        				// opens on its own entry.
		        				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        				intent.setData(Uri.parse("package:com.norlano.khotab.jomo3a"));
		        				startActivityForResult(intent, 50); // permission request handled in onActivityResult
                            break;
                            // Any button other than OK drops the pending request.
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            break;
                        }
                    }
                };
            			
    	DialogInterface.OnCancelListener cancelListener =
    		new DialogInterface.OnCancelListener()
			{
    			@Override
    			public final void onCancel(DialogInterface dialog)
    			{
    				pendingPermissionRequest = -1;
    		        pendingPermissionPosition = -1;
    			}
			};
			
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			dialogClickListener,
			cancelListener
		);
    }
    
    /**
     * Reuses one Toast, created on first use, changing its text each time. Null or empty messages
     * are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) &&
            (message.length() > 0))
        {
        	if (toast == null)
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        	if (toast != null)
        	{
	            toast.setText(message);
	            toast.show();
        	}
        }
    }

    /**
     * Labels used for analytics by the base activity.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71344_activity_title);
    }

    /**
     * Starts SetRingtoneService for the item at audioIndex after these checks in order: storage
     * mounted for writing, a playlist present, a valid index, not a live stream, and for ringtones
     * a phone radio. Each failed check shows its own long toast instead.
     */
    private void setRingtoneOrSound(int audioIndex, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED passes here; a read-only mount is refused.
        if (!(Environment.MEDIA_MOUNTED.equals(externalStorageState)))
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
        else if (playlist != null)
        {
            AudioItem item = null;

            // An invalid index leaves item null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(audioIndex))
        		item = playlist.getItem(audioIndex);
            
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream,
                                  getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG
                    ).show();
                }
                else
                {
                    // Notification and alarm sounds are allowed on devices without a phone radio;
                    // only ringtones need one.
                    if ((!(hasCellularPhone()))&&
                        (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else
	                {
		                // The item, the playlist folder and the sound type are all passed as
		                // extras; the service does the file work.
		                Intent intent = new Intent(this, SetRingtoneService.class);
		
		                intent.putExtra("com.norlano.khotab.jomo3a.SetRingtoneService.AUDIO_ITEM", item);
		                intent.putExtra("com.norlano.khotab.jomo3a.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		                intent.putExtra("com.norlano.khotab.jomo3a.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		
		                startService(intent);
	                }
                }
            }
            else
            {
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else
	    {
	        Toast.makeText(
	            this,
	            R.string.error_no_playlist,
	            Toast.LENGTH_LONG
	        ).show();
	    }
    }

    /**
     * Looks the view up on first use; nothing happens if the layout has no such view.
     */
    private void setTotalTimeText(String total)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(total);
    }
    
    /**
     * Starts playback at index through the service, giving it this playlist. The item is read from
     * the adapter's playlist, and nothing plays when that item is missing or no service is
     * connected. recyclerView must already exist.
     */
    private void playTrackAt(int index)
    {
        PlaylistAdapter adapter;
        AudioItem audioItem = null;
        
        // The index is set even when no item is found below, so the list's current marker can move
        // without playback starting.
        if (playlist != null)
        	playlist.setCurrentIndex(index);
        
        adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null) && (adapter.playlist != null))
        	audioItem = adapter.playlist.getItem(index);
        
        if (audioItem != null)
        {
        	if (audioService != null)
        	{
            	// The service takes the whole playlist, starts at zero, and has auto-resume off,
            	// so an older paused position is not resumed.
            	audioService.setPlaylist(playlist);
            	audioService.resumePosition = 0;
            	audioService.setAutoResume(false);
            	
                Intent startService = new Intent(
                        audioService.getActionStart(),
                        null,
                        this,
                        audioService.getClass()
                );
                
                startService.putExtra("com.norlano.khotab.jomo3a.extra.TRACK_INDEX", index);
                startService(startService);
                
            	// Cleared so the next updateSeekBar, which fills the title only when this view is
            	// null, takes the new now-playing text.
            	trackTitleView = null;
                
                // If the service was never bound, bind with the same intent; onServiceConnected
                // then updates the seek bar. Otherwise the seek bar is updated now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                	updateSeekBar();
        	}
        }
    }

	/**
	 * Hands a new playlist to the service while keeping the service on its current track. The
	 * parameter shadows the field; the field is compared with the service's playlist to decide
	 * whether anything differs.
	 */
	private void applyPlaylistToService(Playlist playlist)
	{
		if ((audioService != null) && (playlist != null))
        {
			// With no playlist in the service, the new one is handed over directly below.
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				boolean samePlaylist;
				
				// Marks the start of a comparison run in Playlist before the field-by-field
				// compare.
				Playlist.beginComparison();
				
				Playlist current = this.playlist;
				
				// Same object, or equal title, identifier, description, folder, modes, type,
				// owner, items and shuffle order, counts as no change.
				if (current == servicePlaylist)
					samePlaylist = true;
				else if (current != null)
					samePlaylist =
						ObjectUtils.areEqual(servicePlaylist.title, current.title) &&
						ObjectUtils.areEqual(servicePlaylist.identifier, current.identifier) &&
						ObjectUtils.areEqual(servicePlaylist.description, current.description) &&
						ObjectUtils.areEqual(servicePlaylist.folder, current.folder) &&
						ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) &&
						ObjectUtils.areEqual(servicePlaylist.type, current.type) &&
						ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) &&
						ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName) &&
						ObjectUtils.areEqual(servicePlaylist.items, current.items) &&
						ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
				else
					samePlaylist = false;
				
				// When something differs, the new playlist must still be the same playlist
				// (isSame) as the service's; otherwise this returns without handing anything over.
				if (!samePlaylist)
				{
					// This early return also skips copying the player state and clearing the
					// resume position.
					if (!servicePlaylist.isSame(playlist))
						return;
					
					int currentItemIndex = servicePlaylist.getCurrentIndex();
					
					// The service's index is reused directly when it points at the service's
					// current item. Otherwise the item is searched for in the new list, first by
					// equals and then by a case-insensitive URI match. For example, an item at
					// index 2 that is now at index 4 gives 4.
					if ((currentItemIndex == -1) ||
						!AudioItem.isSame(servicePlaylist.getItem(currentItemIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						currentItemIndex = -1;
						
						if (currentItem != null)
						{
							// Find the service's current item in the new playlist,
							// first by item, then by URI.
							
							if (playlist.items != null)
							{
								int size = playlist.items.size();
								
								for (int i = 0; i < size; ++i)
								{
									if (currentItem.equals(playlist.items.get(i)))
									{
										currentItemIndex = i;
										break;
									}
								}
							}
							
							if (currentItemIndex == -1)
							{
								String uri = currentItem.uri;
								
								if ((playlist.items != null) && (uri != null))
								{
									int size = playlist.items.size();
									
									for (int i = 0; i < size; ++i)
									{
										if (uri.equalsIgnoreCase(playlist.items.get(i).uri))
										{
											currentItemIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					
					// No match leaves -1, which fails isValidIndex, so the new playlist's index is
					// left unchanged.
					if (playlist.isValidIndex(currentItemIndex))
						playlist.setCurrentIndex(currentItemIndex);
				}
				
				// Copies the service's state so savePlaybackState records it.
				playlist.playerState = audioService.getState();
			}

            // Reached when the service had no playlist, or when the playlists matched or were
            // reconciled above.
            audioService.setPlaylist(playlist);
        	audioService.resumePosition = 0;
		}
	}
	
    /**
     * Looks the view up on first use; stopBlinking and the blink runnable act only once this has
     * found it.
     */
    private void setCurrentTimeText(String current)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(current);
    }

    /**
     * Names a sound type for the error toasts; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
        	name = getString(R.string.ringtone);
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	name = getString(R.string.notification_sound);
        	break;
        case RingtoneManager.TYPE_ALARM:
        	name = getString(R.string.alarm_sound);
        	break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return name;
    }

    /**
     * statusText is recorded even when the view is missing, so it can be saved and shown after
     * recreation.
     */
    private void setTrackTitleText(String title)
    {
    	statusText = title;
    	
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the manager to build the playlist from the track resource arrays. An empty playlist
     * built here with the identifier, modes and owning class is published first so expansion fills
     * it in place. The refresh progress shows until the manager's expanded or error broadcast.
     */
    private void expandPlaylist()
    {
        Intent startIntent = new Intent(
            "com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio71344_PlaylistManager.class
        );

        // Modes come from preferences, so the expanded playlist starts with the user's saved
        // choices.
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.identifier = "Audio71344/playlist_496381_437239_71344";
        expanderBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expanderBuilder.shuffleMode = this.getShuffleMode();
        expanderBuilder.repeatMode = this.getRepeatMode();

        expanderBuilder.className = getClass().getName();

        // Set the current playlist so that expansion happens in-place.

        Audio71344_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        
        // Pass resources for playlist generation.

        startIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILES_RES_ID",
        	R.array.Audio71344_track_files);
        startIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.TITLES_RES_ID",
        	R.array.Audio71344_track_titles);
        startIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        	R.array.Audio71344_track_descriptions);
        startIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        	R.array.Audio71344_track_types);

        startIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILENAME",
            "Audio71344_playlist.json");
        // The manager saves to the same file that startPlaylistLoad reads, so later starts can
        // load instead of expanding again.
        startIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);

        // If the menu is not built yet, showRefreshItem defers the progress through
        // startProgressWhenReady.
        showRefreshItem();
    }

    /**
     * Puts the playlist into the list, creating the adapter the first time with this activity as
     * context, item listener and context menu listener. It then scrolls to the saved first visible
     * row and runs the fresh-start autoplay check.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapterObject = recyclerView.getAdapter();

            // Later calls only swap the adapter's playlist, keeping the adapter instance.
            if (adapterObject == null)
                recyclerView.setAdapter(new PlaylistAdapter(Audio71344.this, Audio71344.this, Audio71344.this, playlist));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) adapterObject;

                if (adapter != null)
                	adapter.setPlaylist(playlist);
            }

            // listIndex is written by savePlaybackState into the same activity-private
            // preferences.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                int firstItem = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                	layoutManager.scrollToPosition(firstItem);
            }
            
            // Same rule as in onServiceConnected: on a fresh start, track 0 plays only if the
            // service is stopped, or paused on another playlist. freshStart is cleared even when
            // no playback starts.
            if (freshStart && (playlist != null) && (audioService != null))
            {
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		boolean playlistMatches = playlist.isSame(servicePlaylist);
	    		if (audioService.isStopped() ||
		    	    (audioService.isPaused() &&
	    		    	 !playlistMatches))
	    		{
	    			playTrackAt(0);
	    		}
            	
            	freshStart = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.norlano.khotab.jomo3a.AudioActivity",
                Context.MODE_PRIVATE
        );

        // valueOf throws IllegalArgumentException if the stored text is not a constant name.
        if (preferences != null)
        	repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE",
        		Playlist.RepeatMode.OFF.name()));

        // With preferences present the value is never null here, so this fallback runs only when
        // getSharedPreferences returns null.
        if (repeatMode == null)
        {
        	if (playlist != null)
        		repeatMode = playlist.repeatMode;
        	else if (audioService != null)
        		repeatMode = audioService.getRepeatMode();
        	else
        		repeatMode = Playlist.RepeatMode.OFF;
        }
        
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL; the fallback
     * runs only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.norlano.khotab.jomo3a.AudioActivity",
                Context.MODE_PRIVATE
        );

        if (preferences != null)
        	shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
        	if (playlist != null)
        		shuffleMode = playlist.shuffleMode;
        	else if (audioService != null)
        		shuffleMode = audioService.getShuffleMode();
        	else
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current track to the
     * activity-private preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        int firstItem = -1;

        if (layoutManager != null)
        {
        	// Save the first completely visible item so the list can
            // return to the same position when recreated.

            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty, so row 0 is
            // stored instead.
            if (firstItem == -1)
                firstItem = 0;
            
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);
        			
                    if (playlist != null)
                    {
        				// name() needs playerState to be set; applyPlaylistToService copies it
        				// from the service.
        				editor.putString("playerState", playlist.playerState.name());
        				editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
        			editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether playing, paused or stopped; most
     * controls and broadcasts use it as their gate.
     */
    private boolean isServicePlayingPlaylist()
    {
		return
			((audioService != null) &&
	    	 (playlist != null) &&
	    	 playlist.isSame(audioService.getPlaylist()));
    }

	/**
	 * On versions before M the write-settings permission is not checked at run time, so this
	 * returns true there.
	 */
	private boolean canWriteSettings()
    {
    	boolean canWrite;
    	
    	// In M and above, use new method to determine if permission is granted
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
  		  canWrite = Settings.System.canWrite(this);
    	else
    		canWrite = true; // otherwise the permission should have been granted by 'install'
    	
    	return canWrite;
    }

	/**
	 * Defaults to true when no TelephonyManager is available, so ringtones are not blocked on that
	 * ground.
	 */
	private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasCellularPhone = true;
        
        if (telephonyManager != null)
        	hasCellularPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 
        
        return hasCellularPhone;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        	startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it cancels the pending blink
     * and leaves the time visible.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag prevents a second post while one is pending.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Shows zero progress and 0:00; the maximum and total time are left as they were.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }
    
    /**
     * Syncs the seek bar with the service. The bar is enabled only while the service holds this
     * playlist, takes the track's duration as maximum, the current position and both time labels,
     * and starts the per-second poller while playing. It also installs the drag listener and
     * updates the play and pause buttons.
     */
    private void updateSeekBar()
    {
    	int position;
    	int duration;
    	
        // The view is looked up on every call, unlike the other lazily found views.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
        	// A service on another playlist disables the bar, so dragging cannot seek someone
        	// else's track.
        	if ((audioService != null) &&
        		isServicePlayingPlaylist()
        	   )
        	{
        		seekBar.setEnabled(true);
        		
        		if (audioService.hasTrack())
        		{
                    // The maximum is set before the progress so the position is not clamped to an
                    // older, shorter range.
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    
                    // The title is filled only when the title view has not been found yet, as
                    // after playTrackAt or onStop cleared it.
                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    
                    position = audioService.getPosition();
                    
    				if (position != -1)
    				{
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
    				}
    				else
    				{
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
    				}

                    duration = audioService.getDuration();
                    
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    
                    // Starts one poller chain, which reposts itself while playing.
                    if (audioService.isPlaying())
                	    seekBar.postDelayed(progressUpdater, 1000);
        		}
        		else
        			seekBar.setProgress(0);
                
    	        // A new listener replaces the old one on each call.
    	        seekBar.setOnSeekBarChangeListener(
    	        	new SeekBar.OnSeekBarChangeListener()
    	        	{
                        @Override
						public final void onProgressChanged(
                        	SeekBar seekBar,
                        	int progress,
                        	boolean fromUser
                        )
                        {
                            if (fromUser)
                            {
                            	if (audioService != null)
                            	{
                            		// Checked again at drag time because the service may have
                            		// switched playlists since the listener was set; the time
                            		// label follows the drag either way.
                            		if (isServicePlayingPlaylist())
                            			audioService.seekTo(progress);
                            			
	                                setCurrentTimeText(TimeFormatter.format(progress));
                            	}
                            }
                        }

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						
						@Override
						public final void onStopTrackingTouch(SeekBar seekBar)
						{
						}
	    	        }
    	        );
        		
                updatePlayPauseButtons(audioService.isPlaying());
        	}
        	else
        		seekBar.setEnabled(false);
        }
    }
    
	/**
	 * Publishes the activity's playlist as the manager's current playlist, then asks the manager
	 * to save it to the playlist file.
	 */
	private void savePlaylist()
	{
        Intent startIntent = new Intent(
            "com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.action.SAVE",
            null,
            this,
            Audio71344_PlaylistManager.class
        );
        
        startIntent.putExtra("com.norlano.khotab.jomo3a.PlaylistManager.extra.FILENAME", "Audio71344_playlist.json");
        
        // The manager reads the playlist from this static, so it is set before the service starts.
        Audio71344_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
	}

    // --Public methods------------------------------------------------------------------

    @Override
    public final void onPlaylistItemSelected(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0)
		{
	        playTrackAt(position);
		}
	}
    
	/**
	 * Builds a track's context menu. The group id carries the action and the item id carries the
	 * playlist position, which onContextItemSelected decodes. For example, sharing track 5 is
	 * group 4, item 5. Invalid positions get no menu items.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
        if ((playlist != null) &&
        	playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
    		
    		if (audioItem != null)
    		{
    			menu.setHeaderTitle(audioItem.title);
    	        // Track info is offered only when the item exists, and the header then shows its
    	        // title.
    	        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		}
    		else
	            menu.setHeaderTitle(R.string.audio_context_menu_title);

        	// Ringtone also needs a phone radio, matching the check in setRingtoneOrSound.
        	if (ringtoneAllowed && hasCellularPhone())
		        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        	if (notificationAllowed)
		        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        	if (alarmAllowed)
		        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        	if (shareAllowed)
		        menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
	protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * The same array is used in onCreate to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Uses the shared static checker with the material style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(
        	this,
        	"material"
        );
    }
    
    @Override
    protected boolean isDetailActivity()
    {
    	return false;
    }
    
    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is pending, it
     * continues to the storage permission step; otherwise the pending request is dropped. Every
     * result is also passed to the base class.
     */
    @Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:
        {
        	if (canWriteSettings())
        	{
		        if ((pendingPermissionRequest != -1) &&
		            (pendingPermissionPosition != -1))
		            requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
        	}
        	else
        	{
		        pendingPermissionRequest = -1;
		        pendingPermissionPosition = -1;
        	}
        	break;
        }
        }

    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop send intents to the service. Previous
     * and next go to the service when it holds this playlist and otherwise just move the
     * activity's own current index. Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public final void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            
            if (id == R.id.play)
            {
                // Play gives the service this playlist and starts at its current index, or 0
                // without a playlist. Nothing happens before the service connects.
                if (audioService != null)
                {
                	audioService.setPlaylist(playlist);
                	audioService.resumePosition = 0;
                	
                    Intent startService = new Intent(
                        audioService.getActionStart(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    
                    startService.putExtra(
                    	"com.norlano.khotab.jomo3a.extra.TRACK_INDEX",
                    	(playlist != null) ? playlist.getCurrentIndex() : 0
                    );
                    // The same player type value that onStart sends when binding.
                    startService.putExtra("com.norlano.khotab.jomo3a.extra.PLAYER_TYPE", 0);
                            
                    startService(startService);

                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseService = new Intent(
                        audioService.getActionPause(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    
                    startService(pauseService);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopService = new Intent(
                        audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    
                    startService(stopService);
                }
            }
            else if (id == R.id.prev)
            {
            	// With the service on this playlist, the service moves the track and its
            	// broadcasts update the screen.
            	if (isServicePlayingPlaylist())
            	{
            		Intent serviceIntent = new Intent(
            			audioService.getActionPrevious(),
            			null,
            			Audio71344.this,
            			audioService.getClass()
            		);
            		
            		startService(serviceIntent);
            	}
            	else if (playlist != null)
            	{
	                // Otherwise only the list's current marker moves and no playback starts.
	                playlist.previous();
	                
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
            	}
            	else
            	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
            	if (isServicePlayingPlaylist())
            	{
            		Intent serviceIntent = new Intent(
            			audioService.getActionNext(),
            			null,
            			Audio71344.this,
            			audioService.getClass()
            		);
            		
            		startService(serviceIntent);
            	}
            	else if (playlist != null)
                {
	                playlist.next(Playlist.AdvanceReason.MANUAL);
	                
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
                }
            	else
            	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
            	// Any mode other than sequential counts as on, so a press switches to sequential.
            	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	else
            		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
            	// Cycle: OFF goes to ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
            	// toast.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	
            	switch (repeatMode)
            	{
            	case OFF:
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            		break;
            	case ONE_TRACK:
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            		break;
            	case ALL_TRACKS:
            		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            		break;
            	}
            }
        }
    }

	/**
	 * Decodes a context menu choice: the item id is the playlist position and the group id selects
	 * the action. Position -1 and unknown groups go to the base class. Groups 1 to 3 go through
	 * the write-settings and storage permission steps before a sound is set.
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item)
	{
        boolean handled = false;
	    int position = item.getItemId();
	    int groupId;
	    	    
	    // Every group handled below counts as handled even when its own checks do nothing.
	    if (position != -1)
	    {
	        handled = true;
	        groupId = item.getGroupId();
	        
	        switch (groupId)
	        {
	        // Without the write-settings permission, that permission is asked for first;
	        // onActivityResult then continues to the storage step with the same id and position.
	        case 1: // Set ringtone
        		if (ringtoneAllowed)
	        	{
		        	if (canWriteSettings())
	                	requestStoragePermission(1, position);
		        	else
		        	    requestWriteSettingsPermission(1, position);
	        	}
	        	break;
	        case 2: // Set notification
        		if (notificationAllowed)
	        	{
		        	if (canWriteSettings())
	        		    requestStoragePermission(2, position);
		        	else
		        	    requestWriteSettingsPermission(2, position);
	        	}
	        	break;
	        case 3: // Set alarm
        		if (alarmAllowed)
	        	{
		        	if (canWriteSettings())
		        		requestStoragePermission(3, position);
		        	else
		        	    requestWriteSettingsPermission(3, position);
	        	}
	        	break;
	        case 4: // Share
        		if (shareAllowed)
        		{
					Intent sendIntent = null;
					
					if (playlist != null)
					{
		                AudioItem audioItem = playlist.getItem(position);
		                
		                if (audioItem != null)
		                {
                            // A label with no length falls back to the listening_to text built
                            // from this activity's title.
                            String shareText = buildTrackLabel(audioItem);

                            if (shareText.length() == 0)
                                shareText = getString(
                                    R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                            
	                    	sendIntent = new Intent();
	
	                    	sendIntent.setAction(Intent.ACTION_SEND);
	                    	sendIntent.setType("text/plain");
	                    	sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		                }
		                else
		            	    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
                    if (sendIntent != null)
                        startActivity(sendIntent);
        		}
	        	break;
	        // Only records the item and opens progress dialog 3; onPrepareDialog(3) starts the
	        // fetch.
	        case 6: // Track Info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    
                    if ((audioItem != null))
                    {
                       	pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
	        	break;
	        // Live streams and items that cannot be cached are skipped. The third downloadItem
	        // argument has the same value as the AUTOPLAY extra of the fallback intent: true here
	        // and false for group 12.
	        case 11: // Download and play
	            if (playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(position);
	                
	                if ((audioItem != null) &&
	                	audioItem.isCacheable() &&
	                	!audioItem.trackType.isLiveStream())
	                {
	                    // The bound cache service is called directly; without it an intent starts
	                    // AudioCacheService with the URI.
	                    if (cacheService != null)
	                        cacheService.downloadItem(audioItem.uri, false, true);
	                    else
	                    {
		                    Intent intent = new Intent(
		                        "com.norlano.khotab.jomo3a.AudioCache.action.DOWNLOAD",
		                        null,
		                        getApplicationContext(),
		                        AudioCacheService.class
		                    );
		                    
		                    intent.putExtra("com.norlano.khotab.jomo3a.extra.FROM_URI",
		                        audioItem.uri);
		                    intent.putExtra("com.norlano.khotab.jomo3a.extra.AUTOPLAY",
		                        true);
		                    
		    	            startService(intent);
	                    }
	                    
	                }
	            }
	            break;
	        // Same as group 11 but without playing after the download.
	        case 12: // Download without playing
	            if (playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(position);
	                
	                if ((audioItem != null) &&
	                	audioItem.isCacheable() &&
	                	!audioItem.trackType.isLiveStream())
	                {
	                    if (cacheService != null)
	                        cacheService.downloadItem(audioItem.uri, false, false);
	                    else
	                    {
		                    Intent intent = new Intent(
		                        "com.norlano.khotab.jomo3a.AudioCache.action.DOWNLOAD",
		                        null,
		                        getApplicationContext(),
		                        AudioCacheService.class
		                    );
		                    
		                    intent.putExtra("com.norlano.khotab.jomo3a.extra.FROM_URI",
		                        audioItem.uri);
		                    intent.putExtra("com.norlano.khotab.jomo3a.extra.AUTOPLAY",
		                        false);
		                    
		    	            startService(intent);
	                    }
	                }
	            }
	            break;
	        // Only an item in the DOWNLOADING state is acted on: a cancel intent for its URI goes
	        // to FileDownloader through the cache service's context.
	        case 13: // Cancel caching
	            if ((playlist != null) &&
	                (cacheService != null))
	            {
	                AudioItem audioItem = playlist.getItem(position);
	                
	                if (audioItem != null)
	                {
	                	String mediaUri = audioItem.uri;

	                    if ((cacheService.cache != null) &&
	                    	(mediaUri != null) &&
	                    	(mediaUri.length() > 0))
	                    {
		                    CacheItem.Status downloadStatus = cacheService.cache.getStatus(mediaUri);

		                    if (downloadStatus == CacheItem.Status.DOWNLOADING)
		                    {
		                        // Canceling one that's being downloaded =>
		                        // stop the downloader

		                        Intent intent = new Intent(
		                            "com.norlano.khotab.jomo3a.FileDownloader.action.CANCEL",
		                            null,
		                            cacheService.getApplicationContext(),
		                            FileDownloader.class
		                        );
		                        
		                        intent.putExtra("com.norlano.khotab.jomo3a.extra.FROM_URI", mediaUri);
		                        cacheService.startService(intent);
		                    }
	                    }
	                }
	            }
	            break;
	        // Groups 14 and 15 both start playback at the chosen position.
	        case 14: // Play track
    			playTrackAt(position);
	        	break;
	        case 15: // Play track
    			playTrackAt(position);
	        	break;
	        // Groups 16 and 17 act only when the service holds this playlist and the chosen row is
	        // its current track; the resume position is cleared and auto-resume turned off first.
	        case 16: // Pause the current track
	            if ((audioService != null) &&
	                (playlist != null))
	            {
	                if (playlist.isSame(audioService.getPlaylist()))
	                {
	                	if (playlist.isCurrentIndex(position))
	                	{
		                	audioService.resumePosition = 0;
		                	audioService.setAutoResume(false);
		            		
			                Intent pauseService = new Intent(
			                    audioService.getActionPause(),
			                    null,
			                    this,
			                    audioService.getClass()
			                );
			                
			                startService(pauseService);
	                	}
	                }
	            }
	        	break;
	        case 17: // Stop the current track
	            if ((audioService != null) &&
		            (playlist != null))
		        {
	            	if (playlist.isSame(audioService.getPlaylist()))
	          		{
	                	if (playlist.isCurrentIndex(position))
	                	{
	                		audioService.resumePosition = 0;
	                		audioService.setAutoResume(false);
		            		
			                Intent stopService = new Intent(
			                    audioService.getActionStop(),
			                    null,
			                    this,
			                    audioService.getClass()
			                );
			                
			                startService(stopService);
			            }
	        		}    
		        }
	        	break;
	        // On the current track of this playlist it seeks to the start and resets the item's
	        // cached pages; on any other row only the pages are reset, and only with a cache
	        // service. The list is redrawn when something changed.
	        case 18: // Rewind and prioritize caching
	            if ((audioService != null) &&
		            (playlist != null))
		        {
	                boolean refreshNeeded = false;
	                
                    Playlist servicePlaylist = audioService.getPlaylist();

                	if (playlist.isSame(servicePlaylist) &&
	                	(playlist.isCurrentIndex(position)))
	                {
                    	audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
	            		
	                    audioService.seekTo(0);
	                    
                		if (cacheService != null)
	                        cacheService.setItemPages(playlist.getItemUri(position), 0);
	                    
	                    refreshNeeded = true;
	                }
	                else if (cacheService != null)
	                {
                		cacheService.setItemPages(playlist.getItemUri(position), 0);
                        refreshNeeded = true;
	                }

                	if (refreshNeeded)
                    {
	                    RecyclerView.Adapter adapter =
	                            recyclerView.getAdapter();
	    
                        if (adapter != null)
	                        adapter.notifyDataSetChanged();
                    }
		        }
	        	break;
	        // Deletes the item from the cache, either directly or through an AudioCacheService
	        // intent.
	        case 19: // Delete from cache
	            if ((playlist != null))
	            {
	                AudioItem audioItem = playlist.getItem(position);
	                
	                if (audioItem != null)
	                {
	                    if (cacheService != null)
	                    	cacheService.deleteItem(audioItem.uri);
	                    else
	                    {
		                    Intent deleteIntent = new Intent(
		                        "com.norlano.khotab.jomo3a.AudioCache.action.DELETE",
		                        null,
		                        getApplicationContext(),
		                        AudioCacheService.class
		                    );
		                    
		                    deleteIntent.putExtra("com.norlano.khotab.jomo3a.extra.FROM_URI", audioItem.uri);
		                    startService(deleteIntent);
	                    }
	                }
	            }
	        	break;
	        // Returns immediately, so handled is not touched for unknown groups.
	        default:
	        	return super.onContextItemSelected(item);
	        }
	    }
	    else
	    	handled = super.onContextItemSelected(item);
		
		return handled;
	}

    /**
     * Builds the screen: inflates and wires the controls, sets up the list, finds activityIndex,
     * restores saved state, and then chooses where the playlist comes from. An expandable playlist
     * is loaded through the manager, and a fixed one is built here from resource arrays unless the
     * manager is still busy.
     */
    @Override
	public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio71344_activity_title);
        

        // The controls are inflated from a stub so their own layout supplies them; the stub is
        // hidden if inflation returns nothing.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            
            if (inflated == null)
            	stub.setVisibility(View.GONE);
        }

        // Play and pause are looked up only if still null, since earlier code may already have
        // found them.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setOnClickListener(this);
        
        imageButton = findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setOnClickListener(this);
        
        imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        	imageButton.setOnClickListener(this);
        
        imageButton = findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        	imageButton.setOnClickListener(this);
        
        // The layout must contain this view; it is used without a null check here and elsewhere.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The index is found by matching the full class name against package plus "." plus each
        // entry. Example: entry "Audio71344" matches "com.norlano.khotab.jomo3a.Audio71344". It
        // stays -1 when no entry matches.
        if (activityIndex == -1)
        {
            String[] clNames =
                getResources().getStringArray(R.array.activity_000_classes);

            String clName = this.getClass().getName();
            String pkgName = this.getPackageName() + ".";

            for (int i = 0; i < clNames.length; ++i)
            {
                if (clName.equals(pkgName + clNames[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restores the keys written in onSaveInstanceState; the title is shown again only when
        // text was saved.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");

        	if (statusText != null)
        		setTrackTitleText(statusText);
        	
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Only a creation without saved state may autoplay; see freshStart.
        freshStart = 
        	(savedInstanceState == null);

        // If the manager is already loading or expanding, as after recreation mid-load, no new
        // request is made and its broadcast will deliver the playlist.
        if (!Audio71344_PlaylistManager.isLoadingOrExpanding(this))
        {
        	playlistExpandable = Playlist.isExpandable(this);
        	
        	if (playlistExpandable)
        	{
        		// Expandable playlists keep the refresh action in the menu.
        		needRefreshAction = true;
        		// Reload immediately while track info is being shown, otherwise
        		// accept a saved playlist up to a day old.
        		startPlaylistLoad((showingTrackInfo || (pendingTrackInfoItem != null)) ? 0L : DateUtils.DAY_IN_MILLIS);
        	}
        	else
        	{
			    // A fixed playlist is built synchronously from the four resource arrays with the
			    // saved modes, marked as not expanded.
			    Resources resources = getResources();

			    Playlist.PlaylistExpander expanderBuilder = 
			    	new Playlist.PlaylistExpander(this);
		        expanderBuilder.identifier = "Audio71344/playlist_496381_437239_71344";
		        expanderBuilder.state = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDED;
		        
		        expanderBuilder.setTracks(
			        resources.getStringArray(R.array.Audio71344_track_files),
			        resources.getStringArray(R.array.Audio71344_track_titles),
			        resources.getStringArray(R.array.Audio71344_track_descriptions),
			        resources.getStringArray(R.array.Audio71344_track_types)
			    );
		        expanderBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
		        expanderBuilder.shuffleMode = getShuffleMode();
		        expanderBuilder.repeatMode = getRepeatMode();
		        
		        expanderBuilder.className = getClass().getName();
		        
		        playlist = expanderBuilder.build();
		        
                // The service is usually not bound yet here, so the fresh-start autoplay runs
                // later in onServiceConnected.
                refreshAdapter();
        	}
        }
        else
        {
        	// On a fresh creation the flags are computed; after recreation the restored values are
        	// kept.
        	if (savedInstanceState == null)
        	{
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
        	}
        	
        	// An expansion in progress shows the refresh progress, deferred until the menu exists
        	// if needed.
        	if (Audio71344_PlaylistManager.isExpanding(this))
        		showRefreshItem();
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);

		// Ad setup gets the content ad layout, which may be null if the layout lacks it.
		AdHelper.setUp(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 means no font color, so applyToolbarColor takes the tints from the toolbar theme.
		applyToolbarColor(-1);
	}
    
    /**
     * Creates the managed dialogs: 2 is the track info dialog, whose contents onPrepareDialog
     * fills each time, and 3 is the progress dialog shown while info is fetched.
     */
    @Override
    protected final Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder dialogBuilder = null;
        ProgressDialog progressDialog = null;
        Dialog dialog;

        switch (id)
        {
        // Built once and reused by later showDialog(2) calls; the OK button and cancel both clear
        // showingTrackInfo.
        case 2: // Track Info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.track_info_dialog_title);
            dialogBuilder.setView(trackInfoView);
            dialogBuilder.setPositiveButton(android.R.string.ok,
            	new DialogInterface.OnClickListener()
	            {
	                @Override
	                public final void onClick(DialogInterface dialog, int id)
	                {
	                    showingTrackInfo = false;
	                }
	            }
            );
            dialogBuilder.setOnCancelListener(
            	new DialogInterface.OnCancelListener()
	            {
	                @Override
	                public final void onCancel(DialogInterface dialog)
	                {
	                    showingTrackInfo = false;
	                }
	            }
            );
            dialog = dialogBuilder.create();
        break;
        // Cancelling stops the running fetch and removes the dialog, so the next showDialog(3)
        // builds a new one and onPrepareDialog starts a fresh fetch. With no task running, cancel
        // only dismisses it.
        case 3: // Get Track Info
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
            	new DialogInterface.OnCancelListener()
            	{
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
            	}
            );
            dialog = progressDialog;
        break;
        // Other ids are left to the base activity.
        default:
            dialog = super.onCreateDialog(id);
        break;
        }

        return dialog;
    }

	/**
	 * Inflates the list menu, then keeps or removes the share and refresh items by their flags. A
	 * refresh progress requested before the menu existed is started here.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
	        MenuItem item = menu.findItem(R.id.share);
	        
	        if (item != null)
	        {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            item.setIcon(R.drawable.ic_share_black_24dp);
	        }
        }
        else
        	menu.removeItem(R.id.share);

        // The refresh item is remembered only when kept, so showRefreshItem and hideRefreshItem
        // skip it otherwise.
        if (needRefreshAction)
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            	showRefreshItem();
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        // Calls the base class's own overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Stops any info fetch and drops the references to the fetched item and the service.
     */
    @Override
	protected final void onDestroy()
    {
        super.onDestroy();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

	/**
	 * Handles the options menu. Shuffle items run without marking the event handled, so the base
	 * class also gets them.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
        switch (item.getItemId())
        {
        case R.id.share:
        	String shareText = "";
    		            	
        	// With a track in the service, the share text is the now-playing text (unless it is
        	// no_track) plus a shareable URI. For example "listening to X" followed by a space and
        	// the URI. Without one, the playlist's current item is labelled by buildTrackLabel.
        	if ((audioService != null) &&
        		audioService.hasTrack())
        	{
        		String nowPlayingText = audioService.getNowPlayingText();
        		
        		if ((nowPlayingText != null) &&
        			(nowPlayingText.length() > 0) &&
        			!nowPlayingText.equals(getString(R.string.no_track)))
        		shareText = getString(R.string.listening_to, nowPlayingText);
        		
        		AudioItem audioItem = audioService.getCurrentItem();
        		
      			if ((audioItem != null) &&
      				audioItem.hasShareableUri())
      			{
  					if (shareText.length() > 0)
  						shareText += " ";
  					
  					shareText += audioItem.uri;
      			}
        	}
        	else
        	{
	            // An index of -1 means no current item, leaving the text empty for the fallback
	            // below.
	            if ((playlist != null) &&
	            	(playlist.getCurrentIndex() != -1))
	            {
	                shareText = buildTrackLabel(playlist.getCurrentItem());
	            }
        	}

            // Empty text falls back to this activity's title, so a share is always sent.
            if (shareText.length() == 0)
                shareText = getString(
                    R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
            
            Intent sendIntent = new Intent();
    		sendIntent.setAction(Intent.ACTION_SEND);
    		sendIntent.setType("text/plain");
    		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
        	break;
        case R.id.stop:
        	if (audioService != null)
        	{
                Intent stopService = new Intent(
                    audioService.getActionStop(),
                    null,
                    Audio71344.this,
                    audioService.getClass()
                );
                
                startService(stopService);
        	}
            handled = true;
        	break;
        // The list position is saved first, since refreshAdapter scrolls back to it after the new
        // playlist arrives.
        case R.id.refresh:
        	savePlaybackState();
        	expandPlaylist();
        	
            handled = true;
        	break;
        // These two apply the mode without a toast and leave handled false.
        case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null)
	        {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	            handled = true;
	        }
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null)
	        {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	            handled = true;
	        }
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null)
	        {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            handled = true;
	        }
        	break;
        // Only shows a message; the list is not scrolled.
        case R.id.goto_current_track:
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        handled = true;
        	break;
        }

        if (!handled)
    		handled = super.onOptionsItemSelected(item);
        
        return handled;
	}

    /**
     * Saves the list position and player state every time the activity pauses.
     */
    @Override
	protected final void onPause()
    {
    	super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown, including when the system restores them
     * after recreation. For 2 it sets each info section or hides it when empty. For 3 it starts
     * the fetch for pendingTrackInfoItem, or removes the dialog when there is none.
     */
    @Override
    protected final void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Skipped unless showingTrackInfo is set and the view exists, so a dialog restored without
        // data keeps its old contents.
        if (id == 2) // audio track info
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);

                // Each of the five sections is shown with its heading and divider when its text is
                // non-empty, and all three views are hidden otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);

                	if (line != null)
                		line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                    	text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);

                	if (line != null)
                		line.setVisibility(View.GONE);
                    
                    if (text != null)
                    	text.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);

                	if (line != null)
                		line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                    	text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);

                	if (line != null)
                		line.setVisibility(View.GONE);
                    
                    if (text != null)
                    	text.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);

                	if (line != null)
                		line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                    	text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);

                	if (line != null)
                		line.setVisibility(View.GONE);
                    
                    if (text != null)
                    	text.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);

                	if (line != null)
                		line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                    	text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);

                	if (line != null)
                		line.setVisibility(View.GONE);
                    
                    if (text != null)
                    	text.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                	if (heading != null)
                		heading.setVisibility(View.VISIBLE);

                	if (line != null)
                		line.setVisibility(View.VISIBLE);
                    
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                    	text.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView =
                    		trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null)
                        {
                        	// Posted so the scroll runs after the text is laid out; scrolling
                        	// earlier would be limited by the old content height.
                        	scrollView.post(
                        		new Runnable()
                        		{
                        			@Override
                        			public final void run()
                        			{
                        				scrollView.scrollTo(0, trackInfoScrollY);
                        			}
                        		}
                        	);
                        }
                    }
                }
                else
                {
                	if (heading != null)
                		heading.setVisibility(View.GONE);

                	if (line != null)
                		line.setVisibility(View.GONE);
                    
                    if (text != null)
                    	text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) // Get Track Info
        {
        	// Read into a final local so the callbacks below see this item even if the field
        	// changes.
        	final AudioItem item = pendingTrackInfoItem;
        	
        	if (item != null)
        	{
        		// Live streams fetch stream statistics unless isNewBadHtml returns false for this
        		// URI, in which case the info is shown with empty statistics.
        		if (item.trackType.isLiveStream())
	        	{
		    		// The result reaches showTrackInfo through the listener, which posts the
		    		// dialog change to the handler.
		    		if (isNewBadHtml(item.uri))
					{
		    			pendingTrackInfoItem = item;
		    			
		    			OnTrackInfoTaskDoneListener onTrackInfoTaskDone = new OnTrackInfoTaskDoneListener()
		    			{
		    				@Override
		    				public final void onTrackInfoTaskDone(StreamStats stats)
		    				{
		    					showTrackInfo(item, stats);
		    				}
		    			};
		    			
						StreamStatsTask streamStatsTask =
							new StreamStatsTask(onTrackInfoTaskDone);

			        	trackInfoTask =
			        		streamStatsTask;
			        			
			        	streamStatsTask.execute(item.uri);
					}
		    		else
			        	showTrackInfo(item, StreamStats.empty());
        		}
        		else
        		{
            		pendingTrackInfoItem = item;
            		
		    		OnTrackInfoTaskDoneListener onTrackInfoTaskDone = new OnTrackInfoTaskDoneListener()
		    		{
		    			@Override
		    			public final void onTrackInfoTaskDone(StreamStats stats)
		    			{
		                    showTrackInfo(item, stats);
		    			}
		    		};
        		
            		// Bundled assets are read through a file descriptor; anything else is fetched
            		// by URI.
            		if (item.isAsset())
            		{
                		AssetTrackInfoTask assetTrackInfoTask =
            				new AssetTrackInfoTask(onTrackInfoTaskDone);
                	
                		trackInfoTask = assetTrackInfoTask;
                	
                    	AssetFileDescriptor assetFd;

                    	try
                    	{
                    		String fname = item.uri;
                    		String pathName = playlist.folder;
                    	
                    		// A non-empty playlist folder is put before the asset name, for
                    		// example folder "f" and uri "a.mp3" give "f/a.mp3".
                    		if ((pathName != null) && !"".equals(pathName))
                    			fname = pathName + "/" + fname;
                    	
    						assetFd = getAssets().openFd(fname);
    						assetTrackInfoTask.execute(assetFd);
    					} catch (IOException e)
    					{
    						// If the asset cannot be opened, the dialog shows with the item's own
    						// fields and no statistics, through the same steps as showTrackInfo.
    						e.printStackTrace();
    					
    			        	trackInfoTask = null;
    			        	pendingTrackInfoItem = null;

    			        	if (handler != null)
                        	{
                            	handler.post(new Runnable()
                            	{
                                	@Override
                                	public final void run()
                                	{
                                    	removeDialog(3);
                                    	fillTrackInfo(item, StreamStats.empty());
                                    	trackInfoScrollY = 0;
                                    	showingTrackInfo = true;
                                    	showDialog(2);
                                	}
                            	});
                        	}
    					}
            		}
            		else
            		{
                		// Any item that is neither a live stream nor an asset is read from its
                		// URI.
                		UriTrackInfoTask uriTrackInfoTask =
                			new UriTrackInfoTask(onTrackInfoTaskDone);
                	
                		trackInfoTask = uriTrackInfoTask;
        			
        				uriTrackInfoTask.execute(item.uri);
            		}
        		}
        	}
        	else
	        {
		        // No pending item, as when showTrackInfo already consumed it, so the restored
		        // progress dialog is removed.
		        if (handler != null)
				{
	                handler.post(new Runnable()
	                {
	                    @Override
	                    public void run()
	                    {
		                    removeDialog(3);
	                    }
	                });
				}
	        }

        }
    }

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes from preferences
	 * before the menu opens.
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem menuItem;
		SubMenu subMenu;
		MenuItem checkItem;
    	Playlist.RepeatMode repeatMode;
    	Playlist.ShuffleMode shuffleMode;
    	int checkedId;
		
        menuItem = menu.findItem(R.id.shuffle_mode);
        
        if (menuItem != null)
        {
    		subMenu = menuItem.getSubMenu();
    		
        	if (subMenu != null)
	        {
	        	shuffleMode = getShuffleMode();
        		
        		// Any mode other than sequential checks the shuffle-on entry.
        		checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
        				R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    			
        		checkItem = subMenu.findItem(checkedId);
        		
        		if (checkItem != null)
        			checkItem.setChecked(true);
	        }
        }
        
		menuItem = menu.findItem(R.id.repeat_mode);
		
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			
			if (subMenu != null)
			{
		    	repeatMode = getRepeatMode();
		    	
		    	// Unknown repeat modes check the off entry.
		    	switch (repeatMode)
		    	{
		    	case OFF: checkedId = R.id.repeat_mode_off;
		    	        break;
		    	case ONE_TRACK: checkedId = R.id.repeat_mode_single;
		    		break;
		    	case ALL_TRACKS: checkedId = R.id.repeat_mode_all;
		    		break;
		    	default: checkedId = R.id.repeat_mode_off;
		    		break;
		    	}
		    	
	    		checkItem = subMenu.findItem(checkedId);
	    		
	    		if (checkItem != null)
	    			checkItem.setChecked(true);
			}
		}

	    return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Request codes 1 to 3 are the sound types that requestStoragePermission used. A grant sets
     * that sound for the stored position, and a denial does nothing.
     */
    @Override
	public final void onRequestPermissionsResult(int id, String[] permissions, int[] grantResults)
    {
        switch (id)
        {
            case 1:
            {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);

                break;
            }

            // Other codes go to the base class.
            default:
                super.onRequestPermissionsResult(id, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * On return to the activity, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again and SAVED reloads a saved copy up to a day old. Other
     * statuses do nothing.
     */
    @Override
	protected final void onRestart()
    {
    	super.onRestart();

    	if (playlistExpandable)
    	{
    		AdHelper.refresh();
    		
    		PlaylistStatus playlistStatus = Audio71344_PlaylistManager.readStatus(this);
    		
    		if (playlistStatus == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    		}
    		else if (playlistStatus == PlaylistStatus.SAVED)
    		{
		        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
    		}
    	}
    }
    
    @Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	protected final void onResume()
    {
        super.onResume();
    }
    
    /**
     * Marks that the instance is being retained across a configuration change; onPause clears it.
     */
    @Override
	public final Object onRetainCustomNonConfigurationInstance()
    {
    	retainingInstance = true;
    	
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields that onCreate restores under the same keys, so keys added here need a
     * matching read there.
     */
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        
        // The item is saved only while a fetch is pending, so a restored progress dialog can
        // restart it.
        if (pendingTrackInfoItem != null)
        	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView =
        		trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
            	trackInfoScrollY = scrollView.getScrollY();
            	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);

    	// Saved so a refresh progress requested before the menu existed, and the menu's refresh
    	// item, survive recreation.
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
	}
    
    /**
     * Binds the audio service and registers the three receivers; onStop undoes each of these. Each
     * step is guarded so a repeated onStart does not bind or register twice.
     */
    @Override
	protected final void onStart()
    {
        super.onStart();
    	
        // Read again on every start so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(Audio71344.this);
        
        // BIND_AUTO_CREATE creates the service if needed; the start action and player type are
        // carried on the bind intent.
        if (!serviceBound && !serviceBinding)
        {
	        serviceBinding = true;
	        
            Intent startServiceIntent = new Intent(
            	"com.norlano.khotab.jomo3a.audio.action.START",
            	null,
            	this,
            	AudioService.class
            );
            
            startServiceIntent.putExtra("com.norlano.khotab.jomo3a.extra.PLAYER_TYPE", 0);
            
            bindService(
        		startServiceIntent,
        		audioServiceConnection,
        		Context.BIND_AUTO_CREATE
            );
        }
        
        // The service's state, position, text, track and error broadcasts all go to one receiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter(
            	"com.norlano.khotab.jomo3a.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction(
        		"com.norlano.khotab.jomo3a.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
        		"com.norlano.khotab.jomo3a.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
        		"com.norlano.khotab.jomo3a.broadcast.TRACK_CHANGED");
    		audioServiceFilter.addAction(
            	"com.norlano.khotab.jomo3a.broadcast.ERROR");

            // The manager and the services send their broadcasts with the default category, which
            // these filters also require.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
            	"com.norlano.khotab.jomo3a.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.norlano.khotab.jomo3a.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
            	"com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norlano.khotab.jomo3a.Audio71344.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // The service is usually not connected yet, so this mostly disables the bar until
        // onServiceConnected updates it again.
        updateSeekBar();
    }
    
    /**
     * Undoes onStart: the playlist is saved when expandable and the manager is idle, the cache
     * check is cancelled, the service unbound and all receivers unregistered. Cached views are
     * dropped and the refresh progress ended.
     */
    @Override
	protected final void onStop()
    {
        super.onStop();

		// Skipped while the manager is saving or expanding, so a save does not race its current
		// work.
		if (playlistExpandable && !Audio71344_PlaylistManager.isSavingOrExpanding(Audio71344.this))
		{
			savePlaylist();
		}
		
        if (cacheStatusTask != null)
        {
        	cacheStatusTask.cancel(true);
	        cacheStatusTask = null;
        }
        
    	// An unfinished bind (serviceBinding) is also unbound, which keeps bind and unbind
    	// balanced.
    	if (serviceBound || serviceBinding)
    	{
    		unbindService(audioServiceConnection);
	        serviceBound = false;
            serviceBinding = false;
    	}
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
         
    	// These views are looked up again after the next start; clearing trackTitleView also lets
    	// updateSeekBar refill the title.
    	trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    // Applies the toolbar swatch colors to the media control bar.

	@Override
	protected final void onToolbarSwatchReady(int backgroundColor, int fontColor)
    {
    	// -1 means no swatch color, leaving the control bar background as it was; the font color
    	// tints the controls either way.
    	if (backgroundColor != -1)
    	{
	        toolbarColor = backgroundColor;
	
	        LinearLayout mediaBar = findViewById(R.id.music_controls);
	
	        if (mediaBar != null)
	            mediaBar.setBackgroundColor(toolbarColor);
    	}

        applyToolbarColor(fontColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Sets the active tint from the font color, or from the toolbar theme's text color when
     * fontColor is -1. The inactive tint is derived from it. Play, pause, previous, next and the
     * time and title texts take the active tint, while the shuffle and repeat indicators take the
     * inactive one.
     */
    private void applyToolbarColor(int fontColor)
    {
    	// If the theme attribute is missing, activeTint keeps its previous value.
    	if (fontColor == -1)
    	{
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
    	}
    	else
    		activeTint = fontColor;
    	
        // The inactive tint starts equal to the active one and is changed only when a toolbar
        // theme exists.
        inactiveTint = activeTint;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
            inactiveTint = ThemeUtils.getInactiveTextColor(ThemeUtils.getThemedContext(this, theme), activeTint);

        ImageView imageView = findViewById(R.id.play);
        
        if (imageView != null)
        	imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        
        if (imageView != null)
        	imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        
        TextView textView = findViewById(R.id.track_title);
        
        if (textView != null)
        	textView.setTextColor(activeTint);
        textView = findViewById(R.id.time_current);
        
        if (textView != null)
        	textView.setTextColor(activeTint);
    
        imageView = findViewById(R.id.prev);
        
        if (imageView != null)
        	imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        
        if (imageView != null)
        	imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        // Both indicators start inactive; updateShuffleIndicator and updateRepeatIndicator retint
        // them for the active modes.
        imageView = findViewById(R.id.indicator_shuffle);
        
        if (imageView != null)
        	imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        
        if (imageView != null)
        	imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        
        textView = findViewById(R.id.time_total);
        
        if (textView != null)
        	textView.setTextColor(activeTint);
    }
}
