/*
 * Runs a magnet search and shows the paged results in an expandable list. The search button resets
 * to page 1, installs a fresh FileListViewAdapter and starts a MagnetSearchTask on a background
 * thread. The footer, which is added after each load, requests the next page. The task reports
 * through the handler: 0 means a page loaded, so the first page is animated and later pages are
 * refreshed before the footer is added back; 1 means a hash check finished and the rows need
 * refreshing; -1 removes the footer. Every message re-enables the search button, which stays
 * disabled while a task runs.
 */
package com.solvato.bddyplayer.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvato.bddyplayer.MainActivity;
import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.adapter.FileListViewAdapter;
import com.solvato.bddyplayer.listener.IFileListOnChildClickListener;
import com.solvato.bddyplayer.listener.IFileListOnGroupClickListener;
import com.solvato.bddyplayer.task.MagnetSearchTask;

/**
 * @Description: 磁力搜索页面，搜索结果以可展开列表展示
 */
public class MagnetSearchFragment extends Fragment implements View.OnClickListener {
    //定义为单例模式
    private static MagnetSearchFragment instance = new MagnetSearchFragment();

    // 控件及其布局
    private ImageView topButton1;
    private EditText txtKeyWord;
    private TextView btnMagnetSearch;
    private Button btnBatchCheck;
    /**
     * Set once a page has loaded; until then, taps on the footer do not fetch another page.
     */
    private boolean bLoaded = false;
    private LinearLayout fileListFooterLayout;   // container for footer view
    private ExpandableListView fileListView;

    // 磁力搜索相关参数
    private int page;
    /**
     * Copied into each new MagnetSearchTask, so toggling it affects the next search or page, not
     * one already running. It is also exposed through isAutoBatchCheck.
     */
    private boolean autoBatchCheck = false;

    // 列表数据及后台线程向UI线程回传结果的句柄
    private FileListViewAdapter adapter;
    /**
     * Created in initHandler during onCreateView, so startSearch must not run before the view
     * exists.
     */
    private Handler handler;

    public MagnetSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_magnet_search, null);

        topButton1 = (ImageView) view.findViewById(R.id.topButton1);
        topButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).toggle();
            }
        });

        txtKeyWord = (EditText) view.findViewById(R.id.txtKeyWord);
        btnMagnetSearch = (TextView) view.findViewById(R.id.btnMagnetSearch);
        btnMagnetSearch.setOnClickListener(this);

        btnBatchCheck = (Button) view.findViewById(R.id.btnBatchCheck);
        btnBatchCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows the action the next tap will perform, so it is chosen from the
                // flag before the flag is flipped.
                if (!autoBatchCheck) {
                    btnBatchCheck.setText("关闭自动检测列表");
                    Log.d("btnBatchCheck", "open");
                } else {
                    btnBatchCheck.setText("开启自动检测列表");
                    Log.d("btnBatchCheck", "close");
                }
                autoBatchCheck = !autoBatchCheck;
            }
        });

        fileListFooterLayout = (LinearLayout) inflater.inflate(R.layout.file_list_footer, null);
        fileListFooterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer is removed before fetching so that afterLoadData adds it back exactly
                // once. For example, after page 1 loads, a tap raises page to 2 and searches the
                // same keyword again.
                if (bLoaded) {
                    fileListView.removeFooterView(fileListFooterLayout);
                    page++;
                    String keyword = txtKeyWord.getText().toString();
                    btnMagnetSearch.setClickable(false);     // 点击后，等到列表更新完毕再设置为可用
                    startSearch(keyword, page);
                }
                Toast.makeText(getActivity(), "footer click", Toast.LENGTH_LONG).show();
            }
        });

        initFileListView(view);
        initHandler();
        return view;
    }


    /**
     * 线程中的消息处理函数，根据收到的消息类型确定处理步骤
     */
    private void initHandler() {
        // Created in onCreateView on the UI thread, so the Handler binds to that thread's looper
        // and its messages run where views may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        afterLoadData();
                        bLoaded = true;
                        break;
                    case 1:
                        afterCheckHash();
                        break;
                    case -1:
                        // -1 only drops the footer; the existing results and bLoaded stay as they
                        // are.
                        fileListView.removeFooterView(fileListFooterLayout);
                        break;
                }
                // Runs for every message code, including codes without a case.
                btnMagnetSearch.setClickable(true);
                super.handleMessage(msg);
            }
        };
    }

    public void onClick(View v) {
        // A new search turns off footer paging until its first page has loaded.
        bLoaded = false;
        page = 1;
        String keyWord = txtKeyWord.getText().toString();
        btnMagnetSearch.setClickable(false);    // 点击后，setClickble false,当前handler删除该页面上报事件置为true

        // Empties the old list before a new adapter replaces it, so no stale entries stay behind
        // in the old adapter.
        if (adapter != null) {
            adapter.getFileList().clear();
        }
        // Removes the footer only when one is present, since the fresh adapter starts empty.
        if (fileListView.getFooterViewsCount() > 0) {
            fileListView.removeFooterView(fileListFooterLayout);
        }
        adapter = new FileListViewAdapter();
        fileListView.setAdapter(adapter);

        startSearch(keyWord, page);
        Toast.makeText(getActivity(), "正在搜索：" + keyWord, Toast.LENGTH_LONG).show();
    }

    private void showAnimate() {
        // Fades each row from transparent to opaque over 500 ms, and each row starts 0.3 of that
        // duration (150 ms) after the previous one.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        LayoutAnimationController controller = new LayoutAnimationController(animation, 0.3f);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL); //ORDER_NORMAL
        fileListView.setLayoutAnimation(controller);
        adapter.notifyDataSetInvalidated();   // 这个方法只能在首次使用，更新adatper后就不显示动画了
    }

    private void initFileListView(View view) {
        fileListView = (ExpandableListView) view.findViewById(R.id.fileListView);
        fileListView.setGroupIndicator(null);   // 去掉父列表自带的展开箭头
        fileListView.setOnGroupClickListener(new IFileListOnGroupClickListener(this));
        fileListView.setOnChildClickListener(new IFileListOnChildClickListener(this));
    }

    /**
     * startSearch   点击搜索事件后  -> 更新搜索文字， 得到参数  -> 搜索，处理完成  -> 展示搜索结果   -> 批量处理 -> 解析发送到服务器并处理结果     -> 详情页查看
     * 一级段页面事件调用查询，更新查询结果到页面事件，
     * 因为网络查询事件较长，需要另开线程处理线程中长时间的动作不能阻塞UI
     * 配合线程中的handler将中间刷新交互到UI线程并更新
     */
    private void startSearch(String keyWord, int page) {
        // The task receives the list view, the handler and the current auto-check flag, and
        // reports back through the handler codes 0, 1 and -1.
        Thread task = new Thread(new MagnetSearchTask(keyWord, page, fileListView, handler, autoBatchCheck));
        task.start();
    }

    /**
     * 首次更新使用动画，page > 1时在原来数据之上添加新的数据集合，直接使用notify方法更新数据
     */
    private void afterLoadData() {
        // A search's first page gets the fade-in, while later pages are appended and only
        // refreshed.
        if (page == 1) {
            showAnimate();
        } else {
            adapter.notifyDataSetChanged();
        }
        Log.d("afterLoadData", "load finished");
        // Added back after each load; a footer click and the -1 message remove it again.
        fileListView.addFooterView(fileListFooterLayout);    // add a footer view
    }

    private void afterCheckHash() {
        // Refreshes the rows so they show state icons changed by a hash check.
        adapter.notifyDataSetChanged();
    }

    public boolean isAutoBatchCheck() {
        return autoBatchCheck;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Returns the eagerly created singleton that LeftFragment switches to.
     */
    public static MagnetSearchFragment getInstance() {
        return instance;
    }
}
