/*
 * Stand-in for the channel's sign-in, billing and user-centre SDK (the channel's service is
 * not part of this project). Sign-in takes any account name typed in its dialog; charge makes
 * the order as the game does and answers it unpaid: no payment is ever made here. The app's
 * own version check runs, since this SDK has no update of its own.
 */
package com.dalralor.mhsj_sywz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

import com.dalralor.mhsj.GameInfo;
import com.dalralor.mhsj.JniHelp;
import com.dalralor.mhsj.Sdk;
import com.dalralor.mhsj.lib.R;
import com.dalralor.utils.UnionUtil;

public class ChannelSdk extends Sdk {
    private static final int PLATFORM_ID = 1;
    private static final String HOST = "http://update.game.example/mhsj/";

    private String mAccount;

    @Override
    public boolean init(Handler resultHandler) {
        resultHandler.sendEmptyMessage(kInitFinished);
        return true;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getPlatformId() {
        return PLATFORM_ID;
    }

    @Override
    public boolean hasVersionUpdate() {
        return false;
    }

    @Override
    public String getVersionUpdateUrl() {
        return HOST + "version.txt";
    }

    @Override
    public void checkVersion(Handler resultHandler) {
        resultHandler.obtainMessage(kCheckVersion, kVersionUpToDate, 0).sendToTarget();
    }

    @Override
    public void login(final Handler resultHandler) {
        final Activity activity = GameInfo.getCurrentActivity();
        final EditText nameField = new EditText(activity);
        nameField.setHint("帐号");
        new AlertDialog.Builder(activity).setTitle("帐号登录").setView(nameField)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameField.getText().toString().trim();
                        if (name.length() == 0) {
                            resultHandler.obtainMessage(kLoginComplete, kLoginFailed, 0).sendToTarget();
                            return;
                        }
                        JniHelp.nativeLoginSucceed1(GameInfo.GetServerId(), name);
                        resultHandler.obtainMessage(kLoginComplete, kLoginSucceed, 0).sendToTarget();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resultHandler.obtainMessage(kLoginComplete, kLoginCanceled, 0).sendToTarget();
                    }
                })
                .setCancelable(false).show();
    }

    @Override
    public String getResourceUrl() {
        return HOST + "res.txt";
    }

    @Override
    public String getServerListUrl() {
        return HOST + "serverlist.xml";
    }

    @Override
    public void charge() {
        final Activity activity = GameInfo.getCurrentActivity();
        final EditText amountField = new EditText(activity);
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountField.setHint("金额(元)");
        new AlertDialog.Builder(activity).setTitle("充值").setView(amountField)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String orderId = UnionUtil.createOrderId(getPlatformId(), GameInfo.getUid(),
                                amountField.getText().toString(), String.valueOf(GameInfo.GetServerId()));
                        new AlertDialog.Builder(activity)
                                .setMessage("订单 " + orderId + " 未支付")
                                .setPositiveButton(R.string.confirm, null).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public boolean hasUserCenter() {
        return true;
    }

    @Override
    public void openUserCenter() {
        new AlertDialog.Builder(GameInfo.getCurrentActivity()).setTitle("用户中心")
                .setMessage(mAccount == null ? "未登录" : "当前帐号：" + mAccount)
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public boolean canBackToLogin() {
        return true;
    }

    @Override
    public void prepareForRelogin() {
        mAccount = null;
    }

    @Override
    public void onLoginToGame(int serverId, String userName) {
        mAccount = userName;
    }
}
