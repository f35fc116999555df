/*
 * Holds a latitude and longitude pair as Floats, taken either from given doubles or from a photo's
 * EXIF GPS tags. The EXIF path reads four tags and converts each rational degree/minute/second
 * string into decimal degrees. It then applies the hemisphere sign, and isValid reports whether
 * all four tags were present.
 */
package com.rentalix.yhagency.tool;

import android.media.ExifInterface;

public class GeoDegree {
    private Float latitude;
    private Float longitude;
    /**
     * Only the EXIF constructor sets this, so the numeric constructor leaves it false.
     */
    private boolean valid = false;

    public GeoDegree(double lat, double lng) {
        this.latitude = (float) lat;
        this.longitude = (float) lng;
    }
    public GeoDegree(ExifInterface exif) {
        String latValue = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String lngValue = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

        // If any tag is missing, both coordinates stay null. A reference other than exactly "N" or
        // "E" makes the value negative.
        if (latValue != null && latRef != null && lngValue != null && lngRef != null) {
            valid = true;
            if (latRef.equals("N")) {
                latitude = convertToDegree(latValue);
            } else {
                latitude = 0 - convertToDegree(latValue);
            }

            if (lngRef.equals("E")) {
                longitude = convertToDegree(lngValue);
            } else {
                longitude = 0 - convertToDegree(lngValue);
            }
        }
    }

    // Converts an EXIF "d/d,m/m,s/s" rational triple to decimal degrees
    private Float convertToDegree(String stringDMS) {
        // For example, "37/1,30/1,36/1" gives 37 + 30/60 + 36/3600 = 37.51.
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double d0 = new Double(stringD[0]);
        Double d1 = new Double(stringD[1]);
        Double degrees = d0 / d1;

        String[] stringM = DMS[1].split("/", 2);
        Double m0 = new Double(stringM[0]);
        Double m1 = new Double(stringM[1]);
        Double minutes = m0 / m1;

        String[] stringS = DMS[2].split("/", 2);
        Double s0 = new Double(stringS[0]);
        Double s1 = new Double(stringS[1]);
        Double seconds = s0 / s1;

        return new Float(degrees + (minutes / 60) + (seconds / 3600));
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    /**
     * Scales by 1,000,000 and truncates toward zero, so 37.51 gives about 37510000. Call it only
     * when the coordinates are set, because unboxing a null Float throws NullPointerException.
     */
    public int getLatitudeE6() {
        return (int) (latitude * 1000000);
    }

    public int getLongitudeE6() {
        return (int) (longitude * 1000000);
    }
}
