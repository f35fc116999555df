/*
 * Checks that GeoDegree turns EXIF GPS rationals for degrees, minutes and seconds, with their
 * N/S/E/W refs, into signed decimal degrees, and that a picture without GPS tags gives an invalid
 * result.
 */
package com.rentalix.yhagency.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.os.Environment;

import com.rentalix.yhagency.AppTestBase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoDegreeTest extends AppTestBase {

    /**
     * Writes an 8x8 JPEG, sets the four GPS tags, saves them and reopens the file, so the values
     * are read from the file rather than from memory.
     */
    private static ExifInterface exif(String lat, String latRef, String lng, String lngRef) throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "geo.jpg");
        writeJpeg(photo, 8, 8);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lngRef);
        exif.saveAttributes();
        return new ExifInterface(photo.getAbsolutePath());
    }

    @Test
    public void exifRationalsToSignedDegrees() throws Exception {
        // 37 + 30/60 + 36/3600 = 37.51, and 126 + 58/60 + 40.8/3600 = 126.978.
        GeoDegree north = new GeoDegree(exif("37/1,30/1,36/1", "N", "126/1,58/1,40800/1000", "E"));
        assertTrue(north.isValid());
        assertEquals(37.51, north.getLatitude(), 0.0001);
        assertEquals(126.978, north.getLongitude(), 0.0001);

        // S and W make the values negative: 33 + 52/60 gives -33.8667, and 151 + 12/60 + 36/3600
        // gives -151.21.
        GeoDegree south = new GeoDegree(exif("33/1,52/1,0/1", "S", "151/1,12/1,36/1", "W"));
        assertEquals(-33.8667, south.getLatitude(), 0.0001);
        assertEquals(-151.21, south.getLongitude(), 0.0001);

        File bare = new File(Environment.getExternalStorageDirectory(), "bare.jpg");
        writeJpeg(bare, 8, 8);
        // With no GPS tags, isValid is false and the boxed latitude is null, not 0.
        GeoDegree none = new GeoDegree(new ExifInterface(bare.getAbsolutePath()));
        assertFalse(none.isValid());
        assertNull(none.getLatitude());
    }
}
