/*
 * Binds one app to a grid cell: loads its icon, sets its name and passes app and download status
 * to the round download button. The app is kept so later status updates can redraw only the button
 * without rebinding the cell.
 */
package com.priteza.shouyoumao.ui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.provider.DisplayImageHelper;
import com.priteza.shouyoumao.ui.widgets.CircleDownloadView;

/**
 * An app cell of a grid (R.layout.holder_common_app_grid): icon, name and download button. The
 * caller sets what a tap on the cell does.
 */
public class CommonAppGridViewHolder extends RecyclerView.ViewHolder {
    /**
     * Public so other code can read which app the cell shows; null until the first bindApp.
     */
    public App app;

    private ImageView iv;
    private TextView tvTitle;
    private CircleDownloadView btnDownload;

    public CommonAppGridViewHolder(View itemView) {
        super(itemView);
        iv = itemView.findViewById(R.id.iv);
        tvTitle = itemView.findViewById(R.id.tv_title);
        btnDownload = itemView.findViewById(R.id.btn_download);
    }

    public void bindApp(App app, DownloadStatusInfo status) {
        this.app = app;
        DisplayImageHelper.displayImage(app.getPicUrl(), iv, DisplayImageHelper.appList());
        tvTitle.setText(app.getName());
        btnDownload.setApp(app, status);
    }

    /**
     * Does nothing before the first bindApp, when no app is known yet.
     */
    public void changeDownloadStatus(DownloadStatusInfo info) {
        if (app != null)
            btnDownload.setApp(app, info);
    }
}
