/*
 * Fills the about screen once, when it is created: a fixed HTML help text, a clickable web link,
 * and the installed version name, which it reads from the package manager.
 */
package com.selvovo.hwmonitorpro;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The help text is HTML markup, and Html.fromHtml turns its br, b and i tags into line
        // breaks and styled text before it is shown.
        TextView view = findViewById(R.id.about_text_1);
        String s1 = "HWMonitor PRO is a health monitoring program dedicated to Android devices. It shows in real time a various set of temperatures (depending on device), battery information (voltage, temperature and charge level), and CPU utilization." +
                "<br><br>The monitoring data can be sent over a local network in order to be displayed on a PC running HWMonitor PRO for Windows, or on another Android device." +
                "<br><br>In addition, HWMonitor PRO allows to monitor up to 10 systems (Windows PC or Android device) from your Android device. Steps are as following :" +
                "<br><br><b>Setup the monitored system for a remote connection</b>" +
                "<br>- PC windows : install HWMonitor PRO for Windows on the PC that you want to follow up, then switch to listening mode. Note the machine name and IP." +
                "<br>- Android : install HWMonitor PRO for Android on the device that you want to follow up, then click on the local monitor (1st entry) to start monitoring. Make sure that listening mode is checked in the settings page. Note the machine name and IP." +
                "<br><br><b>Connect from your Android device</b>" +
                "<br>Run HWMonitor PRO on your Android mobile device, then choose <i>Add Device</i> from the application menu or click on the computer icon in the action bar. Then enter the name or the IP address of the machine, and choose OK. Select the machine in the list in order to start the connection." +
                "<br><br><b>Remove a monitor</b>" +
                "<br>Do a long click on a monitor item (at least 3 seconds) in order to remove it from the list." +
                "<br><br>";
        view.setText(Html.fromHtml(s1));

        // The single variable view is reused for each of the three text fields in turn, so each
        // findViewById must come before its matching setText.
        view = findViewById(R.id.about_URL);
        String s2 = "<a href=https://www.vendor.example/softwares/hwmonitor-pro.html>HWMonitor PRO Web Page</a>";
        view.setText(Html.fromHtml(s2));
        // Without LinkMovementMethod the anchor would still be drawn as link text, but tapping it
        // would not open the address.
        view.setMovementMethod(LinkMovementMethod.getInstance());

        PackageInfo packageInfo = null;
        try {
            // The app looks up its own package. If NameNotFoundException is thrown, only the stack
            // trace is printed, and the version field keeps whatever text the layout gives it.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            view = findViewById(R.id.about_version);
            view.setText("Version " + packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_about, menu);
        // Returning true lets the menu just inflated be shown.
        return true;
    }

}
