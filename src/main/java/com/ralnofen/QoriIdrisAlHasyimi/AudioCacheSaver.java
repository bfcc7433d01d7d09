package com.ralnofen.QoriIdrisAlHasyimi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

///Service to write the audio cache map to a file of the app's files folder, off the main thread
//SAVED when written
//ERROR when it can't be written

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.example.audioapp.extra.AUDIO_CACHE");

        ///the map's parcel bytes, as AudioCacheLoader reads them back
        final Parcel parcel = Parcel.obtain();
        String name = "SAVED";
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            name = "ERROR";
        } finally {
            parcel.recycle();
        }

        final Intent broadcast = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
