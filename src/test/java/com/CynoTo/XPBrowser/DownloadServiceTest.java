/*
 * Runs Service_Downloads against an HttpServer on a loopback port whose one handler serves slices
 * of DATA and changes behaviour by path: "/bad" gives a 404 while failing is set, "/norange"
 * ignores Range, "/chunked" sends no length, "/empty" sends no body, and "/slow" is held between
 * two latches. Each test adds entries through queue, the browser tab's download listener or the
 * Downloads screen. startRequestedService then builds the service from the Intent the app started,
 * and waitWorkerDone waits for the worker thread to end. Results are read back from the
 * "DOWNLOADS" preferences (stateN, pathN, lengthN) and from notifications by id.
 */
package com.CynoTo.XPBrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.widget.FrameLayout;
import app.browser.web.BrowserWebView;
import app.data.Download;
import b.r.y;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

/** Service_Downloads fetches the queue from a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * DATA is three slices of K bytes, so "/slow" can stop after one slice and after two, and a
     * file length strictly between K and 3K shows a transfer that stopped midway.
     */
    static final int K = 40000;
    /**
     * The bytes follow a formula rather than being zeros, so a byte written at the wrong offset or
     * written twice makes assertArrayEquals fail.
     */
    static final byte[] DATA = new byte[3 * K];
    static { for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 31 % 251); }

    Application app;
    SharedPreferences prefs;
    NotificationManager nm;
    File dir;
    HttpServer server;
    String base;
    /**
     * Cleared partway through the failure test so that the retried entry gets a full reply.
     */
    volatile boolean failing = true; // "/bad" answers 404 while set
    /**
     * Volatile because a test swaps in a fresh latch for a second "/slow" reply; the handler
     * copies it into g when a reply starts, so a swap never affects a reply already in flight.
     */
    volatile CountDownLatch gate = new CountDownLatch(1);
    /**
     * Holds back the last slice of every "/slow" reply until tearDown, so a slow first request
     * never completes inside a test.
     */
    final CountDownLatch rest = new CountDownLatch(1);
    /**
     * Path and Range header of the newest request, for example "/slow bytes=80000-" after a
     * resume, or "/a.txt null" when no Range was sent.
     */
    volatile String lastRange;
    ServiceController<Service_Downloads> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DOWNLOADS", Context.MODE_PRIVATE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A static flag that lives on across tests in the same JVM; resetting it keeps state left
        // by an earlier test from carrying over.
        Service_Downloads.downloadRunning = false;
        // The folder is the one y.b gives for a null argument; it is created so that tests can
        // write files into it before the service runs.
        dir = new File(y.b(app, (String) null));
        dir.mkdirs();
        // Port 0 lets the OS pick a free port, and base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
            lastRange = path + " " + range;
            boolean bad = path.equals("/bad") && failing;
            // "/norange" ignores the Range header, as some servers do
            int from = range == null || path.equals("/norange") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // "/chunked" sends no length, "/empty" an empty body
            long length = path.equals("/chunked") ? 0 : path.equals("/empty") ? -1 : DATA.length - from;
            // With com.sun.net.httpserver a length of 0 means chunked transfer and -1 means no
            // body, which is how "/chunked" and "/empty" get their forms; 7 is the byte count of
            // "missing". For "bytes=40000-" the digits give from = 40000, so the reply is a 206 of
            // 80000 bytes.
            ex.sendResponseHeaders(bad ? 404 : from > 0 ? 206 : 200, bad ? 7 : length);
            OutputStream out = ex.getResponseBody();
            // The latch is read once, so a reply waits on the gate that was current when it began.
            CountDownLatch g = gate;
            try {
                if (bad) out.write("missing".getBytes());
                else if (path.equals("/slow") && from == 0) {
                    // one chunk; the next once the test opens the gate, the last once the test is done
                    out.write(DATA, 0, K);
                    // The flush lets the client receive exactly K bytes, which the tests wait for
                    // with file.length() == K.
                    out.flush();
                    // Both waits are capped at 10 s and their results ignored, so a server thread
                    // cannot hang past a failed test.
                    g.await(10, TimeUnit.SECONDS);
                    out.write(DATA, K, K);
                    out.flush();
                    rest.await(10, TimeUnit.SECONDS);
                    out.write(DATA, 2 * K, K);
                } else if (length >= 0) out.write(DATA, from, DATA.length - from);
            } catch (Exception ignored) {
            }
            // Closing the exchange ends the response even when a write failed because the client
            // had already dropped the connection.
            ex.close();
        });
        // A cached pool lets a held "/slow" reply sit on its own thread while later requests, such
        // as a resume, are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        Service_Downloads.downloadRunning = false;
        // Both latches are opened so that any held "/slow" reply finishes, then the worker must
        // end before the server stops, so no worker from this test runs on into the next.
        gate.countDown();
        rest.countDown();
        waitFor(() -> worker() == null);
        server.stop(0);
    }

    /**
     * Stored states as the tests use them: 1 queued or running, 2 paused, 3 failed, 4 finished; 0
     * when the key is absent.
     */
    int state(int i) { return prefs.getInt("state" + i, 0); }

    /** The service's worker thread, or null. */
    static Thread worker() {
        // The worker is found by class name: it is any live thread whose class is nested in
        // Service_Downloads, and the first match wins.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().startsWith(Service_Downloads.class.getName() + "$")) return t;
        return null;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 50 ms for up to 10 s and idles the main looper on each round, so that posted
        // work such as notification and preference updates runs between checks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the service the app asked for, as Android would. */
    void startRequestedService() {
        // Consumes the next Intent recorded by startService, so each startService in a test needs
        // a matching call here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(Service_Downloads.class.getName(), intent.getComponent().getClassName());
        // Creates the service, then delivers onStartCommand with flags 0 and startId 1.
        service = Robolectric.buildService(Service_Downloads.class, intent).create().startCommand(0, 1);
    }

    void waitWorkerDone() {
        waitFor(() -> worker() == null);
        // The worker must have ended and the service must have called stopSelf, which it does once
        // nothing is left to fetch.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // as Android does after stopSelf
    }

    /** Clicks the notification's button, as the user does in the shade. */
    void clickButton(int id) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout and clicks the
        // button there, then idles the looper so that whatever the click sends is handled before
        // the test reads state.
        shadowOf(nm).getNotification(id).contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_download_iv_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void queue(String url, File file, long length) {
        // Reads the stored list through y.a with null, appends an entry in state 1 whose
        // notification id is 11 plus its index, writes the list back and starts the service as the
        // app would.
        ArrayList<Download> list = y.a(app, (ArrayList<Download>) null);
        list.add(new Download(1, url, "", file.getAbsolutePath(), 11 + list.size()));
        list.get(list.size() - 1).length = length;
        y.a(app, list);
        app.startService(new Intent(app, Service_Downloads.class));
    }

    @Test
    public void pageDownloadIsQueuedAndFetched() throws Exception {
        // An existing a.txt makes the new download take the name a(1).txt.
        Files.write(new File(dir, "a.txt").toPath(), new byte[]{1});
        for (String host : new String[]{"m.vk.com", "mobile.twitter.com", "m.facebook.com", "www.instagram.com"})
            new File(app.getCacheDir(), "favicon-" + host + ".png").createNewFile(); // nothing fetched from outside
        Robolectric.buildActivity(Screen_Browser.class, new Intent(app, Screen_Browser.class)).setup();
        BrowserWebView tab = Screen_Browser.tabs.get(Screen_Browser.currentTab);
        // Calling the tab's DownloadListener directly starts a download the way the page would,
        // with a text/plain type and a total of DATA.length.
        shadowOf(tab).getDownloadListener().onDownloadStart(base + "/a.txt", "agent", "", "text/plain", DATA.length);
        assertEquals(1, prefs.getInt("size", 0));
        File file = new File(dir, "a(1).txt");
        // Path and notification id are joined so that one assert checks both.
        assertEquals(file + " 11", prefs.getString("path0", "") + " " + prefs.getInt("idNotification0", 0));
        assertEquals(1, state(0));
        startRequestedService();
        waitWorkerDone();
        assertEquals(4, state(0));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals(android.R.drawable.stat_sys_download_done, shadowOf(nm).getNotification(11).icon);
        // the next one takes the next free name and id
        shadowOf(tab).getDownloadListener().onDownloadStart(base + "/a.txt", "agent", "", "text/plain", 0);
        assertEquals(new File(dir, "a(2).txt") + " 12", prefs.getString("path1", "") + " " + prefs.getInt("idNotification1", 0));
    }

    @Test
    public void pauseByButtonResumeWithRangeAndStop() throws Exception {
        File file = new File(dir, "slow.bin");
        // The total is given as 1, and the stored length is not checked afterwards.
        queue(base + "/slow", file, 1);
        startRequestedService();
        waitFor(() -> file.length() == K);
        // Notification 1 is the one shown while the worker runs; its button pauses the entry being
        // fetched, which becomes state 2.
        clickButton(1);
        assertEquals(2, state(0));
        // Releasing the gate sends the second slice to a client that has been paused, so how much
        // of it lands before the worker stops varies; hence the range check below.
        gate.countDown();
        waitWorkerDone();
        long onDisk = file.length();
        assertTrue(onDisk > K && onDisk < DATA.length);
        assertEquals(R.drawable.ic_pause, shadowOf(nm).getNotification(11).icon);
        // the paused notice's button runs it again, from the bytes on disk
        clickButton(11);
        assertEquals(1, state(0));
        startRequestedService();
        waitWorkerDone();
        // The resume asks for the bytes after those on disk; since from > 0, the handler skips the
        // "/slow" branch and answers 206 with the whole rest.
        assertEquals("/slow bytes=" + onDisk + "-", lastRange);
        assertEquals(4, state(0));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // stopping the service stops the worker, the entry stays running
        File slow = new File(dir, "slow2.bin");
        // The old gate is already open, so the second "/slow" reply needs a fresh one to hold it
        // after one slice.
        gate = new CountDownLatch(1);
        queue(base + "/slow", slow, 1);
        startRequestedService();
        waitFor(() -> slow.length() == K);
        // The service is destroyed while the reply is held, and then the gate is opened so that
        // the worker can see its stop and end.
        service.destroy();
        gate.countDown();
        waitFor(() -> worker() == null);
        assertEquals(1, state(1));
        assertTrue(slow.length() < DATA.length);
    }

    /** The Downloads screen's pause all and play all: the finished entry stays finished, the running one resumes to the end. */
    @Test
    public void pauseAllAndPlayAllFromDownloadsScreen() throws Exception {
        // done already holds all of DATA; part holds only the first slice.
        File done = new File(dir, "done.bin"), part = new File(dir, "part.bin");
        Files.write(done.toPath(), DATA);
        Files.write(part.toPath(), Arrays.copyOf(DATA, K));
        ArrayList<Download> list = new ArrayList<>();
        list.add(new Download(4, base + "/done", "", done.getAbsolutePath(), 11));
        list.add(new Download(1, base + "/part", "", part.getAbsolutePath(), 12));
        for (Download d : list) d.length = DATA.length;
        y.a(app, list);
        Screen_Downloads screen = Robolectric.buildActivity(Screen_Downloads.class).setup().get();
        // Pause all changes only the running entry; the finished one stays at 4.
        screen.findViewById(R.id.screen_downloads_ib_all_pause).performClick();
        assertEquals(4, state(0));
        assertEquals(2, state(1));
        screen.findViewById(R.id.screen_downloads_ib_all_play).performClick();
        assertEquals(4, state(0));
        assertEquals(1, state(1));
        startRequestedService();
        waitWorkerDone();
        // The resumed request starts at the K bytes part already had.
        assertEquals("/part bytes=" + K + "-", lastRange);
        assertEquals(4, state(1));
        assertArrayEquals(DATA, Files.readAllBytes(part.toPath()));
        assertArrayEquals(DATA, Files.readAllBytes(done.toPath()));
    }

    /** A reply without a length resumes from the bytes on disk; an empty reply is an empty file, done. */
    @Test
    public void chunkedAndEmptyReplies() throws Exception {
        File chunked = new File(dir, "chunked.bin"), empty = new File(dir, "empty.bin");
        // The one byte on disk makes the request ask for "bytes=1-"; the 206 reply arrives chunked
        // from byte 1, so the file ends up equal to DATA.
        Files.write(chunked.toPath(), Arrays.copyOf(DATA, 1));
        queue(base + "/chunked", chunked, -1);
        queue(base + "/empty", empty, 1);
        startRequestedService();
        waitWorkerDone();
        // Entry 0 finishes while its stored length stays -1, because the reply never gave a
        // length.
        assertEquals(4 + " " + -1, state(0) + " " + prefs.getLong("length0", 0));
        assertArrayEquals(DATA, Files.readAllBytes(chunked.toPath()));
        assertEquals(4, state(1));
        assertTrue(empty.exists());
    }

    @Test
    public void failureRetryRangeIgnoredAndButtonOfLaterEntry() throws Exception {
        File bad = new File(dir, "bad.bin"), partial = new File(dir, "partial.bin"), slow = new File(dir, "slow.bin");
        // bad holds K bytes, and its total is stored as 3K.
        Files.write(bad.toPath(), Arrays.copyOf(DATA, K));
        queue(base + "/bad", bad, DATA.length);
        startRequestedService();
        waitFor(() -> {
            Thread w = worker(); // cuts the 16 s wait of a failed entry before its address is probed again
            if (w != null && w.getState() == Thread.State.TIMED_WAITING) w.interrupt();
            return w == null;
        });
        waitWorkerDone();
        // State 3 is the failed state, and its notification shows the error icon.
        assertEquals(3, state(0));
        assertEquals(android.R.drawable.stat_notify_error, shadowOf(nm).getNotification(11).icon);
        assertEquals(K + " of " + DATA.length, bad.length() + " of " + prefs.getLong("length0", 0)); // the error kept both
        // the address answers again; a partial file whose server ignores the range starts over
        failing = false;
        Files.write(partial.toPath(), new byte[]{9, 9, 9});
        // "/norange" answers 200 from byte 0 even to a Range request, so the three stray bytes
        // must be replaced rather than appended to.
        queue(base + "/norange", partial, DATA.length);
        startRequestedService();
        waitWorkerDone();
        // Entry 0, which failed before, is fetched again in the same run from its K bytes on disk,
        // now that "/bad" answers.
        assertEquals(4, state(0));
        assertEquals(4, state(1));
        assertArrayEquals(DATA, Files.readAllBytes(bad.toPath()));
        assertArrayEquals(DATA, Files.readAllBytes(partial.toPath()));
        // the button of a later entry's notification toggles that entry, not the first
        queue(base + "/slow", slow, 1);
        startRequestedService();
        waitFor(() -> slow.length() == K);
        // Notification 1 belongs to the running worker, which is now fetching entry 2; the entry
        // whose notification id is 1 is not the one that changes.
        clickButton(1);
        assertEquals(2, state(2));
        assertEquals(4, state(0));
    }
}
