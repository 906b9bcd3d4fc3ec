/*
 * Reads the installed package's versionName and strips its dots, leaving an empty string when the
 * package lookup fails.
 */
package org.calbelia.glucosurferapp;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersion {

    public String VersionBuild = "";

    public AppVersion(Context context) {
        try {
            VersionBuild = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // For example 2.1.0 becomes 210.
            VersionBuild = VersionBuild.replace(".", "");
        } catch (PackageManager.NameNotFoundException e) {
            VersionBuild = "";
        }
    }

}
