/*
 * Keeps one shared manager that starts and stops the user check held on the shared z instance and
 * reacts when a check fails. start saves the Activity, and the listener if one is given, and posts
 * e on a unless c_3 is already true; release and a failed result clear c_3, set b and remove e
 * from a. A failed result notifies the listener and shows an exit dialog.
 */
package com.m3839.sdk.user;

import android.app.Activity;

import com.m3839.sdk.anti.c0;
import com.m3839.sdk.anti.d0;
import com.m3839.sdk.anti.q;
import com.m3839.sdk.anti.s;
import com.m3839.sdk.anti.z;
import com.m3839.sdk.common.bean.ErrorBean;
import com.m3839.sdk.common.dialog.TipDialog;
import com.m3839.sdk.common.util.AppUtils;
import com.m3839.sdk.user.listener.UserListener;

public class UserManager implements s, z.b {
    /**
     * onBeat casts this field to d0, so assigning another q type here would make that cast throw.
     */
    private q presenter = new d0(this);
    public UserListener listener;
    private Activity activity;
    private UserManager() {
        // 添加监听
        z.a().a(this);
    }

    public static UserManager getInstance() {
        // The holder class is initialised on first use, so the instance and its registration with
        // z in the constructor happen once and lazily.
        return InstanceHolder.INSTANCE;
    }

    private TipDialog tipDialog;

    @Override
    public void showNetworkBadDialog(ErrorBean result) {
    }

    @Override
    public void onBeat() {
        d0 beatPresenter = (d0) presenter;
        try {
            beatPresenter.a.a(new c0(beatPresenter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckUserResult(boolean isSuccess) {
        if (!isSuccess) {
            // 停止定时检测
            z checker = z.c.a;
            checker.c_3 = false;
            checker.b = true;
            checker.a.removeCallbacks(checker.e);

            if (listener != null) {
                listener.onUserStatusError();
            }
            showUserExceptionDialog();
        }
    }

    @Override
    public void onCheckUserFailed(int code, String msg) {
        // 暂不做处理
    }

    // 定时检测用户状态开关
    public void release() {
        z checker = z.c.a;
        checker.c_3 = false;
        checker.b = true;
        checker.a.removeCallbacks(checker.e);
    }

    private void showUserExceptionDialog() {
        // One dialog is kept for the manager's lifetime; later failures only re-show it when it is
        // hidden, so repeated failures do not stack dialogs.
        if (tipDialog == null) {
            tipDialog = new TipDialog();
            tipDialog.setTitle("提示")
                    .setContent("账号已在新设备登录，点击确定退出游戏")
                    .setConfirm("确定")
                    .setOnConfirmClickListener(v -> {
                        if (listener != null) {
                            listener.onGameExit();
                        }
                        // Uses the Activity from the most recent start call; it is null if start
                        // was never called.
                        AppUtils.killAllProcess(activity);
                    })
                    .show(activity);

        } else {
            if (!tipDialog.isVisible()) {
                tipDialog.show(activity);
            }
        }
    }

    public void start(Activity activity, UserListener listener) {
        this.listener = listener;
        start(activity);
    }

    public void start(Activity activity) {
        this.activity = activity;

        // 未运行时开始定时检测
        z checker = z.c.a;
        if (!checker.c_3) {
            checker.a.post(checker.e);
            checker.c_3 = true;
            checker.b = false;
        }
    }

    @Override
    public boolean isFinishing() {
        return false;
    }

    public static final class InstanceHolder {
        public static final UserManager INSTANCE = new UserManager();
    }
}
