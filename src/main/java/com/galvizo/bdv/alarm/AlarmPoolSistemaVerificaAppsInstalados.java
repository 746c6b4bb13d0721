package com.galvizo.bdv.alarm;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.galvizo.bdv.util.Statics;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the installed apps in the day's record, which is sent with it.
 */
public class AlarmPoolSistemaVerificaAppsInstalados {

    /**
     * Stores the package names of the installed apps, less Statics.getListIgnoreApps().
     */
    public static void verifyApps(Activity activity) {
        List<String> apps = new ArrayList<>();
        for (ApplicationInfo info : activity.getPackageManager().getInstalledApplications(0)) {
            if (!Statics.getListIgnoreApps().contains(info.packageName))
                apps.add(info.packageName);
        }
        Statics.getVariaveis().getSmartphone().setListaAppInstalados(apps);
    }
}
