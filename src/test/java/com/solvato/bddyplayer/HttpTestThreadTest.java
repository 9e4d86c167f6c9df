/*
 * Runs HttpTestThread against StubServer directly on the test thread and checks its output through
 * Robolectric's captured log. The first two "test" entries are a lookup reply and a 40-digit
 * upper-case hex hash. The "ftn", "get_http_url" and "com_cookie" tags show how the link and the
 * cookie are built from that reply.
 */
package com.solvato.bddyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvato.bddyplayer.test.HttpTestThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** The lookup diagnostic logs every step and each mirror's size. */
@RunWith(RobolectricTestRunner.class)
public class HttpTestThreadTest {

    /**
     * Returns the entry at this index among those logged under the tag, in logging order.
     */
    private static String log(String tag, int index) {
        return ShadowLog.getLogsForTag(tag).get(index).msg;
    }

    @Test
    public void itLogsTheLookupAndOnlyTheOwnMirrorReportsTheFileSize() throws Exception {
        StubServer.start();
        new HttpTestThread().run();

        assertTrue(log("test", 0).contains("\"file_size\":725614592"));
        assertTrue(log("test", 1).matches("[0-9A-F]{40}"));
        assertTrue(log("result", 0).contains(log("ftn", 0)));
        assertEquals("http://sz.ctfs.ftn.qq.com/ftn_handler/" + log("ftn", 0) + "/System", log("get_http_url", 0));
        assertTrue(log("com_cookie", 0).matches("[0-9A-F]{8}"));

        List<String> fullSize = new ArrayList<>();
        // Starts at 2 to skip the reply and hash entries; each later entry reports one mirror's
        // url and size.
        for (int i = 2; i < ShadowLog.getLogsForTag("test").size(); i++) {
            if (log("test", i).endsWith(",size:725614592")) {
                fullSize.add(log("test", i));
            }
        }
        // 24 entries: the two above plus 22 mirror lines.
        assertEquals(24, ShadowLog.getLogsForTag("test").size());
        // Exactly one mirror line carries the full file size, so every other mirror reports a
        // different size.
        assertEquals(List.of("url:http://sz.ctfs.ftn.qq.com,size:725614592"), fullSize);
    }
}
