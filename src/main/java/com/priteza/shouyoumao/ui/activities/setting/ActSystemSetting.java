/*
 * Settings screen that binds five switches to boolean user preferences and offers a manual update
 * check. init restores each switch from its stored preference, then attaches listeners that write
 * every change back. The multi-task switch also rebuilds the file downloader's configuration.
 * checkUpdate uses the AppConfig cached in DataProvider, or fetches welcome data and caches its
 * config when none is held. It then hands off to checkUpdateTip, which compares the installed
 * version code with the config's and either offers an update sheet or reports the app is current.
 */
package com.priteza.shouyoumao.ui.activities.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.kyleduo.switchbutton.SwitchButton;
import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.MyApplication;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.AppConfig;
import com.priteza.shouyoumao.provider.DataProvider;
import com.priteza.shouyoumao.provider.PackageInfoProvider;
import com.priteza.shouyoumao.provider.UserPrefs_;
import com.priteza.shouyoumao.service.UpdateService;
import com.priteza.shouyoumao.ui.widgets.SheetFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.wlf.filedownloader.FileDownloadConfiguration;
import org.wlf.filedownloader.FileDownloader;

import rx.android.schedulers.AndroidSchedulers;

@EActivity(R.layout.act_system_setting)
public class ActSystemSetting extends BaseActivity {

    @Pref
    UserPrefs_ prefs;

    @ViewById(R.id.sb_auto_delete_file)
    SwitchButton sbAutoDeleteFile;

    @ViewById(R.id.sb_zero_update)
    SwitchButton sbZeroUpdate;

    @ViewById(R.id.sb_auto_tip_update)
    SwitchButton sbAutoTipUpdate;

    @ViewById(R.id.sb_multi_task)
    SwitchButton sbMultiTask;

    @ViewById(R.id.sb_img)
    SwitchButton sbImg;

    @ViewById(R.id.tv_current_version_name)
    TextView tvCurrentVersionName;

    @AfterViews
    void init() {
        // Switch states are restored before any listener is attached below, so restoring them
        // writes no preferences and does not re-initialise the downloader.
        sbAutoDeleteFile.setCheckedImmediately(prefs.autoRemoveFileWhenInstalled().get());
        sbZeroUpdate.setCheckedImmediately(prefs.isWifiDownloadSelfUpdatePackage().get());
        sbAutoTipUpdate.setCheckedImmediately(prefs.autoPopUpdateInfo().get());
        sbMultiTask.setCheckedImmediately(prefs.isDownloadTaskMulti().get());
        sbImg.setCheckedImmediately(prefs.isShowNetworkPicture().get());
        sbAutoDeleteFile.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.autoRemoveFileWhenInstalled().put(isChecked);
        });
        sbZeroUpdate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.isWifiDownloadSelfUpdatePackage().put(isChecked);
        });
        sbAutoTipUpdate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.autoPopUpdateInfo().put(isChecked);
        });
        sbMultiTask.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.isDownloadTaskMulti().put(isChecked);
            // re-initialise the downloader with 3 parallel tasks, or 1 when multi-task is off
            FileDownloadConfiguration.Builder builder = MyApplication.getDownloadBuilder(getApplicationContext());
            builder.configDownloadTaskSize(isChecked ? 3 : 1);
            FileDownloader.reInit(builder.build());
        });
        sbImg.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.isShowNetworkPicture().put(isChecked);
        });

        // Looking up the app's own package should not fail. If it does, the exception is only
        // logged and the version text keeps its layout default.
        try {
            tvCurrentVersionName.setText("当前版本 " + getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Click(R.id.btn_check_update)
    void checkUpdate() {
        AppConfig config = DataProvider.getInstance().getConfig();
        // A null config means nothing is cached yet, so it is fetched first. A progress HUD is
        // shown only for that fetch.
        if (config == null) {
            KProgressHUD hud = KProgressHUD.create(context);
            hud.show();
            api.getWelcomeData(getPackageName())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(welcome -> {
                        hud.dismiss();
                        // A response without a config is treated as "already latest", and nothing
                        // is cached.
                        if (welcome.getConfig() == null) {
                            toast("已是最新版本");
                            return;
                        }

                        // Caching the config lets later checks take the else branch without a
                        // network call.
                        DataProvider.getInstance().setConfig(welcome.getConfig()); // 保存最新数据
                        // Must follow setConfig, because checkUpdateTip re-reads the config from
                        // DataProvider rather than taking it as an argument.
                        checkUpdateTip();

                    }, throwable -> {
                        hud.dismiss();
                        toastNetworkError();
                    });
        } else {
            checkUpdateTip();
        }
    }

    /**
     * Precondition: DataProvider holds a non-null config. Both call sites in checkUpdate ensure
     * this before calling.
     */
    private void checkUpdateTip() {
        AppConfig config = DataProvider.getInstance().getConfig();
        int versionCode = PackageInfoProvider.getInstance().get(getPackageName()).versionCode;
        // Only a strictly newer remote code offers the update. For example, installed 10 and
        // config 12 shows the sheet, while 12 against 12 gives the "latest" toast.
        if (versionCode < config.getVersionCode()) {
            View view = getLayoutInflater().inflate(R.layout.view_pop_update, null);
            SheetFragment fragment = new SheetFragment(view);

            ((TextView) view.findViewById(R.id.tv_content)).setText(config.getUpdateContent());
            view.findViewById(R.id.btn_update).setOnClickListener(v -> {
                // Tapping update starts UpdateService and closes the sheet. The fragment is
                // captured by the lambda, so it must be created before this listener is set.
                startService(new Intent(context, UpdateService.class));
                fragment.dismiss();
            });
            fragment.show(getSupportFragmentManager(), "update");

        } else {
            toast("已是最新版本");
        }
    }

    @Click(R.id.btn_nav_close)
    void back() {
        finish();
    }
}
