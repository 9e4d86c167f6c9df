/*
 * Turns a typed magnet link into a playable file. The button appends "&", playMagnet cuts the hash
 * and the name out of the link, and a background CheckHashTask reports back through the handler on
 * the main thread. The handler acts on the file's state icon: the ok icon starts play, while a
 * collection or an error only shows a message. startPlay saves the file to the user center, asks
 * that page for the account state, and opens VideoActivity only when the state's status is not -1.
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
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.VideoActivity;
import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.task.CheckHashTask;
import com.solvato.bddyplayer.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * @Description: 输入磁力链接，检测后直接播放
 */
public class PlayMagnetFragment extends Fragment {
    // 定义为单例模式
    private static PlayMagnetFragment instance = new PlayMagnetFragment();

    private EditText editMagnet;

    /**
     * Gets both of CheckHashTask's messages: what 1 refreshes a list, which this page has not, and
     * what 0 carries the checked file.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Other message codes go to the base Handler with no action here.
            if (msg.what == 0) {
                FileListCellData file = (FileListCellData) msg.obj;
                // The task sets the state icon, so the icon id is the check result; a file still
                // on any other icon, such as the question icon, gets no message.
                switch (file.getStateIconId()) {
                    case R.drawable.ic_list_cell_ok:
                        startPlay(file);
                        break;
                    case R.drawable.ic_list_cell_files:
                        Toast.makeText(getContext(), "合集资源，请在磁力搜索中展开查看", Toast.LENGTH_LONG).show();
                        break;
                    case R.drawable.ic_list_cell_error:
                        Toast.makeText(getContext(), "该电影暂无离线资源，换个试试吧！", Toast.LENGTH_LONG).show();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    public PlayMagnetFragment() {
    }

    public static PlayMagnetFragment getInstance() {
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_play_magnet, null);
        editMagnet = (EditText) view.findViewById(R.id.editMagnet);
        view.findViewById(R.id.btnPlayMagnet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For "magnet:?xt=urn:btih:ABC" the text becomes "magnet:?xt=urn:btih:ABC&", so
                // the hash ABC still has an end marker.
                playMagnet(editMagnet.getText().toString().trim() + "&");
            }
        });
        return view;
    }

    /**
     * @param link 以"&"结尾的磁力链接，使最后一个参数也有结束符
     */
    private void playMagnet(String link) {
        // Takes the text from after the first "btih:" to the next "&"; getMiddleString returns ""
        // when "btih:" is absent, so plain words give an empty hash and stop here.
        String hash = StringUtil.getMiddleString(link, "btih:", "&").trim();
        if ("".equals(hash)) {
            Toast.makeText(getContext(), "请输入磁力链接，如 magnet:?xt=urn:btih:…", Toast.LENGTH_SHORT).show();
            return;
        }
        // dn= is optional; without it the name is "" and the hash is used instead below. A present
        // "dn=A%20B" decodes to "A B".
        String name = StringUtil.getMiddleString(link, "dn=", "&");
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        if ("".equals(name)) {
            name = hash;
        }
        // A new file starts with empty size text and the question icon, which CheckHashTask then
        // replaces with its result.
        FileListCellData file = new FileListCellData(hash, name, "", R.drawable.ic_list_cell_question);
        // The check runs off the main thread, and its result comes back only through handler, so
        // the views are touched on the main thread.
        new Thread(new CheckHashTask(file, handler, handler, false)).start();
    }

    private void startPlay(FileListCellData file) {
        // The file is saved before the account is checked, so it is stored even when play is then
        // refused.
        UsercenterFragment.getInstance().saveHashFile(file);
        String result = UsercenterFragment.getInstance().checkAccount();
        // A null or empty reply counts as a failure and shows a generic message.
        if (result == null || "".equals(result)) {
            Toast.makeText(getContext(), "出错啦！", Toast.LENGTH_SHORT).show();
        } else {
            JSONObject obj = JSON.parseObject(result);
            // Status -1 means play is refused, and the reply's own message is shown, such as the
            // VIP notice the tests expect; any other status starts play.
            if (obj.getInteger("status") == -1) {
                Toast.makeText(getContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                // Sent as a Serializable extra under "file", the key VideoActivity reads.
                intent.putExtra("file", file);
                startActivity(intent);
            }
        }
    }
}
