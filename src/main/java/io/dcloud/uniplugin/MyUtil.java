/*
 * Maps the running device's API level to a readable Android release name and returns that name
 * joined with the raw level by a comma.
 */
package io.dcloud.uniplugin;

import android.os.Build;

public class MyUtil {

    /**
     * 获取当前Android版本
     */
    public static String getAndroidVersion(){
        // SDK_INT is the API level of the running system, for example 28 on Android 9.
        int sdkVersion = Build.VERSION.SDK_INT;
        String versionName;

        // Each case compares against a Build.VERSION_CODES constant, so the labels follow the
        // platform's own numbering rather than literal numbers.
        switch (sdkVersion) {
            case Build.VERSION_CODES.BASE:
                versionName = "Android 1.0";
                break;
            case Build.VERSION_CODES.BASE_1_1:
                versionName = "Android 1.1";
                break;
            case Build.VERSION_CODES.CUPCAKE:
                versionName = "Android 1.5 Cupcake";
                break;
            case Build.VERSION_CODES.DONUT:
                versionName = "Android 1.6 Donut";
                break;
            case Build.VERSION_CODES.ECLAIR:
                versionName = "Android 2.0 Eclair";
                break;
            // Eclair covers three codes here, labelled 2.0, 2.0.1 and 2.1 in turn.
            case Build.VERSION_CODES.ECLAIR_0_1:
                versionName = "Android 2.0.1 Eclair";
                break;
            case Build.VERSION_CODES.ECLAIR_MR1:
                versionName = "Android 2.1 Eclair";
                break;
            case Build.VERSION_CODES.FROYO:
                versionName = "Android 2.2 Froyo";
                break;
            case Build.VERSION_CODES.GINGERBREAD:
                versionName = "Android 2.3 Gingerbread";
                break;
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                // GINGERBREAD_MR1 is labelled with its first point release, 2.3.3.
                versionName = "Android 2.3.3 Gingerbread";
                break;
            case Build.VERSION_CODES.HONEYCOMB:
                versionName = "Android 3.0 Honeycomb";
                break;
            // The three Honeycomb codes map to 3.0, 3.1 and 3.2.
            case Build.VERSION_CODES.HONEYCOMB_MR1:
                versionName = "Android 3.1 Honeycomb";
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                versionName = "Android 3.2 Honeycomb";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                versionName = "Android 4.0 Ice Cream Sandwich";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                // ICE_CREAM_SANDWICH_MR1 is labelled 4.0.3.
                versionName = "Android 4.0.3 Ice Cream Sandwich";
                break;
            case Build.VERSION_CODES.JELLY_BEAN:
                versionName = "Android 4.1 Jelly Bean";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
                versionName = "Android 4.2 Jelly Bean";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                versionName = "Android 4.3 Jelly Bean";
                break;
            case Build.VERSION_CODES.KITKAT:
                versionName = "Android 4.4 KitKat";
                break;
            // KITKAT_WATCH, level 20, gets its own "4.4W" label, so it is distinguished from level
            // 19.
            case Build.VERSION_CODES.KITKAT_WATCH:
                versionName = "Android 4.4W KitKat";
                break;
            case Build.VERSION_CODES.LOLLIPOP:
                versionName = "Android 5.0 Lollipop";
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                versionName = "Android 5.1 Lollipop";
                break;
            case Build.VERSION_CODES.M:
                // From Marshmallow on, each code maps to one release number.
                versionName = "Android 6.0 Marshmallow";
                break;
            case Build.VERSION_CODES.N:
                versionName = "Android 7.0 Nougat";
                break;
            case Build.VERSION_CODES.N_MR1:
                versionName = "Android 7.1 Nougat";
                break;
            case Build.VERSION_CODES.O:
                versionName = "Android 8.0 Oreo";
                break;
            case Build.VERSION_CODES.O_MR1:
                versionName = "Android 8.1 Oreo";
                break;
            case Build.VERSION_CODES.P:
                // From Pie on, labels use only the major number; Q and R carry no codename.
                versionName = "Android 9 Pie";
                break;
            case Build.VERSION_CODES.Q:
                versionName = "Android 10";
                break;
            // R, level 30, is the newest code matched; later levels fall through to the default.
            case Build.VERSION_CODES.R:
                versionName = "Android 11";
                break;
            default:
                // Unmatched levels, such as 33, produce "Unknown", so the result reads
                // "Unknown,33".
                versionName = "Unknown";
        }
        // For example, level 29 returns "Android 10,29". The raw number is appended in every case,
        // so callers can still tell unknown levels apart.
        return versionName+","+sdkVersion;
    }

}
