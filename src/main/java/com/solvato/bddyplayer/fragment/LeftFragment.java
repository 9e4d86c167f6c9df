/*
 * Builds the sliding menu. Every menu entry's click goes to one shared onClick, which picks the
 * singleton content fragment and the title string for that entry, then asks MainActivity to swap
 * the main content. The people-see and collections entries also trigger their fragment's data load
 * before the switch. setUsername writes into the header TextView, so onCreateView must have run
 * first.
 */
package com.solvato.bddyplayer.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvato.bddyplayer.MainActivity;
import com.solvato.bddyplayer.R;

public class LeftFragment extends Fragment implements View.OnClickListener {

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one
     * fragment.
     */
    private static LeftFragment instance = new LeftFragment();

    private TextView tvUsername;

    private View vUsercenter;
    private View vMagnetSearch;
    private View vPlayMagnet;
    private View vPeopleSee;
    private View vVIPDonate;
    private View vCollections;
    private View vSettings;

    public LeftFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the root of layout_menu are not
        // resolved against a container.
        View view = inflater.inflate(R.layout.layout_menu, null);
        findViews(view);
        return view;
    }

    /**
     * Looks up the header and the seven entry views, and registers this fragment as the click
     * listener for each. These ids must match the case labels in onClick.
     */
    public void findViews(View view) {
        tvUsername = (TextView) view.findViewById(R.id.tvUsername);

        vUsercenter = view.findViewById(R.id.tvUsercenter);
        vMagnetSearch = view.findViewById(R.id.tvMagnetSearch);
        vPlayMagnet = view.findViewById(R.id.tvPlayMagnet);
        vPeopleSee = view.findViewById(R.id.tvPeopleSee);
        vVIPDonate = view.findViewById(R.id.tvVIPDonate);
        vCollections = view.findViewById(R.id.tvCollections);
        vSettings = view.findViewById(R.id.tvSettings);

        vUsercenter.setOnClickListener(this);
        vMagnetSearch.setOnClickListener(this);
        vPlayMagnet.setOnClickListener(this);
        vPeopleSee.setOnClickListener(this);
        vVIPDonate.setOnClickListener(this);
        vCollections.setOnClickListener(this);
        vSettings.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onClick(View v) {
        Fragment newContent = null;
        String title = null;
        // Switches on the clicked view's id; an id with no matching case leaves newContent null,
        // and nothing happens.
        switch (v.getId()) {
            case R.id.tvUsercenter:
                newContent = UsercenterFragment.getInstance();
                title = getString(R.string.usercenter);
                break;
            case R.id.tvMagnetSearch:
                newContent = MagnetSearchFragment.getInstance();
                title = getString(R.string.magnetSearch);
                break;
            case R.id.tvPlayMagnet:
                newContent = PlayMagnetFragment.getInstance();
                title = getString(R.string.playMagnet);
                break;
            case R.id.tvPeopleSee:
                // Starts the data load on the existing singleton before it is shown, so the load
                // runs again on each menu tap.
                PeopleSeeFragment.getInstance().loadData();
                newContent = PeopleSeeFragment.getInstance();
                title = getString(R.string.peopleSee);
                break;
            case R.id.tvVIPDonate:
                newContent = VIPDonateFragment.getInstance();
                title = getString(R.string.VIPDonate);
                break;
            case R.id.tvCollections:
                // Rebuilds the collections adapter before the fragment is shown; this relies on
                // that fragment's list view already existing.
                CollectionsFragment.getInstance().loadMyCollections();
                newContent = CollectionsFragment.getInstance();
                title = getString(R.string.collections);
                break;
            case R.id.tvSettings:
                newContent = SettingsFragment.getInstance();
                title = getString(R.string.settings);
                break;
        }
        if (newContent != null) {
            switchFragment(newContent, title);
        }
    }

    /**
     * Delegates the fragment swap and the title change to MainActivity.switchContent.
     */
    private void switchFragment(Fragment fragment, String title) {
        // Returns quietly when detached or hosted by another activity, since switchContent exists
        // only on MainActivity.
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.switchContent(fragment, title);
    }

    /**
     * Relies on findViews having run; until then tvUsername is null.
     */
    public void setUsername(String username) {
        tvUsername.setText(username);
    }

    /**
     * Returns the eagerly created instance, which is never null.
     */
    public static LeftFragment getInstance() {
        return instance;
    }

}
