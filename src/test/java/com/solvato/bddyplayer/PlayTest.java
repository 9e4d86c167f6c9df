package com.solvato.bddyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solvato.bddyplayer.adapter.FileListViewAdapter;
import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.fragment.CollectionsFragment;
import com.solvato.bddyplayer.fragment.PeopleSeeFragment;
import com.solvato.bddyplayer.fragment.UsercenterFragment;
import com.solvato.bddyplayer.utils.HttpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import stubs.StubServer;

/** People see, collections, play and the player. */
public class PlayTest extends AppTestBase {

    private static final String UNPAID = MagnetSearchTest.UNPAID;

    private ExpandableListView results;

    /** Checks the first result of a search, which goes on to play it, and returns that file. */
    private FileListCellData checkFirstResult(String keyword) throws InterruptedException {
        results = search(keyword);
        clickRow(results, 0);
        waitForToast(UNPAID);
        ShadowToast.reset();
        return ((FileListViewAdapter) results.getExpandableListAdapter()).getFileList().get(0);
    }

    private VideoActivity play(FileListCellData file) {
        Intent intent = new Intent(activity, VideoActivity.class).putExtra("file", file);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    private static FileListCellData playable() {
        FileListCellData file = new FileListCellData("PLAYERTEST", "Sintel.mkv", "1610612736", R.drawable.ic_list_cell_ok);
        file.setComUrl("http://xa.ctfs.ftn.qq.com/ftn_handler/0123?compressed=0&dtype=1&fname=m.mkv");
        file.setComCookie("C00C1E00");
        return file;
    }

    @Test
    public void playingRecordsTheFileAndOpensThePlayerOnlyWhenPlayIsGranted() throws Exception {
        FileListCellData sintel = checkFirstResult("sintel");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(HttpUtil.get("http://media-api.example/user/peopleSee", null).contains(sintel.getFileHash()));

        StubServer.grantPlay(true);
        clickRow(results, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Sintel Open Movie", ((FileListCellData) started.getSerializableExtra("file")).getFileName());

        StubServer.stop();
        clickRow(results, 0);
        assertEquals("出错啦！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playerPlaysTheLinkWithItsCookieAndCollectsIt() {
        login("dave");
        FileListCellData file = playable();
        UsercenterFragment.getInstance().saveHashFile(file);
        VideoActivity video = play(file);
        VideoView videoView = (VideoView) video.findViewById(R.id.videoView);
        assertEquals("Sintel.mkv", video.getTitle().toString());
        assertTrue(videoView.isPlaying());
        assertEquals(Uri.parse(file.getComUrl()), ReflectionHelpers.getField(videoView, "mUri"));
        assertEquals("FTN5K=C00C1E00", ((Map<String, String>) ReflectionHelpers.getField(videoView, "mHeaders")).get("Cookie"));

        video.findViewById(R.id.btnCollect).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Sintel.mkv", UsercenterFragment.getInstance().getMyCollections().get(0).getFileName());
    }

    @Test
    public void backTwiceWithinTwoSecondsStopsAndClosesThePlayer() {
        VideoActivity video = play(playable());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(video.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出播放器", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        video.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(video.isFinishing());

        video.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(video.isFinishing());
        assertFalse(((VideoView) video.findViewById(R.id.videoView)).isPlaying());
    }

    @Test
    public void aHeartbeatTheServerNoLongerAnswersStopsThePlayer() {
        VideoActivity video = play(playable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(video.isFinishing());

        StubServer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(video.isFinishing());
        assertFalse(((VideoView) video.findViewById(R.id.videoView)).isPlaying());
    }

    @Test
    public void peopleSeeLoadsPlayedFilesOnEntryAndPullAndAClickChecksThatVeryFile() throws Exception {
        checkFirstResult("hero");
        menu(R.id.tvPeopleSee);
        PullToRefreshListView pull = (PullToRefreshListView) view(PeopleSeeFragment.getInstance(), R.id.lvPeopleSee);
        ListView rows = pull.getRefreshableView();
        int first = rows.getHeaderViewsCount();
        waitFor(() -> rows.getCount() > first && "Hero Open Movie".equals(fileAt(rows, first).getFileName()));

        UsercenterFragment.getInstance().saveHashFile(new FileListCellData("NOLINK", "Gone.mkv", "1", 0));
        pullDown(pull);
        waitFor(() -> "Gone.mkv".equals(fileAt(rows, first).getFileName()));

        clickRow(rows, first);
        waitForToast("抱歉，该资源无法播放，请重试或者换个资源看看吧~！");
        clickRow(rows, first + 1);
        waitForToast(UNPAID);
        assertTrue(fileAt(rows, first + 1).getComUrl().matches("http://xg.ctfs.ftn.qq.com" + MagnetSearchTest.MIRROR_LINK));
    }

    /** A finger drawn down the list from its top. */
    private static void pullDown(View list) {
        long now = SystemClock.uptimeMillis();
        for (int y = 0; y <= 400; y += 20) {
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y == 400 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, action, 100, 10 + y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FileListCellData fileAt(ListView rows, int position) {
        return (FileListCellData) rows.getItemAtPosition(position);
    }

    @Test
    public void collectionsListTheLoggedInUsersFilesAndAClickPlaysOne() throws Exception {
        login("erin");
        FileListCellData glass = checkFirstResult("glass");
        assertEquals("收藏成功", UsercenterFragment.getInstance().collect(glass));
        menu(R.id.tvCollections);
        ListView rows = (ListView) view(CollectionsFragment.getInstance(), R.id.lvCollections);
        assertEquals(1, rows.getCount());
        assertEquals("Glass Half Open Movie", fileAt(rows, 0).getFileName());

        clickRow(rows, 0);
        waitForToast(UNPAID);
        assertEquals(R.drawable.ic_list_cell_ok, fileAt(rows, 0).getStateIconId());

        menu(R.id.tvUsercenter);
        click(UsercenterFragment.getInstance(), R.id.btnLogout);
        menu(R.id.tvCollections);
        assertEquals(0, rows.getCount());
    }
}
