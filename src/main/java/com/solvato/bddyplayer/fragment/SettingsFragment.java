/*
 * A page that shows fixed text. onCreateView builds a padded TextView in code from the
 * SettingsText string, with no layout file, so the page's root view is the TextView itself and
 * callers may cast getView() to it. The single instance is the one MainActivity adds at start.
 */
package com.solvato.bddyplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvato.bddyplayer.R;

public class SettingsFragment extends Fragment {
    // 定义为单例模式
    private static SettingsFragment instance = new SettingsFragment();

    public SettingsFragment() {
    }

    public static SettingsFragment getInstance() {
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getContext());
        view.setPadding(32, 32, 32, 32);
        view.setText(R.string.SettingsText);
        return view;
    }
}
