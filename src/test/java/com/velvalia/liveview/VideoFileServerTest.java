/*
 * Starts a VideoFileServer over a temporary www folder that holds a 1000-byte event.mp4, then
 * checks its answers over real HTTP on loopback. Each test builds requests through get, which only
 * opens a connection and sets an optional Range header; the request goes out when a response code,
 * header or body is first read. One test covers partial answers, including an open-ended range and
 * one past the end. The other covers the whole file, ETag revalidation and refusal of a path that
 * climbs out of the folder.
 */
package com.velvalia.liveview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The local server the player reads a downloading event from: ranges, and nothing outside its folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoFileServerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private VideoFileServer server;
    private int port;
    private final byte[] video = new byte[1000];

    @Before
    public void start() throws Exception {
        // Byte i holds (byte) i, so the pattern repeats every 256 bytes and a slice taken at the
        // wrong offset shows up in the byte comparison.
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        File root = tmp.newFolder("www");
        Files.write(new File(root, "event.mp4").toPath(), video);
        // secret.txt sits in the temporary root, one level above the served www folder, so the 403
        // check has a real file to try to reach.
        tmp.newFile("secret.txt");
        // Port 0 lets the server take a free port, which is read back after start.
        server = new VideoFileServer(0, root.getPath() + "/");
        server.start();
        port = server.getListeningPort();
    }

    @After
    public void stop() {
        server.stop();
    }

    private HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    @Test
    public void rangeIsAnsweredWithThatSliceAndItsContentRange() throws Exception {
        HttpURLConnection c = get("/event.mp4", "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 100-199/1000", c.getHeaderField("Content-Range"));
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(video, 100, 200), in.readAllBytes());
        }

        // An open-ended range runs to the last byte, so 900- becomes 900 to 999, which is 100
        // bytes.
        HttpURLConnection open = get("/event.mp4", "bytes=900-");
        assertEquals("bytes 900-999/1000", open.getHeaderField("Content-Range"));
        assertEquals(100, open.getInputStream().readAllBytes().length);

        // 1000 is one past the last byte of a 1000-byte file, so no byte can satisfy this range.
        assertEquals(416, get("/event.mp4", "bytes=1000-").getResponseCode());
    }

    @Test
    public void wholeFileCarriesAnEtagThatAnswersNotModified() throws Exception {
        HttpURLConnection c = get("/event.mp4", null);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(video, c.getInputStream().readAllBytes());
        HttpURLConnection again = get("/event.mp4", null);
        // The ETag from the first answer is sent back unchanged; the file has not changed, so the
        // server must answer 304 instead of sending the body again.
        again.setRequestProperty("If-None-Match", c.getHeaderField("ETag"));
        assertEquals(304, again.getResponseCode());

        // The path climbs one level above the served root, to where secret.txt lies, and must be
        // refused with 403.
        assertEquals(403, get("/../secret.txt", null).getResponseCode());
    }
}
