/*
 * Robolectric tests walk the check capture flow from PhotoRegistrationActivity through
 * CameraActivity, PhotoViewActivity and ReportFinishActivity, against the local server that
 * AppTestBase starts for each test. The test itself plays the camera and video apps: it takes each
 * pending capture intent, writes a file where the intent points, and returns a result with
 * receiveResult. Robolectric does not pass results between the activities, so each CameraActivity
 * result is handed to the registration screen by hand. The assertions cover where files land, how
 * photos are rotated and tagged, the info strings, the report received by the server and the local
 * record, cleanup after a cancel, recreation, and removal of leftover folders.
 */
package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.rentalix.yhagency.db.CheckRecordHelper;
import com.rentalix.yhagency.model.EventItem;
import com.rentalix.yhagency.model.ReportItem;
import com.rentalix.yhagency.tool.GeoDegree;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Android framework, looper and shadows that the screens and AppTestBase
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends AppTestBase {

    /** The media provider of the device's video recorder: it tells where a recorded clip lies. */
    public static class RecordedVideos extends ContentProvider {
        /**
         * Static, so each test sets it before the provider is queried and it stays visible to the
         * instance that Robolectric creates.
         */
        static File clip;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any query, whatever its URI or projection, gets one row whose DATA column holds the
            // clip's absolute path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {clip.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports every URI as an mp4 video.
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static File captureFile(int item, String ext) {
        // Builds the expected capture path, e.g. item 2 with ".mp4" gives <external
        // storage>/Android/data/com.rentalix.yhagency/temp/101/1/101_1_2.mp4.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.rentalix.yhagency/temp/101/1/101_1_" + item + ext);
    }

    private ActivityController<PhotoRegistrationActivity> registrationScreen() {
        // Home must be running first so that HomeActivity.gps holds a fix at 37.5665, 126.9780,
        // which the info strings and the EXIF tags must later carry.
        homeWithFix(37.5665, 126.9780);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoRegistrationActivity.class)
                .putExtra("event", StoreSelectTest.spring()).putExtra("store", RoundsTest.cityHall());
        return Robolectric.buildActivity(PhotoRegistrationActivity.class, intent).setup();
    }

    private PhotoRegistrationActivity registration() {
        return registrationScreen().get();
    }

    private static void tapItem(PhotoRegistrationActivity registration, int item) {
        GridView grid = registration.findViewById(R.id.gvReport);
        // Builds the item's cell straight from the adapter and clicks its button, so no layout
        // pass of the GridView is needed.
        grid.getAdapter().getView(item, null, grid).findViewById(R.id.ivBtn).performClick();
    }

    /** The camera app: writes a picture turned as its EXIF says where the capture intent points. */
    private static void takePhoto(CameraActivity camera) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Turns the provider URI back into a file by dropping its "/external/" prefix, e.g. path
        // /external/Android/data/com.rentalix.yhagency/temp/101/1/101_1_0.jpg maps to that
        // relative path under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length()));
        // The picture is written 80 wide and 40 high and tagged ROTATE_90, so a capture stored
        // upright must come out 40 wide and 80 high.
        writeJpeg(file, 80, 40);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90 + "");
        exif.saveAttributes();
        // Null data, as a camera returns when it wrote to EXTRA_OUTPUT.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /** The video recorder: hands back its clip through the media provider. */
    private static void recordVideo(CameraActivity camera) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        RecordedVideos.clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        RecordedVideos.clip.getParentFile().mkdirs();
        // Writes 2048 zero bytes, so the clip's length identifies it after it has been moved.
        Files.write(RecordedVideos.clip.toPath(), new byte[2048]);
        // Registers the provider under "recorder.media" so the content URI returned below resolves
        // to it.
        Robolectric.setupContentProvider(RecordedVideos.class, "recorder.media");
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://recorder.media/video/1")));
    }

    /** Every item captured through CameraActivity, which asks for each missing one in turn. */
    private CameraActivity captureAll(PhotoRegistrationActivity registration) throws Exception {
        tapItem(registration, 0);
        // peek leaves the request queued, so getNextStartedActivityForResult can take it again
        // after the captures.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(registration).peekNextStartedActivityForResult().intent).setup().get();
        // One CameraActivity walks through every item, asking for confirmation before each next
        // one; the second alert also says the next item is a video.
        takePhoto(camera);
        assertEquals("다음 사진을 촬영하시겠습니까?", alertMessage());
        answerAlert(true);
        takePhoto(camera);
        assertEquals("다음 점검 항목은 동영상 촬영 입니다.\n영상 녹화 버튼으로 점검해주세요.", alertMessage());
        answerAlert(true);
        recordVideo(camera);
        // After the last item the camera screen finishes on its own.
        assertTrue(camera.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(registration).getNextStartedActivityForResult();
        // Forwards the camera's result code and intent to the registration screen, as the
        // framework would.
        shadowOf(registration).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return camera;
    }

    @Test
    public void capturesEveryItemThenSendsTheReport() throws Exception {
        PhotoRegistrationActivity registration = registration();
        // Next before any capture is refused with a toast asking for photos.
        registration.findViewById(R.id.btnNext).performClick();
        assertEquals("사진을 등록해 주세요.", ShadowToast.getTextOfLatestToast());

        CameraActivity camera = captureAll(registration);
        ArrayList<String> info = shadowOf(camera).getResultIntent().getStringArrayListExtra("file_info");
        // The info ends with the fix; 126.9780 prints as 126.978 because Java's double-to-text
        // drops trailing zeros.
        assertTrue(info.get(0).endsWith(";37.5665;126.978"));
        // The first field must parse as a number within 0.5 of 23.9.
        assertEquals(23.9, Double.parseDouble(info.get(0).split(";")[0]), 0.5);
        assertEquals(2048, captureFile(2, ".mp4").length());
        // The clip is moved, not copied: it is at the capture path with its 2048 bytes and gone
        // from DCIM.
        assertFalse(RecordedVideos.clip.exists());

        File photo = captureFile(0, ".jpg");
        Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
        // The 80 by 40 picture tagged ROTATE_90 is stored turned upright, as 40 by 80.
        assertEquals(40, saved.getWidth());
        assertEquals(80, saved.getHeight());
        GeoDegree where = new GeoDegree(new ExifInterface(photo.getAbsolutePath()));
        assertEquals(37.5665, where.getLatitude(), 0.0001);
        assertEquals(126.978, where.getLongitude(), 0.0001);
        // The top quarter of the saved picture must differ from the plain fill color, as checked
        // by hasStamp.
        assertTrue("date stamp drawn", hasStamp(saved));

        // Calls onResume by hand before pressing Next again; with every item captured, Next now
        // asks for confirmation instead of showing the toast.
        registration.onResume();
        registration.findViewById(R.id.btnNext).performClick();
        answerAlert(true);
        Intent finish = shadowOf(registration).getNextStartedActivity();
        assertEquals(ReportFinishActivity.class.getName(), finish.getComponent().getClassName());

        ReportFinishActivity report = Robolectric.buildActivity(ReportFinishActivity.class, finish).setup().get();
        ((EditText) report.findViewById(R.id.etMemo)).setText("정상");
        report.findViewById(R.id.btnFinish).performClick();
        // The OK button of the dialog takes the send-now path of ReportFinishActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Api answers asynchronously, so the looper is run until the sent alert appears.
        waitFor(() -> "서버에 전송 완료 하였습니다.".equals(alertMessage()));
        answerAlert(true);

        Intent home = shadowOf(report).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(1, server.reports.size());
        assertEquals("정상", server.reports.get(0).get("memo"));
        assertEquals(3, ((List<?>) server.reports.get(0).get("files")).size());
        // The infos reach the server unchanged and in the order the camera returned them.
        assertEquals(info, server.reports.get(0).get("files_info"));
        ReportItem kept = new CheckRecordHelper(report).getHistory().get(0);
        assertEquals(1, kept.getComplete());
    }

    /**
     * Scans the top quarter of rows, e.g. rows 0 to 19 of a 40 by 80 picture, for any pixel whose
     * green channel differs from 0x66 by more than 40. The fill 0xFF336699 has green 0x66, so such
     * a pixel means something was drawn there, while the margin of 40 absorbs JPEG noise.
     */
    private static boolean hasStamp(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight() / 4; y++) {
                // Shifting by 8 and masking with 0xff takes the green byte of an ARGB pixel.
                if (Math.abs(((bitmap.getPixel(x, y) >> 8) & 0xff) - 0x66) > 40) return true;
            }
        }
        return false;
    }

    @Test
    public void takenPhotoOpensViewerWhoseDeleteAllowsRetakeAndVideoWarnsFirst() throws Exception {
        PhotoRegistrationActivity registration = registration();
        File photo = captureFile(0, ".jpg");
        photo.getParentFile().mkdirs();
        // A file already at the item's path makes the item count as captured, so tapping it opens
        // the viewer instead of the camera.
        writeJpeg(photo, 40, 40);

        tapItem(registration, 0);
        Intent view = shadowOf(registration).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, view).setup().get();
        viewer.findViewById(R.id.btnDelete).performClick();
        assertFalse(photo.exists());
        // A viewer opened without any file only finishes when delete is pressed.
        PhotoViewActivity withoutFile = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        withoutFile.findViewById(R.id.btnDelete).performClick();
        assertTrue(withoutFile.isFinishing());
        tapItem(registration, 0);
        // Once its photo has been deleted, tapping the item opens the camera again.
        assertEquals(CameraActivity.class.getName(), shadowOf(registration).getNextStartedActivityForResult().intent.getComponent().getClassName());

        tapItem(registration, 2);
        // A video item warns before recording and gives its maximum length; only after OK is the
        // camera started for position 2.
        assertEquals("이 점검 항목은 동영상 촬영 입니다.\n영상 녹화 버튼으로 점검해주세요.\n(최대 45초 촬영가능)", alertMessage());
        answerAlert(true);
        assertEquals(2, shadowOf(registration).getNextStartedActivityForResult().intent.getIntExtra("position", -1));
    }

    @Test
    public void cancelledCaptureLeavesNoFileAndNoInfo() throws Exception {
        PhotoRegistrationActivity registration = registration();
        tapItem(registration, 1);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(registration).getNextStartedActivityForResult().intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        // The camera app has already written a file before it cancels; CameraActivity must remove
        // it and return no result intent.
        writeJpeg(captureFile(1, ".jpg"), 40, 40);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

        assertTrue(camera.isFinishing());
        assertFalse(captureFile(1, ".jpg").exists());
        assertEquals(null, shadowOf(camera).getResultIntent());

        tapItem(registration, 2);
        answerAlert(true);
        CameraActivity recorder = Robolectric.buildActivity(CameraActivity.class, shadowOf(registration).getNextStartedActivityForResult().intent).setup().get();
        // This clip is never created, so the move has nothing to take: no capture file appears and
        // the recorder returns no result intent.
        RecordedVideos.clip = new File(Environment.getExternalStorageDirectory(), "DCIM/gone.mp4");
        Robolectric.setupContentProvider(RecordedVideos.class, "recorder.media");
        shadowOf(recorder).receiveResult(shadowOf(recorder).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://recorder.media/video/1")));
        assertTrue(recorder.isFinishing());
        assertFalse(captureFile(2, ".mp4").exists());
        assertEquals(null, shadowOf(recorder).getResultIntent());
    }

    @Test
    public void recreatedScreensKeepTheirCapturesAndState() throws Exception {
        ActivityController<PhotoRegistrationActivity> screen = registrationScreen();
        File first = captureFile(0, ".jpg");
        first.getParentFile().mkdirs();
        writeJpeg(first, 40, 40);
        // Recreating the registration screen must not delete captures that already exist.
        screen.recreate();
        assertTrue(first.exists());

        tapItem(screen.get(), 1);
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(screen.get()).getNextStartedActivityForResult().intent).setup();
        writeJpeg(captureFile(1, ".jpg"), 80, 40);
        // The camera screen is recreated while the camera app is out, and the answer arrives with
        // request code 112; the new instance must still know which file and item it was capturing.
        camera.recreate();
        shadowOf(camera.get()).callOnActivityResult(112, Activity.RESULT_OK, null);
        assertEquals("다음 점검 항목은 동영상 촬영 입니다.\n영상 녹화 버튼으로 점검해주세요.", alertMessage());
        // Index 1, the item captured across the recreation, still carries the fix.
        assertTrue(shadowOf(camera.get()).getResultIntent().getStringArrayListExtra("file_info").get(1).endsWith(";37.5665;126.978"));
    }

    @Test
    public void leftoversAreClearedEventWithoutItemsOpensEmptyAndUnreadableItemsClose() throws Exception {
        signedIn();
        // A leftover file in an "old" folder under the round's capture folder, i.e.
        // temp/101/1/old/101_1_0.jpg.
        File leftover = new File(captureFile(0, ".jpg").getParentFile(), "old/101_1_0.jpg");
        leftover.getParentFile().mkdirs();
        writeJpeg(leftover, 40, 40);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoRegistrationActivity.class)
                .putExtra("event", new EventItem(101, 1, "봄맞이 판촉", "[]", 0, "", 0)).putExtra("store", RoundsTest.cityHall());
        PhotoRegistrationActivity empty = Robolectric.buildActivity(PhotoRegistrationActivity.class, intent).setup().get();
        assertEquals(0, ((GridView) empty.findViewById(R.id.gvReport)).getAdapter().getCount());
        // Opening the screen removes the round folder temp/101/1 together with everything in it.
        assertFalse(leftover.getParentFile().getParentFile().exists());

        // An item without "type" cannot be read, and the screen must finish during create alone,
        // before start or resume.
        intent.putExtra("event", new EventItem(101, 1, "봄맞이 판촉", "[{\"name\":\"매장 전경\"}]", 0, "", 0));
        assertTrue(Robolectric.buildActivity(PhotoRegistrationActivity.class, intent).create().get().isFinishing());
    }
}
