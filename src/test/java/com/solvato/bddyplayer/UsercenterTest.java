package com.solvato.bddyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.fragment.LeftFragment;
import com.solvato.bddyplayer.fragment.UsercenterFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Register, log in, log out. */
public class UsercenterTest extends AppTestBase {

    private final UsercenterFragment page = UsercenterFragment.getInstance();

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the server makes of the shared client's session: collecting a played file needs one. */
    private String collectAsTheServerSeesIt() {
        FileListCellData file = new FileListCellData("SESSIONCHECK", "check.mkv", "1", R.drawable.ic_list_cell_ok);
        page.saveHashFile(file);
        return page.collect(file);
    }

    @Test
    public void registerShowsSuccessAndTheLoginFormOrTheServersMessage() {
        menu(R.id.tvUsercenter);
        click(page, R.id.btnGoRegistUI);
        assertEquals(View.VISIBLE, view(page, R.id.vRegist).getVisibility());
        submit(R.id.btnRegist, "alice", " ");
        assertEquals("用户名和密码不能为空", toast());

        submit(R.id.btnRegist, "alice", "pw");
        assertEquals("恭喜，注册成功！", toast());
        assertEquals(View.VISIBLE, view(page, R.id.vLogin).getVisibility());
        assertEquals(View.GONE, view(page, R.id.vRegist).getVisibility());

        click(page, R.id.btnGoRegistUI);
        submit(R.id.btnRegist, "alice", "other");
        assertEquals("用户名已存在", toast());
    }

    @Test
    public void loginShowsTheUserAndItsSessionOrTheServersMessage() {
        menu(R.id.tvUsercenter);
        click(page, R.id.btnGoRegistUI);
        submit(R.id.btnRegist, "bob", "p&w=1%");
        submit(R.id.btnLogin, "", "pw");
        assertEquals("用户名和密码不能为空", toast());
        submit(R.id.btnLogin, "bob", "p");
        assertEquals("用户名或密码错误", toast());

        submit(R.id.btnLogin, "bob", "p&w=1%");
        assertTrue(text(page, R.id.tvUid).matches("UID：\\d+"));
        assertEquals("用户名：bob", text(page, R.id.tvUsername));
        assertEquals("用户组：普通用户", text(page, R.id.tvUserGroup));
        assertEquals(View.VISIBLE, view(page, R.id.vUserInfo).getVisibility());
        assertEquals(View.GONE, view(page, R.id.vLoginAndRegist).getVisibility());
        assertEquals("bob", text(LeftFragment.getInstance(), R.id.tvUsername));
        assertEquals("收藏成功", collectAsTheServerSeesIt());

        StubServer.stop();
        submit(R.id.btnLogin, "bob", "p&w=1%");
        assertEquals("出错啦！", toast());
    }

    @Test
    public void logoutBringsBackTheLoginFormAndEndsTheSession() {
        login("carol");
        click(page, R.id.btnLogout);
        assertEquals("已注销登录", toast());
        assertEquals(View.VISIBLE, view(page, R.id.vLoginAndRegist).getVisibility());
        assertEquals(View.GONE, view(page, R.id.vUserInfo).getVisibility());
        assertEquals("UID：", text(page, R.id.tvUid));
        assertEquals("用户名：", text(page, R.id.tvUsername));
        assertEquals("用户组：", text(page, R.id.tvUserGroup));
        assertEquals("游客", text(LeftFragment.getInstance(), R.id.tvUsername));
        assertEquals("请先登录", collectAsTheServerSeesIt());
    }
}
