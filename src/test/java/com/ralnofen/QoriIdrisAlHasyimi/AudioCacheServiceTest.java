/*
 * Runs AudioCacheService through AudioCacheServiceRun against a local HttpServer. The server gives
 * fixed bytes as audio/mpeg, HTML for paths ending in ".html" and 404 for paths starting with
 * "/missing". Each test sends action intents, then settles so the services they started can
 * finish. It then checks the bound service's items, the listener log, the broadcasts and the files
 * on disk. Setup starts the server, sends START, then binds and sets the listener, so heard holds
 * only changes made after setup.
 */
package com.ralnofen.QoriIdrisAlHasyimi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralnofen.QoriIdrisAlHasyimi.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

///AudioCacheService, as AudioCacheServiceRun starts it, against a local HTTP server
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body of every answered request; tests compare downloaded files byte for byte against it.
     */
    private static final byte[] AUDIO = {73, 68, 51, 4, 0, 1, 2, 3};

    /**
     * Bound to port 0, so the system picks a free port, and uri() reads it back.
     */
    private HttpServer server;
    ///requests the server answered, by path
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * A new run per test gives each test its own service and its own list of broadcasts.
     */
    private AudioCacheServiceRun app;
    ///the service as a bound caller gets it
    private AudioCacheService bound;
    ///status changes that the bound caller's listener heard
    private final List<String> heard = new ArrayList<>();

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The ".html" check comes first, so "/missing.html" would be served as HTML with 200,
            // not 404.
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            } else if (!path.startsWith("/missing")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            } else {
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The exact length is declared before the bytes are written.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        app = new AudioCacheServiceRun();
        app.send("START");
        bound = bind(app);
        bound.setListener((fromUri, status) -> heard.add(status + " " + fromUri));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(AudioCacheServiceRun app) {
        // The cast holds only while onBind returns a ServiceBinder; any other binder throws
        // ClassCastException here.
        return ((ServiceBinder<AudioCacheService>) app.service.onBind(new Intent())).getService();
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    ///AudioCache broadcasts sent so far, each as its name and the extras named
    private List<String> broadcasts(String... extras) {
        // Only actions with this prefix are kept; each becomes its suffix plus the values of the
        // named extras it has, in the order given. A DOWNLOADED intent with FROM_URI and TO_PATH
        // gives "DOWNLOADED <uri> <path>", and an intent with neither gives just its name.
        final String prefix = "com.example.audioapp.AudioCache.broadcast.";
        return app.broadcasts().stream()
                .filter(intent -> intent.getAction().startsWith(prefix))
                .map(intent -> intent.getAction().substring(prefix.length()) + Arrays.stream(extras)
                        .filter(extra -> intent.hasExtra("com.example.audioapp.extra." + extra))
                        .map(extra -> " " + intent.getExtras().get("com.example.audioapp.extra." + extra))
                        .collect(Collectors.joining()))
                .collect(Collectors.toList());
    }

    private void download(String... names) throws Exception {
        // Settling after each send runs the downloads one at a time, so broadcasts and requests
        // keep the order of names.
        for (String name : names) {
            app.send("DOWNLOAD=" + uri(name));
            app.settle();
        }
    }

    @Test
    public void boundCallerQueriesItemsAndHearsStatusChanges() {
        final String a = uri("a.mp3");
        // The app must have a receiver for the downloader's DOWNLOADED broadcast.
        assertFalse(shadowOf(app.application).getReceiversForIntent(
                new Intent("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED")).isEmpty());

        bound.setFilePath(a, "/audio/a.mp3");
        bound.setStatus(a, Status.QUEUED);
        bound.setCached(a, true);

        assertEquals(Status.QUEUED, bound.getStatus(a));
        assertEquals("/audio/a.mp3", bound.getFilePath(a));
        // No display name was set, yet it reads "a.mp3", because the first setter created the item
        // from the URI.
        assertEquals("a.mp3", bound.getDisplayName(a));
        assertTrue(bound.isCached(a));
        // setFilePath and setCached leave the status alone, so only QUEUED is heard.
        assertEquals(List.of("QUEUED " + a), heard);
        assertEquals(List.of("STATUS_CHANGE QUEUED " + a), broadcasts("STATUS", "FILE"));
    }

    @Test
    public void mapGivesNeutralValuesCreatesOnSetAndTellsOnlyChanges() {
        // The map alone, without the service.
        final AudioCacheMap map = new AudioCacheMap();
        final List<Status> told = new ArrayList<>();
        map.setListener((fromUri, status) -> told.add(status));
        final String a = uri("a.mp3");

        // Every getter below reads neutral values, and none of them creates the item.
        assertFalse(map.hasItem(a));
        assertEquals(Status.NONE, map.getStatus(a));
        assertEquals("", map.getFilePath(a));
        assertEquals("", map.getDisplayName(a));
        assertFalse(map.isCached(a));

        // The first write creates the item, which gives it its display name.
        map.setProgress(a, 10);
        assertTrue(map.hasItem(a));
        assertEquals("a.mp3", map.getDisplayName(a));
        assertEquals(new File(map.getCacheDirectory(), "a.mp3").getPath(), map.createFilePath(a));

        map.setStatus(a, Status.QUEUED);
        // QUEUED a second time is not told, but progress still changes to 20.
        map.setProgressAndStatus(a, 20, Status.QUEUED);
        map.setStatus(a, Status.DOWNLOADING);
        assertEquals(List.of(Status.QUEUED, Status.DOWNLOADING), told);
        assertEquals(20, map.getItem(a).progress);
    }

    @Test
    public void downloadFetchesIntoTheCacheFolder() throws Exception {
        final String a = uri("a.mp3");
        download("a.mp3");

        final String path = bound.getFilePath(a);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(bound.isCached(a));
        assertEquals(Status.DOWNLOADED, bound.getStatus(a));
        assertEquals(List.of("QUEUED " + a, "DOWNLOADING " + a, "DOWNLOADED " + a), heard);
        // STATUS_CHANGE broadcasts print bare because they carry neither FROM_URI nor TO_PATH.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING " + a + " " + path,
                "STATUS_CHANGE", "DOWNLOADED " + a + " " + path), broadcasts("FROM_URI", "TO_PATH"));

        ///a download asked with overwrite replaces the file
        Files.write(new File(path).toPath(), new byte[] {0});
        assertTrue(bound.downloadAudio(a, true, false));
        // Settling runs the download that the call started before the file is read.
        app.settle();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadErrorsAlreadyInCacheAndNoUri() throws Exception {
        // a.mp3 is asked twice, and a bare DOWNLOAD follows; the request list below shows one
        // "/a.mp3" request and none for the bare one.
        download("missing.mp3", "page.html", "a.mp3", "a.mp3");
        app.send("DOWNLOAD");
        app.settle();

        for (String name : List.of("missing.mp3", "page.html")) {
            assertEquals(Status.ERROR, bound.getStatus(uri(name)));
            // A failed download leaves no file at its path.
            assertFalse(new File(bound.getFilePath(uri(name))).exists());
        }
        final List<String> errors = broadcasts("FILE").stream()
                .filter(broadcast -> broadcast.startsWith("ERROR")).collect(Collectors.toList());
        // One error for the 404 and one for the HTML page; their texts must name the status code
        // and the content type.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
        // The last AudioCache broadcast is the second a.mp3 request, so the bare DOWNLOAD sends
        // none.
        assertEquals("ALREADY_IN_CACHE " + uri("a.mp3") + " " + bound.getFilePath(uri("a.mp3")),
                broadcasts("FROM_URI", "TO_PATH").get(broadcasts().size() - 1));
        assertEquals(List.of("/missing.mp3", "/page.html", "/a.mp3"), requests);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        final String a = uri("a.mp3");
        download("a.mp3");
        final String path = bound.getFilePath(a);
        // Counting now limits the check below to broadcasts sent by the deletes.
        final int before = broadcasts().size();

        // b.mp3 was never downloaded, and the second DELETE has no URI; neither may add a
        // broadcast.
        app.send("DELETE=" + uri("b.mp3"));
        app.send("DELETE");
        app.send("DELETE=" + a);
        app.settle();

        assertFalse(new File(path).exists());
        assertFalse(bound.isCached(a));
        // After a delete the status is READY, not NONE.
        assertEquals(Status.READY, bound.getStatus(a));
        assertEquals(List.of("STATUS_CHANGE", "DELETED " + a + " " + path),
                broadcasts("FROM_URI", "TO_PATH").subList(before, broadcasts().size()));

        ///a delete still running when the service is destroyed
        download("b.mp3");
        final String pathB = bound.getFilePath(uri("b.mp3"));
        assertTrue(bound.deleteAudio(uri("b.mp3")));
        // destroy() settles, so the delete that is still running finishes after the service is
        // gone and still broadcasts DELETED.
        app.destroy();
        assertFalse(new File(pathB).exists());
        assertEquals("DELETED " + uri("b.mp3") + " " + pathB,
                broadcasts("FROM_URI", "TO_PATH").get(broadcasts().size() - 1));
    }

    @Test
    public void deleteThatFailsBroadcastsError() throws Exception {
        final String a = uri("a.mp3");
        download("a.mp3");
        final File file = new File(bound.getFilePath(a));
        // A non-empty directory at the path makes File.delete return false.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());

        app.send("DELETE=" + a);
        app.settle();

        final Intent error = app.broadcasts().get(app.broadcasts().size() - 1);
        assertEquals("com.example.audioapp.AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(app.service.getString(R.string.unable_to_delete_file, file.getPath()),
                error.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE"));
        assertEquals(a, error.getStringExtra("com.example.audioapp.extra.FILE"));
        // A failed delete keeps the item cached.
        assertTrue(bound.isCached(a));
    }

    @Test
    public void saveThenLoadSwapsInTheSavedMap() throws Exception {
        final String a = uri("a.mp3");
        final String b = uri("b.mp3");
        download("a.mp3", "b.mp3");
        final String pathA = bound.getFilePath(a);
        final String pathB = bound.getFilePath(b);

        app.send("SAVE_CACHE=c.dat");
        app.settle();
        // getFileStreamPath is the folder that AudioCacheSaver writes to with openFileOutput.
        assertTrue(app.application.getFileStreamPath("c.dat").exists());
        // Added after the save, so the load drops it, as checked below.
        bound.setStatus(uri("later.mp3"), Status.QUEUED);
        app.send("LOAD_CACHE=c.dat");
        app.settle();

        assertEquals(List.of("SAVED c.dat", "LOADED c.dat"), broadcasts("FILENAME").stream()
                .filter(broadcast -> broadcast.contains("c.dat")).collect(Collectors.toList()));
        assertEquals(pathA, bound.getFilePath(a));
        assertEquals(pathB, bound.getFilePath(b));
        assertEquals(Status.DOWNLOADED, bound.getStatus(b));
        assertTrue(bound.isCached(a) && bound.isCached(b));
        assertFalse(bound.hasItem(uri("later.mp3")));
        bound.setStatus(a, Status.READY);
        // The listener still hears changes after the load swapped the map.
        assertEquals("READY " + a, heard.get(heard.size() - 1));
    }

    @Test
    public void loadSentDuringSaveWaitsForIt() throws Exception {
        bound.setStatus(uri("a.mp3"), Status.READY);

        app.send("SAVE_CACHE");
        app.send("LOAD_CACHE");
        // Both sends leave one started service, so the load waits for the save.
        assertEquals(1, shadowOf(app.application).getAllStartedServices().size());
        app.settle();

        // Without a FILENAME extra, both use com.example.audioapp_cache.dat.
        assertEquals(List.of("STATUS_CHANGE", "SAVED com.example.audioapp_cache.dat",
                "LOADED com.example.audioapp_cache.dat"), broadcasts("FILENAME"));
        assertTrue(bound.hasItem(uri("a.mp3")));
    }

    @Test
    public void missingFileCancelsAndDestroySavesTheLoadedFile() throws Exception {
        final String a = uri("a.mp3");
        bound.setStatus(a, Status.READY);
        app.send("LOAD_CACHE=missing.dat");
        app.settle();
        // A missing file gives CANCELLED and leaves the current map as it was.
        assertEquals("CANCELLED missing.dat", broadcasts("FILENAME").get(broadcasts().size() - 1));
        assertTrue(bound.hasItem(a));

        app.send("SAVE_CACHE=c.dat");
        app.settle();
        app.send("LOAD_CACHE=c.dat");
        app.settle();
        // This change comes after the last load; destroy must save it to c.dat.
        bound.setStatus(a, Status.ERROR);
        app.destroy();

        // A new run in the same application loads c.dat and must see the ERROR set before destroy.
        final AudioCacheServiceRun next = new AudioCacheServiceRun();
        next.send("LOAD_CACHE=c.dat");
        next.settle();
        assertEquals(Status.ERROR, bind(next).getStatus(a));
    }
}
