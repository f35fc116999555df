/*
 * Asks the user to confirm registering this device for the saved agent, and shows the agent's id
 * and name. Ok creates a random UUID and sends it with the agent id through Api.registerUserInto.
 * Only a response whose result_msg equals "SUCCESS" saves the UUID as the device id, closes the
 * dialog and calls complete. Any other reply shows a failure toast and leaves the dialog open for
 * another try, while Cancel closes it and calls cancel.
 */
package com.rentalix.yhagency.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalix.yhagency.R;
import com.rentalix.yhagency.api.Api;
import com.rentalix.yhagency.api.MyResponse;
import com.rentalix.yhagency.model.AgentAuth;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;
import com.rentalix.yhagency.tool.L;

import java.util.UUID;

import org.json.JSONObject;

public class UserAuthDialog extends Dialog {
    private UserAuthDialogListener mListener;
    private Context mCtx;
    private final String TAG = "UserAuthDialog";

    public interface UserAuthDialogListener {
        void complete();

        void cancel();
    }

    public UserAuthDialog(Context context, UserAuthDialogListener listener) {
        super(context);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mCtx = context;
        mListener = listener;

        //set custom dialog
        setContentView(R.layout.dialog_user_auth);

        TextView message = findViewById(R.id.textView);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        message = findViewById(R.id.textView2);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        message = findViewById(R.id.textView3);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        message = findViewById(R.id.tvId);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        message = findViewById(R.id.tvStore);
        message.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        Button button = findViewById(R.id.btnOk);
        button.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        button = findViewById(R.id.btnCancel);
        button.setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        // Reads the stored agent so the user sees which id and name will be registered.
        AgentAuth authInfo = AgentInfoPref.getAgentInfo(context);
        TextView id = findViewById(R.id.tvId);
        TextView storename = findViewById(R.id.tvStore);
        id.setText(authInfo.getAgent_id());
        storename.setText(authInfo.getAgent_name());

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new UUID is made on every tap, so a retry after a failure sends a different
                // id. The final local copy is the value saved on success.
                final String id = UUID.randomUUID().toString();
                Api.registerUserInto(id, AgentInfoPref.getAgentInfo(mCtx).getAgent_id(), new MyResponse() {
                    @Override
                    public void onResponse(int rCode, JSONObject response) {
                        L.d(TAG, "registerUserInto : " + rCode);
                        // A null response makes optString throw inside this try. That case is only
                        // logged, and no toast appears.
                        try {
                            if (TextUtils.equals(response.optString("result_msg"), "SUCCESS")) {
                                // The id is stored only after the server accepts it. A rejected or
                                // missing response leaves any previously saved device id
                                // unchanged.
                                AgentInfoPref.saveDeviceId(mCtx, id);
                                dismiss();
                                mListener.complete();
                            } else {
                                Toast.makeText(mCtx, "등록에 실패하였습니다.", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mListener.cancel();
            }
        });
    }
}
