/*
 * Checks how MainActivity handles its pages. It covers the start page and title, the side menu
 * opened by the page's top button, by toggle and by the home item, and that a recreate keeps
 * exactly seven pages. It also checks that every menu entry shows only its own page, sets its
 * title and closes the menu, and that the VIP and settings pages show their fixed text.
 */
package com.solvato.bddyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvato.bddyplayer.fragment.CollectionsFragment;
import com.solvato.bddyplayer.fragment.LeftFragment;
import com.solvato.bddyplayer.fragment.MagnetSearchFragment;
import com.solvato.bddyplayer.fragment.PeopleSeeFragment;
import com.solvato.bddyplayer.fragment.PlayMagnetFragment;
import com.solvato.bddyplayer.fragment.SettingsFragment;
import com.solvato.bddyplayer.fragment.UsercenterFragment;
import com.solvato.bddyplayer.fragment.VIPDonateFragment;

import org.junit.Test;

/** The start, the menu, the VIP and settings pages. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsMagnetSearchAndTheMenuOpensAndCloses() {
        View menu = activity.findViewById(R.id.menu_frame);
        assertTrue(MagnetSearchFragment.getInstance().isVisible());
        assertEquals("磁力搜索", activity.getTitle().toString());
        // A fresh start is not logged in, so the menu shows the guest name.
        assertEquals("游客", text(LeftFragment.getInstance(), R.id.tvUsername));
        assertEquals(View.GONE, menu.getVisibility());

        // The magnet search page's top button also toggles the menu, so two clicks return it to
        // hidden.
        click(MagnetSearchFragment.getInstance(), R.id.topButton1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(MagnetSearchFragment.getInstance(), R.id.topButton1);
        assertEquals(View.GONE, menu.getVisibility());
        activity.toggle();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // onOptionsItemSelected routes the home item to toggle, which closes the menu opened just
        // before.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.GONE, menu.getVisibility());

        // recreate builds a new activity; MainActivity ignores the saved state and adds the same
        // page instances again.
        activity = controller.recreate().get();
        assertEquals("磁力搜索", activity.getTitle().toString());
        assertTrue(MagnetSearchFragment.getInstance().isVisible());
        // Seven children, six hidden pages plus magnet search, shows the pages were not added
        // twice.
        assertEquals(7, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());
    }

    @Test
    public void eachMenuEntryShowsItsPageWithItsTitleAndClosesTheMenu() {
        // Magnet search comes last, so the loop also switches from another page back to the start
        // page.
        Object[][] entries = {
                {R.id.tvUsercenter, UsercenterFragment.getInstance(), "用户中心"},
                {R.id.tvPlayMagnet, PlayMagnetFragment.getInstance(), "播放磁力"},
                {R.id.tvPeopleSee, PeopleSeeFragment.getInstance(), "大家在看"},
                {R.id.tvVIPDonate, VIPDonateFragment.getInstance(), "VIP与捐助"},
                {R.id.tvCollections, CollectionsFragment.getInstance(), "我的收藏"},
                {R.id.tvSettings, SettingsFragment.getInstance(), "设置"},
                {R.id.tvMagnetSearch, MagnetSearchFragment.getInstance(), "磁力搜索"},
        };
        for (Object[] entry : entries) {
            // Opens the menu first, so the check below shows that switchContent closes it.
            activity.toggle();
            menu((Integer) entry[0]);
            for (Object[] other : entries) {
                // Exactly one page is visible, the entry's own.
                assertEquals(entry[2] + " shows " + other[2], other == entry, ((Fragment) other[1]).isVisible());
            }
            assertEquals(entry[2], activity.getTitle().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.menu_frame).getVisibility());
        }
    }

    @Test
    public void vipAndSettingsPagesShowTheirText() {
        menu(R.id.tvVIPDonate);
        assertTrue(VIPDonateFragment.getInstance().getView().isShown());
        assertEquals(activity.getString(R.string.VIPDonateText), ((TextView) VIPDonateFragment.getInstance().getView()).getText().toString());
        menu(R.id.tvSettings);
        // Read from the page's root view, which is the TextView itself.
        assertEquals("BDDY播放器\n版本 1.0", ((TextView) SettingsFragment.getInstance().getView()).getText().toString());
    }
}
