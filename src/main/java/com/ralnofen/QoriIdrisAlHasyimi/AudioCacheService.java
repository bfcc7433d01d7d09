package com.ralnofen.QoriIdrisAlHasyimi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ralnofen.QoriIdrisAlHasyimi.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

///Service to handle audio cache operations
//Download
//Delete
//Deleting announces Downloaded items as Ready
//Save
//Load

public class AudioCacheService extends Service implements CacheStore {
    ///audio cache map
    CacheStore cache = new AudioCacheMap();
    private StoreListener listener;

    private final Handler handler = new Handler();

    ///unsolicited FileDownloader broadcast receiver, forwarded onto app
    private FileDownloaderReceiver downloaderReceiver;

    ///Audio Cache saver and loader
    private boolean saving;
    /**
     * An empty savingFilename means no save is in flight. It is set when a save starts and cleared
     * when its reply arrives or on destroy.
     */
    private String savingFilename;
    /**
     * The file of the last successful load, and the target of the save in onDestroy. It stays
     * empty until a load succeeds.
     */
    String loadedFilename = "";
    /**
     * A non-empty value is a load waiting for the current save to finish. The saver receiver
     * starts it, and loadCache clears it when the same file is loaded.
     */
    String pendingLoadFilename = "";
    private boolean loading;
    /**
     * An empty loadingFilename means no load is in flight; it also blocks a repeat load of the
     * same file.
     */
    private String loadingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public void onCreate() {

        ///audio cache manager
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }

        ///Listener for cache status changes (e.g. downloading/downloaded/deleted)
        cache.setListener(new CacheStore.StoreListener() {
            @Override
            public void onStatusChanged(String fromUri, Status status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        ///Audio Downloader broadcast receiver
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter
                    = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            ///register downloader
            registerAppReceiver(downloaderReceiver, downloaderFilter);
        }

        ///Cache saver broadcast receiver
        if (saverReceiver == null) {
            final IntentFilter saverFilter
                    = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            ///register receiver
            registerAppReceiver(saverReceiver, saverFilter);
            ///not currently saving
            saving = false;
            savingFilename = "";
        }

        ///Cache loader broadcast receiver
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter
                    = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            ///register receiver
            registerAppReceiver(loaderReceiver, loaderFilter);
            ///not currently loading
            loading = false;
            loadingFilename = "";
        }
    }

    ///Download an audio file
    public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay) {

        ///do not proceed if invalid arguments
        if (cache == null) {
            return false;
        } else if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        ///check if file is already downloaded
        if (!overwrite && cache.isCached(fromUri)) {

            ///query path
            final String toPath = cache.getFilePath(fromUri);

            ///check if path actually exists on file system
            if(new File(toPath).exists()) {

                ///set ready status
                cache.setStatus(fromUri, Status.READY);

                ///broadcast already-in-cache status
                final Intent intent = new Intent();
                intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);//file path from download url
                intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);//file path to @ audio cache dir

                intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);//autoplay after download

                sendBroadcast(intent);

                ///report success to caller
                return true;
            }

        }

        ///else proceed

        ///check if there is access to the network
        if(ConnectivityCheck.isOnline()) {

            ///queued for processing
            ///set queued status
            cache.setStatus(fromUri, Status.QUEUED);

            ///ensure the app audio cache directory exists
            final File cacheDir = new File(cache.getCacheDirectory());
            // The result of mkdirs is not checked; it does nothing when the directory already
            // exists.
            cacheDir.mkdirs();

            ///create filename for permalink queued for download
            final String toPath = cache.createFilePath(fromUri);

            ///set file path
            cache.setFilePath(fromUri, toPath);

            ///pass operation to filedownloader service
            final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.audioapp.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);//auto-play once downloading completes
            intent.putExtra("com.example.audioapp.extra.OVERWRITE", overwrite);//overwrite an existing file if asked
            final ArrayList<String> invalidMime = new ArrayList<>();
            // Responses of this type are rejected by the downloader, so a web page is never saved
            // as audio.
            invalidMime.add("text/html");
            intent.putStringArrayListExtra(
                    "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", invalidMime);
            startService(intent);

            ///report success to caller
            return true;
        }

        ///Unable to download file
        return false;
    }

    ///Delete an audio file
    public final boolean deleteAudio(String fromUri) {

        ///do not proceed if invalid arguments
        if (cache == null) {
            return false;
        } else if (fromUri == null || fromUri.length() <= 0) {
            return false;
        } else if (!ConnectivityCheck.isOnline()) {
            return false;
        } else if (!cache.isCached(fromUri)) {
            return false;
        }

        ///query audio path
        final String path = cache.getFilePath(fromUri);

        ///proceed with deletion
        if(path != null && path.length() > 0) {

            ///check if path actually exists on file system
            if(new File(path).exists()) {

                // The delete runs asynchronously. True only means it was started; the outcome
                // arrives later as a DELETED or ERROR broadcast. The callback acts through this
                // service's setters on whichever map the cache field holds when it runs; after
                // onDestroy there is none, and only the broadcast goes out.
                FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (deleted) {

                            ///clear downloaded flag
                            setCached(fromUri, false);

                            ///set ready state
                            setStatus(fromUri, Status.READY);

                            ///broadcast deleted action
                            final Intent intent = new Intent();
                            intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);//downloaded audio permalink
                            intent.putExtra("com.example.audioapp.extra.TO_PATH", path);//path to downloaded audio resource
                            sendBroadcast(intent);

                        } else {

                            final String errorMsg = getString(R.string.unable_to_delete_file,
                                    path);

                            ///broadcast Error Action
                            final Intent intent = new Intent();
                            intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE",
                                    errorMsg);//intent extra is file deletion error
                            // The URI goes in the FILE extra, and the failing path is part of the
                            // message text.
                            intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
                            sendBroadcast(intent);

                        }
                    }
                });

                ///initiate delete
                deleteFileTask.execute(path);

            } else {
                ///clear downloaded flag
                cache.setCached(fromUri, false);

                ///set ready state
                cache.setStatus(fromUri, Status.READY);
            }
        }

        ///report success to caller
        return true;
    }

    ///Save audio cache map to indicated file
    final void saveCache(String filename) {

        ///ignore if no filename specified
        if (filename == null || filename.length() <= 0) {
            return;
        } else if (cache == null) {
            return;
        }

        ///ignore if already saving to same file
        if (filename.equals(savingFilename)) {
            return;
        }

        ///send audio cache to the saver service
        final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast needs cache to be an AudioCacheMap, which is the only type this class assigns
        // to it.
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        saving = true;
        savingFilename = filename;
        startService(intent);
    }

    ///Load audio cache from file
    final void loadCache(String filename) {

        ///ignore if no filename specified
        if (filename == null || filename.length() <= 0) {
            return;
        } else if (cache == null) {
            return;
        }

        ///ignore if already loading from same file
        if (filename.equals(loadingFilename)) {
            return;
        }

        ///wait for the save in flight to the same file: the saver receiver starts this load
        if (filename.equals(savingFilename)) {
            pendingLoadFilename = filename;
            return;
        }

        ///send cache filename to the loader service
        final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        loading = true;
        loadingFilename = filename;
        startService(intent);

        ///Cancel pending load request if it is same as the one that was just processed.
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    ///Service components

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
            ///Start cache

        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {

            ///Save audio cache map
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default name, so a load without
                // a name reads what a save without a name wrote.
                filename = "com.example.audioapp_cache.dat";
            }
            saveCache(filename);

        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.example.audioapp_cache.dat";
            }
            ///Load audio cache map
            loadCache(filename);

        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            ///Download audio item

            ///audio link
            final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            ///overwrite flag
            boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            ///autoplay flag
            boolean autoPlay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            ///check to see if downloading is allowed, and start downloading
            downloadAudio(fromUri, overwrite, autoPlay);

        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            ///Delete audio file

            ///audio link/path
            final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            ///check to see if deleting is allowed, and start deleting
            deleteAudio(fromUri);

        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
            ///Add/Update audio item: nothing is done here

        }

        // If the process is killed, the system does not restart the service just to redeliver this
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            ///not saving
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            ///not loading
            loading = false;
            loadingFilename = "";
        }

        ///persist cache
        saveCache(loadedFilename);

        // The listener is detached before the map is dropped, so late status changes from it do
        // not broadcast from a destroyed service.
        if (cache != null) {
            cache.setListener(null);
        }
        // After this, the CacheStore methods below return empty defaults and the setters do
        // nothing.
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    ///Service helpers

    ///Register a receiver for broadcasts sent from within this app
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33 on. It keeps broadcasts from other apps out of
        // these receivers. Older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    ///Broadcast error
    final void broadcastError() {
        ///broadcast error
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // No file is attached, so receivers get an empty FILE for this generic error.
        intent.putExtra("com.example.audioapp.extra.FILE", "");
        sendBroadcast(intent);
    }

    ///Broadcast cancelled
    final void broadcastCancelled(String filename) {
        ///broadcast cancelled
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    ///Broadcast download/delete status
    final void broadcastStatus(String fromUri, Status status) {

        ///broadcast status change
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers must compare names, not ordinals.
        intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
        intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    ///Unsolicited broadcasts from FileDownloader handled by updating of audio cache
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            ///item is downloading(in-progress)
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                ///artifact
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                ///permalink must be there
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                ///verify item is in audio cache for processing
                if(!cache.hasItem(fromUri)){
                    return;
                }

                ///file path where downloaded artifact is stored
                final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                ///item is downloading
                cache.setStatus(fromUri, Status.DOWNLOADING);

                ///broadcast downloading action
                final Intent broadcast = new Intent();
                broadcast.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);//file path from download url
                broadcast.putExtra("com.example.audioapp.extra.TO_PATH", toPath);//file path @ audio cache dir
                sendBroadcast(broadcast);
            }

            ///item downloaded successfully
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                ///artifact
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                ///permalink must be there
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                ///verify item is in audio cache for processing
                if(!cache.hasItem(fromUri)){
                    return;
                }

                ///file path where downloaded artifact is stored
                final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                ///item downloaded successfully

                ///set downloaded flag to cache item
                cache.setCached(fromUri, true);

                ///set status
                cache.setStatus(fromUri, Status.DOWNLOADED);

                ///autoplay flag from intent extras
                boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);

                ///broadcast downloaded status
                final Intent broadcast = new Intent();
                broadcast.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);//file path from download url
                broadcast.putExtra("com.example.audioapp.extra.TO_PATH", toPath);//file path @ audio cache dir
                broadcast.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);//auto play flag
                sendBroadcast(broadcast);


            } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {

                ///artifact
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                ///permalink must be there
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                ///verify item is in audio cache for processing
                if(!cache.hasItem(fromUri)){
                    return;
                }

                ///set status to cancelled
                cache.setStatus(fromUri, Status.CANCELLED);

            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {

                ///artifact
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                ///permalink must be there
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                ///verify item is in audio cache for processing
                if(!cache.hasItem(fromUri)){
                    return;
                }

                ///set status to error
                cache.setStatus(fromUri, Status.ERROR);

                ///extract error message
                final String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");

                // The message is sent in the FILE extra. Without a message, the generic error goes
                // out with an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    ///broadcast error
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.audioapp.extra.FILE", errorMessage);
                    sendBroadcast(broadcast);
                } else {
                    ///broadcast error for <Unknown file>
                    broadcastError();
                }

            }

        }

    }

    ///Unsolicited broadcasts from AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                ///file name of cache file
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                ///the filename must match that being processed by the AudioCache Saver
                if(filename != null && filename.equals(savingFilename)) {

                    ///broadcast saved action
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    ///file audio cache saved to
                    broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                    saving = false;///done saving

                    savingFilename = "";///reset filename

                    ///perform pending loading
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                ///file name of cache file
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                ///the filename must match that being processed by the AudioCache Saver
                if(filename != null && filename.equals(savingFilename)) {

                    ///broadcast cancelled
                    broadcastCancelled(filename);

                    saving = false;///done saving

                    savingFilename = "";///reset filename

                    ///perform pending loading
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                ///file name of cache file
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                ///the filename must match that being processed by the AudioCache Saver
                if(filename != null && filename.equals(savingFilename)) {

                    ///broadcast error
                    broadcastError();

                    saving = false;///done saving

                    savingFilename = "";///reset filename

                    ///perform pending loading
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            }
        }

    }

    ///Unsolicited broadcasts from AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                ///file name of cache file
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                ///the filename must match that being processed by the AudioCache Loader
                if(filename != null && filename.equals(loadingFilename)) {

                    ///store filename as new cache
                    loadedFilename = filename;

                    ///local audio cache from intent extras
                    final AudioCacheMap audioCache
                            = intent.getParcelableExtra("com.example.audioapp.extra.AUDIO_CACHE");

                    ///swap-in/use just-loaded audiocache
                    cache = audioCache;

                    ///remove pending loading task
                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }

                    ///Listener for cache status changes (e.g. downloading/downloaded/deleted)
                    audioCache.setListener(new CacheStore.StoreListener() {
                        @Override
                        public void onStatusChanged(String fromUri, Status status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    ///broadcast loaded action
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);//file audio cache loaded from
                    sendBroadcast(broadcast);

                    loading = false;///done loading
                    loadingFilename = "";///reset filename

                }

            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                ///file name of cache file
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                ///the filename must match that being processed by the AudioCache Loader
                if(filename != null && filename.equals(loadingFilename)) {

                    ///broadcast cancelled
                    broadcastCancelled(filename);

                    loading = false;///done loading

                    loadingFilename = "";///reset filename
                }

            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                ///file name of cache file
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                ///the filename must match that being processed by the AudioCache Loader
                if(filename != null && filename.equals(loadingFilename)) {

                    ///broadcast error
                    broadcastError();

                    loading = false;///done loading

                    loadingFilename = "";///reset filename
                }

            }
        }

    }

    ///CacheStore Interface
    ///audio item by permalink
    @Override
    public final CacheItem getItem(String fromUri) {
        // A null cache, which happens after onDestroy, gives an empty item rather than an
        // exception. The other getters below also return neutral defaults: false, NONE or an empty
        // string.
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    ///item is in cache
    @Override
    public final boolean hasItem(String fromUri) {
        return (cache != null) && cache.hasItem(fromUri);
    }

    ///audio status
    @Override
    public final Status getStatus(String fromUri) {
        return (cache != null) ? cache.getStatus(fromUri) : Status.NONE;
    }

    ///audio file path
    @Override
    public final String getFilePath(String fromUri) {
        return (cache != null) ? cache.getFilePath(fromUri) : "";
    }

    ///audio display name
    @Override
    public final String getDisplayName(String fromUri) {
        return (cache != null) ? cache.getDisplayName(fromUri) : "";
    }

    ///create audio file path
    @Override
    public final String createFilePath(String fromUri) {
        return (cache != null) ? cache.createFilePath(fromUri) : "";
    }

    ///audio download/delete progress
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    ///audio download/delete progress/status
    @Override
    public final void setProgressAndStatus(String fromUri, int progress, Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    ///audio status
    @Override
    public final void setStatus(String fromUri, Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    ///audio file path
    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    ///is item downloaded?
    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) && cache.isCached(fromUri);
    }

    ///set item downloaded
    @Override
    public final void setCached(String fromUri, boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    ///audio cache directory
    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory()
                : "";
    }

    ///store listener for audio status, mostly DOWNLOADED and DELETED
    @Override
    public final void setListener(StoreListener listener) {
        // The external listener is kept in a field, not set on the map. Both inner listeners read
        // this field, so it still gets status changes after a loaded map replaces the current one.
        this.listener = listener;
    }

}
