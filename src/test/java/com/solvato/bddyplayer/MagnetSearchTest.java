/*
 * Drives the magnet search page against StubServer. The tests search "open movie", page through
 * the results with the list footer, run the batch check, and check single results and a
 * collection's files by clicking rows. Each check runs CheckHashTask off the main thread, so the
 * tests wait for a toast or a state icon before asserting. Because AppTestBase leaves play
 * refused, a playable file ends at the UNPAID toast.
 */
package com.solvato.bddyplayer;

import static android.widget.ExpandableListView.getPackedPositionForChild;
import static android.widget.ExpandableListView.getPackedPositionForGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solvato.bddyplayer.adapter.FileListViewAdapter;
import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.fragment.MagnetSearchFragment;
import com.solvato.bddyplayer.task.CheckHashTask;
import com.solvato.bddyplayer.task.MagnetSearchTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Magnet search, checking a result, checking a file of a collection. */
public class MagnetSearchTest extends AppTestBase {

    /**
     * The account reply's message when play is refused; PlayMagnetTest uses it too.
     */
    static final String UNPAID = "您还不是VIP用户，请先开通VIP";
    static final String NO_COPY = "该电影暂无离线资源，换个试试吧！";
    /**
     * Matches a mirror link's path: 24 lower-case hex digits followed by fixed query parameters.
     */
    static final String MIRROR_LINK = "/ftn_handler/[0-9a-f]{24}\\?compressed=0&dtype=1&fname=m.mkv";

    private final MagnetSearchFragment page = MagnetSearchFragment.getInstance();
    private ExpandableListView list;

    private FileListViewAdapter searchMovies() throws InterruptedException {
        list = search("open movie");
        return (FileListViewAdapter) list.getExpandableListAdapter();
    }

    /**
     * Turns a packed group or child position into the list's flat row position, which also counts
     * the rows of expanded groups.
     */
    private void clickRow(long packedPosition) {
        clickRow(list, list.getFlatListPosition(packedPosition));
    }

    /**
     * The footer is the wrapped adapter's last row, so asking for that view returns the footer to
     * click.
     */
    private View footer() {
        ListAdapter rows = list.getAdapter();
        return rows.getView(rows.getCount() - 1, null, list);
    }

    @Test
    public void searchListsResultsAndTheFooterLoadsPagesUntilNoneAreLeft() throws Exception {
        FileListViewAdapter adapter = searchMovies();
        // The first page holds 10 results; the next one adds 2, for 12 in all.
        assertEquals(10, adapter.getGroupCount());
        assertEquals("Big Buck Bunny Open Movie 1080p", adapter.getFileList().get(0).getFileName());

        footer().performClick();
        waitFor(() -> list.getFooterViewsCount() == 1);
        assertEquals(12, adapter.getGroupCount());
        assertEquals("Sprite Fright Open Movie", adapter.getFileList().get(11).getFileName());

        footer().performClick();
        // With no page left, the footer is removed and the search button becomes clickable again,
        // so waiting on the button marks the end of the load.
        waitFor(() -> view(page, R.id.btnMagnetSearch).isClickable());
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(12, adapter.getGroupCount());

        // a page joins the shown list on the main thread only
        Thread search = new Thread(new MagnetSearchTask("open movie", 2, list, page.getHandler(), false));
        search.start();
        // Joining proves the task finished, yet the count stays 12 until the looper runs the
        // posted page.
        search.join();
        assertEquals(12, adapter.getGroupCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Page 2 was asked for again, so its 2 rows are appended a second time: 12 + 2 = 14.
        assertEquals(14, adapter.getGroupCount());
    }

    @Test
    public void batchCheckFlipsItsLabelAndChecksEveryNewRowByItself() throws Exception {
        // The label names what the next click will do, so once the check is on it offers to turn
        // it off.
        click(page, R.id.btnBatchCheck);
        assertEquals("关闭自动检测列表", text(page, R.id.btnBatchCheck));
        List<FileListCellData> files = searchMovies().getFileList();
        // Batch mode checks each row as it arrives, so waiting until no row keeps the question
        // icon waits for all of them.
        waitFor(() -> files.stream().noneMatch(f -> f.getStateIconId() == R.drawable.ic_list_cell_question));
        click(page, R.id.btnBatchCheck);
        assertEquals("开启自动检测列表", text(page, R.id.btnBatchCheck));

        // Expected results for rows 0 to 5: playable, playable, a collection, no copy twice, then
        // playable.
        int[] states = {R.drawable.ic_list_cell_ok, R.drawable.ic_list_cell_ok, R.drawable.ic_list_cell_files,
                R.drawable.ic_list_cell_error, R.drawable.ic_list_cell_error, R.drawable.ic_list_cell_ok};
        for (int i = 0; i < states.length; i++) {
            assertEquals(files.get(i).getFileName(), states[i], files.get(i).getStateIconId());
        }
        // Spring's own mirror is the second one the lookup probes
        assertTrue(files.get(5).getComUrl(), files.get(5).getComUrl().matches("http://xfsh.ctfs.ftn.qq.com" + MIRROR_LINK));
    }

    @Test
    public void checkingAResultPlaysOneFileListsACollectionOrShowsThereIsNoCopy() throws Exception {
        FileListViewAdapter adapter = searchMovies();
        List<FileListCellData> files = adapter.getFileList();

        // Group 1 checks as playable and ends at the UNPAID toast, yet its size and link are
        // already set.
        clickRow(getPackedPositionForGroup(1));
        waitForToast(UNPAID);
        assertEquals(R.drawable.ic_list_cell_ok, files.get(1).getStateIconId());
        // 1610612736 bytes is 1.5 × 1073741824, that is 1.5 GiB.
        assertEquals("1610612736", files.get(1).getFileSize());
        assertTrue(files.get(1).getComUrl().matches("http://xa.ctfs.ftn.qq.com" + MIRROR_LINK));

        clickRow(getPackedPositionForGroup(2));
        // A collection shows a message and stores a count text where the size would be.
        waitForToast("合集资源，请单击展开查看");
        assertEquals(R.drawable.ic_list_cell_files, files.get(2).getStateIconId());
        assertEquals("共3个合集资源", files.get(2).getFileSize());
        new CheckHashTask(files.get(2), page.getHandler(), null, true).run(); // as a click during the batch check
        // That run fills in the group's 3 children.
        assertEquals(3, adapter.getChildrenCount(2));
        View child = adapter.getChildView(2, 2, true, null, list);
        assertEquals("[3]钢铁之泪 花絮.mkv", ((TextView) child.findViewById(R.id.fileName)).getText().toString());
        assertEquals("0.50G", ((TextView) child.findViewById(R.id.fileSize)).getText().toString());

        // Groups 3 and 4 both have no copy; resetting toasts first keeps the second wait from
        // matching the first group's toast.
        for (int group : new int[] {3, 4}) {
            ShadowToast.reset();
            clickRow(getPackedPositionForGroup(group));
            waitForToast(NO_COPY);
            assertEquals(R.drawable.ic_list_cell_error, files.get(group).getStateIconId());
        }
    }

    @Test
    public void checkingAFileOfACollectionUsesItsOwnIndexAndPlays() throws Exception {
        FileListViewAdapter adapter = searchMovies();
        // The group is checked first so that it has children to click.
        clickRow(getPackedPositionForGroup(2));
        waitForToast("合集资源，请单击展开查看");

        // Child 1 is the group's second file; the check must use the child's own index, 1.
        clickRow(getPackedPositionForChild(2, 1));
        waitForToast(UNPAID);
        FileListCellData part2 = adapter.getFileList().get(2).getChilds().get(1);
        assertEquals(R.drawable.ic_list_cell_ok, part2.getStateIconId());
        assertEquals(1, part2.getIndex());
        // 1073741824 bytes is 1 GiB.
        assertEquals("1073741824", part2.getFileSize());
        assertTrue(part2.getComUrl().matches("http://sh.ctfs.ftn.qq.com" + MIRROR_LINK));
    }
}
