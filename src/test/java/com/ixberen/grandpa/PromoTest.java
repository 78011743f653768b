/*
 * Serves the promo files over HTTP and checks the game's more-games list and file downloads: when
 * they are fetched, what the engine is told, what survives a restart or a failed download, and
 * that a cancel drops a result. Each test chooses when the server runs, calling serve before or
 * after start, and stops it partway through to make a download fail. stopServer shuts down
 * whatever is still running after each test.
 */
package com.ixberen.grandpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * promo_path points at this machine; a small server here plays the promo server.
 */
public class PromoTest extends GameTestBase {
    /**
     * The one app entry has both a plain and an English link; the test expects link_en to win, so
     * it relies on the host running in English.
     */
    private static final String s_plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
            + "<key>my_apps</key><array><dict>"
            + "<key>link</key><string>market://plain</string><key>link_en</key><string>market://english</string>"
            + "<key>event</key><string>promo_tap</string><key>icon</key><string>other.png</string>"
            + "</dict></array></dict></plist>";

    private HttpServer m_server;

    private void serve() throws Exception {
        // The server listens on a fixed port on the loopback address, and a backlog of 0 takes the
        // system default.
        m_server = HttpServer.create(new InetSocketAddress("localhost", 18733), 0);
        m_server.createContext("/promo/", exchange -> {
            // The path after /promo/ picks the file: promo.plist and level.png are served, and any
            // other name gets 404.
            final String name = exchange.getRequestURI().getPath().substring("/promo/".length());
            final byte[] body = name.equals("promo.plist") ? s_plist.getBytes(StandardCharsets.UTF_8)
                    : name.equals("level.png") ? new byte[] { 1, 2, 3 } : null;
            // A length of -1 tells HttpServer there is no body, so the 404 sends headers only.
            exchange.sendResponseHeaders(null == body ? 404 : 200, null == body ? -1 : body.length);
            if (null != body) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing ends the exchange in the 404 case too, where no body stream was opened.
            exchange.close();
        });
        m_server.start();
    }

    @After
    public void stopServer() {
        if (null != m_server) {
            // Tests that stop the server themselves set the field to null so it isn't stopped
            // twice.
            m_server.stop(0);
        }
    }

    private static String field(Object desc, String name) throws Exception {
        // getField finds only public fields of the runtime class, and the value is cast to String,
        // so name must refer to a String field.
        final Field f = desc.getClass().getField(name);
        f.setAccessible(true);
        return (String) f.get(desc);
    }

    @Test
    public void moreGamesAreDownloadedOnRequestAndSavedForTheNextStart() throws Exception {
        MyNativeActivityGoogle game = start();
        // The game starts with no server, so its first load reports 0 to the engine.
        assertTrue(log("grandpa_app").contains("onMoreFromIxberenLoaded 0"));
        serve();
        assertNull(game.getMoreGamesDescs());
        // The list appears only after idle, so its arrival after serve goes through the main
        // looper.
        idle();
        assertTrue(log("grandpa_app").contains("onMoreFromIxberenLoaded 1"));
        assertEquals("promo_tap", field(game.getMoreGamesDescs().get(0), "m_event"));

        m_server.stop(0);
        m_server = null;
        // The server is down for this start, so the one entry must come from what the earlier
        // download saved.
        game = restart();
        assertEquals(1, game.getMoreGamesDescs().size());
    }

    @Test
    public void languageKeysComeFirstAndAFailedDownloadKeepsTheList() throws Exception {
        serve();
        final MyNativeActivityGoogle game = start();
        final List<?> descs = game.getMoreGamesDescs();
        // The server was up before start, so the list is present as soon as start has idled.
        assertEquals("market://english", field(descs.get(0), "m_link"));
        assertEquals("other.png", field(descs.get(0), "m_bitmapName"));
        m_server.stop(0);
        m_server = null;
        game.reloadMoreGames();
        idle();
        assertTrue(log("TWP").toString().contains("Exception occured when loading promo"));
        // A failed reload keeps the previous list and sends the engine no report of 0.
        assertEquals(descs, game.getMoreGamesDescs());
        assertEquals(0, count("grandpa_app", "onMoreFromIxberenLoaded 0"));
    }

    @Test
    public void filesAreDownloadedIntoTheFilesFolder() throws Exception {
        serve();
        final MyNativeActivityGoogle game = start();
        assertFalse(game.doesFileExist("level.png"));
        game.loadFiles(new String[] { "level.png" });
        idle();
        assertTrue(game.doesFileExist("level.png"));
        assertTrue(log("grandpa_app").contains("onFilesLoaded 1"));
        // The server answers 404 for this name, so the load reports 0.
        game.loadFiles(new String[] { "missing.png" });
        idle();
        assertTrue(log("grandpa_app").contains("onFilesLoaded 0"));
        // A cancelled load tells the engine nothing.
        game.loadFiles(new String[] { "level.png" });
        // The cancel comes before idle: the download has already run, but its result still waits
        // for the main looper and the cancel drops it, so only the first success is counted.
        game.cancelLoadFiles();
        idle();
        assertEquals(1, count("grandpa_app", "onFilesLoaded 1"));
    }
}
