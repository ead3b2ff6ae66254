/*
 * Shows one playlist of tracks and controls its playback through a bound AudioService, while a
 * bound AudioCacheService handles downloads and cache state. onCreate builds the playlist from
 * resource arrays, or asks Audio574161_PlaylistManager to load it; the manager's broadcasts then
 * replace the playlist field. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist and list position before undoing them. Buttons, menu items and context
 * menu entries become service intents or calls, and service broadcasts update the seek bar, times,
 * title and play/pause buttons. Shuffle and repeat modes live in shared preferences, and track
 * info dialog state survives recreation through the saved bundle.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-selection and
 * context-menu listener for the adapter, which is why refreshAdapter passes this for every
 * listener argument.
 */
public class Audio574161 extends AndromoActivity implements View.OnClickListener, 
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener
{
    private static boolean enabled = true;

    String trackInfoShoutcast; // (part of track info) stream stats, if this is a live stream
    String trackInfoYear; // (part of track info)
    String trackInfoDescription; // (part of track info)
    String trackInfoAlbum; // (part of track info)
    String trackInfoArtist; // (part of track info)
    String trackInfoTitle; // (part of track info) combined title and current song

    /**
     * Vertical offset of the track info dialog's scroll view. onSaveInstanceState saves it,
     * onPrepareDialog reapplies it after layout, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Delegates to the shared static ParentChecker, passing this activity and the string
     * "material"; the checker decides what reachable means.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string-array resource, read again on
     * each call.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reuses the string resource that onCreate also sets as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio574161_activity_title);
    }

    /**
     * onCreate uses the recycler view from audio_main without a null check, so the layout must
     * contain it; the other views are looked up with null checks.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * True once bindService for AudioCacheService returned true; cleared by onStop after unbinding
     * and by the cache connection's onServiceDisconnected.
     */
    private boolean cacheServiceBound;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager loads and
     * expands, false when onCreate builds it statically; saved across recreation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Set in the playback connection's onServiceConnected from the binder and nulled in onDestroy,
     * so code that uses it checks for null first.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects. refreshAdapter and the adapter receive it, and cache
     * actions fall back to starting the service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Local broadcast manager for registering and unregistering the three receivers; obtained in
     * onCreate because onStart needs it.
     */
    private LocalBroadcastManager broadcastManager;

    // view to display track info
    private View trackInfoView;

    // asynchronous task fetching track info, if there is one in progress
    TrackInfoTask trackInfoTask;

    // audio item whose track info we're getting (if any)
    AudioItem pendingTrackItem;

    /**
     * Marked volatile so that a write from another thread is visible on the UI thread. It is
     * restored from and saved to the instance state under the key "LastBad7Html".
     */
    volatile String lastBadStreamUri;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart runs, because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574161_activity_title);

        // The control strip is inflated into the stub at runtime. With NO_ID the inflated root
        // keeps whatever id the music_controls layout gives it, and onToolbarSwatchReady later
        // looks up R.id.music_controls and casts the result to LinearLayout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View viewInflated = controlsStub.inflate();
            if (viewInflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields so that updatePlayPauseButtons can toggle their
        // visibility without a lookup each time; all control clicks reach onClick, which tells
        // them apart by view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Prev, next, shuffle and repeat are not cached; onClick recognises them only by their
        // ids.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Used without a null check, so the layout must provide a view with this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // improve performance if size of content doesn't change
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a sourceId that is already set, with -1 meaning unset. The registry's id is later
        // used to name the source in share text fallbacks.
        if (sourceId == -1)
            sourceId = SourceRegistry.getSourceId(this);

        // Records whether a track info dialog, or a fetch for one, was up before recreation; the
        // playlist's maximum accepted age is chosen from it below.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;

            // Restores the stream URI that isNewTrackInfo will refuse to fetch again, under the
            // key as it stands.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means progress dialog 3 was up while fetching, so it counts as
            // a showing dialog when the playlist age is chosen.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                savedShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring through setTitleText also writes the text back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            // Restores whether the refresh menu item exists and whether its spinner should start
            // once onCreateOptionsMenu builds the menu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. refreshAdapter or onServiceConnected plays this
            // index once, when a playlist and a service are both available, and then resets it to
            // -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePlayback = false;
        // With the manager idle, the playlist is built either dynamically through the manager or
        // statically from resource arrays.
        if (! Audio574161_PlaylistManager.isLoadingOrExpanding(this)) // manager idle?
        {
            // isExpandable looks at the track types and files arrays. When it returns true, the
            // playlist comes from the manager's JSON file and not from the arrays directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574161_track_types, R.array.Audio574161_track_files);
            if (playlistExpandable)
            {
                // Keeps the refresh item when onCreateOptionsMenu builds the menu.
                needRefreshAction = true;

                // when restoring a shown track info dialog, accept any saved playlist
                long maxAgeMillis = ((showingTrackInfo || savedShowingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);

                // load the dynamic playlist
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // build the static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset folder under which this playlist's track files are resolved.
                // expandPlaylist and onPrepareDialog use the same literal, so a change must be
                // made in all three places.
                expander.assetFolder = "Audio574161/playlist_1014216_730153_574161"; // audio folder
                // The files, titles, descriptions and types are passed as parallel resource
                // arrays, so entries at the same position describe one track.
                Playlist.PlaylistExpander expanderConfigured = expander.addTracks(this,
                        R.array.Audio574161_track_files, R.array.Audio574161_track_titles,
                        R.array.Audio574161_track_descriptions, R.array.Audio574161_track_types);
                expanderConfigured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat are read from the shared preferences, so the built playlist
                // starts in the modes the user last chose.
                expanderConfigured.playlistMode = getShuffleMode();
                expanderConfigured.repeatMode = getRepeatMode();
                expanderConfigured.activityClassName = getClass().getName();
                playlist = expanderConfigured.build();

                // Creates or updates the adapter right away, because no manager broadcast will
                // deliver a static playlist.
                refreshAdapter();
            }
        }
        else // the manager is loading or expanding, and its broadcast delivers the playlist
        {
            // On a fresh start during a running load these flags are computed here; on recreation
            // they were already restored from the bundle above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574161_track_types, R.array.Audio574161_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the refresh spinner; a plain load does not start it.
            if (Audio574161_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // let user use volume buttons to adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // rotationAtStart stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotationAtStart = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme; onToolbarSwatchReady
        // calls it again later with a real text color.
        applyThemeColors(-1);
    }

    /**
     * -1 is the sentinel for "use the toolbar theme", and any other value becomes the primary
     * color directly. An opaque white text color also has the int value -1, so it too falls back
     * to the theme. Primary tints play, pause, prev, next, the title and the times. Accent tints
     * the shuffle and repeat indicators, which updateShuffleButton and updateRepeatButton switch
     * to primary while a mode is on.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            // take the color from the toolbar theme
            int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            // When no toolbar theme resolves (id 0), primaryColor keeps its previous value, which
            // at first is the field's default.
            if (themeResId != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        else
            primaryColor = textColor;
        // Accent starts equal to primary and is replaced by the theme's secondary text color,
        // derived from primary, only when a toolbar theme resolves.
        accentColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(primaryColor);
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(primaryColor);
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null)
            textview.setTextColor(primaryColor);
    }

    // AndromoActivity method override
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 means none is available. The controls then keep their background, but the
        // text color is still applied below.
        if (swatchColor != -1)
        {
            // set control background to the toolbar color
            toolbarSwatchColor = swatchColor;
            
            // Looks up the inflated control strip by the id that onCreate left on it, cast to
            // LinearLayout.
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Last swatch color given to the controls background; it is only written here.
     */
    private int toolbarSwatchColor;

    /**
     * Text last shown in the title view, cached by setTitleText. It is saved in the bundle, and it
     * is compared with the no_track string to decide whether the title still needs the now-playing
     * text.
     */
    private String statusText;

    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on load or expand
     * broadcasts, and by the service's own instance when the two match on connect, so it may be
     * the very object the service plays.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistSnapshot playlistSnapshot;

    /**
     * Lower-casing "Audio" gives "audio", so the key built is "audio_event".
     */
    private static String buildEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // toolbar
    private MenuItem refreshMenuItem;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * True while track info dialog 2 is up. Its OK button or a cancel clears it, and it is saved
     * across recreation so that the dialog's text can be filled again.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * then starts the spinner and startRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it becomes true only for manager-driven
     * playlists.
     */
    private boolean needRefreshAction;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start, so a changed preference takes effect after the user returns to the
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting stops a second bind while the first connection is still pending, and
        // onServiceConnected sets serviceBound once the service arrives.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and the
            // player type extra travel with the bind intent.
            Intent serviceIntent = new Intent("com.ixtavio.chinesemusic.fulloffline.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns false when the service cannot be bound; the flag then stays false
        // and the next onStart tries again.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so every start registers each receiver anew.
        if (audioServiceReceiver == null)
        {
            // Playback service broadcasts for state, now-playing text, position, track change and
            // errors. AudioServiceReceiver ignores them unless this activity's playlist is the one
            // the service plays.
            IntentFilter intentfilter = new IntentFilter("com.ixtavio.chinesemusic.fulloffline.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.ixtavio.chinesemusic.fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.ixtavio.chinesemusic.fulloffline.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.ixtavio.chinesemusic.fulloffline.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.ixtavio.chinesemusic.fulloffline.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }

        if (setRingtoneReceiver == null)
        {
            // Results from SetRingtoneService, started by setTrackAsSound.
            IntentFilter intentfilter = new IntentFilter("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
        }

        if (playlistManagerReceiver == null)
        {
            // Results of the manager's load, save and expand requests and its errors, all handled
            // by PlaylistManagerReceiver.
            IntentFilter intentfilter = new IntentFilter("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
        }

        // Redraws the controls from the service state known so far; before the service connects
        // this shows the idle no-track state.
        refreshPlayerUi();
    }

    /**
     * Runs only when the activity returns from stopped, not on the first start. For a
     * manager-driven playlist it re-expands when the manager reports EXPANDED and reloads a saved
     * playlist up to a day old when it reports SAVED; any other status does nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // reload playlist
        if (playlistExpandable) // are we using dynamic playlist manager?
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio574161_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) // just load previously saved playlist
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // save first visible recycler view item so user's scrolling position stays the same
        savePlaylistPosition();

        // Cleared on each pause. onRetainCustomNonConfigurationInstance, which runs later during a
        // configuration change, sets it again.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() // AndromoActivity method override
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves a manager-driven playlist unless the manager is already saving or expanding.
        // expandPlaylist asks the manager to save after expanding.
        if (playlistExpandable)
        {
            if (! Audio574161_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The running cache sync is cancelled because the cache service is unbound below. The task
        // checks isCancelled between tracks and skips its redraw once cancelled.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset on unbind, so onStart binds again. A bind not yet connected is
        // undone too.
        if (serviceBound || serviceStarting)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling titleView makes refreshPlayerUi reload the title from the service after the next
        // start. seekBar is looked up again by refreshPlayerUi, and the Stopped handler looks it
        // up itself when it is null.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request made before the menu existed is
        // dropped.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a track info fetch that is still in progress and forgets its item.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress before handing back the base class's retained
        // object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Present only while progress dialog 3 is fetching; onCreate treats its presence as a
        // showing dialog.
        if (pendingTrackItem != null) // we're getting track info?
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

        // AlertDialog state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // remember scrollview position
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The displayed texts are saved so that onPrepareDialog can refill a managed dialog 2
        // restored after recreation, without fetching again.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    // will be called after onStart() if savedInstanceState is not null
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the manager's EXPAND action with the same four resource arrays a static playlist
     * uses, the JSON file name and a request to save after expanding. The playlist settings travel
     * separately: a playlist built from an expander with no tracks added, carrying the asset
     * folder, modes and activity class, is stored through the manager's static setCurrentPlaylist
     * before the service starts. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574161_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetFolder = "Audio574161/playlist_1014216_730153_574161"; // audio folder
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio574161_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574161_track_files);
        expandIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574161_track_titles);
        expandIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574161_track_descriptions);
        expandIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574161_track_types);
        // loadPlaylist and savePlaylist use the same file name, so a playlist saved after
        // expanding is the one a later load reads.
        expandIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", "Audio574161_playlist.json");
        expandIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // show spinner
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, so existing
     * rows are reused. It then gives the adapter the current cache service, which may still be
     * null, scrolls to the saved row, and starts playback if a track was requested and the service
     * is connected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio574161);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter(); // refresh set of rows
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        ((AudioListAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);

        // getPreferences is private to this activity; listIndex is written by
        // savePlaylistPosition, and 0 is used when none is saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex); // scroll to row
        }

        // Playback decisions need both a playlist and a connected service. When the service
        // connects later, onServiceConnected makes the same decision.
        if (playlist != null && audioService != null)
        {
            // For example, autoPlayTrack 3 with the service stopped plays track 3 and resets the
            // field to -1. If the service is already playing, or paused on this same playlist,
            // nothing starts, but the request is still used up.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! isCurrentPlaylist)) // or is paused on a different playlist
                {
                    // track index was specified so start playing the user's selection
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (! resumePlayback)
                    return;
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && ! isCurrentPlaylist)) // or is paused on a different playlist
                {
                    // resume playback at first track
                    playTrackAt(0);
                }
            }
            resumePlayback = false;
        }
    }

    /**
     * Negative indexes are ignored, so no track is played for them.
     */
    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // play selected track
        if (trackIndex < 0)
            return;
        playTrackAt(trackIndex);
        buildEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index on the local playlist first. If the adapter has an item at that index
     * and the service is connected, it then gives the playlist to the service and sends the play
     * action with the index. Without a connected service no intent is sent, and only the index
     * change is kept.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // get track item
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (audioListAdapter != null ? audioListAdapter.getItem(trackIndex) : null);

        // start service to play the selected audio item
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Clears any pending transition and its delay before this explicit play request.
            audioService.transitionDelay = 0;
            audioService.setTransitionPending(false);

            // The intent uses the service's own play action and class, so the request reaches the
            // same service that is bound.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // show name of the new track once the title view is looked up again
            titleView = null;

            // Binding is lost while the service reference remains, so the same intent is bound
            // again, and refreshPlayerUi then runs from onServiceConnected.
            if (! serviceBound)
            {
                serviceStarting = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixtavio.chinesemusic.fulloffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it with a
     * synchronous commit so that getRepeatMode reads it back at once. A non-empty toast string is
     * shown through the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when shuffle is turned on. The
     * service's playlist gets the same mode, but it is reshuffled only when there is no local
     * playlist or hasSameOrder reports a different order. The rows are then redrawn and the mode
     * is committed to preferences.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastString)
    {
        if (playlist != null)
        {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // For example, after onServiceConnected the local and service playlists are often
                // one object; it was just shuffled above, so it is not shuffled a second time when
                // hasSameOrder reports the same order.
                if ((playlist != null ? (servicePlaylist.hasSameOrder(playlist) ? false : true) : true))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(playlistMode);
        // the rows show the new order, so a tapped row plays the track it shows
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Committed synchronously so that the next getShuffleMode call, for example from
        // onPrepareOptionsMenu, sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * Reads REPEAT_MODE from preferences and defaults to OFF when it is absent. A stored value
     * that is not a RepeatMode constant name makes valueOf throw. The playlist or service
     * fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));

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
     * Reads PLAYLIST_MODE from preferences and defaults to SEQUENTIAL when it is absent. A stored
     * value that is not a PlaylistMode constant name makes valueOf throw, and the fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playlistMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getPlaylistMode();
            }
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row so that refreshAdapter can scroll back to it, together
     * with the playlist's player state and current index. Nothing is saved when there is no layout
     * manager.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // save list view position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty list or no row fully on screen, is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Drops the share item when sharing is off, and drops the refresh item for static playlists.
     * Keeping refreshMenuItem lets startRefreshAnimation attach a progress bar to it, and a
     * spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu)
        {
            MenuItem shareItem = null;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before startRefreshAnimation runs, or it would only record
        // the request again.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL shows as on, and the repeat switch starts from the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                int id;
                switch (playlistMode)
                {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    default: //case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem check = subMenu.findItem(id);
                if (check != null)
                    check.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem check = subMenu.findItem(id);
                if (check != null)
                    check.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean resumePlayback;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Branches that set handled to true skip the base handler; every other item falls through to
     * the base class's onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Only shows the no_current_track message as a long toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            // Stop is sent only when a service is connected, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;

            // Share text comes from the service's now-playing text, followed by the track URI for
            // a remote item, while the service is active. Otherwise it is built from the
            // playlist's current item, and as a last resort it names the source.
            case R.id.share:
            {
                String trackText = "";
                if (audioService != null && audioService.isActive()) // music player is active
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a track name.
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track)))
                        trackText = getString(R.string.listening_to, nowPlaying); // message

                    // add URI of the track being played, if it should be shared
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote())
                    {
                        if (trackText.length() > 0)
                            trackText += " ";
                        trackText += track.uri;
                    }
                }
                else // music player is not active
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem track = playlist.getCurrentItem();
                        trackText = buildShareText(track);
                    }
                }

                // For example, with nothing active and no current index the text is still empty
                // here, so the share says listening_to the source's name.
                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to,
                            SourceRegistry.getSourceName(this, sourceId)); // name of activity

                Intent iShare = new Intent(Intent.ACTION_SEND);
                iShare.setType("text/plain");
                iShare.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(iShare);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                // Repeat choices are applied only when a playlist exists; with no playlist the
                // base class receives the item.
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

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
            {
                // The position is saved first because re-expansion replaces the playlist, and
                // refreshAdapter then scrolls back to the saved row.
                savePlaylistPosition();

                // regenerate playlist
                expandPlaylist();

                buildEventKey();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected and its playlist matches the one shown. Controls and
     * receivers use it to decide whether an action should reach the running player.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Sound type waiting for permission (1 ringtone, 2 notification, 3 alarm), or -1 when nothing
     * is pending. The same number is used as the permission request code, so
     * onRequestPermissionsResult maps the code straight back to the sound type.
     */
    private int pendingPermissionType = -1;

    /**
     * Track index waiting with pendingPermissionType; -1 when nothing is pending.
     */
    private int pendingPermissionTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Menu item ids carry the track index and group ids carry the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected decodes them, and nothing is added for
     * an index the playlist rejects.
     */
    @Override
    public final void buildTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists; without it, the header falls
                // back to the generic context menu title.
                menu.add(6, trackIndex, 0, // item group, id, order
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // set the selected item as the phone ringtone
            if (showRingtoneOption && hasPhoneService()) // (is phone?)
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

            // set the selected item as the notification sound
            if (showNotificationOption)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            // set the selected item as the alarm sound
            if (showAlarmOption)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            // The ringtone entry above also needs telephony, because hasPhoneService must be true.
            if (showShareOption)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Each option toggle is checked twice: once when the context menu is built and again when its
     * item is chosen.
     */
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    private boolean showShareMenu = true;

    /**
     * Reads the track index from the item id and the action from the group id. Groups 1 to 4 and 6
     * match the entries built by buildTrackContextMenu, and groups 11 to 19 cover cache and
     * playback actions. Any unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track, so the base class handles it.
        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // phone ringtone
                    if (showRingtoneOption)
                    {
                        // From Android M on, changing a system sound first needs the
                        // write-settings grant. requestWriteSettingsPermission opens the system
                        // screen, and onActivityResult then continues to the storage permission.
                        if (canWriteSettings()) // might not have permission to write settings
                            requestStoragePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;

                case 2: // phone notification sound
                    if (showNotificationOption)
                    {
                        if (canWriteSettings()) // might not have permission to write settings
                            requestStoragePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;

                case 3: // phone alarm sound
                    if (showAlarmOption)
                    {
                        if (canWriteSettings()) // might not have permission to write settings
                            requestStoragePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;

                // Sharing one row uses buildShareText for that item and toasts when the playlist
                // or the item is missing.
                case 4: // share
                    if (showShareOption)
                    {
                        Intent iShare = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null)
                            {
                                String trackText = buildShareText(selectedItem);
                                if (trackText.length() == 0)
                                    trackText = getString(R.string.listening_to,
                                            SourceRegistry.getSourceName(this, sourceId)); // name of activity

                                iShare = new Intent(Intent.ACTION_SEND);
                                iShare.setType("text/plain");
                                iShare.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (iShare != null)
                            startActivity(iShare);
                    }
                    break;

                // Stores the item and shows progress dialog 3; onPrepareDialog starts the matching
                // fetch when the dialog is prepared.
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Gives the cache service a PendingIntent that starts AudioService's PLAY action
                // for this track with the playlist id, the manager's action prefix and the title.
                // A second PendingIntent wraps the manager's load intent for this screen's JSON
                // file, so whoever receives the play intent can reload the playlist. Live streams
                // and items that are not cacheable are skipped.
                case 11: // download track to cache and play it
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream())
                        {
                            // Every PendingIntent here gets its own code from RequestCodes.next().
                            // PendingIntents with the same code and an equal intent would
                            // otherwise be treated as one, and extras do not count as a
                            // difference.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;

                            Intent startIntent = new Intent("com.ixtavio.chinesemusic.fulloffline.audio.action.PLAY", null, this, AudioService.class);

                            // service parameters
                            startIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                startIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            startIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYLIST_MANAGER_PREFIX", Audio574161_PlaylistManager.getActionPrefix());

                            if (title != null && ! title.isEmpty())
                                startIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.TITLE", title);

                            // playlist reload parameters
                            Intent reloadIntent = Audio574161_PlaylistManager.createLoadIntent(this, "Audio574161_playlist.json");
                            startIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, startIntent, 0);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the download starts directly;
                                // otherwise a DOWNLOAD intent carrying the same URI, the autoplay
                                // flag and the PendingIntent starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(selectedItem.uri,
                                            false,
                                            true, // autoPlay
                                            pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                buildEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Adds the track to the cache without autoplay, through the bound service or else
                // a DOWNLOAD intent.
                case 12: // add track to cache
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancelling a download works only through the bound cache service; without it
                // nothing happens.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;

                // Groups 14 and 15 both play the chosen track.
                case 14: // play track
                    playTrackAt(trackIndex);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // play track
                    playTrackAt(trackIndex);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, so choosing them on another row does nothing.
                case 16: // pause
                    if (audioService != null && playlist != null)
                    {
                        boolean servicePlaylistNowPlaying = playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistNowPlaying && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.transitionDelay = 0;
                            audioService.setTransitionPending(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null)
                    {
                        boolean servicePlaylistNowPlaying = playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistNowPlaying && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.transitionDelay = 0;
                            audioService.setTransitionPending(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18: // back to the beginning of the track
                    if (audioService != null && playlist != null)
                    {
                        // progressReset records whether any position was reset, so the list is redrawn
                        // only when a row's state may have changed.
                        boolean progressReset = false;
                        boolean servicePlaylistNowPlaying = playlist.matches(audioService.getPlaylist());
                        // For the playing track the service seeks to 0 and the stored progress is
                        // cleared. For any other row only the stored progress is cleared, which
                        // needs the cache service.
                        if (servicePlaylistNowPlaying && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.transitionDelay = 0;
                            audioService.setTransitionPending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
                            progressReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
                            progressReset = true;
                        }
                        if (progressReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or else sends a DELETE intent
                // with the URI.
                case 19: // delete cached file
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every recognised group consumes the item, even when its guard skipped the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request. Without WRITE_EXTERNAL_STORAGE it either explains first, when
     * the platform asks for a rationale, or requests at once, with the sound type as the request
     * code. With the permission already granted it sets the sound right away and clears the
     * pending state.
     */
    private void requestStoragePermission(final int permissionType, final int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the field rather than the parameter; they are equal
                                        // unless another request replaced the pending one while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(Audio574161.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining, or any other button, drops the pending
                                        // request.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else
        {
            switch (permissionType)
            {
                case 1: // phone ringtone
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // phone notification sound
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // phone alarm sound
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the sound types from requestStoragePermission, and a granted first
     * result sets the pending track as that sound. An empty result array, as on a cancelled
     * request, grants nothing. The pending state is cleared after every result, including codes
     * passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // phone ringtone
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: // notification sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: // alarm sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the user first. OK opens the system write-settings screen for this package with request
     * code 50, where onActivityResult checks the grant; cancel or back drops the pending request.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixtavio.chinesemusic.fulloffline"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Before Android M (API 23) this permission comes with installation, so the method returns
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Created while the activity is built on the main thread, so the runnables posted to it run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Clears the fetch state at once and posts the UI work: remove progress dialog 3, fill the
     * track info fields, and show dialog 2. The fetch callbacks call it, and posting moves the
     * dialog work onto the UI thread's queue.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        trackInfoTask = null;

        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Null or the shared empty instance, compared by reference, means no stream
                    // stats; only the title is set and the stats text is emptied, which hides its
                    // section.
                    if (trackInfo == null || trackInfo == TrackInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lf = System.getProperty("line.separator");
                        // For example, title "Jazz" and current song "Blue" give "Jazz", two line
                        // separators, then "Blue"; an empty song leaves just "Jazz".
                        if (trackInfo.getCurrentSong().length() > 0)
                            trackInfoTitle = item.title + lf + lf + trackInfo.getCurrentSong();
                        else
                            trackInfoTitle = item.title;
                        // One line each: online when status is non-zero (offline otherwise), then
                        // the current and unique listeners, the peak, the maximum and the bitrate.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lf +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lf +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lf +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are emptied here, so their sections stay hidden after
                    // this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * For example, while lastBadStreamUri is null, any non-null URI counts as new.
     */
    private boolean isNewTrackInfo(String uri)
    {
        // True only for a non-null URI different from lastBadStreamUri, which survives recreation
        // through the saved instance state.
        return uri != null && ! uri.equals(lastBadStreamUri);
    }

    // Called by Audio574161_StreamInfoListener with the fetched stream info.
    void handleTrackResult(AudioItem item, TrackInfo trackInfo)
    {
        // Stream results end in the same dialog path as the local fetches.
        showTrackInfo(item, trackInfo);
    }

    // Ends the finished fetch, as showTrackInfo does.
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // A dialog 2 left from earlier info is dropped, so showDialog(2) builds it anew from the fields.
    void updateTrackInfo()
    {
        removeDialog(2);
    }

    // New info opens scrolled to the top.
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is the track info alert, built around a freshly inflated view that stays in
     * trackInfoView for onPrepareDialog to fill. Dialog 3 is the indeterminate progress shown
     * while info is fetched. Managed dialogs are created once and reused until removeDialog, which
     * is why their content is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // Inflated with no parent, because the alert dialog attaches the view itself.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing either way clears showingTrackInfo, so a later save does
                                // not record the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner cancels the fetch and discards the dialog so that
                        // the next request builds a new one; with no task running, the dialog is
                        // only cancelled.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;

    }

    /**
     * Runs each time a managed dialog is shown, including when it is restored after recreation.
     * For dialog 2 it writes the stored fields into the view; for dialog 3 it starts the fetch for
     * the pending item. That is how both showDialog(3) and a restored spinner start their work.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Filling needs both the flag and the view inflated by onCreateDialog.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View heading;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Each optional section (heading, divider line and text) is shown as a group when
                // its field is non-empty and hidden entirely otherwise; album, year, stream stats
                // and description follow the same rule.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The stream stats text is non-empty only when showTrackInfo received info that
                // was neither null nor the empty instance.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable, after layout: before the
                        // content is measured there is no scroll range, and scrollTo would stay at
                        // the top. Only the description branch restores the scroll.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }

        }
        else if (id == 3) // progress spinner
        {
            // The pending item comes from onContextItemSelected or the restored bundle. Null means
            // there is nothing to fetch, and a failure runnable is posted instead.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live streams whose URI equals lastBadStreamUri are not fetched again. They show
                    // empty info at once. A null URI also counts as not new.
                    if (isNewTrackInfo(item.uri))
                    {
                        pendingTrackItem = item; // save for configuration change
                        // The task is kept in trackInfoTask so that cancelling the spinner or
                        // destroying the activity can cancel it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio574161_StreamInfoListener(this, item));
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.uri);
                        return;
                    }
                    // A stream URI that is not new is not fetched; empty info is shown at once.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingTrackItem = item; // save for configuration change
                TrackInfoListener listener = new Audio574161_TrackTagsListener(this, item);
                // Assets are opened as file descriptors relative to the playlist's asset folder;
                // every other item goes through the cache metadata task with its URI.
                if (item.isAsset())
                {
                    AssetItemMetadataFetchTask assetItemMetadataFetchTask = new AssetItemMetadataFetchTask(listener);
                    trackInfoTask = assetItemMetadataFetchTask;

                    try
                    {
                        String uri = item.uri;
                        // For example, uri "a.mp3" with no playlist loaded becomes
                        // "Audio574161/playlist_1014216_730153_574161/a.mp3".
                        String playlistAssetDirectory = playlist != null ? playlist.assetFolder : "Audio574161/playlist_1014216_730153_574161";

                        // asset paths are relative to the playlist's asset folder, if it has one
                        // (this screen's folder while a restored dialog waits for the playlist)
                        if (playlistAssetDirectory != null && ! "".equals(playlistAssetDirectory))
                            uri = playlistAssetDirectory + "/" + uri;
                        // openFd throws IOException for a missing asset and for one stored
                        // compressed, and the catch below handles both.
                        assetItemMetadataFetchTask.execute(
                                getAssets().openFd(uri));
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // The fetch state is cleared before the item-only runnable is posted, so
                        // the item-only result does not leave a pending item behind.
                        trackInfoTask = null;

                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio574161_ItemOnlyTrackInfo(this, item));
                        }
                        return;
                    }
                }

                CacheMetadataTask cacheMetadataTask = new CacheMetadataTask(listener);
                trackInfoTask = cacheMetadataTask;
                cacheMetadataTask.execute(item.uri);
                return;
            }

            if (handler != null)
            {
                // With no pending item, Audio574161_TrackInfoFailure is posted for this activity.
                handler.post(new Audio574161_TrackInfoFailure(this));
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used; the grant is
     * checked directly. If it is granted and a request is still pending, the flow continues to the
     * storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device has telephony, and also when the telephony manager cannot be obtained.
     * Only PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks external storage, the track index, live streams and, for ringtones, telephony,
     * toasting and returning at the first failure. It then hands the item, the playlist's asset
     * folder and the sound type to SetRingtoneService, whose outcome comes back as a RINGTONE_SET
     * or ERROR broadcast.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        // only set the ringtone if there is external storage available
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // An index the playlist rejects, such as one left over from a cleared pending request,
            // gives a null item and the could-not-get toast.
            AudioItem selectedItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
            if (selectedItem != null)
            {
                if (selectedItem.type.isLiveStream())
                {
                    // a live stream can't be saved as a sound
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    if (type == RingtoneManager.TYPE_RINGTONE && ! hasPhoneService())
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    serviceIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    serviceIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);

                    return;
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names, and any other type throws;
     * setTrackAsSound passes only these three.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present and appends the URI for
     * remote items, or uses the bare URI when there is no title. The result is wrapped in
     * listening_to. For example, title "T", album "A", no artist and year "1999" give "T (A,
     * 1999)"; no title and URI "u" give "u".
     */
    private String buildShareText(AudioItem selectedItem)
    {
        String trackText = "";

        if (selectedItem != null)
        {
            String text = selectedItem.title;
            if (text != null && text.length() > 0)
            {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and commas go only between present parts.
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                            if (hasYear)
                                text += ", " + year;
                        }
                        else if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                trackText = text;

                if (selectedItem.isRemote())
                {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += selectedItem.uri;
                }
            }
            else
            {
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0)
                    trackText = selectedItem.uri;
            }
        }
        trackText = getString(R.string.listening_to, trackText);

        return trackText;
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play)
        {
            // Play gives the service the local playlist and starts from the playlist's current
            // index, or from 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.transitionDelay = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playlistPosition = (playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.TRACK_INDEX", playlistPosition);
                serviceIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                buildEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // only the local current index moves, and the rows are redrawn to show it.
            if (isPlayingCurrentPlaylist()) // is the music player active?
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                // just change the current index of the playlist
                if (playlist != null)
                {
                    playlist.movePrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist()) // is the music player active?
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                // just change the current index of the playlist
                if (playlist != null)
                {
                    playlist.moveNext(Playlist.ChangeReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // user toggled shuffle mode
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // user toggled repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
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

    /**
     * Puts a ProgressBar into the refresh item's action view. If the menu has not been built yet,
     * it records the request for onCreateOptionsMenu instead.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Restores the refresh item's normal icon by removing its action view, and drops any spinner
     * request that is still waiting.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Resyncs the control strip with the service, and does nothing when the layout has no seek
     * bar. While the service is active on this playlist, it sets the range and position, fills a
     * missing title and starts the progress updater while playing. In every other case it disables
     * the seek bar, zeroes the times, shows no_track and stops the blinking.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist()) // music player is active?
            {
                seekBar.setEnabled(true);

                if (audioService.isActive())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Keeps an error or status message already in the title; the now-playing text
                    // replaces only a missing view, a missing text or the no_track placeholder.
                    if (titleView == null // view is not loaded yet?
                            || statusText == null || statusText.equals(getString(R.string.no_track))) // text is not loaded yet?
                        setTitleText(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, which is shown as 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-a-second progress updater, which keeps reposting itself
                    // while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // seek bar and text show track progress
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist()) // music player is active?
                                audioService.seekTo(progress);

                            // update seek bar text
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Returns so that the idle-state reset below is skipped.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false); // is not playing
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to LOAD the shared JSON file, passing the maximum accepted age. The outcome
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.action.LOAD", null, this, Audio574161_PlaylistManager.class);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", "Audio574161_playlist.json");
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
     * intent starts, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.action.SAVE", null, this, Audio574161_PlaylistManager.class);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", "Audio574161_playlist.json");
        Audio574161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands the given playlist to the service, carrying over its current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist is the activity's current one (isSame), the index
                // search is skipped. Otherwise a service playlist that does not match the new one
                // is left alone, and the new playlist is not handed over.
                if (! servicePlaylist.isSame(playlist))
                {
                    if (! servicePlaylist.matches(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's playlist index is trusted only while the new playlist holds the
                    // service's current item at it. Otherwise the item is searched in the new
                    // playlist, first by item and then by URI.
                    if (currentIndex == -1 || ! AudioItem.same(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    // When the item is not found, the index stays -1 and the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The player state is copied even when the index search was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, so the service then receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.transitionDelay = 0;
        }
    }

    /**
     * Reads both modes from preferences and redraws both indicators.
     */
    private void updateModeButtons()
    {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * False without a cache service or a file name; otherwise the cache service supplies the path,
     * and the file system is checked for the file.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Connection to AudioService. On connect it takes the service from the binder, redraws the
     * controls and blinks the time when paused on this playlist. It then reconciles playlists: it
     * adopts the service's instance when that matches and is not empty, or gives the local one to
     * a service without a usable playlist. Finally it honours a pending auto-play or resume
     * request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds the service in serviceRef; the checks below and refreshPlayerUi
            // cope with a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.State.Paused)
                {
                    if (blinkHandler != null)
                        blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's object means later mode and index changes apply
                        // to the playlist being played directly.
                        playlist = servicePlaylist; // use the service's playlist
                        audioService.transitionDelay = 0;
                        audioService.setTransitionPending(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist, or an empty one, so it receives the local
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.transitionDelay = 0;
                    audioService.setTransitionPending(false);
                }
                // An auto-play track from the intent takes priority over resuming at track 0. Both
                // requests are used once and cleared. As in refreshAdapter, it starts only when the
                // service is stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0)
                {
                    // For example, with autoPlayTrack 2 and the service paused on another screen's
                    // playlist, track 2 starts; if it is paused on this playlist, nothing starts.
                    if (audioService.isStopped() || (audioService.isPaused() && ! playlist.matches(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                }
                else if (resumePlayback)
                {
                    playTrackAt(0);

                    resumePlayback = false;
                }
            }

            updateModeButtons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears only serviceBound; the other connection fields keep their values until onStop
            // or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it loads the shared audio_cache.dat and selects
     * this screen's cache file, then starts a CacheSyncTask to reconcile entries with storage and
     * playback, and gives the service to the adapter for its rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache is loaded before this screen's cache is selected, and the sync task
            // below runs only after both.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.selectCache("Audio574161_cache.dat");

            // A new task is made on each connection; onStop cancels the latest one.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio574161.this;
            cacheTask.execute();

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(audioCacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            playlistSnapshot = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles playback broadcasts only while the service plays this activity's playlist, so
     * playback from another playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) // activity not in sync with service?
                return;
            if ("com.ixtavio.chinesemusic.fulloffline.broadcast.STATE_CHANGED".equals(action))
            {
                String serviceState = intent.getStringExtra("com.ixtavio.chinesemusic.fulloffline.extra.STATE");
                intent.getIntExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; valueOf throws for any
                // other name and for null.
                switch (AudioService.State.valueOf(serviceState))
                {
                    // While preparing, it shows the now-playing title and the pause button and
                    // resets the position to zero.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true); // is playing
                        stopBlink();
                        break;

                    // Paused starts the blinking of the current time.
                    case Paused:
                        updatePlayPauseButtons(false); // is not playing
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;

                    // Stopped resets the position and blanks the title, unless the title already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false); // is not playing
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state broadcast so that they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ixtavio.chinesemusic.fulloffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows no_track. While the service is stopped, a
                // non-empty text is blanked when the title shows anything other than no_track.
                String nowPlayingText = intent.getStringExtra("com.ixtavio.chinesemusic.fulloffline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.ixtavio.chinesemusic.fulloffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED replace the playlist with the
     * manager's current one, keep the stored modes, sync it with the service and redraw; LOADED
     * also saves it again. NOT_LOADED falls back to expanding, and ERROR stops the spinner only
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // is the service using (or free to use) our current playlist?
                boolean serviceUsesPlaylist = ! (audioService == null
                        || (audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio574161_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist; // switch to the latest data
                    // The modes are reapplied from preferences because the loaded file does not
                    // carry them.
                    playlist.repeatMode = repeatMode; // does not come from the playlist file
                    playlist.playlistMode = shuffleMode; // does not come from the playlist file

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeButtons();
                    savePlaylist();

                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.transitionDelay = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) // is music player active?
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            if (blinkHandler != null)
                                blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no playlist was loaded, one is built by expansion.
                expandPlaylist();
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceUsesPlaylist = ! (audioService == null
                        || (audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio574161_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist; // switch to the latest data
                    playlist.repeatMode = repeatMode; // does not come from the playlist file
                    playlist.playlistMode = shuffleMode; // does not come from the playlist file

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeButtons();

                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.transitionDelay = 0;
                    }
                }

                // The spinner stops even when the manager supplied no playlist.
                stopRefreshAnimation(); // hide spinner
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.Audio574161.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws. Only
                    // ERROR_EXPANDING stops the spinner, since only an expansion starts it.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation(); // hide spinner
                            break;
                        default:
                            break;
                    }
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

    /**
     * Toggled by each blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * Runs through the seek bar's message queue once a second while the service plays. Each run
     * updates the progress and the time text and reposts itself only while the service plays;
     * pausing, a missing service or a missing seek bar ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) // playing?
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView totalTimeView;

    /**
     * Views are looked up on first use and cached, and the setters do nothing when a view is
     * missing.
     */
    private void setTotalTimeText(String val)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(val);
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(String val)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(val);
    }

    private TextView titleView;

    /**
     * statusText is updated even when there is no title view.
     */
    private void setTitleText(String val)
    {
        statusText = val; // cache text for when Activity is reloaded

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(val);
    }

    /**
     * Acts only after the current time view has been looked up, then forces the view visible so
     * that a blink cannot leave it hidden.
     */
    private void stopBlink()
    {
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time between visible and invisible; start() begins blinking on
     * pause, and stopBlink ends it.
     */
    private BlinkRunnable blinkHandler = new BlinkRunnable(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * When both buttons exist, one of them is visible and the other gone after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // only show the pause button while this activity's playlist is playing
        if (isPlaying && ! isPlayingCurrentPlaylist())
        {
            isPlaying = false;
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with primaryColor; every other mode sets the
     * shuffle icon with the accent tint.
     */
    private void updateShuffleButton(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon. Both repeating
     * modes end tinted with primaryColor, and OFF with the accent color.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    private Toast toast = null;

    /**
     * Reuses one Toast, so rapid mode toggles replace its text instead of queueing several toasts;
     * an empty or null message shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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
     * Default ARGB tint until applyThemeColors replaces it.
     */
    private int primaryColor = -536870913;

    private int accentColor = -536870913;

    /**
     * Set by onServiceConnected, and cleared by onStop and onServiceDisconnected.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind starts and cleared by onStop. Together with serviceBound it keeps onStart
     * from binding twice.
     */
    private boolean serviceStarting = false;

    private boolean configChanging;

    private int rotationAtStart = -1;

    /**
     * Track index from the AutoPlayTrack extra; -1 when none was given or after it has been used.
     */
    private int autoPlayTrack = -1;

    private CacheSyncTask cacheTask;

    /**
     * Source id used to name the screen in share text; -1 until onCreate fills it.
     */
    int sourceId = -1;

    /**
     * Background pass that brings cache entries into line with the files on storage and with the
     * playback service's state, for each track of the activity's playlist. doInBackground reads
     * activity fields and calls the cache service off the UI thread. It returns whether anything
     * changed, and onPostExecute then redraws the rows. The activity field must be set before
     * execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem track;
            String uri;
            boolean isCacheModified;
            Playlist currentPlaylist;
            boolean isPlaying;
            int index;
            boolean isCurrentTrack;
            boolean isStorageAvailable;
            boolean isOnWifi;
            CacheItem.CacheStatus state;

            isCacheModified = false;
            currentPlaylist = activity.playlist;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and Wi-Fi are sampled once per run, not once per track.
                isStorageAvailable = ConnectivityUtils.isStorageAvailable();
                isOnWifi = ConnectivityUtils.isOnWifi();

                if (activity.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding; without it, tracks are compared with AudioItem.empty().
                    isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaying)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int size = activity.playlist.size();
                    for (index = 0; index < size && ! isCancelled(); index++) {
                        track = activity.playlist.getItem(index);
                        if (track == null)
                            continue;

                        uri = track.uri;
                        isCurrentTrack = track.matches(currentItem);

                        // keep the cache states current
                        if (activity.audioCacheService.contains(uri)) // currently in cache?
                        {
                            CacheItem cacheUIItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheUIItem.cached) {
                                // An item marked available becomes unavailable when storage is
                                // unavailable or its file is gone.
                                if (! (isStorageAvailable && activity.cacheFileExists(cacheUIItem.fileName))) // cache file gone or no storage
                                {
                                    activity.audioCacheService.setPinned(uri, false);
                                    isCacheModified = true;
                                }
                            }
                            else if (cacheUIItem.status == CacheItem.CacheStatus.DOWNLOADED) // downloaded/cached?
                            {
                                // A downloaded item that is not available becomes available again
                                // when storage and its file are there. Otherwise it is reset to
                                // NONE, and a new download is needed.
                                if (isStorageAvailable && activity.cacheFileExists(cacheUIItem.fileName))
                                    activity.audioCacheService.setPinned(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                isCacheModified = true;
                            }

                            state = cacheUIItem.status;
                            // On Wi-Fi, queued tracks that are cacheable and not live streams are
                            // passed to download, so each run asks again for those still queued.
                            if (isOnWifi && state == CacheItem.CacheStatus.QUEUED) {
                                if (track.isCacheable() && ! track.type.isLiveStream())
                                {
                                    // start downloading queued items while on wifi
                                    activity.audioCacheService.download(track.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
                                    && (! isPlaying || ! isCurrentTrack)) {
                                // this track is no longer playing
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                // A track that the service is no longer playing or streaming is
                                // marked STOPPED.
                                isCacheModified = true;
                            }
                        }

                        // For the service's current track: while playing it becomes STREAMING or
                        // PLAYING, depending on whether the service streams, and while paused it
                        // becomes PAUSED. Any other state leaves the status and the modified flag
                        // unchanged.
                        if (isPlaying && isCurrentTrack) {
                            // mirror the service's play state
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            } else {
                                if (! activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                            }

                            isCacheModified = true;
                        }
                    }
                } else {
                    // With no service connected only the storage checks run, and play states are
                    // left unchanged.
                    int size = activity.playlist.size();
                    for (index = 0; index < size && ! isCancelled(); index++) {
                        track = activity.playlist.getItem(index);
                        if (track == null)
                            continue;

                        uri = track.uri;

                        // keep the cache states current
                        if (activity.audioCacheService.contains(uri)) // currently in cache?
                        {
                            CacheItem cacheUIItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheUIItem.cached) {
                                // An entry that is marked cached and whose file is present needs
                                // no change.
                                if (isStorageAvailable && activity.cacheFileExists(cacheUIItem.fileName))
                                    continue;
                                activity.audioCacheService.setPinned(uri, false);
                            }
                            else
                            {
                                // Entries that are neither cached nor DOWNLOADED are skipped, and
                                // only DOWNLOADED ones are repinned or reset.
                                if (cacheUIItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;
                                if (isStorageAvailable && activity.cacheFileExists(cacheUIItem.fileName))
                                    activity.audioCacheService.setPinned(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }

                            isCacheModified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed result that onPostExecute unboxes.
            return new Boolean(isCacheModified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A task cancelled by onStop does not redraw, and rows are redrawn only when some
            // entry changed.
            Boolean returnValue = (Boolean) result;
            if (! isCancelled() && returnValue.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Activity whose fields the task reads and writes through; set by cacheConnection before
         * execute.
         */
        Audio574161 activity;
    }
}
