/*
 * Checks the settings screen: every switch's flipped state must survive destroying and recreating
 * the activity. A stored config with versionCode 1 makes the update check only toast. With no
 * stored config the screen fetches one from the server, shows its update text in a sheet and
 * starts UpdateService. The test then runs that service itself and waits for the download to
 * complete at the expected size.
 */
package com.priteza.shouyoumao.ui.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.TestSupport;
import com.priteza.shouyoumao.api.Api;
import com.priteza.shouyoumao.bean.AppConfig;
import com.priteza.shouyoumao.provider.DataProvider;
import com.priteza.shouyoumao.service.UpdateService;
import com.priteza.shouyoumao.ui.widgets.SheetFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.base.Status;

public class ActSystemSettingTest extends TestSupport {
    /**
     * The five switches; each is flipped once and must read inverted after the restart.
     */
    private static final int[] SWITCHES = {R.id.sb_auto_delete_file, R.id.sb_zero_update, R.id.sb_auto_tip_update,
            R.id.sb_multi_task, R.id.sb_img};

    @Test
    public void switchesAreKeptAcrossRestart() {
        ActivityController<ActSystemSetting_> controller = Robolectric.buildActivity(ActSystemSetting_.class).setup();
        boolean[] before = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            SwitchButton sb = controller.get().findViewById(SWITCHES[i]);
            before[i] = sb.isChecked();
            sb.performClick();
        }
        // Pausing, stopping and destroying the first instance before building a second one means
        // the second instance shows only what was saved, not in-memory state.
        controller.pause().stop().destroy();
        ActSystemSetting activity = Robolectric.buildActivity(ActSystemSetting_.class).setup().get();
        for (int i = 0; i < SWITCHES.length; i++)
            assertNotEquals(before[i], ((SwitchButton) activity.findViewById(SWITCHES[i])).isChecked());
    }

    @Test
    public void checkUpdateOffersTheServersUpdateOnlyWhenNewer() {
        ActSystemSetting activity = Robolectric.buildActivity(ActSystemSetting_.class).setup().get();
        // Gson's default lenient reading accepts the unquoted key; only versionCode is set on the
        // config.
        DataProvider.getInstance().setConfig(new Gson().fromJson("{versionCode:1}", AppConfig.class));
        activity.findViewById(R.id.btn_check_update).performClick();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // With the config cleared, the click fetches welcome data from the server, and the sheet
        // tagged update appears asynchronously.
        DataProvider.getInstance().setConfig(null);
        activity.findViewById(R.id.btn_check_update).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("update") != null);
        View sheet = ((SheetFragment) activity.getSupportFragmentManager().findFragmentByTag("update")).getView();
        // The same welcome data supplies the expected update text and the download URL used below.
        AppConfig config = Api.get(activity).getWelcomeData(activity.getPackageName()).toBlocking().first().getConfig();
        assertEquals(config.getUpdateContent(), ((TextView) sheet.findViewById(R.id.tv_content)).getText().toString());
        sheet.findViewById(R.id.btn_update).performClick();
        assertEquals(UpdateService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        // Robolectric only records started services, so the service is built and given a start
        // command here, with flags and start id both 0.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 0);
        // getDownloadFile can return null until the download is registered, hence the null check
        // before reading its status.
        waitUntil(() -> FileDownloader.getDownloadFile(config.getDownloadUrl()) != null
                && FileDownloader.getDownloadFile(config.getDownloadUrl()).getStatus() == Status.COMPLETED);
        DownloadFileInfo file = FileDownloader.getDownloadFile(config.getDownloadUrl());
        // 524288 bytes is 512 KiB, the size the downloaded file must have.
        assertEquals(524288, new File(file.getFilePath()).length());
    }
}
