/*
 * Stand-in for the vendor's licence service, which can't be had here. It always refuses: no key,
 * setting, date or switch makes it grant a licence.
 */
package com.megvii.livenessdetection;

import android.content.Context;

public class LicenceService {
    public static boolean requestLicence(Context context, String deviceId) {
        return false;
    }
}
