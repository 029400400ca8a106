/*
 * Reuses LoginDialog.showDialog, so it has the same size and back can't dismiss it; only a success
 * closes it. Submitting posts the name and ID number with the stored token and the game's
 * credentials to realName. Success dismisses the dialog and calls success; a rejected answer
 * toasts the server's msg and calls fail, leaving the dialog open for another try.
 */
package com.dalverex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalverex.Jp.Listeners.CallBack;
import com.dalverex.Jp.Listeners.OnRealNameListener;
import com.dalverex.Jp.utils.MResource;
import com.dalverex.Jp.utils.OkhttpUtil;
import com.dalverex.Jp.utils.dalverexUtil;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/** Real-name verification: the server checks the name and ID number and records the player's age. */
public class RealNameDialog implements View.OnClickListener {
    private Activity activity;
    private OnRealNameListener realNameListener;
    private AlertDialog dialog;
    private EditText nameEdit;
    private EditText idCardEdit;

    public RealNameDialog(Activity activity, OnRealNameListener realNameListener) {
        this.activity = activity;
        this.realNameListener = realNameListener;
        dialog = LoginDialog.showDialog(activity, "dialog_real_name");
        nameEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "et_name"));
        idCardEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "et_id_card"));
        // The host layout must contain et_name, et_id_card and btn_submit.
        dialog.findViewById(MResource.getIdByName(activity, "id", "btn_submit")).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String name = nameEdit.getText().toString().trim();
        String idCard = idCardEdit.getText().toString().trim();
        // Both fields must be filled; nothing else about the ID number is checked here.
        if (name.isEmpty() || idCard.isEmpty()) {
            Toast.makeText(activity, "请输入姓名和身份证号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The token saved by LoginDialog's login; empty if none is stored.
        String token = activity.getSharedPreferences("LoginMemory", Context.MODE_PRIVATE).getString("access_token", "");
        HashMap<String, String> header = new HashMap<>();
        header.put("authorization", "Bearer " + token);
        HashMap<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("idCard", idCard);
        params.put("gameId", dalverexUtil.getInstance().GAME_ID);
        params.put("gameKey", dalverexUtil.getInstance().CLIENT_SECRET);

        OkhttpUtil.postHeader(dalverexUtil.getInstance().realName, header, params, new CallBack() {
            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Same code test as LoginDialog: both 1 and "1" match.
                    if ("1".equals(object.getString("code"))) {
                        dialog.dismiss();
                        realNameListener.success();
                    } else {
                        Toast.makeText(activity, object.getString("msg"), Toast.LENGTH_SHORT).show();
                        realNameListener.fail();
                    }
                } catch (JSONException e) {
                    // A malformed answer calls neither success nor fail.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(activity, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                // A network failure counts as fail, and the dialog stays open.
                realNameListener.fail();
            }
        });
    }
}
