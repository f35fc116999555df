/*
 * Shows a web page inside a dialog where the user searches for an address, and hands the chosen
 * address back through Listener. The page calls the Java bridge registered as "agencyApp". Its
 * setAddress moves to the UI thread through the Handler, reloads the page, closes the dialog and
 * passes the address on.
 */
package com.rentalix.yhagency.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.rentalix.yhagency.R;
import com.rentalix.yhagency.tool.L;

public class AddressSearchDialog extends Dialog {
    private WebView daum_webView;
    private Context mCtx;
    private Handler handler;
    private Listener mListener;

    public interface Listener {
        void complete(String address);
    }

    public AddressSearchDialog(Context context, Listener listener) {
        super(context);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mCtx = context;
        mListener = listener;
        // The Handler is bound to the thread that runs the constructor, normally the UI thread,
        // and the bridge callback is posted to it.
        handler = new Handler();

        setFirstView();
    }

    private void setFirstView() {
        setContentView(R.layout.dialog_address_search);
        daum_webView = findViewById(R.id.webView);

        // Enable javascript
        daum_webView.getSettings().setJavaScriptEnabled(true);
        daum_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        daum_webView.getSettings().setSupportMultipleWindows(true);
        // Lets page script call AndroidBridge methods through the name agencyApp.
        daum_webView.addJavascriptInterface(new AndroidBridge(), "agencyApp"); // 안드로이드 메소드와 연결하는 함수

        WebChromeClient client = new WebChromeClient();
        daum_webView.setWebChromeClient(client);

        daum_webView.loadUrl("https://address.example:8080/js/address.html");
    }

    private class AndroidBridge {
        @JavascriptInterface
        public void setAddress(final String arg1, final String address, final String arg3) {
            // JavascriptInterface methods run on a WebView background thread, so the view work and
            // the listener call are posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    L.d("AddressSearchDialog", "getAddress : " + String.format("(%s) %s %s", arg1, address, arg3));
                    // Reloads the page so the next showing starts a fresh search. Only address
                    // reaches the listener; the other two arguments are just logged.
                    setFirstView();
                    dismiss();
                    mListener.complete(String.format("%s", address));
                }
            });
        }
    }
}
