package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StoreRegistrationTest extends AppTestBase {

    /** The form, opened with a fix near 남대문로 81 once its new store index has arrived. */
    private static ActivityController<StoreRegistrationActivity> openForm() {
        // The Home screen has to run first, so that HomeActivity.gps holds a usable fix before the
        // form opens and asks for its location.
        homeWithFix(37.5642, 126.9810);
        ActivityController<StoreRegistrationActivity> controller = Robolectric.buildActivity(StoreRegistrationActivity.class).setup();
        // settle pumps the looper for a fixed 500 ms instead of waiting on a condition, because
        // the form shows no sign of its first answer that the test could check.
        settle();
        return controller;
    }

    /**
     * Replaces the field's text directly, as if the agent had typed it.
     */
    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** What the address page does in the dialog's WebView when an address is chosen. */
    private static void chooseAddress(Activity form, String address) throws Exception {
        // Tapping the address text opens a dialog whose WebView holds the address page; the test
        // then plays that page's part by calling the "agencyApp" JavaScript interface itself.
        form.findViewById(R.id.tvAddressName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowWebView page = shadowOf((WebView) dialog.findViewById(R.id.webView));
        // The address page has to be loaded over https.
        assertTrue(page.getLastLoadedUrl().startsWith("https://"));
        Object bridge = page.getJavascriptInterface("agencyApp");
        // setAccessible lets reflection invoke the public method even if the bridge's own class is
        // not public.
        Method setAddress = bridge.getClass().getMethod("setAddress", String.class, String.class, String.class);
        setAddress.setAccessible(true);
        // Only the second argument varies between tests; the first is fixed and the third is left
        // empty. settle follows because the bridge's effect on the form may be posted to the main
        // thread.
        setAddress.invoke(bridge, "04523", address, "");
        settle();
    }

    /**
     * Tapping the channel text opens a support-library list dialog, and performItemClick at the
     * given position picks that entry; position 0 shows "직영 매장".
     */
    private static void chooseChannel(Activity form, int item) {
        form.findViewById(R.id.tvChannel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    private static File receipt(Activity form) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.rentalix.yhagency/store/agent01_7.jpg");
    }

    /**
     * The full path: fill every field, take the photo, send, then find the store in the search.
     */
    @Test
    public void registersStoreWithReceiptPhotoThenFindsIt() throws Exception {
        ActivityController<StoreRegistrationActivity> controller = openForm();
        StoreRegistrationActivity form = controller.get();
        type(form, R.id.etStoreName, "남대문점");
        chooseAddress(form, "서울 중구 남대문로 81");
        assertEquals("서울 중구 남대문로 81", ((TextView) form.findViewById(R.id.tvAddressName)).getText().toString());
        type(form, R.id.etPhone, "02-777-0000");
        type(form, R.id.etRepName, "최대표");
        type(form, R.id.etCorNumber, "2208100007");
        chooseChannel(form, 0);
        assertEquals("직영 매장", ((TextView) form.findViewById(R.id.tvChannel)).getText().toString());

        // With no photo yet, the photo button starts StoreCameraActivity for a result, and the
        // test builds that activity from the very Intent the form sent.
        form.findViewById(R.id.ivBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        StoreCameraActivity camera = Robolectric.buildActivity(StoreCameraActivity.class, request.intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's path begins with "/external/". Dropping that prefix and resolving the
        // rest under external storage has to give the receipt file.
        assertEquals(receipt(form), new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length())));
        // Writes the picture where the camera app would have written it, then reports RESULT_OK to
        // the camera screen.
        writeJpeg(receipt(form), 60, 80);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The camera screen's result carries the latitude of the Home fix, 37.5642, under "la".
        assertEquals(37.5642, shadowOf(camera).getResultIntent().getDoubleExtra("la", 0), 0.00001);
        // Passes the camera screen's own result code and Intent back to the form, as the framework
        // would.
        shadowOf(form).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // The preview is checked only after a pause and resume cycle, the same cycle the second
        // test uses after writing the receipt file directly.
        controller.pause().resume();
        assertTrue(((ImageView) form.findViewById(R.id.ivPhoto)).getDrawable() != null);
        // Once a photo exists, the same button opens PhotoViewActivity instead of the camera.
        form.findViewById(R.id.ivBtn).performClick();
        assertEquals(PhotoViewActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        form.findViewById(R.id.btnStoreRegister).performClick();
        // Success is shown as a platform AlertDialog, so the wait checks both the dialog's type
        // and its message.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && "등록되었습니다.".equals(alertMessage()));
        answerAlert(true);
        assertTrue(form.isFinishing());
        assertEquals("37.5642", server.stores.get(6).get("photo_la"));
        assertTrue(new File(server.dataDir, "store_7_agent01_7.jpg").exists());

        Intent search = new Intent(form, StoreSelectActivity.class).putExtra("event", StoreSelectTest.spring());
        StoreSelectActivity stores = Robolectric.buildActivity(StoreSelectActivity.class, search).setup().get();
        LinearLayout list = stores.findViewById(R.id.layoutStoreList);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("남대문점", ((TextView) list.getChildAt(0).findViewById(R.id.tvStoreName)).getText().toString());
        // The search runs from the same fix the form used, so the new store comes first at 0m.
        assertEquals("0m", ((TextView) list.getChildAt(0).findViewById(R.id.tvDistance)).getText().toString());
    }

    /**
     * Checks the form's validation order: name, address, phone, representative, business number,
     * channel, receipt.
     */
    @Test
    public void eachMissingEntryStopsTheSendAndKnownBusinessNumberIsRefused() throws Exception {
        // A leftover photo in an "old" folder under the store folder.
        File left = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rentalix.yhagency/store/old/agent01_3.jpg");
        left.getParentFile().mkdirs();
        writeJpeg(left, 40, 40);
        ActivityController<StoreRegistrationActivity> controller = openForm();
        StoreRegistrationActivity form = controller.get();
        // The grandparent of the leftover file is the store folder itself, so opening the form
        // must have removed that whole folder.
        assertFalse(left.getParentFile().getParentFile().exists());
        EditText name = form.findViewById(R.id.etStoreName);
        // Name, phone, representative and business number errors show on their EditText; address,
        // channel and receipt errors show as toasts.
        form.findViewById(R.id.btnStoreRegister).performClick();
        assertEquals("매장명을 입력해 주세요.", name.getError().toString());
        type(form, R.id.etStoreName, "시청 2호점");
        form.findViewById(R.id.btnStoreRegister).performClick();
        assertEquals("주소를 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        chooseAddress(form, "세종대로 110");
        form.findViewById(R.id.btnStoreRegister).performClick();
        assertEquals("전화번호를 입력해 주세요.", ((EditText) form.findViewById(R.id.etPhone)).getError().toString());
        type(form, R.id.etPhone, "02-100-2000");
        form.findViewById(R.id.btnStoreRegister).performClick();
        assertEquals("대표자명을 입력해 주세요.", ((EditText) form.findViewById(R.id.etRepName)).getError().toString());
        type(form, R.id.etRepName, "대표");
        form.findViewById(R.id.btnStoreRegister).performClick();
        assertEquals("사업자 번호를 입력해 주세요.", ((EditText) form.findViewById(R.id.etCorNumber)).getError().toString());
        type(form, R.id.etCorNumber, "1018100001");
        form.findViewById(R.id.btnStoreRegister).performClick();
        assertEquals("매장 종류를 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        chooseChannel(form, 1);
        form.findViewById(R.id.btnStoreRegister).performClick();
        assertEquals("영수증 사진을 등록해 주세요.", ShadowToast.getTextOfLatestToast());

        // Opening the form deleted the store folder, so the folder is made again before the
        // receipt is written.
        receipt(form).getParentFile().mkdirs();
        writeJpeg(receipt(form), 40, 40);
        controller.pause().resume();
        form.findViewById(R.id.btnStoreRegister).performClick();
        // This refusal arrives as an Api answer rather than from the local checks, so the test
        // waits for the toast instead of reading it at once.
        waitFor(() -> "이미 등록된 사업자 번호 입니다.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
