package com.ralnofen.QoriIdrisAlHasyimi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

///Start of AudioCacheService, with Robolectric as its host in place of a device
//mvn -q test -Dtest=AudioCacheServiceRun -Dintents="START DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=c.dat"
//Sends each intent in order, starts each service that the app asked for, destroys the service,
//then prints every broadcast that the app sent

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceRun {

    ///bound of seconds to wait for each started service and for the delete tasks
    static final int WAIT_SECONDS = 30;

    final Application application = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller
            = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();
    private int startId;

    @Test
    public void run() throws Exception {
        for (String word : System.getProperty("intents", "START").trim().split("\\s+")) {
            send(word);
            settle();
        }
        destroy();
        for (Intent broadcast : broadcasts()) {
            System.out.println(broadcast.getAction() + " "
                    + broadcast.getExtras().toString().replace("com.example.audioapp.extra.", ""));
        }
    }

    ///send action NAME, or NAME=VALUE with VALUE in FILENAME for the cache actions, else in FROM_URI
    void send(String word) {
        final String[] parts = word.split("=", 2);
        final Intent intent = new Intent("com.example.audioapp.AudioCache.action." + parts[0]);
        if (parts.length > 1) {
            intent.putExtra(parts[0].endsWith("_CACHE") ? "com.example.audioapp.extra.FILENAME"
                    : "com.example.audioapp.extra.FROM_URI", parts[1]);
        }
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    ///what Android does between intents: run each started service and the delete tasks to their end
    void settle() throws Exception {
        for (Intent started = awaitDeleteTasks(); started != null; started = awaitDeleteTasks()) {
            final ServiceController<? extends Service> controller = Robolectric.buildService(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                    started).create().startCommand(0, 1);
            final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(WAIT_SECONDS);
            while (!shadowOf(controller.get()).isStoppedBySelf()) {
                assertTrue(started + " still runs", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            controller.destroy();
        }
    }

    ///waits for the delete tasks, delivers what they posted, and gives the next started service
    private Intent awaitDeleteTasks() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(WAIT_SECONDS, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedService();
    }

    ///destroy the service and let what that starts finish
    void destroy() throws Exception {
        controller.destroy();
        settle();
    }

    ///every broadcast that the app sent, in order
    List<Intent> broadcasts() {
        return shadowOf(application).getBroadcastIntents();
    }
}
