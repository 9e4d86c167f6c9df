/*
 * Shows the user's saved collections in a flat list and starts playback for a tapped entry. A tap
 * starts a SimpleCheckHashTask on a background thread. The task reports back through the handler
 * with what 0, which refreshes the list and calls startPlay on the UI thread. The finished flag
 * ignores further taps until that message arrives. loadMyCollections sets the adapter on
 * lvCollections, so the view must already have been created when it is called.
 */
package com.solvato.bddyplayer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.VideoActivity;
import com.solvato.bddyplayer.adapter.CollectionsListViewAdapter;
import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.task.SimpleCheckHashTask;

import java.util.List;

/**
 * @Description: 展示用户自己的收藏信息
 */
public class CollectionsFragment extends Fragment {
    // 定义为单例模式
    private static CollectionsFragment instance = new CollectionsFragment();

    // list一些操作
    private ListView lvCollections;
    private CollectionsListViewAdapter adapter;
    /**
     * True while no check is running; it stops a second task from starting before the first one
     * reports back.
     */
    private boolean finished = true;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    // Refreshes the rows first so that any changed state icon is shown, then hands
                    // msg.obj, cast to FileListCellData, to startPlay.
                    startPlay((FileListCellData) msg.obj);
                    finished = true;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public CollectionsFragment() {
    }

    public static CollectionsFragment getInstance() {
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_collections, null);

        lvCollections = (ListView) view.findViewById(R.id.lvCollections);
        lvCollections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the adapter's current list, so the position maps directly to the row
                // that was tapped.
                FileListCellData file = adapter.getFiles().get(position);

                if (finished) {
                    finished = false;
                    new Thread(new SimpleCheckHashTask(file, handler)).start();
                }
            }
        });

        return view;
    }

    public void loadMyCollections() {
        if (adapter != null) {
            adapter.getFiles().clear();
            adapter = null;
        }
        // Builds a fresh adapter on every call around the list from UsercenterFragment; setFiles
        // keeps that list by reference.
        List<FileListCellData> files = UsercenterFragment.getInstance().getMyCollections();
        adapter = new CollectionsListViewAdapter();
        adapter.setFiles(files);
        lvCollections.setAdapter(adapter);
    }

    private void startPlay(FileListCellData file) {
        // Entries in the error state are refused before any account check is made.
        if (file.getStateIconId() == R.drawable.ic_list_cell_error) {
            Toast.makeText(getContext(), "抱歉，该资源无法播放，请重试或者换个资源看看吧~！", Toast.LENGTH_SHORT).show();
            return;
        }
        UsercenterFragment.getInstance().saveHashFile(file);
        // checkAccount returns a JSON string. A null or empty result counts as failure. A status
        // of -1 means the request was refused, and the accompanying message is shown as it is.
        String result = UsercenterFragment.getInstance().checkAccount();
        if (result == null || "".equals(result)) {
            Toast.makeText(getContext(), "出错啦！", Toast.LENGTH_SHORT).show();
        } else {
            JSONObject obj = JSON.parseObject(result);
            if (obj.getInteger("status") == -1) {
                Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                // Passes the whole entry under the key "file", which works because
                // FileListCellData is Serializable.
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("file", file);
                startActivity(intent);
            }

        }
    }
}
