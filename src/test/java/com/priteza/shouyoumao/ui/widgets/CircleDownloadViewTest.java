/*
 * Follows one app row's download button on the single-games screen through its states: from its
 * first label, through progress texts ending in a percent sign, to the label shown once the file
 * is complete. A second click must then request an APK install, and the download manager must list
 * the file as finished. An install registered with the package manager plus an
 * ACTION_PACKAGE_ADDED broadcast must change the label once more.
 */
package com.priteza.shouyoumao.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.TestSupport;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.ui.activities.app.ActAppDownloadManager;
import com.priteza.shouyoumao.ui.activities.app.ActAppDownloadManager_;
import com.priteza.shouyoumao.ui.activities.main.ActSingleApps;
import com.priteza.shouyoumao.ui.activities.main.ActSingleApps_;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class CircleDownloadViewTest extends TestSupport {
    @Test
    public void rowDownloadsTheAppThenOpensItOnceInstalled() {
        ActSingleApps activity = Robolectric.buildActivity(ActSingleApps_.class).setup().get();
        List<App> apps = ReflectionHelpers.getField(activity, "apps");
        XRecyclerView lv = activity.findViewById(R.id.lv);
        // Adapter position 1 holds apps.get(0), because position 0 is the list's refresh header.
        waitUntil(() -> !apps.isEmpty() && lv.findViewHolderForAdapterPosition(1) != null);
        App app = apps.get(0);
        CircleDownloadView button = lv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_download);
        assertEquals("下载", button.getText().toString());

        List<String> texts = new ArrayList<>();
        // Every text set on the button is recorded, so progress steps can still be checked after
        // the wait has passed them.
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { texts.add(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        button.performClick();
        waitUntil(() -> "安装".equals(button.getText().toString()));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("%")));
        // The file must sit in the app's external download directory, named after the last path
        // segment of the app's file URL.
        File file = new File(activity.getExternalFilesDir("download"), Uri.parse(app.getFileUrl()).getLastPathSegment());
        // fileSize is read by reflection, and the file on disk must have exactly that many bytes.
        assertEquals((long) ReflectionHelpers.getField(app, "fileSize"), file.length());
        button.performClick();
        // The install request is recognised by the APK MIME type of the started intent.
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
        ActAppDownloadManager manager = Robolectric.buildActivity(ActAppDownloadManager_.class).setup().get();
        assertEquals(Arrays.asList(file.getName(), "已完成"), shownTexts(manager.findViewById(R.id.lv)));

        Context context = activity.getApplicationContext();
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.versionCode = app.getVersionCode();
        // Registering the package with the shadow package manager and then broadcasting
        // ACTION_PACKAGE_ADDED with a package: URI stands in for a real install, which the button
        // must react to.
        shadowOf(context.getPackageManager()).installPackage(info);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName())));
        waitUntil(() -> "打开".equals(button.getText().toString()));
    }
}
