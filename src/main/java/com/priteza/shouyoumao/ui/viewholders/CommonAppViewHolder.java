package com.priteza.shouyoumao.ui.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.provider.DisplayImageHelper;
import com.priteza.shouyoumao.ui.activities.app.ActAppDetail_;
import com.priteza.shouyoumao.ui.widgets.CircleDownloadView;
import com.priteza.shouyoumao.utils.StringUtils;

import java.text.SimpleDateFormat;

/**
 * An app row: icon, name, short description (or server name and open time), downloads, size, the
 * download button and a divider under it. A tap on the row opens the app's detail.
 */
public class CommonAppViewHolder extends RecyclerView.ViewHolder {
    public App app;

    protected ImageView iv;
    protected TextView tvTitle, tvDesc, tvDownloads, tvFilesize;
    protected CircleDownloadView btnDownload;
    protected View divider;

    private boolean showOpenTime = false;

    public static CommonAppViewHolder create(Context context) {
        return new CommonAppViewHolder(inflateRow(context, R.layout.holder_feature_app));
    }

    /**
     * Inflates a row without a parent, so it is given the full-width params a list row needs.
     */
    protected static View inflateRow(Context context, int layoutResId) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    public CommonAppViewHolder(View itemView) {
        super(itemView);
        iv = itemView.findViewById(R.id.iv);
        tvTitle = itemView.findViewById(R.id.tv_title);
        tvDesc = itemView.findViewById(R.id.tv_desc);
        tvDownloads = itemView.findViewById(R.id.tv_downloads);
        tvFilesize = itemView.findViewById(R.id.tv_filesize);
        btnDownload = itemView.findViewById(R.id.btn_download);
        divider = itemView.findViewById(R.id.divider);
        itemView.setOnClickListener(v -> gotoDetail());
    }

    public void bindApp(App app, DownloadStatusInfo status, boolean drawDivider) {
        this.app = app;
        DisplayImageHelper.displayImage(app.getPicUrl(), iv, DisplayImageHelper.appList());
        tvTitle.setText(app.getName());
        tvDesc.setText(showOpenTime ? openTimeText(app) : app.getShortDesc());
        tvDownloads.setText(StringUtils.formatDownloads(app.getDownloads()) + "次下载");
        tvFilesize.setText(app.getFileSizeStr());
        btnDownload.setApp(app, status);
        divider.setVisibility(drawDivider ? View.VISIBLE : View.GONE);
    }

    public void changeDownloadStatus(DownloadStatusInfo info) {
        if (app != null)
            btnDownload.setApp(app, info);
    }

    /**
     * From now on the row shows the app's server name and open time in place of its description,
     * e.g. "双线1服 12-16 18:00".
     */
    public void displayOpenTime() {
        showOpenTime = true;
    }

    private static String openTimeText(App app) {
        if (app.getOpenTime() == null)
            return app.getServerName();
        return app.getServerName() + " " + new SimpleDateFormat("MM-dd HH:mm").format(app.getOpenTime());
    }

    public void gotoDetail() {
        if (app != null)
            ActAppDetail_.intent(itemView.getContext()).app(app).start();
    }
}
