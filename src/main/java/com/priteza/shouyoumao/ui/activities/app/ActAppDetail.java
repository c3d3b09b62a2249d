/*
 * Shows one app and keeps its download button current. With an App extra it binds at once. With
 * only an id it shows the loading view, fetches the app and binds on success, or shows an error
 * view whose tap retries. While the screen lives, download-status changes for this app's file and
 * package installs or removals both redraw the button. onDestroy undoes the listener and EventBus
 * registrations made in init.
 */
package com.priteza.shouyoumao.ui.activities.app;

import android.widget.ImageView;
import android.widget.TextView;

import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.event.PackageChangeEvent;
import com.priteza.shouyoumao.provider.DisplayImageHelper;
import com.priteza.shouyoumao.ui.widgets.CircleDownloadView;
import com.priteza.shouyoumao.ui.widgets.loading.LoadingLayout;
import com.priteza.shouyoumao.utils.StringUtils;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.wlf.filedownloader.FileDownloader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One app with its download button. Started with the app itself, or with only its id, in which
 * case the app is loaded first.
 */
@EActivity(R.layout.act_app_detail)
public class ActAppDetail extends BaseActivity {

    @Extra
    int appId;

    @Extra
    App app;

    @ViewById(R.id.loading_layout)
    LoadingLayout loading_layout;

    @ViewById(R.id.iv)
    ImageView iv;

    @ViewById(R.id.tv_title)
    TextView tv_title;

    @ViewById(R.id.tv_info)
    TextView tv_info;

    @ViewById(R.id.tv_version)
    TextView tv_version;

    @ViewById(R.id.tv_desc)
    TextView tv_desc;

    @ViewById(R.id.btn_download)
    CircleDownloadView btn_download;

    @AfterViews
    void init() {
        loading_layout.makeDefaultViews();
        // A failed load leaves the error view up; a tap shows the loading view and repeats the
        // request.
        loading_layout.getErrorView().setOnClickListener(v -> {
            loading_layout.showLoadingView();
            getData();
        });

        // Both registrations are undone in onDestroy; without that, the downloader and the bus
        // would keep referring to this finished activity.
        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);
        EventBus.getDefault().register(this);

        if (app != null) {
            bindApp();
        } else {
            loading_layout.showLoadingView();
            getData();
        }
    }

    private void getData() {
        // The callback arrives on the main thread, so bindApp can touch the views directly.
        api.getApp(appId, new Callback<App>() {
            @Override
            public void success(App result, Response response) {
                app = result;
                bindApp();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loading_layout.showErrorView();
            }
        });
    }

    private void bindApp() {
        loading_layout.showContentView();
        DisplayImageHelper.displayImage(app.getPicUrl(), iv, DisplayImageHelper.appList());
        tv_title.setText(app.getName());
        // Download count and file size share one line, two spaces apart.
        tv_info.setText(StringUtils.formatDownloads(app.getDownloads()) + "次下载  " + app.getFileSizeStr());
        tv_version.setText("版本 " + app.getVersionName());
        tv_desc.setText(app.getDesc());
        // A null status makes the button ask the downloader for this app's file.
        btn_download.setApp(app, null);
    }

    @Click(R.id.back)
    void back() {
        finish();
    }

    /**
     * An install or removal changes what the button offers (open, update or download).
     */
    public void onEventMainThread(PackageChangeEvent event) {
        // Events can arrive while the app is still loading; without the check, setApp would get
        // null.
        if (app != null)
            btn_download.setApp(app, null);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);
        super.onDestroy();
    }

    /**
     * A field initialiser, so the listener exists before init registers it.
     */
    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            // Only this app's file concerns the screen; nothing is shown before the app is known.
            if (app != null && info.info != null && info.info.getUrl().equals(app.getFileUrl()))
                btn_download.setApp(app, info);
        }
    };
}
