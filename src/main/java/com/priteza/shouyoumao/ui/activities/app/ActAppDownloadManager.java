/*
 * Lists every file the downloader knows with a status line. Each status change rebuilds the whole
 * list from the downloader while the screen is open. init sets up the RecyclerView and adapter,
 * registers the listener and does the first refresh, and onDestroy unregisters the listener. The
 * adapter reads the shared files list directly, so the list should change only inside refresh,
 * which notifies the adapter.
 */
package com.priteza.shouyoumao.ui.activities.app;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;
import com.priteza.shouyoumao.download.filedownload.SimpleFileDownloadStatusListener;
import com.priteza.shouyoumao.ui.widgets.CircleDownloadView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.base.Status;

/**
 * The downloader's files with their states, kept current while the screen is open.
 */
@EActivity(R.layout.act_app_download_manager)
public class ActAppDownloadManager extends BaseActivity {

    @ViewById(R.id.lv)
    RecyclerView lv;

    @ViewById(R.id.tv_empty)
    TextView tv_empty;

    /**
     * Copied from the downloader on each refresh; the adapter's only data source.
     */
    private List<DownloadFileInfo> files = new ArrayList<>();

    private Adapter adapter;

    @AfterViews
    void init() {
        lv.setLayoutManager(new LinearLayoutManager(context));
        adapter = new Adapter();
        lv.setAdapter(adapter);

        // Registered before the first refresh, so a change between the two still ends in a
        // refresh.
        FileDownloader.registerDownloadStatusListener(simpleFileDownloadStatusListener);
        refresh();
    }

    @Click(R.id.back)
    void back() {
        finish();
    }

    private void refresh() {
        files.clear();
        files.addAll(FileDownloader.getDownloadFiles());
        // The empty text shows only when the downloader has no files at all.
        tv_empty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        // Every row is rebound, since refresh does not know which file changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps a file's status to its row text. WAITING, DOWNLOADING, PAUSED and COMPLETED each have
     * their own text, and any other status, such as ERROR, shows the failure text.
     */
    static String statusText(DownloadFileInfo info) {
        switch (info.getStatus()) {
            case Status.WAITING:
                return "等待中";
            case Status.DOWNLOADING:
                // Only downloading rows show progress, as the percent that CircleDownloadView
                // computes for the file.
                return "下载中 " + CircleDownloadView.percent(info) + "%";
            case Status.PAUSED:
                return "已暂停";
            case Status.COMPLETED:
                return "已完成";
            default:
                return "下载失败";
        }
    }

    @Override
    public void onDestroy() {
        FileDownloader.unregisterDownloadStatusListener(simpleFileDownloadStatusListener);

        super.onDestroy();
    }

    private SimpleFileDownloadStatusListener simpleFileDownloadStatusListener = new SimpleFileDownloadStatusListener() {
        @Override
        public void onStatusChange(DownloadStatusInfo info) {
            // refresh needs the adapter, which init creates before registering this listener.
            if (adapter != null)
                refresh();
        }
    };

    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, status;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            status = itemView.findViewById(R.id.tv_status);
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows use holder_download_item, whose tv_title and tv_status the ViewHolder looks up
            // once.
            return new ViewHolder(getLayoutInflater().inflate(R.layout.holder_download_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            DownloadFileInfo info = files.get(position);
            holder.title.setText(info.getFileName());
            holder.status.setText(statusText(info));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }
}
