package com.priteza.shouyoumao.ui.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.bean.App;
import com.priteza.shouyoumao.download.filedownload.DownloadStatusInfo;

/**
 * An app row of a ranking: the common row with the app's rank in front of it.
 */
public class RankAppViewHolder extends CommonAppViewHolder {
    private TextView tvRank;

    public static RankAppViewHolder create(Context context) {
        return new RankAppViewHolder(inflateRow(context, R.layout.holder_rank_app));
    }

    public RankAppViewHolder(View itemView) {
        super(itemView);
        tvRank = itemView.findViewById(R.id.tv_rank);
    }

    /**
     * position is zero-based: the first row shows "1".
     */
    public void bindApp(App app, DownloadStatusInfo status, boolean drawDivider, int position) {
        bindApp(app, status, drawDivider);
        tvRank.setText(String.valueOf(position + 1));
    }
}
