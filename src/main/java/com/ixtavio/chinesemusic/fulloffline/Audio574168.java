/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with a
 * second bound AudioCacheService tracking downloads and cached files. The playlist is either built
 * at once in onCreate from four parallel resource arrays, or loaded, expanded and saved by
 * Audio574168_PlaylistManager, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. Each new list is given to the RecyclerView adapter and, once bound, to
 * the service. Playback state, position and now-playing text come back through
 * AudioServiceReceiver and drive the seek bar, time labels, play and pause buttons and a blinking
 * time label while paused. Binding and receiver registration happen in onStart and are undone in
 * onStop, and context-menu actions (sound settings behind two permission steps, sharing, cache
 * control, track info dialogs) work from the track index carried in each menu item.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as its own click listener for the control bar and as the adapter's row-click and
 * context-menu listener, so row taps arrive in onTrackSelected and row menus are built in
 * buildTrackContextMenu.
 */
public class Audio574168 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it, with the
     * string "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch color passed to onToolbarSwatchReady, painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even while no title view exists and saved under
     * "StatusText". updatePlaybackUi and the service receiver compare it with the no_track string
     * to decide whether a new now-playing text may replace it or a stopped title should be
     * blanked.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so it can still
     * hold a service after onStop unbinds; serviceBound, not this field, tells whether the binding
     * is live, which is why most callers also check isPlaylistActive.
     */
    private AudioService playbackService;
    /**
     * The three receivers are non-null only between onStart, which registers them with the local
     * broadcast manager, and onStop, which unregisters and nulls them; the null checks in onStart
     * keep a repeated start from registering twice.
     */
    private AudioServiceReceiver playbackReceiver;
    /**
     * Takes bindService's result in onStart, so it is true before the connection arrives and
     * onStop unbinds a pending binding as well; onServiceDisconnected and onStop reset it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass started on every cache service connection; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view; restored after recreation, and set to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the track info dialog; a null or empty text hides that section's
     * heading, rule line and text. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched or is about to be; non-null means progress dialog 3 is
     * showing or will be. Saved as a Parcelable under "GettingTrackInfo", so a recreated screen
     * reopens the fetch and treats the dialog as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; cancelled by the progress dialog's cancel and by onDestroy, and
     * cleared once a result or failure is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri in isNewTrackInfo. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadStreamUri;
    /**
     * True when the track arrays need Audio574168_PlaylistManager to expand them; the playlist
     * then comes from the manager's json file by broadcast instead of being built in onCreate, and
     * onStop, onRestart and the refresh item act on that file. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 if the service
     * is free; whichever runs it clears the flag.
     */
    private boolean playlistPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept by onCreateOptionsMenu only while refreshPending is set; while it
     * is null, spinner requests are remembered in startProgressPending instead.
     */
    private MenuItem refreshItem;
    /**
     * A refresh spinner was requested before the menu existed; onCreateOptionsMenu starts it.
     * Saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean refreshPending;
    /**
     * True while dialog 2 is open or about to be rebuilt; the dialog's OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter; after the service connects it may be replaced by the service's
     * own matching instance, so the screen and the service share one current index and player
     * state.
     */
    private Playlist playlist;
    private PlaylistSnapshot playlistSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content source id for this screen, looked up once in onCreate; share texts fall back to this
     * source's name when no track text was built.
     */
    int sourceId = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
     * permission; both are -1 when nothing is pending and are always reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    private Toast toast;
    /**
     * themeColor tints active controls and the shuffle and repeat icons while their mode is on;
     * inactiveColor tints those icons while off. Both start from the constructor's value and are
     * replaced by applyThemeColors.
     */
    private int themeColor;
    private int inactiveColor;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; bindRequested marks
     * a bindService call from onStart or playTrack, so no second bind is issued before the
     * connection arrives and onStop unbinds either way.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Each flag adds one entry in buildTrackContextMenu and gates its handler in
     * onContextItemSelected; all start true. showShareMenuItem keeps the share item in the options
     * menu.
     */
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    private boolean showShareMenuItem;
    /**
     * Visibility the blinker gives the current-time label on its next run; flipped after each run.
     */
    private boolean titleVisible;
    /**
     * Created with the activity; showTrackInfo and onPrepareDialog post their dialog work and
     * fallbacks to it.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * by the service connection or by refreshPlaylistView, whichever first has both a playlist and
     * a service.
     */
    private int autoPlayIndex;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkRunnable titleBlinker;
    private Runnable progressUpdater;

    /**
     * Sets the defaults the other methods rely on: stream player type, no pending auto-play or
     * permission, every context-menu entry enabled, and one instance each of the two service
     * connections, the blinker and the progress loop.
     */
    public Audio574168() {
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.showRingtoneItem = true;
        this.showNotificationItem = true;
        this.showAlarmItem = true;
        this.showShareItem = true;
        this.showShareMenuItem = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayIndex = -1;
        // Playback connection: on connect it draws the current state, reconciles this screen's
        // playlist with the one the service holds, runs any pending auto-play and syncs the mode
        // icons.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                // The service comes out of the binder's serviceRef; the result is null-checked
                // below before each use.
                playbackService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                // A service already paused on this screen's list starts the blinking at once, as a
                // Paused broadcast would.
                if (playbackService != null && isPlaylistActive() && playbackService.getState() == AudioService.State.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                // Nothing is reconciled until this screen has a playlist; for expandable lists the
                // list arrives later through PlaylistManagerReceiver, which hands it to the
                // service itself.
                if (playlist != null && playbackService != null) {
                    final Playlist servicePlaylist = playbackService.getPlaylist();
                    // A service holding a non-empty list keeps it: if that list matches ours, this
                    // screen adopts the service's instance and switches the adapter to it; a
                    // non-matching one is left alone. Only a missing or empty service list is
                    // replaced with ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            playbackService.transitionDelay = 0;
                            playbackService.setTransitionPending(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) recycler.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service takes this screen's list, with the transition delay and
                        // pending flag cleared in the same way playTrack does.
                        playbackService.setPlaylist(playlist);
                        playbackService.transitionDelay = 0;
                        playbackService.setTransitionPending(false);
                    }
                    // An AutoPlayTrack index from the launching intent wins over a pending start
                    // from track 0. Both are cleared so the start happens only once. As in
                    // refreshPlaylistView, it starts only when the service is stopped, or paused on
                    // another playlist.
                    if (autoPlayIndex >= 0) {
                        if (playbackService.isStopped() || (playbackService.isPaused() && !playlist.matches(playbackService.getPlaylist()))) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        playlistPending = false;
                    }
                    else if (playlistPending) {
                        playTrack(0);
                        playlistPending = false;
                    }
                }
                // The icons follow the stored modes, since getShuffleMode and getRepeatMode read
                // the preferences before looking at the playlist or the service.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag drops; playbackService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                // The shared cache index "audio_cache.dat" is loaded before this screen's own
                // cache file is selected; the sync task then reconciles entries with the files on
                // storage.
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                cacheService.loadCache("audio_cache.dat");
                cacheService.selectCache("Audio574168_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio574168.this;
                cacheSyncTask.execute();
                // The adapter may not exist yet when the playlist has not arrived;
                // refreshPlaylistView gives cacheService to the adapter whenever it runs.
                final AudioListAdapter audioListAdapter = (AudioListAdapter) recycler.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setCacheService(cacheService);
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Clearing cacheBound lets the next onStart bind again; the playlist snapshot is
                // dropped with the connection.
                cacheBound = false;
                playlistSnapshot = null;
            }
        };
        // Blinker used while playback is paused: each run flips the current-time label.
        // titleVisible starts false, so the first run hides the label and the second shows it;
        // stopTitleBlink stops the runs and forces the label visible.
        this.titleBlinker = new BlinkRunnable(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleVisible = !titleVisible;
                }
            }
        });
        // Progress loop: copies the service position into the seek bar and time label, then
        // reposts itself after 1000 ms only while the service is playing, so a pause or stop ends
        // it. It also ends once onStop nulls seekBar. A position of -1 means none and is shown as
        // 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio574168.this.playbackService != null) {
                    if (Audio574168.this.seekBar != null) {
                        final int position = Audio574168.this.playbackService.getCurrentPosition();
                        if (position != -1) {
                            Audio574168.this.seekBar.setProgress(position);
                            Audio574168.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio574168.this.seekBar.setProgress(position);
                            Audio574168.this.setCurrentTimeText("0:00");
                        }
                        if (Audio574168.this.playbackService.isPlaying()) {
                            Audio574168.this.seekBar.postDelayed(Audio574168.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected boolean isParentReachable() {
        return Audio574168.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, from the activity_000_classes array.
        return this.getResources().getStringArray(com.ixtavio.chinesemusic.fulloffline.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.Audio574168_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.ixtavio.chinesemusic.fulloffline.R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.ixtavio.chinesemusic.fulloffline.R.string.Audio574168_activity_title);
        // The controls bar is a ViewStub replaced by the music_controls layout; setInflatedId(-1),
        // which is View.NO_ID, keeps the id set in that layout instead of assigning a new one. A
        // null inflation result hides the stub.
        final ViewStub viewStub = (ViewStub) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.ixtavio.chinesemusic.fulloffline.R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control routes clicks to onClick; a control absent from the layout is simply not
        // wired.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler must exist in the layout, because later methods call recycler.getAdapter()
        // without a null check; its adapter is created only by refreshPlaylistView.
        this.recycler = (RecyclerView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.recycler.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        if (this.sourceId == -1) {
            this.sourceId = SourceRegistry.getSourceId(this);
        }
        // true when a track info dialog was showing or being prepared before recreation
        boolean trackInfoPending;
        // Restores the info dialog flags and texts, the status title (shown again at once), the
        // spinner flags and the expandable flag.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadStreamUri = bundle.getString("LastBad7Html");
            // A saved fetch item also counts as a pending dialog, which makes the saved playlist
            // load below with a max age of 0.
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Read on every creation, recreation included, from the same launching intent.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playlistPending = false;
        // When the manager is neither loading nor expanding, the arrays decide: expandable lists
        // are loaded from the saved json file, others are built here at once.
        if (!Audio574168_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_types, com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // Max age is 86400000 ms, 24 hours, for a normal start and 0 when an info dialog
                // is showing or pending.
                this.loadSavedPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Built synchronously from the four track arrays with the stored shuffle and
                // repeat modes, so the adapter can be created right away.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same asset folder string; keep the two identical.
                builder.assetFolder = "Audio574168/playlist_1014216_730153_574168";
                final Playlist.PlaylistExpander tracks = builder.addTracks(this, com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_files, com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_titles, com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_descriptions, com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.playlistMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.activityClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // The manager is still busy, started by an earlier instance: on a fresh start the
            // expandable and refresh flags are recomputed, after recreation the restored values
            // stand, and the result arrives by broadcast once onStart registers the receiver.
            if (bundle == null) {
                this.refreshPending = this.playlistExpandable = Playlist.isExpandable(this, com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_types, com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_files);
            }
            // An expansion in progress shows the spinner now, or as soon as the menu exists.
            if (Audio574168_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors resolve the colors from the toolbar theme;
        // onToolbarSwatchReady calls it again later with the swatch's text color.
        this.applyThemeColors(-1);
    }

    /**
     * Sets themeColor and inactiveColor, then tints play, pause, prev, next, the title and both
     * times with themeColor and the shuffle and repeat icons with inactiveColor; updateShuffleIcon
     * and updateRepeatIcon retint those two when a mode is on.
     */
    private void applyThemeColors(final int themeColor) {
        if (themeColor == -1) {
            final int styleId = ThemeUtils.resolveThemeId(this, com.ixtavio.chinesemusic.fulloffline.R.attr.toolbar_theme);
            // A theme id of 0 leaves themeColor unchanged, so the constructor's value or the last
            // color applied stays in use.
            if (styleId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        }
        else {
            this.themeColor = themeColor;
        }
        this.inactiveColor = this.themeColor;
        // inactiveColor stays equal to themeColor when the toolbar theme cannot be resolved;
        // otherwise it is that theme's secondary text color, computed with themeColor passed in.
        final int styleId2 = ThemeUtils.resolveThemeId(this, com.ixtavio.chinesemusic.fulloffline.R.attr.toolbar_theme);
        if (styleId2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId2), this.themeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        final TextView textView2 = (TextView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.themeColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // swatchColor of -1 means there is no swatch color, and the controls' background is left
        // unchanged. textColor follows the same -1 rule in applyThemeColors.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    private static String getEventName() {
        // Gives "audio_event": "Audio" lowercased, then the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start: bindRequested blocks a repeat before the connection
        // arrives and serviceBound after it. Flag 1 is Context.BIND_AUTO_CREATE, so binding
        // creates the service when it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.ixtavio.chinesemusic.fulloffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, 1);
        }
        if (!this.cacheBound) {
            // A failed bind leaves cacheBound false, so onStop does not unbind it and the next
            // onStart tries again.
            this.cacheBound = this.bindService(new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        // All three receivers use the DEFAULT category and are registered with the local broadcast
        // manager, so only broadcasts sent through it within the app reach them.
        if (this.playbackReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixtavio.chinesemusic.fulloffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixtavio.chinesemusic.fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixtavio.chinesemusic.fulloffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixtavio.chinesemusic.fulloffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixtavio.chinesemusic.fulloffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playbackReceiver = new AudioServiceReceiver();
            if (this.playbackReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playbackReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Before the service connects this shows the no-track state, because isPlaylistActive is
        // still false.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: the manager's status decides whether to expand again
        // (EXPANDED) or reload the saved file with a 24-hour max age (SAVED); any other status
        // does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio574168_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadSavedPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and player state are written on every pause, before onStop may save the
        // playlist itself.
        this.savePlaybackState();
        this.configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is written to its json file only while the manager is neither saving nor
        // expanding.
        if (this.playlistExpandable && !Audio574168_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelling makes the sync loop stop between items and keeps onPostExecute from redrawing
        // the rows.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            // Balances the bind from onStart or playTrack, connected or not.
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.playbackReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playbackReceiver);
            this.playbackReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views are dropped so the next updatePlaybackUi and setTrackTitle look them up again;
        // with seekBar null, a pending progressUpdater run returns without reposting.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled before the activity goes, and the pending item is
        // cleared with it.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.playbackService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is written only while a fetch is pending; its presence alone makes the
        // recreated screen treat the info dialog as pending.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing; otherwise the key is not
        // written and onCreate restores the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshPending);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        // Expansion runs in the manager service: it receives a playlist holding only the asset
        // folder, modes and activity class through setCurrentPlaylist, plus the ids of the four
        // track arrays and the json file name; SAVE_AFTER_EXPANDING asks it to write the result.
        // The outcome comes back as PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio574168_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetFolder = "Audio574168/playlist_1014216_730153_574168";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // Set before startService, because the service handles the intent later on its own
        // schedule.
        Audio574168_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILES_RES_ID", com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_files);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.TITLES_RES_ID", com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_titles);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_descriptions);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ixtavio.chinesemusic.fulloffline.R.array.Audio574168_track_types);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", "Audio574168_playlist.json");
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // Without the recycler nothing runs, auto-play included.
        if (this.recycler == null) {
            return;
        }
        // The adapter is created on the first call and only given the new list afterwards; every
        // call also passes the current cacheService, which may still be null.
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.playlist, com.ixtavio.chinesemusic.fulloffline.R.layout.audio_list_row_audio574168));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recycler.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        ((AudioListAdapter) this.recycler.getAdapter()).setCacheService(this.cacheService);
        // Scrolls to the first fully visible row saved by savePlaybackState, 0 when none was
        // saved.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play first, then a pending start of track 0; both wait until the playlist and the
        // service exist and start only a stopped service or one paused on another list. Example:
        // autoPlayIndex 3 with the service paused on this list leaves playback alone but still
        // clears the index.
        if (this.playlist != null && this.playbackService != null) {
            if (this.autoPlayIndex >= 0) {
                final boolean active = this.playlist.matches(this.playbackService.getPlaylist());
                if (this.playbackService.isStopped() || (this.playbackService.isPaused() && !active)) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            }
            else {
                // With no auto-play and nothing pending the method ends here and the flag stays
                // false.
                if (!this.playlistPending) {
                    return;
                }
                final boolean active2 = this.playlist.matches(this.playbackService.getPlaylist());
                if (this.playbackService.isStopped() || (this.playbackService.isPaused() && !active2)) {
                    this.playTrack(0);
                }
            }
            this.playlistPending = false;
        }
    }

    @Override
    public final void onTrackSelected(final int n) {
        // Negative positions are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    private void playTrack(final int index) {
        // The current index is set first, so the list marks the chosen row even when no service is
        // bound yet and nothing plays.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recycler.getAdapter();
        if (audioListAdapter != null) {
            item = audioListAdapter.getItem(index);
        }
        // No row at that index, or no service yet, ends the call without starting playback.
        if (item == null || this.playbackService == null) {
            return;
        }
        // The service takes this list before the start intent, so TRACK_INDEX indexes into it.
        this.playbackService.setPlaylist(this.playlist);
        this.playbackService.transitionDelay = 0;
        this.playbackService.setTransitionPending(false);
        final Intent intent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Dropping titleView makes the next setTrackTitle look the view up again.
        this.titleView = null;
        // Bound: the UI is refreshed now. Not yet bound: the same intent is used to bind,
        // bindRequested makes onStop unbind it, and the connection callback refreshes the UI.
        if (this.serviceBound) {
            this.updatePlaybackUi();
            return;
        }
        this.bindRequested = true;
        this.bindService(intent, this.playbackConnection, 1);
    }

    private SharedPreferences getModePreferences() {
        // Modes live in a named preferences file, separate from getPreferences, which is keyed by
        // the activity class and holds the list position.
        return this.getSharedPreferences("com.ixtavio.chinesemusic.fulloffline.AudioActivity", 0);
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String s) {
        // Applies the mode to the service and to this list, updates the icon and stores the mode's
        // name; commit writes synchronously. Menu callers pass a null message, so only the repeat
        // button shows a toast.
        if (this.playbackService != null) {
            this.playbackService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showMessage(s);
        }
    }

    private void setShuffleMode(final Playlist.PlaylistMode mode, final String s) {
        // This list is shuffled again every time SHUFFLE is chosen, even when it was already
        // shuffling; SEQUENTIAL only changes the mode.
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list may be another instance, so it gets the mode too; it is shuffled only
        // when hasSameOrder is false against ours, so an order already shared with this list is
        // not shuffled a second time.
        final Playlist servicePlaylist = (this.playbackService != null) ? this.playbackService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        // The rows show the new order, so a tapped row plays the track it shows.
        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Stored by name; getShuffleMode reads it back with valueOf.
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showMessage(s);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getModePreferences();
        Playlist.RepeatMode mode = null;
        // A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw IllegalArgumentException. The fallbacks below apply only when the preferences are
        // null.
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.playbackService != null) {
                mode = this.playbackService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        final SharedPreferences preferences = this.getModePreferences();
        Playlist.PlaylistMode mode = null;
        // A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw, and the
        // fallbacks apply only to null preferences.
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playlistMode;
            }
            else if (this.playbackService != null) {
                mode = this.playbackService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        // Runs only once onCreate has set the layout manager. The first completely visible row is
        // stored as listIndex, with -1 (no row fully visible) stored as 0; refreshPlaylistView
        // scrolls back to it.
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    // Player state name and current index are added only when a playlist exists;
                    // commit writes synchronously.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.ixtavio.chinesemusic.fulloffline.R.menu.audio_list_options_menu, menu);
        // Share stays as an always-shown action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) with the
        // share icon, or is removed from the menu.
        if (this.showShareMenuItem) {
            final MenuItem item = menu.findItem(com.ixtavio.chinesemusic.fulloffline.R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(com.ixtavio.chinesemusic.fulloffline.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.ixtavio.chinesemusic.fulloffline.R.id.share);
        }
        // The refresh item is kept and remembered only while refreshPending is set; a spinner
        // requested before the menu existed starts now.
        if (this.refreshPending) {
            this.refreshItem = menu.findItem(com.ixtavio.chinesemusic.fulloffline.R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(com.ixtavio.chinesemusic.fulloffline.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Before each showing, the submenu entry matching the stored mode is checked; OFF and any
        // other repeat mode check repeat_mode_off.
        final MenuItem item = menu.findItem(com.ixtavio.chinesemusic.fulloffline.R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? com.ixtavio.chinesemusic.fulloffline.R.id.shuffle_mode_off : com.ixtavio.chinesemusic.fulloffline.R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(com.ixtavio.chinesemusic.fulloffline.R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = com.ixtavio.chinesemusic.fulloffline.R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        n = com.ixtavio.chinesemusic.fulloffline.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = com.ixtavio.chinesemusic.fulloffline.R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            // goto_current_track only shows the no_current_track toast.
            case com.ixtavio.chinesemusic.fulloffline.R.id.goto_current_track: {
                Toast.makeText(this, com.ixtavio.chinesemusic.fulloffline.R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case com.ixtavio.chinesemusic.fulloffline.R.id.refresh: {
                // Refresh stores position and player state, then asks the manager to expand again;
                // PLAYLIST_EXPANDED later replaces the list.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            // Repeat entries need a playlist; without one they count as unhandled and go to the
            // base class.
            case com.ixtavio.chinesemusic.fulloffline.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case com.ixtavio.chinesemusic.fulloffline.R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case com.ixtavio.chinesemusic.fulloffline.R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            // With an active service, the text is listening_to formatted with the now-playing text
            // (skipped when empty or no_track), followed by the uri for a remote item; otherwise
            // describeTrack of this list's current item. Example: now playing "Song A" on a local
            // item gives listening_to with "Song A".
            case com.ixtavio.chinesemusic.fulloffline.R.id.share: {
                String text = "";
                if (this.playbackService != null && this.playbackService.isActive()) {
                    final String nowPlaying = this.playbackService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.no_track))) {
                        text = this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.playbackService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                // When no text was built, listening_to is formatted with this screen's source name
                // instead.
                final String shareText = text.length() == 0 ? this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.listening_to, SourceRegistry.getSourceName(this, this.sourceId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                b = true;
                break;
            }
            // The shuffle entries set the mode and then return false, so the base class receives
            // them as well.
            case com.ixtavio.chinesemusic.fulloffline.R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case com.ixtavio.chinesemusic.fulloffline.R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                b = false;
                break;
            }
            // Stop sends the service's stop action; the item counts as handled even without a
            // service.
            case com.ixtavio.chinesemusic.fulloffline.R.id.stop: {
                if (this.playbackService != null) {
                    this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    private boolean isPlaylistActive() {
        // True only when both exist and this list matches the service's; the controls, the
        // receiver and the sync task act on the service only then.
        return this.playbackService != null && this.playlist != null && this.playlist.matches(this.playbackService.getPlaylist());
    }

    @Override
    public final void buildTrackContextMenu(final ContextMenu contextMenu, final int n) {
        // No menu without a playlist or for an index outside it.
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Each entry carries the track index as its item id and its action as the group id: 6
            // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes
            // both; info is offered only when the item exists.
            contextMenu.add(6, n, 0, com.ixtavio.chinesemusic.fulloffline.R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(com.ixtavio.chinesemusic.fulloffline.R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio, as hasPhoneService reports.
        if (this.showRingtoneItem && this.hasPhoneService()) {
            contextMenu.add(1, n, 0, com.ixtavio.chinesemusic.fulloffline.R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationItem) {
            contextMenu.add(2, n, 0, com.ixtavio.chinesemusic.fulloffline.R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmItem) {
            contextMenu.add(3, n, 0, com.ixtavio.chinesemusic.fulloffline.R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareItem) {
            contextMenu.add(4, n, 0, com.ixtavio.chinesemusic.fulloffline.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Item id -1 goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6, track info, is handled in the final else; every other group branches here.
        if (groupId != 6) {
            Intent intent = null;
            boolean refreshList = false;
            switch (groupId) {
                case 1: {
                    // Groups 1 to 3: when system settings are writable the storage permission step
                    // runs now; otherwise the write-settings screen is requested first and
                    // onActivityResult resumes with the storage step.
                    if (this.showRingtoneItem) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                            break;
                        }
                        this.requestSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.showNotificationItem) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                            break;
                        }
                        this.requestSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.showAlarmItem) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                            break;
                        }
                        this.requestSettingsPermission(3, itemId);
                    }
                    break;
                }
                // Share describes the chosen item, or toasts when there is no playlist or no item
                // at that index.
                case 4: {
                    if (this.showShareItem) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String text = this.describeTrack(item);
                                final String shareText = text.length() == 0 ? this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.listening_to, SourceRegistry.getSourceName(this, this.sourceId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, com.ixtavio.chinesemusic.fulloffline.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, com.ixtavio.chinesemusic.fulloffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                default: {
                    switch (groupId) {
                        // Groups 11 to 19 act on the cache entry or playback of the track at that
                        // index; any other group goes to the base class.
                        case 11: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                // Group 11 downloads a cacheable, non-live item and plays it when
                                // the download completes.
                                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    // Fresh request codes keep these PendingIntents from matching
                                    // earlier ones for the same service, which with flags 0 would
                                    // be returned with their old extras.
                                    final int requestCode = RequestCodes.next();
                                    final Playlist currentPlaylist = this.playlist;
                                    final String title = item.title;
                                    // The play intent carries the track index, player type 0, the
                                    // playlist id, the manager's action prefix and, when
                                    // non-empty, the title.
                                    final Intent playIntent = new Intent("com.ixtavio.chinesemusic.fulloffline.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYLIST_MANAGER_PREFIX", Audio574168_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.TITLE", title);
                                    }
                                    // A PendingIntent that loads the saved json playlist goes
                                    // along under PLAYLIST_LOAD_INTENT.
                                    final Intent loadIntent = Audio574168_PlaylistManager.createLoadIntent(this, "Audio574168_playlist.json");
                                    playIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (service != null) {
                                        // With the cache service bound the download starts
                                        // directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                                        // and the play PendingIntent starts the cache service.
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(item.uri, false, true, service);
                                        }
                                        else {
                                            final Intent downloadIntent = new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                        }
                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                    }
                                    else {
                                        Toast.makeText(this, com.ixtavio.chinesemusic.fulloffline.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }
                        // Group 12 downloads without playing, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        case 12: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(item.uri);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        }
                        // Group 13 cancels a download, only through a bound cache service.
                        case 13: {
                            if (this.playlist != null && this.cacheService != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    this.cacheService.cancelDownload(item.uri);
                                }
                            }
                            break;
                        }
                        // Groups 14 and 15 both play the track.
                        case 14: {
                            this.playTrack(itemId);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        case 15: {
                            this.playTrack(itemId);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        // Group 16 pauses, and group 17 stops, only when the track is the current
                        // one of the list the service is playing.
                        case 16: {
                            if (this.playbackService != null && this.playlist != null && this.playlist.matches(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.playbackService.transitionDelay = 0;
                                this.playbackService.setTransitionPending(false);
                                this.startService(new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass()));
                            }
                            break;
                        }
                        case 17: {
                            if (this.playbackService != null && this.playlist != null && this.playlist.matches(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.playbackService.transitionDelay = 0;
                                this.playbackService.setTransitionPending(false);
                                this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
                            }
                            break;
                        }
                        // Group 18 restarts a track: the current track of the active list is
                        // sought to 0 and its stored progress reset; any other track only has its
                        // progress reset, which needs the cache service. Rows are redrawn only
                        // when something changed.
                        case 18: {
                            if (this.playbackService != null && this.playlist != null) {
                                if (this.playlist.matches(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.playbackService.transitionDelay = 0;
                                    this.playbackService.setTransitionPending(false);
                                    this.playbackService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getCacheKey(itemId), 0);
                                    }
                                    refreshList = true;
                                }
                                else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getCacheKey(itemId), 0);
                                    refreshList = true;
                                }
                                if (refreshList) {
                                    final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }
                        // Group 19 deletes the cached file, through the bound service or a DELETE
                        // intent.
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCache(item.uri);
                                    }
                                    else {
                                        final Intent deleteIntent = new Intent("com.ixtavio.chinesemusic.fulloffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                    }
                    break;
                }
            }
        }
        else if (this.playlist != null) {
            // The item is stored and progress dialog 3 opened; onPrepareDialog for dialog 3 starts
            // the fetch.
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                item.type.isLiveStream();
                this.trackInfoItem = item;
                this.showDialog(3);
            }
        }
        // Every branch that did not defer to the base class counts as handled.
        return true;
    }

    private void requestStoragePermission(final int pendingRequestCode, final int pendingRequestArg) {
        // The pair is stored first, so the dialog buttons, onRequestPermissionsResult and
        // onActivityResult can continue with it.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        // The storage permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due a confirm dialog comes first: OK (BUTTON_POSITIVE, -1)
            // requests the permission with the group as request code; Cancel (BUTTON_NEGATIVE,
            // -2), any other button and back clear the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            case -2: {
                                Audio574168.this.pendingRequestCode = -1;
                                Audio574168.this.pendingRequestArg = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio574168.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio574168.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio574168.this.pendingRequestCode = -1;
                                Audio574168.this.pendingRequestArg = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio574168.this.pendingRequestCode = -1;
                        Audio574168.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            // Requested directly otherwise; the group number is the request code, so
            // onRequestPermissionsResult can pick the sound type.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        // Already granted: the sound is set now and the pair cleared.
        switch (pendingRequestCode) {
            // Group 3 maps to TYPE_ALARM.
            case 1: {
                this.setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the groups; the sound is set only when the first result is
        // granted. The pair is cleared afterwards in every case, denial and unrelated codes
        // included.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    private void requestSettingsPermission(final int pendingRequestCode, final int pendingRequestArg) {
        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult continues with the stored pair; Cancel, other buttons and back clear
        // it.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        this.showConfirmDialog(this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -2: {
                        Audio574168.this.pendingRequestCode = -1;
                        Audio574168.this.pendingRequestArg = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixtavio.chinesemusic.fulloffline"));
                        Audio574168.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio574168.this.pendingRequestCode = -1;
                        Audio574168.this.pendingRequestArg = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio574168.this.pendingRequestCode = -1;
                Audio574168.this.pendingRequestArg = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant exists for writing settings, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The fetch is over, so task and item are cleared at once; the dialog changes are posted
        // to the handler.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, before the info dialog
                    // opens.
                    Audio574168.this.removeDialog(3);
                    // A null info or the TrackInfo.empty() instance, compared by identity, gives
                    // just the title and no stream section.
                    if (info != null && info != TrackInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        // Example: title "Radio" with current song "News" gives "Radio", two line
                        // separators, then "News".
                        if (info.getCurrentSong().length() > 0) {
                            Audio574168.this.trackInfoTitle = item.title + property + property + info.getCurrentSong();
                        }
                        else {
                            Audio574168.this.trackInfoTitle = item.title;
                        }
                        // Stream section: online or offline by status (0 is offline), then current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        Audio574168.this.trackInfoShoutcast = Audio574168.this.getString(info.status != 0 ? com.ixtavio.chinesemusic.fulloffline.R.string.metadata_status_online : com.ixtavio.chinesemusic.fulloffline.R.string.metadata_status_offline) + property + Audio574168.this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }) + property + Audio574168.this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.metadata_peak_listeners, new Object[] { info.peakListeners }) + property + Audio574168.this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.metadata_max_listeners, new Object[] { info.maxListeners }) + property + Audio574168.this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.metadata_bitrate, new Object[] { info.bitrate });
                    }
                    else {
                        Audio574168.this.trackInfoTitle = item.title;
                        Audio574168.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, which hides those sections; the
                    // description comes from the item.
                    Audio574168.this.trackInfoArtist = "";
                    Audio574168.this.trackInfoAlbum = "";
                    Audio574168.this.trackInfoYear = "";
                    Audio574168.this.trackInfoDescription = item.description;
                    Audio574168.this.trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the view only while it is true.
                    Audio574168.this.showingTrackInfo = true;
                    Audio574168.this.showDialog(2);
                    Audio574168.this.isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is not null and differs from lastBadStreamUri. A null uri never counts as new.
     */
    private boolean isNewTrackInfo(final String uri) {
        return uri != null && !uri.equals(this.lastBadStreamUri);
    }

    // Called by Audio574168_StreamInfoListener with the fetched stream info.
    void handleTrackResult(final AudioItem item, final TrackInfo info) {
        this.showTrackInfo(item, info);
    }

    // Ends the finished fetch, as showTrackInfo does.
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    // A dialog 2 left from earlier info is dropped, so showDialog(2) builds it anew from the fields.
    void updateTrackInfo() {
        this.removeDialog(2);
    }

    // New info opens scrolled to the top.
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        // Managed dialogs: 2 is the track info dialog, 3 the indeterminate progress shown while a
        // fetch runs; other ids go to the base class.
        Dialog dialog;
        switch (n) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.ixtavio.chinesemusic.fulloffline.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.ixtavio.chinesemusic.fulloffline.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Closing either way clears showingTrackInfo, so a recreated screen does
                        // not reopen the dialog.
                        Audio574168.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio574168.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress cancels the fetch, clears the item so recreation
                        // does not restart it, and removes the dialog.
                        if (Audio574168.this.trackInfoTask != null) {
                            Audio574168.this.trackInfoTask.cancel(true);
                            Audio574168.this.trackInfoTask = null;
                            Audio574168.this.trackInfoItem = null;
                            Audio574168.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown, and showing dialog
        // 3 starts a fetch; other ids need nothing.
        if (n == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView) this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.title_text);
            if (textView != null) {
                // A null or empty title shows the track_has_no_title string.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                }
                else {
                    textView.setText(this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.track_has_no_title));
                }
            }
            final View viewById = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.artist_line);
            final TextView textView2 = (TextView) this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.artist_text);
            // Artist, album, year, stream and description share one rule: a non-empty text shows
            // heading, rule line and text; otherwise all three are GONE.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.album_line);
            final TextView textView3 = (TextView) this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.year_line);
            final TextView textView4 = (TextView) this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.shoutcast_line);
            final TextView textView5 = (TextView) this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.description_line);
            final TextView textView6 = (TextView) this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, after layout, and only
                    // when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio574168.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        }
        else {
            if (n != 3) {
                return;
            }
            // Dialog 3 opened without an item posts the failure runnable instead of fetching.
            final AudioItem item = this.trackInfoItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Audio574168_TrackInfoFailure(this));
                }
                return;
            }
            // Live streams fetch stream metadata by uri; files read their tags, from the asset or
            // through CacheMetadataTask.
            if (item.type.isLiveStream()) {
                // A live stream whose uri equals lastBadStreamUri skips the network fetch and opens the
                // dialog without stream metadata.
                if (!this.isNewTrackInfo(item.uri)) {
                    this.showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                final MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio574168_StreamInfoListener(this, item));
                this.trackInfoTask = fetchTask;
                fetchTask.execute(new String[] { item.uri });
                return;
            }
            this.trackInfoItem = item;
            // For files the dialog shows the file's tags: artist, album and year.
            final TrackInfoListener listener2 = new Audio574168_TrackTagsListener(this, item);
            // Asset tracks are opened as file descriptors inside the playlist's asset folder.
            if (item.isAsset()) {
                final AssetItemMetadataFetchTask assetTask = new AssetItemMetadataFetchTask(listener2);
                this.trackInfoTask = assetTask;
                try {
                    final String uri = item.uri;
                    // Until its playlist arrives, a restored dialog reads from this screen's folder.
                    final String folder = this.playlist != null ? this.playlist.assetFolder : "Audio574168/playlist_1014216_730153_574168";
                    // Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty folder
                    // uses the uri as the path.
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    return;
                }
                catch (IOException ex) {
                    // An asset that will not open ends the fetch and posts a runnable that shows
                    // info from the item alone.
                    ex.printStackTrace();
                    this.trackInfoTask = null;
                    this.trackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Audio574168_ItemOnlyTrackInfo(this, item));
                    }
                    return;
                }
            }
            // Other files are read through CacheMetadataTask by their uri.
            final CacheMetadataTask cacheTask = new CacheMetadataTask(listener2);
            this.trackInfoTask = cacheTask;
            cacheTask.execute(new String[] { item.uri });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Back from the write-settings screen: if writing is now allowed and a pair is pending,
        // the storage step runs; if not allowed, the pair is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as having phone service; only PHONE_TYPE_NONE means
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(final int index, final int type) {
        // Checks in order, each failing with a toast: external storage mounted, a playlist, a
        // valid item, not a live stream, and phone service for ringtones. SetRingtoneService then
        // gets the item, the asset folder and the RingtoneManager type, and its broadcasts reach
        // SetRingtoneReceiver.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.unable_to_set_no_external_storage, this.getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, com.ixtavio.chinesemusic.fulloffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist.isValidIndex(index)) {
            item = this.playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, com.ixtavio.chinesemusic.fulloffline.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.unable_to_set_live_stream, this.getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, com.ixtavio.chinesemusic.fulloffline.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * Only the three RingtoneManager types used by the context menu have labels; any other type
     * throws IllegalArgumentException.
     */
    private String getSetTypeLabel(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    private String describeTrack(final AudioItem audioItem) {
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with album "B" too
        // it gives "T (A, B, Y)". Without a title the uri is used; a remote item gets a space and
        // its uri after the title. The result is always wrapped in listening_to, even when empty.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
            else {
                String fullTitle = title;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        String withArtist = title + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        title = withArtist;
                        if (hasYear) {
                            title = withArtist + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    fullTitle = title + ")";
                }
                description = fullTitle;
                if (audioItem.isRemote()) {
                    if (fullTitle.length() > 0) {
                        description = fullTitle + " ";
                    }
                    description += audioItem.uri;
                }
            }
        }
        return this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.listening_to, description);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play gives the service this list and starts its current index, 0 without a playlist.
        if (id == com.ixtavio.chinesemusic.fulloffline.R.id.play) {
            if (this.playbackService != null) {
                this.playbackService.setPlaylist(this.playlist);
                this.playbackService.transitionDelay = 0;
                final Intent intent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
                int c;
                if (this.playlist != null) {
                    c = this.playlist.getCurrentIndex();
                }
                else {
                    c = 0;
                }
                intent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.TRACK_INDEX", c);
                intent.putExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == com.ixtavio.chinesemusic.fulloffline.R.id.pause) {
            if (this.playbackService != null) {
                this.startService(new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass()));
            }
        }
        else if (id == com.ixtavio.chinesemusic.fulloffline.R.id.stop) {
            if (this.playbackService != null) {
                this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
            }
        }
        else if (id == com.ixtavio.chinesemusic.fulloffline.R.id.prev) {
            // Previous and next go through the service when it plays this list; otherwise only
            // this list's current index moves and the rows are redrawn, without starting playback.
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.playbackService.getPreviousAction(), null, this, this.playbackService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.movePrevious();
                final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.ixtavio.chinesemusic.fulloffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.ixtavio.chinesemusic.fulloffline.R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.playbackService.getNextAction(), null, this, this.playbackService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.moveNext(Playlist.ChangeReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recycler.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.ixtavio.chinesemusic.fulloffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.ixtavio.chinesemusic.fulloffline.R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == com.ixtavio.chinesemusic.fulloffline.R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private void startRefreshSpinner() {
        // A ProgressBar replaces the refresh icon; without the item the request waits for
        // onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
            this.startProgressPending = false;
        }
        else {
            // the menu is not ready yet; start once it is created
            this.startProgressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        // Clears any waiting request too, so a later menu creation does not start the spinner.
        this.startProgressPending = false;
    }

    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops it; without a seek bar nothing is updated.
        this.seekBar = (SeekBar) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Active list: seeking is enabled, max set to the duration, and position and times shown,
        // with -1 from the service shown as 0:00.
        if (this.playbackService != null && this.isPlaylistActive()) {
            this.seekBar.setEnabled(true);
            if (this.playbackService.isActive()) {
                this.seekBar.setMax(this.playbackService.getDuration());
                // Now-playing text replaces the title only when no title view was found yet, no
                // status is set, or the status is no_track.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.no_track))) {
                    this.setTrackTitle(this.playbackService.getNowPlayingText());
                }
                final int position = this.playbackService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.playbackService.getDuration();
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    this.setTotalTimeText("0:00");
                }
                // Starts the once-a-second progress loop while playing.
                if (this.playbackService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                    // Only user drags seek, and only on the active list; the time label follows
                    // the drag either way.
                    if (b && Audio574168.this.playbackService != null) {
                        if (Audio574168.this.isPlaylistActive()) {
                            Audio574168.this.playbackService.seekTo(n);
                        }
                        Audio574168.this.setCurrentTimeText(TimeFormatter.format(n));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayButtons(this.playbackService.isPlaying());
            return;
        }
        // Inactive list or no service: disabled bar at zero, zero times, play button, no_track
        // title, no blinking, and the rows redrawn.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.no_track));
        this.stopTitleBlink();
        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadSavedPlaylist(final long n) {
        // Asks the manager to read the saved json playlist if no older than the given
        // milliseconds; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and NOT_LOADED triggers
        // an expansion.
        final Intent intent = new Intent("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.action.LOAD", null, this, Audio574168_PlaylistManager.class);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", "Audio574168_playlist.json");
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.action.SAVE", null, this, Audio574168_PlaylistManager.class);
        intent.putExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.FILENAME", "Audio574168_playlist.json");
        // The manager takes the list to save from setCurrentPlaylist, set before the intent goes
        // out.
        Audio574168_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updatePlayButtons(final boolean b) {
        // Pause shows only while playing on this list, play otherwise; exactly one of the two is
        // visible when both exist.
        final boolean b2 = b && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(final Playlist.PlaylistMode mode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and tints it with themeColor; SEQUENTIAL and any
            // other mode reset the drawable and use inactiveColor.
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(com.ixtavio.chinesemusic.fulloffline.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(com.ixtavio.chinesemusic.fulloffline.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain repeat drawable, and
            // both end tinted with themeColor; OFF and any other mode use inactiveColor.
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.ixtavio.chinesemusic.fulloffline.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.ixtavio.chinesemusic.fulloffline.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.ixtavio.chinesemusic.fulloffline.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.ixtavio.chinesemusic.fulloffline.R.attr.colorPrimary));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.ixtavio.chinesemusic.fulloffline.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showMessage(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        // One Toast is reused, so quick toggles replace the message instead of queueing several
        // toasts.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    private void setTotalTimeText(final String text) {
        // Time views are looked up once and kept; onStop does not drop them.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String statusText) {
        // statusText is stored before the view lookup, so it is saved and restored even when no
        // view exists.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void stopTitleBlink() {
        // Stopping also forces the label visible, so it is not left hidden mid-blink; nothing
        // happens while the label has never been found.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(final String fileName) {
        // False without a bound cache service or a non-empty name; otherwise true when the
        // service's path for that name exists on storage.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void attachPlaylist(final Playlist loaded) {
        if (this.playbackService != null && loaded != null) {
            final Playlist current = this.playbackService.getPlaylist();
            // A service without a list simply takes the loaded one.
            if (current != null) {
                Playlist.prepare();
                // A service list that isSame with this screen's list, which both callers have just
                // set to the loaded list, skips the index search; one that neither isSame nor
                // matches it keeps the service's list and returns.
                if (!current.isSame(this.playlist)) {
                    if (!current.matches(loaded)) {
                        return;
                    }
                    // The service's index is kept only while the loaded list holds the item the
                    // service is playing at it. Otherwise that item is looked up in the loaded
                    // list, first with indexOf and then by uri.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(loaded.getItem(index), this.playbackService.getCurrentItem())) {
                        final AudioItem item = this.playbackService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Example: the service plays X at index 2; if the loaded list has X at 2 the
                    // index stays 2, if X sits at 5 it becomes 5, and if X is absent the loaded
                    // list's index is left as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's player state, and the service switches to
                // it.
                loaded.playerState = this.playbackService.getState();
            }
            this.playbackService.setPlaylist(loaded);
            this.playbackService.transitionDelay = 0;
        }
    }

    /**
     * Background pass that reconciles the cache entries of this list's items with the files on
     * storage and with the service's current track; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio574168 activity;

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && b && this.activity.recycler != null) {
                final RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Storage is checked once per pass; the network check means being on Wi-Fi, which
                // gates queued downloads.
                final boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
                final boolean networkAvailable = ConnectivityUtils.isOnWifi();
                if (this.activity.playbackService != null) {
                    // active means the service plays this list; currentItem is then the service's
                    // item, otherwise AudioItem.empty().
                    final boolean active = this.activity.playlist.matches(this.activity.playbackService.getPlaylist());
                    final AudioItem currentItem = active ? this.activity.playbackService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so onStop can end the loop midway.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A cached entry whose file is gone, or with storage unavailable,
                                // is unpinned.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet cached is pinned when its file
                                    // exists and reset to NONE otherwise.
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // status was read before the changes above, so an entry just reset
                                // to NONE is still judged by its old status here.
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued cacheable, non-live items start downloading on Wi-Fi;
                                // PLAYING or STREAMING on any item that is not the active current
                                // one becomes STOPPED.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current item mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // unchanged.
                            if (active && isCurrent) {
                                if (this.activity.playbackService.isPlaying()) {
                                    if (this.activity.playbackService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.playbackService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            // changed is boxed for onPostExecute.
            return new Boolean(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the manager's results: loaded and expanded lists replace this screen's list,
     * NOT_LOADED starts an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or one
                // matching the old list, in which case it also gets the new one below.
                final boolean b = Audio574168.this.playbackService != null && (Audio574168.this.playbackService.getPlaylist() == null || Audio574168.this.playbackService.getPlaylist().matches(Audio574168.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio574168.this.getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = Audio574168.this.getShuffleMode();
                final Playlist loaded = Audio574168_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The stored modes override whatever the file held.
                    Audio574168.this.playlist = loaded;
                    Audio574168.this.playlist.repeatMode = repeatMode;
                    Audio574168.this.playlist.playlistMode = shuffleMode;
                    Audio574168.this.attachPlaylist(Audio574168.this.playlist);
                    Audio574168.this.refreshPlaylistView();
                    Audio574168.this.updateShuffleIcon(Audio574168.this.getShuffleMode());
                    Audio574168.this.updateRepeatIcon(Audio574168.this.getRepeatMode());
                    // The loaded list is saved back at once.
                    Audio574168.this.savePlaylist();
                    if (b) {
                        Audio574168.this.playbackService.setPlaylist(Audio574168.this.playlist);
                        Audio574168.this.playbackService.transitionDelay = 0;
                    }
                    Audio574168.this.updatePlaybackUi();
                    // A service paused on this list restarts the blinking.
                    if (Audio574168.this.playbackService != null && Audio574168.this.isPlaylistActive() && Audio574168.this.playbackService.getState() == AudioService.State.Paused) {
                        if (Audio574168.this.titleBlinker != null) {
                            Audio574168.this.titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio574168.this.expandPlaylist();
                return;
            }
            if ("com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED but without saving or blinking; the spinner stops even when the
                // manager returned no list.
                final boolean b3 = Audio574168.this.playbackService != null && (Audio574168.this.playbackService.getPlaylist() == null || Audio574168.this.playbackService.getPlaylist().matches(Audio574168.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio574168.this.getRepeatMode();
                final Playlist.PlaylistMode shuffleMode2 = Audio574168.this.getShuffleMode();
                final Playlist expanded = Audio574168_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio574168.this.playlist = expanded;
                    Audio574168.this.playlist.repeatMode = repeatMode2;
                    Audio574168.this.playlist.playlistMode = shuffleMode2;
                    Audio574168.this.attachPlaylist(Audio574168.this.playlist);
                    Audio574168.this.refreshPlaylistView();
                    Audio574168.this.updateShuffleIcon(Audio574168.this.getShuffleMode());
                    Audio574168.this.updateRepeatIcon(Audio574168.this.getRepeatMode());
                    if (b3) {
                        Audio574168.this.playbackService.setPlaylist(Audio574168.this.playlist);
                        Audio574168.this.playbackService.transitionDelay = 0;
                    }
                }
                Audio574168.this.stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra must name a PlaylistStatus
            // constant; valueOf throws on any other name.
            if (!"com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixtavio.chinesemusic.fulloffline.Audio574168.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.ixtavio.chinesemusic.fulloffline.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Only expansion errors stop the spinner.
                            Audio574168.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixtavio.chinesemusic.fulloffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls; everything is ignored unless the service
     * plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio574168.this.isPlaylistActive()) {
                return;
            }
            if ("com.ixtavio.chinesemusic.fulloffline.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.ixtavio.chinesemusic.fulloffline.extra.STATE");
                intent.getIntExtra("com.ixtavio.chinesemusic.fulloffline.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown state name makes valueOf throw.
                switch (AudioService.State.valueOf(stringExtra)) {
                    // Stopped: zero position, play button, no blinking; a real title is blanked
                    // while no_track stays.
                    case Stopped: {
                        if (Audio574168.this.seekBar == null) {
                            Audio574168.this.seekBar = (SeekBar) Audio574168.this.findViewById(com.ixtavio.chinesemusic.fulloffline.R.id.seekbar);
                        }
                        if (Audio574168.this.seekBar != null) {
                            Audio574168.this.seekBar.setProgress(0);
                        }
                        Audio574168.this.setCurrentTimeText("0:00");
                        Audio574168.this.updatePlayButtons(false);
                        Audio574168.this.stopTitleBlink();
                        if (Audio574168.this.statusText != null && !Audio574168.this.statusText.equals(Audio574168.this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.no_track))) {
                            Audio574168.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the whole UI, which also restarts the progress loop.
                    case Playing: {
                        Audio574168.this.updatePlaybackUi();
                        Audio574168.this.updatePlayButtons(true);
                        Audio574168.this.stopTitleBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking time label.
                    case Paused: {
                        Audio574168.this.updatePlayButtons(false);
                        if (Audio574168.this.titleBlinker != null) {
                            Audio574168.this.titleBlinker.start();
                        }
                        break;
                    }
                    // Preparing shows the upcoming title and the pause button, with the position
                    // at zero.
                    case Preparing: {
                        if (Audio574168.this.playbackService != null) {
                            Audio574168.this.setTrackTitle(Audio574168.this.playbackService.getNowPlayingText());
                        }
                        Audio574168.this.updatePlayButtons(true);
                        Audio574168.this.stopTitleBlink();
                        if (Audio574168.this.seekBar != null) {
                            Audio574168.this.seekBar.setProgress(0);
                        }
                        Audio574168.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows redraw after every state change.
                final RecyclerView.Adapter adapter = Audio574168.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions apply only once updatePlaybackUi has found the seek bar.
                if (Audio574168.this.seekBar != null) {
                    final int intExtra2 = intent.getIntExtra("com.ixtavio.chinesemusic.fulloffline.extra.SEEK_POSITION", 0);
                    Audio574168.this.seekBar.setProgress(intExtra2);
                    Audio574168.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                }
            }
            else if ("com.ixtavio.chinesemusic.fulloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String string = intent.getStringExtra("com.ixtavio.chinesemusic.fulloffline.extra.NOW_PLAYING_TEXT");
                String s;
                // Empty text means no_track; while stopped, a real title is blanked instead of
                // showing the new text.
                if (string != null && string.length() != 0) {
                    if (Audio574168.this.playbackService != null && Audio574168.this.playbackService.getState() == AudioService.State.Stopped && Audio574168.this.statusText != null && !Audio574168.this.statusText.equals(Audio574168.this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.no_track))) {
                        s = "";
                    }
                    else {
                        s = string;
                    }
                }
                else {
                    s = Audio574168.this.getString(com.ixtavio.chinesemusic.fulloffline.R.string.no_track);
                }
                Audio574168.this.setTrackTitle(s);
            }
            else if (!"com.ixtavio.chinesemusic.fulloffline.broadcast.TRACK_CHANGED".equals(action) && "com.ixtavio.chinesemusic.fulloffline.broadcast.ERROR".equals(action)) {
                // An ERROR message replaces the title; TRACK_CHANGED needs nothing here.
                final String stringExtra2 = intent.getStringExtra("com.ixtavio.chinesemusic.fulloffline.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio574168.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }
}
