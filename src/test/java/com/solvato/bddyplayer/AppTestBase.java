/*
 * Shared base for the app's Robolectric tests. Before each test it starts StubServer with play not
 * granted, sets a fixed ANDROID_ID and builds MainActivity through its start-up lifecycle; after
 * each test it tears the activity down. The helpers find views on the singleton pages, click them
 * and then run the main looper so that posted work finishes. waitFor polls until results from
 * background threads have reached the main thread, and search, submit and login chain these
 * helpers into whole user actions.
 */
package com.solvato.bddyplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.solvato.bddyplayer.fragment.LeftFragment;
import com.solvato.bddyplayer.fragment.MagnetSearchFragment;
import com.solvato.bddyplayer.fragment.UsercenterFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Starts the stand-in servers and the app as its launcher does, and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        StubServer.start();
        // Every test starts with play refused; a test that needs playback calls grantPlay(true)
        // itself, as PlayMagnetTest does.
        StubServer.grantPlay(false);
        // Sets a known device id before the activity starts, so any read of ANDROID_ID during
        // start-up sees it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
        // setup takes the activity through create, start, resume and visible, so the pages have
        // views when the test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeApp() {
        // Takes the activity back down so the next test's setup starts from a new one.
        controller.pause().stop().destroy();
    }

    /** Lets the app's background threads post to the main looper until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 750 times with a 20 ms sleep each, so a condition that never holds fails
        // after about 15 s instead of hanging.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("waited 15 s", i < 750);
            Thread.sleep(20);
            // Runs the messages that background threads posted since the last check, so their
            // results become visible to the condition.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static View view(Fragment page, int id) {
        // Needs the page's view to exist; every page has one after setup, since MainActivity adds
        // them all at start.
        return page.getView().findViewById(id);
    }

    protected static String text(Fragment page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    protected static void click(Fragment page, int id) {
        view(page, id).performClick();
        // Runs whatever the click posted before the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void menu(int entry) {
        click(LeftFragment.getInstance(), entry);
    }

    /** Searches the keyword on the magnet search page and waits for its first page. */
    protected static ExpandableListView search(String keyword) throws InterruptedException {
        Fragment page = MagnetSearchFragment.getInstance();
        ExpandableListView list = (ExpandableListView) view(page, R.id.fileListView);
        ((TextView) view(page, R.id.txtKeyWord)).setText(keyword);
        click(page, R.id.btnMagnetSearch);
        // A footer count of 1 marks a finished page load, the same signal MagnetSearchTest waits
        // on after each footer click.
        waitFor(() -> list.getFooterViewsCount() == 1);
        return list;
    }

    protected static void clickRow(AdapterView<?> list, int position) {
        // No row view is passed; position is the list's flat position and the id is 0.
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the user center's form and presses one of its buttons. */
    protected static void submit(int button, String username, String password) {
        Fragment page = UsercenterFragment.getInstance();
        ((TextView) view(page, R.id.editUsername)).setText(username);
        ((TextView) view(page, R.id.editPassword)).setText(password);
        click(page, button);
    }

    /** Registers the name, with password "pw", and logs in, as a user would. */
    protected static void login(String username) {
        menu(R.id.tvUsercenter);
        // Switches the user center to its register form; registering first gives the login an
        // account, and both go through the same form fields.
        click(UsercenterFragment.getInstance(), R.id.btnGoRegistUI);
        submit(R.id.btnRegist, username, "pw");
        submit(R.id.btnLogin, username, "pw");
    }
}
