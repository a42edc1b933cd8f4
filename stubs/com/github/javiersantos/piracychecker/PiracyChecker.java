// Stand-in for PiracyChecker (not served here): checks whether any listed app is installed
// and, when one is, closes the activity that asked.
package com.github.javiersantos.piracychecker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.github.javiersantos.piracychecker.enums.PirateApp;

import java.util.ArrayList;
import java.util.List;

public class PiracyChecker {

    private final Context context;
    private final List<PirateApp> apps = new ArrayList<>();

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker addAppToCheck(PirateApp app) {
        apps.add(app);
        return this;
    }

    public void start() {
        for (PirateApp app : apps) {
            try {
                context.getPackageManager().getPackageInfo(app.packageName, 0);
                if (context instanceof Activity) ((Activity) context).finish();
                return;
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // not installed: the next one
            }
        }
    }
}
