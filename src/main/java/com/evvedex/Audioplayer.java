/*
 * Drives the player screen. onCreate registers for playlist broadcasts, binds the cache and
 * playback services, asks the PlaylistManager to load the playlist file, and starts a thread that
 * refreshes the status line and seek bar twice a second. Tapping a row passes the item to a
 * TrackLoader, whose listener stores status messages and, once the track is ready, plays it
 * through the bound AudioService. The info button shows a progress dialog, fills the info fields,
 * then shows the info dialog. Both services are reached through fields that stay null until their
 * connections complete.
 */
package com.evvedex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player screen. It lists the tracks of its playlist, which the PlaylistManager loads from
 * its file or, the first time, expands from the string arrays and saves. Tapping a track plays
 * it through AudioService; each track offers its info and a download into the cache that
 * AudioCacheService keeps under this player's own cache file.
 */
public class Audioplayer extends AppCompatActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * This ID names both the playlist file and the cache file, so both files belong to this player
     * alone.
     */
    static final String PLAYLIST_ID = "Audioplayer_1602855290_297144ead6";
    static final String PLAYLIST_FILE = PLAYLIST_ID + ".playlist";
    static final String CACHE_FILE = PLAYLIST_ID + ".cache";

    // Shown in the status line by the seek thread, so TrackLoader statuses show up without a call
    String statusMessage = "";
    /**
     * The info dialog's text, filled by InfoReadCallback or NoInfoTask before dialog 2 is shown.
     */
    String infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoPath;
    // Set once the info fields above belong to the track of the last info action
    boolean infoReady;
    /**
     * Null until the cache connection completes, and again after it drops.
     */
    AudioCacheService cacheService;
    AudioService audioService;
    Thread seekThread;
    private AudioItem currentItem;
    private TextView trackView, statusView;
    private SeekBar seekBar;
    private ArrayAdapter<AudioItem> adapter;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each bind opens this player's cache file, so later lookups and downloads use its
            // records.
            cacheService.openCache(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = ((ServiceBinder<AudioService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * A playlist file that is missing or unreadable is expanded from the arrays and saved; a
     * loaded or expanded playlist is listed.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Not loaded means the file was missing or unreadable. The loaded and expanded
            // broadcasts both go to the else branch and relist the manager's current playlist.
            if (Audioplayer_1602855290_297144ead6_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Audioplayer_1602855290_297144ead6_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.audioplayer_title)));
                Intent expand = new Intent(Audioplayer_1602855290_297144ead6_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer.this, Audioplayer_1602855290_297144ead6_PlaylistManager.class);
                expand.putExtra(Audioplayer_1602855290_297144ead6_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_files);
                expand.putExtra(Audioplayer_1602855290_297144ead6_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_titles);
                expand.putExtra(Audioplayer_1602855290_297144ead6_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_descriptions);
                expand.putExtra(Audioplayer_1602855290_297144ead6_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_track_types);
                expand.putExtra(Audioplayer_1602855290_297144ead6_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                // Saving after expanding writes PLAYLIST_FILE, so the next start loads that file
                // instead of expanding again.
                expand.putExtra(Audioplayer_1602855290_297144ead6_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // Clearing before adding keeps a second broadcast from listing the tracks twice.
                adapter.clear();
                adapter.addAll(Audioplayer_1602855290_297144ead6_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    // Runs on the main thread for each tick of the seek thread
    private final Runnable seekUpdate = new Runnable() {
        @Override
        public void run() {
            statusView.setText(statusMessage);
            if (audioService != null) {
                // The max is reset on every tick because a new track changes the duration;
                // progress is in milliseconds, the unit that seekTo takes.
                seekBar.setMax(audioService.getDuration());
                seekBar.setProgress(audioService.getPosition());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        initFragment();
        adapter = new TrackAdapter();
        ListView list = findViewById(R.id.audioplayer_tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // The receiver is registered before the load request starts, so a fast result is not
        // missed.
        IntentFilter filter = new IntentFilter(Audioplayer_1602855290_297144ead6_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602855290_297144ead6_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602855290_297144ead6_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1602855290_297144ead6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        initPlayerUi();
        createSeekThread();
    }

    @Override
    protected void onDestroy() {
        // The seek thread ends with the screen
        seekThread.interrupt();
        seekThread = null;
        // These undo the registration and the two binds made in onCreate; a bind left open would
        // leak its connection.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        unbindService(audioConnection);
        super.onDestroy();
    }

    /**
     * Finds the views of the player panel above the track list and takes the seek bar's changes.
     */
    void initFragment() {
        trackView = findViewById(R.id.audioplayer_track);
        statusView = findViewById(R.id.audioplayer_status);
        seekBar = findViewById(R.id.audioplayer_seek);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Shows the current track and the status message.
     */
    void initPlayerUi() {
        trackView.setText(currentItem != null ? currentItem.name : "");
        statusView.setText(statusMessage);
    }

    /**
     * Starts the thread that moves the seek bar with playback, unless it is already running.
     */
    void createSeekThread() {
        // Only a live thread is reused; one that has ended or was interrupted is replaced, so the
        // info callbacks can call this at any time.
        if (seekThread != null && seekThread.isAlive()) {
            return;
        }
        seekThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        // View updates must run on the main thread, so each tick only posts
                        // seekUpdate there. The interrupt from onDestroy breaks the sleep and ends
                        // the loop.
                        runOnUiThread(seekUpdate);
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    // the screen has ended
                }
            }
        };
        seekThread.start();
    }

    /**
     * Called by TrackLoadListener once TrackLoader has the track ready.
     */
    void gotTrackData(AudioItem item, LoadedTrack track) {
        currentItem = item;
        // play releases any earlier track inside AudioService. statusMessage is cleared so the
        // seek thread stops showing the loader's last status.
        audioService.play(track);
        statusMessage = "";
        initPlayerUi();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        // Each tap gets its own listener bound to the tapped item, so a slow load still plays the
        // item it was started for.
        new TrackLoader(this, cacheService, item, new TrackLoadListener(this, item)).load();
    }

    /**
     * The info and download buttons of a track row; each carries its track as tag.
     */
    @Override
    public void onClick(View view) {
        AudioItem item = (AudioItem) view.getTag();
        // The download button asks the cache service to fetch the track by its path, which is the
        // cache key; any other view reaching here is the info button.
        if (view.getId() == R.id.audioplayer_row_download) {
            cacheService.downloadFile(item.path);
            return;
        }
        // Removed so that showing dialog 2 again builds it from this track's fields
        infoReady = false;
        removeDialog(2);
        showDialog(3);
        // Only a downloaded copy has a local file to read
        String local = cacheService.getAlternatePath(item.path);
        if (local.length() == 0) {
            new NoInfoTask(this, item).run();
        } else {
            // TrackInfo.read reports to InfoReadCallback on success and runs InfoFailedTask on
            // failure; both remove dialog 3.
            TrackInfo.read(local, new InfoReadCallback(this, item), new InfoFailedTask(this));
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags seek. The seek thread's own setProgress calls arrive with fromUser false
        // and would otherwise seek to where playback already is.
        if (fromUser && audioService != null) {
            audioService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    /**
     * Dialog 2 shows the track info, dialog 3 that it is being read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // A recreated screen has lost the info fields, so dialog 2 is not restored then
            if (!infoReady) {
                return null;
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.player_info)
                    .setMessage(infoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.player_reading_info));
            // Indeterminate, because reading the tags gives no progress to show.
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Any other id falls through to the framework default.
        return super.onCreateDialog(id);
    }

    private String infoText() {
        // The six fields fill player_track_info's format arguments in this order.
        return getString(R.string.player_track_info, infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoPath);
    }

    private class TrackAdapter extends ArrayAdapter<AudioItem> {
        TrackAdapter() {
            super(Audioplayer.this, R.layout.audioplayer_row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A reused row keeps its views, but the tags and listeners are set again so a recycled
            // row never acts on its previous track.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.audioplayer_row, parent, false);
            AudioItem item = getItem(position);
            ((TextView) row.findViewById(R.id.audioplayer_row_name)).setText(item.name);
            View info = row.findViewById(R.id.audioplayer_row_info);
            View download = row.findViewById(R.id.audioplayer_row_download);
            info.setTag(item);
            // The activity is the shared click handler; it tells the buttons apart by view id and
            // finds the track through the tag.
            info.setOnClickListener(Audioplayer.this);
            download.setTag(item);
            download.setOnClickListener(Audioplayer.this);
            return row;
        }
    }

    /**
     * Hands loaded track data for the captured item to the player.
     */
    static final class TrackLoadListener implements TrackLoader.Listener {
        final Audioplayer outer;
        final AudioItem item;

        TrackLoadListener(Audioplayer player, AudioItem item) {
            outer = player;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(LoadedTrack track) {
            outer.gotTrackData(item, track);
        }

        @Override
        public final void onStatus(String message, int type) {
            // Only status types -3 and -1 become the player's status message; all other types are
            // ignored.
            if (type == -3 || type == -1) {
                // The seek thread shows the new message within about half a second.
                outer.statusMessage = message;
            }
        }
    }

    static final class InfoReadCallback implements InfoCallback {
        final Audioplayer outer;
        final AudioItem item;

        InfoReadCallback(Audioplayer player, AudioItem item) {
            outer = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // With no info, title, artist and album become empty strings. Name and path always come
            // from the item.
            outer.removeDialog(3);
            // initFragment runs again to find the panel views and reattach the seek listener
            // before initPlayerUi uses them.
            outer.initFragment();
            outer.infoName = item.name;
            if (info != null) {
                outer.infoTitle = info.title;
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
            } else {
                outer.infoTitle = "";
                outer.infoArtist = "";
                outer.infoAlbum = "";
            }
            // The comment field is always empty, since only title, artist and album are taken from
            // the info.
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.initPlayerUi();
            // infoReady is set only after the player UI has been initialised.
            outer.infoReady = true;
            // This restarts the seek thread only if it is no longer running.
            outer.createSeekThread();
            // Dialog 2 was removed in onClick, so this builds it anew from the fields just set.
            outer.showDialog(2);
        }
    }

    /**
     * Gives the same result as track info arriving empty. Fields are cleared, and name and path come
     * from the item.
     */
    static final class NoInfoTask implements Runnable {
        final Audioplayer outer;
        final AudioItem item;

        NoInfoTask(Audioplayer player, AudioItem item) {
            outer = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // This runs directly inside onClick, so dialog 3 is closed right after it was shown.
            outer.removeDialog(3);
            outer.initFragment();
            outer.createSeekThread();
            outer.infoName = item.name;
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.initPlayerUi();
            outer.infoReady = true;
            outer.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast that track info could not be read.
     */
    static final class InfoFailedTask implements Runnable {
        final Audioplayer outer;

        InfoFailedTask(Audioplayer player) {
            outer = player;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // The info fields and infoReady stay as onClick left them, so dialog 2 is not built
            // after a failure.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
