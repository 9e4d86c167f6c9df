/*
 * Shows a pull-to-refresh list of files fetched from the server's people-see endpoint, and checks
 * and plays a file when its row is tapped. GetDataTask downloads and parses the JSON array in the
 * background, then swaps it into the adapter on the main thread; both loadData and pull-to-refresh
 * start it. A tap hands the file and the handler to a SimpleCheckHashTask on a new thread, and the
 * finished flag allows only one check at a time. The handler's what-0 message resumes on the
 * handler's thread and calls startPlay, which uses the UsercenterFragment singleton to record the
 * file and check the account before opening VideoActivity.
 */
package com.solvato.bddyplayer.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.VideoActivity;
import com.solvato.bddyplayer.adapter.CollectionsListViewAdapter;
import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.task.SimpleCheckHashTask;
import com.solvato.bddyplayer.utils.HttpUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class PeopleSeeFragment extends Fragment implements PullToRefreshBase.OnRefreshListener {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object, so every
     * caller shares its list and adapter.
     */
    private static PeopleSeeFragment instance = new PeopleSeeFragment();

    private PullToRefreshListView lvPeopleSee;
    private CollectionsListViewAdapter adapter;

    /**
     * True when no hash check is running. A tap sets it false, and only a handled what-0 message
     * sets it back to true, so taps during a check are ignored.
     */
    private boolean finished = true;
    /**
     * Bound to the thread that constructs the fragment, so handleMessage runs there and may touch
     * the adapter and views.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Rows are redrawn first because the checked file may now carry a new state
                    // icon, which startPlay then reads.
                    adapter.notifyDataSetChanged();
                    startPlay((FileListCellData) msg.obj);
                    finished = true;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public PeopleSeeFragment() {

    }

    public static PeopleSeeFragment getInstance() {
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_people_see, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        lvPeopleSee = (PullToRefreshListView) view.findViewById(R.id.lvPeopleSee);
        adapter = new CollectionsListViewAdapter();
        lvPeopleSee.setAdapter(adapter);
        lvPeopleSee.setOnRefreshListener(this);
        lvPeopleSee.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileListCellData file = adapter.getFiles().get(position);
                if (finished) {
                    finished = false;
                    new Thread(new SimpleCheckHashTask(file, handler)).start();
                }
            }
        });
    }

    public void loadData() {
        new GetDataTask().execute();
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        new GetDataTask().execute();
    }

    private void startPlay(FileListCellData file) {
        // A row showing the error icon is refused with a toast; any other icon goes on to the
        // account check.
        if (file.getStateIconId() == R.drawable.ic_list_cell_error) {
            Toast.makeText(getContext(), "抱歉，该资源无法播放，请重试或者换个资源看看吧~！", Toast.LENGTH_SHORT).show();
        } else {
            // Both calls are blocking network requests made on the handler's thread. The account
            // check uses jqm and token, which are set only in UsercenterFragment.onCreateView.
            UsercenterFragment.getInstance().saveHashFile(file);
            String r = UsercenterFragment.getInstance().checkAccount();
            // A null or empty reply gives the generic error toast, and checkAccount returns the
            // empty string when its request throws. Status -1 shows the server's message; any
            // other status opens the player with the file under the extra name file.
            if (r != null && !"".equals(r)) {
                com.alibaba.fastjson.JSONObject obj = JSON.parseObject(r);
                if (obj.getInteger("status") == -1) {
                    Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                    intent.putExtra("file", file);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(getContext(), "出错啦！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, List<FileListCellData>> {
        @Override
        protected List<FileListCellData> doInBackground(Void... params) {
            List<FileListCellData> list = new ArrayList<>();
            try {
                // Any failure in the request or the parsing is swallowed, so the returned list
                // holds only the entries parsed so far, possibly none.
                String json = HttpUtil.get("http://media-api.example/user/peopleSee", null);
                JSONArray jsonArray = JSON.parseArray(json);
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject obj = (JSONObject) jsonArray.get(i);
                    // Every entry starts with the question icon until a hash check changes it.
                    FileListCellData file = new FileListCellData(obj.getString("fileHash"), obj.getString("fileName"), obj.getString("fileSize"), R.drawable.ic_list_cell_question);
                    list.add(file);
                }
            } catch (Exception e) {
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<FileListCellData> fileListCellDatas) {
            // Runs on the main thread and replaces the whole list, so overlapping refreshes end
            // with whichever task finished last. onRefreshComplete stops the pull indicator.
            adapter.getFiles().clear();
            adapter.getFiles().addAll(fileListCellDatas);
            adapter.notifyDataSetChanged();
            lvPeopleSee.onRefreshComplete();
            super.onPostExecute(fileListCellDatas);
        }
    }
}
