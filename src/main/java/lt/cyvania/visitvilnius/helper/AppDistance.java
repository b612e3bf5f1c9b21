/*
 * Supports nearest-first location queries on a sphere model of the Earth. injectLocationValues
 * stores each row's latitude and longitude together with their precomputed sines and cosines.
 * getQuery builds a SQL expression over those stored columns that yields the cosine of the central
 * angle to a given point, called the virtual distance here. convertToMeters and convertFromMeters
 * translate between that cosine and meters, and getDistance turns meters into a short display
 * label.
 */
package lt.cyvania.visitvilnius.helper;

import android.content.ContentValues;
import android.content.Context;

import java.text.DecimalFormat;

import lt.cyvania.visitvilnius.R;

import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

    public class AppDistance {

        public static final String DATABASE_LAT = "lat";
        public static final String DATABASE_LNG = "lng";
        public static final String DATABASE_COSLAT = "lat_cos";
        public static final String DATABASE_SINLAT = "lat_sin";
        public static final String DATABASE_COSLNG = "lng_cos";
        public static final String DATABASE_SINLNG = "lng_sin";
        public static final String DATABASE_VIRTUAL_DIST = "virtual_dist";

        public static final int EARTH_RADIUS = 6371000; // meters

        protected static final String TAG = AppDistance.class.getSimpleName();

        /**
         * Expands the spherical law of cosines,
         * cos(lat1)cos(lat2)cos(lng1-lng2)+sin(lat1)sin(lat2), using cos(a-b)=cos a cos b+sin a
         * sin b, so SQL needs only multiplication and addition over stored columns. The value
         * grows toward 1 as points get closer, so a larger value means nearer.
         */
        public static String getQuery(double lat, double lng, String table) {
            double cosLat = cos(deg2rad(lat));
            double sinLat = sin(deg2rad(lat));
            double cosLng = cos(deg2rad(lng));
            double sinLng = sin(deg2rad(lng));
            return "(" + cosLat + "*" + table + "." + DATABASE_COSLAT + "*(" + table + "." + DATABASE_COSLNG + "*" + cosLng + "+" + table + "." + DATABASE_SINLNG + "*" + sinLng + ")+" + sinLat + "*" + table + "." + DATABASE_SINLAT + ")";
        }

        /**
         * Column names and the degree-to-radian conversion must match getQuery, or the stored
         * terms pair with the wrong query terms.
         */
        public static void injectLocationValues(ContentValues values, double lat, double lng) {
            values.put(DATABASE_LAT, lat);
            values.put(DATABASE_LNG, lng);
            values.put(DATABASE_COSLAT, cos(deg2rad(lat)));
            values.put(DATABASE_SINLAT, sin(deg2rad(lat)));
            values.put(DATABASE_COSLNG, cos(deg2rad(lng)));
            values.put(DATABASE_SINLNG, sin(deg2rad(lng)));
        }

        // degree to radian
        public static double deg2rad(double deg) {
            return (deg * Math.PI / 180.0);
        }

        public static double convertToMeters(double virtualDistance) {
            return (acos(virtualDistance) * EARTH_RADIUS);
        }

        /**
         * Inverse of convertToMeters: 1000 m gives cos(1000/6371000), about 0.9999999877, which
         * can be compared against getQuery's value.
         */
        public static double convertFromMeters(double meters) {
            return cos(meters / EARTH_RADIUS);
        }

        /**
         * Zero, negative values and anything over 1000 km show a dash. From 1 to 10 km
         * DecimalFormat gives one decimal, so 2360 m shows 2.4. Beyond that the cast applies
         * before the division, so 15999 m truncates to 15 km, and exactly 1000000 m reaches the
         * last branch as 1000 km.
         */
        public static String getDistance(Context ctx, double d) {
            String distance;
            if (d <= 0) {
                distance = "-";
            } else if (d < 1000) {
                // < 1 km -> express in meters
                distance = String.valueOf((int) d) + " " + ctx.getString(R.string.m);
            } else if (d < 10000) {
                // < 10 km -> express with one decimal
                DecimalFormat df = new DecimalFormat("0.0");
                distance = df.format(d / 1000) + " " + ctx.getString(R.string.km);
            } else if (d > 1000000) {
                // > 1000 km
                distance = "-";
            } else {
                // other -> express in km
                distance = String.valueOf((int) d / 1000) + " " + ctx.getString(R.string.km);
            }

            return distance;
        }
    }
