/*
 * Hosts a fixed set of singleton page fragments in one activity. onCreate adds the side menu to
 * the menu frame and every page to the content frame in a single transaction, and only the magnet
 * search page is left visible. The menu frame's visibility is the only menu state: the home button
 * and toggle flip it, and switchContent hides it again. The content field always names the visible
 * page, so switchContent can hide that page, show the next one and then record the new one.
 */
package com.solvato.bddyplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.solvato.bddyplayer.fragment.CollectionsFragment;
import com.solvato.bddyplayer.fragment.LeftFragment;
import com.solvato.bddyplayer.fragment.MagnetSearchFragment;
import com.solvato.bddyplayer.fragment.PeopleSeeFragment;
import com.solvato.bddyplayer.fragment.PlayMagnetFragment;
import com.solvato.bddyplayer.fragment.SettingsFragment;
import com.solvato.bddyplayer.fragment.UsercenterFragment;
import com.solvato.bddyplayer.fragment.VIPDonateFragment;

/**
 * Holds the pages in the content frame and the side menu over its left side. Every page is added
 * at start and hidden but the magnet search, since the pages' code needs their views before they
 * are shown.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Set in onCreate and never cleared here, so it refers to the activity created most recently.
     */
    private static MainActivity instance;

    private View menuFrame;
    /**
     * The page now visible in the content frame; switchContent reads it to know which page to
     * hide.
     */
    private Fragment content;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are the singletons added below, so no copies of them are restored.
        super.onCreate(null);
        instance = this;
        setContentView(R.layout.activity_main);
        menuFrame = findViewById(R.id.menu_frame);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Magnet search is the start page, so it becomes content before the transaction adds it.
        content = MagnetSearchFragment.getInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.menu_frame, LeftFragment.getInstance());
        Fragment[] pages = {UsercenterFragment.getInstance(), PlayMagnetFragment.getInstance(),
                PeopleSeeFragment.getInstance(), VIPDonateFragment.getInstance(),
                CollectionsFragment.getInstance(), SettingsFragment.getInstance()};
        for (Fragment page : pages) {
            // Adding and hiding in the same transaction leaves each page attached, with its view,
            // but invisible once the commit runs.
            transaction.add(R.id.content_frame, page).hide(page);
        }
        // Added last and not hidden, so it is the one visible page; the single commit applies the
        // menu and all seven pages together.
        transaction.add(R.id.content_frame, content).commit();
        setTitle(R.string.magnetSearch);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button opens or closes the side menu instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            toggle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the menu when it is hidden and hides it when it is shown.
     */
    public void toggle() {
        menuFrame.setVisibility(menuFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void switchContent(Fragment fragment, String title) {
        // Shows without adding, so it works only for pages that onCreate already put in the
        // content frame.
        getSupportFragmentManager().beginTransaction().hide(content).show(fragment).commit();
        content = fragment;
        setTitle(title);
        // Choosing a page always closes the side menu.
        menuFrame.setVisibility(View.GONE);
    }
}
