package com.ralnofen.QoriIdrisAlHasyimi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

///Service to read the audio cache map from a file of the app's files folder, off the main thread
//LOADED with the map
//CANCELLED where there is no such file yet
//ERROR where it can't be read

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);

        if (!file.exists()) {
            broadcast.setAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
        } else {
            ///the parcel bytes that AudioCacheSaver wrote
            final Parcel parcel = Parcel.obtain();
            try {
                final byte[] bytes = Files.readAllBytes(file.toPath());
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                broadcast.putExtra("com.example.audioapp.extra.AUDIO_CACHE",
                        AudioCacheMap.CREATOR.createFromParcel(parcel));
                broadcast.setAction("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException | RuntimeException e) {
                broadcast.setAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            } finally {
                parcel.recycle();
            }
        }
        sendBroadcast(broadcast);
    }
}
