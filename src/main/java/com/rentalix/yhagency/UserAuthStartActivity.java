/*
 * The screen persists state in two steps: the agent info is saved once the server confirms the id,
 * while the authorised flag is saved only when UserAuthDialog completes. An agent who cancels the
 * dialog therefore keeps the saved info but sees this screen again on the next launch. Each
 * failure leaves the agent on this screen to retry: an empty id marks the field, and a failed
 * lookup shows a toast with the server's "result" text.
 */
package com.rentalix.yhagency;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rentalix.yhagency.api.Api;
import com.rentalix.yhagency.api.MyResponse;
import com.rentalix.yhagency.dialog.UserAuthDialog;
import com.rentalix.yhagency.model.AgentAuth;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. An agent already authorised on this device goes straight to Home; otherwise the agent
 * id is checked with the server, saved, and the device is registered through UserAuthDialog.
 */
public class UserAuthStartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the early jump to Home as well as before setFont below, so the font cache is
        // ready on either path.
        FontCache.init(this);

        // This flag is written only by the dialog's complete callback.
        if (AgentInfoPref.getAgentAuth(this)) {
            startHome();
            return;
        }

        setContentView(R.layout.activity_user_auth_start);
        FontCache.setFont(findViewById(android.R.id.content), FontCache.FontName.NanumBarunGothicBold);

        findViewById(R.id.btnAuth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAgent();
            }
        });
    }

    private void checkAgent() {
        EditText etAgentId = findViewById(R.id.etAgentId);
        // Trimmed, so an id made only of spaces counts as empty and is never sent.
        String agentId = etAgentId.getText().toString().trim();
        if (TextUtils.isEmpty(agentId)) {
            etAgentId.setError("아이디를 입력해 주세요.");
            etAgentId.requestFocus();
            return;
        }

        Api.getAgentInfo(agentId, new MyResponse() {
            @Override
            public void onResponse(int code, JSONObject response) {
                try {
                    // Only an exact "SUCCESS" counts; a failed connection, whose answer carries no
                    // result_msg, falls through to the toast.
                    if (TextUtils.equals(response.optString("result_msg"), "SUCCESS")) {
                        // A missing or mistyped field makes getJSONObject, getInt or getString
                        // throw before saveAgentInfo runs, so nothing is saved and the toast is
                        // shown.
                        JSONObject data = response.getJSONObject("data");
                        AgentInfoPref.saveAgentInfo(UserAuthStartActivity.this, new AgentAuth(data.getInt("idx"),
                                data.getString("user_type"), data.getString("agent_id"), data.getString("agent_name")));
                        showUserAuthDialog();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(UserAuthStartActivity.this, "인증에 실패하였습니다. " + response.optString("result"), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showUserAuthDialog() {
        new UserAuthDialog(this, new UserAuthDialog.UserAuthDialogListener() {
            @Override
            public void complete() {
                AgentInfoPref.saveAgentAuth(UserAuthStartActivity.this);
                startHome();
            }

            @Override
            public void cancel() {
            }
        }).show();
    }

    private void startHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing keeps this screen out of the back stack, so Back from Home does not return to
        // it.
        finish();
    }
}
