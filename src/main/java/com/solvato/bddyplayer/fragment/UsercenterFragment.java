/*
 * Holds the user's session screen and the account requests that other screens make through its
 * getInstance singleton. The view switches between a user-info panel and a login/register panel,
 * and within the latter between the login and register forms. Login fills the info labels and the
 * LeftFragment name, and logout resets them. onCreateView relaxes the thread policy, because every
 * request here runs synchronously on the calling thread. It also derives the device id jqm and its
 * token, which checkAccount sends. Other code calls saveHashFile, collect, getMyCollections and
 * sendHeartRequest directly on the shared instance.
 */
package com.solvato.bddyplayer.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.utils.MD5Util;
import com.solvato.bddyplayer.utils.UserClient;

import java.util.ArrayList;
import java.util.List;

public class UsercenterFragment extends Fragment {
    /**
     * Logged-in user's record from the login reply. Login sets it on success; logout does not
     * clear it.
     */
    JSONObject user;
    /**
     * Created eagerly when the class loads; getInstance returns this same object every time.
     */
    private static UsercenterFragment instance = new UsercenterFragment();
    private View vUserInfo;//用户信息UI
    private View vLoginAndRegist;//登录和注册UI
    private View vLogin;//登录UI
    private View vRegist;//注册UI
    private TextView tvUid;//用户的UID
    private TextView tvUsername;//用户名
    private TextView tvUserGroup;//用户类型
    private EditText editUsername;//用户名输入框
    private EditText editPassword;//密码输入框
    private TextView btnGoRegistUI;//用户登录UI的注册按钮
    private Button btnLogin;//登录
    private Button btnRegist;//完成注册
    private TextView btnReturn;//用户注册UI的返回按钮
    private Button btnLogout;//注销登录
    /**
     * Device id read from Settings.Secure ANDROID_ID. It stays null until onCreateView runs.
     */
    public String jqm;
    public String token;
    private UserClient client = new UserClient();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_usercenter, null);
        //允许在主线程中访问网络
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        initView(view);

        jqm = Settings.Secure.getString(getContext().getContentResolver(), Settings.System.ANDROID_ID);
        // The token is MD5Util.MD5 of the id followed by its own reverse; for an id of abc, the
        // input is abccba.
        token = MD5Util.MD5(jqm + new StringBuffer(jqm).reverse());
        return view;
    }

    private void initView(View view) {
        vUserInfo = view.findViewById(R.id.vUserInfo);
        vLoginAndRegist = view.findViewById(R.id.vLoginAndRegist);
        vLogin = view.findViewById(R.id.vLogin);
        vRegist = view.findViewById(R.id.vRegist);
        tvUid = (TextView) view.findViewById(R.id.tvUid);
        tvUsername = (TextView) view.findViewById(R.id.tvUsername);
        tvUserGroup = (TextView) view.findViewById(R.id.tvUserGroup);
        editUsername = (EditText) view.findViewById(R.id.editUsername);
        editPassword = (EditText) view.findViewById(R.id.editPassword);
        btnGoRegistUI = (TextView) view.findViewById(R.id.btnGoRegistUI);
        btnGoRegistUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegistUI();
            }
        });
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        btnRegist = (Button) view.findViewById(R.id.btnRegist);
        btnRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regist();
            }
        });
        btnReturn = (TextView) view.findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginUI();
            }
        });
        btnLogout = (Button) view.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    private void showRegistUI() {
        vLogin.setVisibility(View.GONE);
        vRegist.setVisibility(View.VISIBLE);
    }

    private void showLoginUI() {
        vLogin.setVisibility(View.VISIBLE);
        vRegist.setVisibility(View.GONE);
    }

    private void regist() {
        String username = editUsername.getText().toString().trim();
        String password = editPassword.getText().toString().trim();
        // Both fields are trimmed first, so input made only of whitespace counts as empty.
        if (!"".equals(username) && !"".equals(password)) {
            try {
                // Uri.encode stops separators inside values from splitting the form body; for
                // example, a b&c is sent as a%20b%26c. Status -1 shows the server's message and 0
                // returns to the login form, while any other status shows nothing. Network, parse
                // or missing-status failures all end in the generic error toast.
                JSONObject result = JSON.parseObject(client.post("http://media-api.example/user", "username=" + Uri.encode(username) + "&password=" + Uri.encode(password), null));
                if (result.getInteger("status") == -1) {
                    Toast.makeText(getActivity(), result.getString("message"), Toast.LENGTH_SHORT).show();
                } else if (result.getInteger("status") == 0) {
                    Toast.makeText(getActivity(), "恭喜，注册成功！", Toast.LENGTH_SHORT).show();
                    showLoginUI();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), "出错啦！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    private void showUserInfoUI() {
        vUserInfo.setVisibility(View.VISIBLE);
        vLoginAndRegist.setVisibility(View.GONE);
    }

    private void showLoginAndRegistUI() {
        vUserInfo.setVisibility(View.GONE);
        vLoginAndRegist.setVisibility(View.VISIBLE);
    }

    private void login() {
        String username = editUsername.getText().toString().trim();
        String password = editPassword.getText().toString().trim();
        if (!"".equals(username) && !"".equals(password)) {
            try {
                String json = client.post("http://media-api.example/user/login", "username=" + Uri.encode(username) + "&password=" + Uri.encode(password), null);
                JSONObject result = JSON.parseObject(json);
                if (result.getInteger("status") == -1) {
                    Toast.makeText(getActivity(), result.getString("message"), Toast.LENGTH_SHORT).show();
                } else if (result.getInteger("status") == 0) {
                    // On status 0 the user record is read from obj. A userGroup of 0 is labelled
                    // as an ordinary user, and any other value as VIP.
                    user = result.getJSONObject("obj");
                    tvUid.setText("UID：" + user.getInteger("id"));
                    tvUsername.setText("用户名：" + user.getString("username"));
                    tvUserGroup.setText("用户组：" + (user.getInteger("userGroup") == 0 ? "普通用户" : "VIP用户"));
                    // Keeps the side menu's name in step with this panel; logout sets it back to
                    // the guest label.
                    LeftFragment.getInstance().setUsername(user.getString("username"));
                    showUserInfoUI();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), "出错啦！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    private void logout() {
        // There is no try block here. An empty reply leaves the UI unchanged; any other reply
        // clears the labels, restores the guest name and shows the server's message.
        String json = client.get("http://media-api.example/user/logout", null);
        if (!"".equals(json)) {
            JSONObject obj = JSON.parseObject(json);
            LeftFragment.getInstance().setUsername("游客");
            tvUid.setText("UID：");
            tvUsername.setText("用户名：");
            tvUserGroup.setText("用户组：");
            showLoginAndRegistUI();
            Toast.makeText(getActivity(), obj.getString("message"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the raw reply, or the empty string when the request throws;
     * PeopleSeeFragment.startPlay treats the empty string as an error.
     */
    public String checkAccount() {
        String result = "";
        try {
            // jqm and token are joined into the body without encoding. If onCreateView has not
            // run, both are null, so each is sent as the text null.
            result = client.post("http://media-api.example/user/checkAccount", "jqm=" + jqm + "&token=" + token, null);
        } catch (Exception e) {
            Log.d("exception", e.toString());
        }
        return result;
    }

    public void saveHashFile(FileListCellData file) {
        // Only the file name is URL-encoded; the hash and size go in as they are. The reply is not
        // read.
        String data = "fileHash=" + file.getFileHash() + "&fileName=" + Uri.encode(file.getFileName()) + "&fileSize=" + file.getFileSize();
        client.post("http://media-api.example/user/hashFile", data, null);
    }

    public String collect(FileListCellData f) {
        // Fallback message, returned when the reply cannot be parsed or has no message.
        String rs = "出错了！";
        String data = "fileHash=" + f.getFileHash();
        String json = client.post("http://media-api.example/user/collection", data, null);
        try {
            rs = JSON.parseObject(json).getString("message");
        } catch (Exception e) {

        }
        return rs;
    }

    /**
     * Returns the entries parsed before any failure, possibly an empty list. fileSize is read as a
     * number and turned into text, and each entry starts with the question icon.
     */
    public List<FileListCellData> getMyCollections() {
        //第一步获取json
        String json = client.get("http://media-api.example/user/collections", null);
        //第二步解析json
        List<FileListCellData> files = new ArrayList<>();
        try {
            JSONArray array = JSON.parseArray(json);
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = (JSONObject) array.get(i);
                FileListCellData file = new FileListCellData(obj.getString("fileHash"), obj.getString("fileName"), obj.getLong("fileSize") + "", R.drawable.ic_list_cell_question);
                files.add(file);
            }
        } catch (Exception e) {

        }
        return files;
    }

    public static UsercenterFragment getInstance() {
        return instance;
    }

    /**
     * True only when the reply parses and its status is 0; any failure or other status gives
     * false.
     */
    public boolean sendHeartRequest() {
        try {
            String json = client.get("http://media-api.example/heartRequest", null);
            if (JSON.parseObject(json).getInteger("status") == 0) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }
}
