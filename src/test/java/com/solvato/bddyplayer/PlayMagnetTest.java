/*
 * Types magnet links into the play magnet page and checks each outcome. A playable link is refused
 * while play is not granted, and once StubServer grants play it starts VideoActivity under the
 * decoded name. A collection, an unknown hash and text with no hash each end in their own message.
 */
package com.solvato.bddyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.fragment.PlayMagnetFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Playing a magnet link. */
public class PlayMagnetTest extends AppTestBase {

    /**
     * The dn parameter is percent-encoded UTF-8, which playMagnet decodes into the expected name;
     * the tr parameter after it means dn is not the last parameter.
     */
    private static final String SINTEL = "magnet:?xt=urn:btih:9ebdee3c368a45277499df08bd29bc17b0bce09d&dn=Sintel%20%E7%94%B5%E5%BD%B1&tr=x";

    private void playMagnet(String link) {
        menu(R.id.tvPlayMagnet);
        ((TextView) view(PlayMagnetFragment.getInstance(), R.id.editMagnet)).setText(link);
        // Resetting toasts before the click lets a wait match only a toast from this click.
        ShadowToast.reset();
        click(PlayMagnetFragment.getInstance(), R.id.btnPlayMagnet);
    }

    @Test
    public void aMagnetLinkIsCheckedAndPlaysUnderItsName() throws Exception {
        playMagnet(SINTEL);
        waitForToast(MagnetSearchTest.UNPAID);
        // Refused play starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        StubServer.grantPlay(true);
        playMagnet(SINTEL);
        // Play starts from the handler on the main thread, so the test polls until an activity
        // start is recorded.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        FileListCellData file = (FileListCellData) started.getSerializableExtra("file");
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Sintel 电影", file.getFileName());
        assertEquals("1610612736", file.getFileSize());
    }

    @Test
    public void aCollectionAnUnknownHashOrNoHashEachSaySo() throws Exception {
        playMagnet("magnet:?xt=urn:btih:113EECAB17A0F6783ED61BCC981DFF69EB05965F");
        waitForToast("合集资源，请在磁力搜索中展开查看");
        playMagnet("magnet:?xt=urn:btih:0000000000000000000000000000000000000000&dn=x");
        waitForToast(MagnetSearchTest.NO_COPY);
        playMagnet("Sintel Open Movie");
        // With no hash, playMagnet returns before any task runs, so the toast is there right after
        // the click with no waiting.
        assertEquals("请输入磁力链接，如 magnet:?xt=urn:btih:…", ShadowToast.getTextOfLatestToast());
    }
}
