package com.ralnofen.QoriIdrisAlHasyimi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

///Service to download a file off the main thread, answering with broadcasts
//DOWNLOADING once the body starts to come
//DOWNLOADED once the whole body is at TO_PATH
//CANCELLED where a file is at TO_PATH already and OVERWRITE is false
//ERROR where the answer is not 200, its type is unacceptable, or the transfer fails

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
        final File toFile = new File(toPath);

        ///leave an existing file as it is
        if (!intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false)
                && toFile.exists()) {
            sendBroadcast(broadcast("CANCELLED", fromUri));
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER"));
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }

            ///reject unacceptable content, e.g. a web page in place of audio
            final String contentType = String.valueOf(connection.getContentType())
                    .split(";")[0].trim();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                    "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType)) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                sendBroadcast(broadcast("DOWNLOADING", fromUri)
                        .putExtra("com.example.audioapp.extra.TO_PATH", toPath));
                final byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            }

            sendBroadcast(broadcast("DOWNLOADED", fromUri)
                    .putExtra("com.example.audioapp.extra.TO_PATH", toPath)
                    .putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay));

        } catch (IOException e) {
            ///no partial file stays
            toFile.delete();
            sendBroadcast(broadcast("ERROR", fromUri)
                    .putExtra("com.example.audioapp.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    ///FileDownloader broadcast about a URI
    private static Intent broadcast(String name, String fromUri) {
        final Intent intent = new Intent("com.example.audioapp.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        return intent;
    }
}
