/*
 * Robolectric tests for the download feature that CoreActivity exposes. A local HttpServer
 * provides several endpoints: one records each request's cookie and sets one, one answers 404, two
 * send part of a body and hold the rest behind a latch, one checks Basic credentials, and one
 * serves a 40 by 30 PNG. Downloads are started with requestDownload and watched through
 * getDownloads, which reports one line per download as status,progress,a flag,url. waitFor keeps
 * running the main looper between checks so queued downloads can start. tearDown opens the latch
 * before stopping the server so held handlers can return.
 */
package com.zenvira.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvira.glowburst.free.GlowBurst;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private HttpServer server;
    private String base;
    private ActivityController<GlowBurst> run;
    private File dir;
    /**
     * A single countdown opens every held partial handler at once.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<String> hits = new CopyOnWriteArrayList<>(); // "uri cookie" per request

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A growing pool lets several handlers block on the latch at the same time without
        // stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file", ex -> {
            hits.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Cookie"));
            // The cookie lets the cookie test see whether the client sends it back on the next
            // request.
            ex.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
            send(ex, 200, new byte[10000]);
        });
        server.createContext("/missing", ex -> { hits.add("/missing"); send(ex, 404, new byte[3]); });
        // /slow sends 5000 of its 10000 bytes before the latch, which is reported as 50 percent.
        server.createContext("/slow", partial(10000, 5000));
        server.createContext("/big", partial(1000000, 100)); // under 1% before the gate
        server.createContext("/auth", ex -> {
            // The expected header encodes user gb and password "pa ss"; the request URL carries
            // that space percent-encoded as %20.
            String expected = "Basic " + Base64.getEncoder().encodeToString("gb:pa ss".getBytes());
            if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"gb\"");
            }
            // The header map is checked before anything is sent, so it holds only the challenge if
            // one was added; without a challenge the answer is 200 and with one it is 401.
            send(ex, ex.getResponseHeaders().isEmpty() ? 200 : 401, new byte[10]);
        });
        server.createContext("/photo.png", ex -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
            send(ex, 200, png.toByteArray());
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        run = GlowBurstRun.start("");
        dir = run.get().getFilesDir();
        // The downloader feature must be started before any requestDownload call.
        assertTrue(CoreActivity.initApp("downloader"));
    }

    @After
    public void tearDown() {
        // The latch is opened before the server stops, so handlers still waiting can finish.
        gate.countDown();
        GlowBurstRun.finish(run);
        server.stop(0);
    }

    /** The first bytes of the body, then the rest once the gate opens. */
    private HttpHandler partial(int length, int first) {
        return ex -> {
            try (OutputStream out = ex.getResponseBody()) {
                // The full length is declared up front, so the client knows the total before any
                // bytes arrive.
                ex.sendResponseHeaders(200, length);
                out.write(new byte[first]);
                out.flush();
                // The wait gives up after 10 seconds and then writes the rest anyway; write errors
                // after the client drops the connection are ignored.
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[length - first]);
            } catch (InterruptedException | IOException e) {
            }
        };
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the main looper (where downloads are started) until the condition holds, at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 second limit.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more so that a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    private File file(String name) {
        return new File(dir, name);
    }

    @Test
    public void downloaderJob() throws Exception {
        String url = base + "/file";
        CoreActivity.requestDownload(url, file("a.bin").getPath());
        waitFor(() -> !CoreActivity.isDownloading());
        assertTrue(CoreActivity.isDownloadUpdated());
        // Status 200 and progress 100 mean the whole body arrived.
        assertEquals("200,100,1," + url + "\n", CoreActivity.getDownloads());
        assertEquals(10000, file("a.bin").length());
        // The body is written to a ".temp" file next to the target, and that file is gone once the
        // download finishes.
        assertFalse(file("a.bin.temp").exists());
    }

    @Test
    public void twoRunAtOnceAndTheRestWait() throws Exception {
        for (int i = 1; i <= 3; i++) {
            CoreActivity.requestDownload(base + "/slow?" + i, file("s" + i).getPath());
        }
        // Splitting on ",50," gives 3 parts only when two lines read 50 percent, meaning two
        // downloads are running while the third still reads 0,0,0.
        waitFor(() -> CoreActivity.getDownloads().split(",50,").length == 3);
        assertTrue(CoreActivity.isDownloading());
        assertTrue(CoreActivity.getDownloads().endsWith("0,0,0," + base + "/slow?3\n"));
        gate.countDown();
        // Splitting on "200,100," gives 4 parts once all three downloads have finished.
        waitFor(() -> CoreActivity.getDownloads().split("200,100,").length == 4);
        assertTrue(file("s3").exists());
    }

    @Test
    public void progressIsNeverBelowOne() throws Exception {
        String url = base + "/big";
        CoreActivity.requestDownload(url, file("big").getPath());
        waitFor(() -> file("big.temp").length() == 100); // written after progress is set
        // 100 of 1000000 bytes is 0.01 percent, yet the progress is reported as 1, not 0.
        assertEquals("0,1,1," + url + "\n", CoreActivity.getDownloads());
        assertTrue(CoreActivity.isDownloading());
    }

    @Test
    public void failureIsFinishedAndRepeatsWaitForReset() throws Exception {
        String url = base + "/missing";
        CoreActivity.requestDownload(url, file("m").getPath());
        waitFor(() -> !CoreActivity.isDownloading());
        // A 404 ends the download with status 404 and progress 1, and the target is never created.
        assertEquals("404,1,1," + url + "\n", CoreActivity.getDownloads());
        assertFalse(file("m").exists());
        // Requesting the same url again without a reset only drops the third field from 1 to 0,
        // and the server sees no second request.
        CoreActivity.requestDownload(url, file("m").getPath());
        assertEquals("404,1,0," + url + "\n", CoreActivity.getDownloads());
        assertEquals(1, hits.size());
        // Reset removes the entry, so the next request for that url goes to the server again.
        CoreActivity.resetDownload(url);
        assertEquals("", CoreActivity.getDownloads());
        CoreActivity.requestDownload(url, file("m").getPath());
        waitFor(() -> hits.size() == 2 && !CoreActivity.isDownloading());
    }

    @Test
    public void resetCancelsARunningDownload() throws Exception {
        String url = base + "/slow";
        CoreActivity.requestDownload(url, file("c").getPath());
        waitFor(() -> CoreActivity.getDownloads().startsWith("0,50,"));
        // Reset cancels a download at 50 percent: its line disappears at once, and after the latch
        // opens the temp file is deleted and no target appears.
        CoreActivity.resetDownload(url);
        assertEquals("", CoreActivity.getDownloads());
        gate.countDown();
        waitFor(() -> !file("c.temp").exists());
        assertFalse(file("c").exists());
    }

    @Test
    public void aTargetThatCannotBeWrittenIsAFailure() throws Exception {
        String url = base + "/file";
        // A directory at the target path cannot be replaced by the download.
        assertTrue(file("folder").mkdir());
        CoreActivity.requestDownload(url, file("folder").getPath());
        waitFor(() -> !CoreActivity.isDownloading());
        // The finished line reads status 1 and progress 99.
        assertEquals("1,99,1," + url + "\n", CoreActivity.getDownloads());
    }

    @Test
    public void credentialsInTheUrlGoThroughTheAuthenticatorToThatHostAlone() throws Exception {
        // The credentials sit in the URL's user-info part, from which the client answers the
        // server's Basic challenge.
        String url = base.replace("//", "//gb:pa%20ss@") + "/auth";
        CoreActivity.requestDownload(url, file("auth").getPath());
        waitFor(() -> !CoreActivity.isDownloading());
        assertEquals("200,100,1," + url + "\n", CoreActivity.getDownloads());
        assertEquals(10, file("auth").length());

        // Credentials that one server did not ask for are not handed to the next that asks.
        CoreActivity.requestDownload(base.replace("//", "//gb:pa%20ss@") + "/file", file("f").getPath());
        waitFor(() -> !CoreActivity.isDownloading());
        String other = base.replace("127.0.0.1", "localhost") + "/auth";
        CoreActivity.requestDownload(other, file("other").getPath());
        waitFor(() -> !CoreActivity.isDownloading());
        assertTrue(CoreActivity.getDownloads().endsWith("401,1,1," + other + "\n"));
    }

    @Test
    public void cleanupCookiesEmptiesTheStore() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // The cookie store is emptied before the third request, so only the second request
            // carries the session cookie the first one set.
            if (i == 3) CoreActivity.cleanupCookies();
            CoreActivity.requestDownload(base + "/file?" + i, file("k" + i).getPath());
            waitFor(() -> !CoreActivity.isDownloading());
        }
        assertEquals(List.of("/file?1 null", "/file?2 session=s1", "/file?3 null"), hits);
    }

    @Test
    public void requestImageSavesPhotoAndSquareThumbnail() throws Exception {
        File photo = file("photo.png");
        File thumb = file("thumb.png");
        // requestImage is called on a fresh Downloader for this activity, with a 16 pixel
        // thumbnail and the name of the custom event to send when done.
        new Downloader(run.get()).requestImage(base + "/photo.png", photo.getPath(), thumb.getPath(), 16,
                "GameServices::notificationPhoto");
        waitFor(() -> GlowBurstRun.events().contains("dispatchCustomEvent GameServices::notificationPhoto\n"));
        assertEquals("40x30", size(photo));
        // The photo keeps its 40 by 30 size, while the thumbnail is 16 by 16 even though the
        // source is not square.
        assertEquals("16x16", size(thumb));
    }

    private static String size(File png) throws IOException {
        BufferedImage image = ImageIO.read(png);
        return image.getWidth() + "x" + image.getHeight();
    }
}
