/*
 * Screen that collects a feedback message and sends it, together with the current user's id,
 * through the api feedback call. On start it fills in the contact-group texts and makes the group
 * number copy to the clipboard when tapped. A progress HUD covers the request. On success the
 * screen closes after a short pause; on failure a network error toast is shown.
 */
package com.priteza.shouyoumao.ui.activities.setting;

import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.priteza.shouyoumao.BaseActivity;
import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.provider.DataProvider;
import com.priteza.shouyoumao.ui.MyButton;
import com.priteza.shouyoumao.utils.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import rx.android.schedulers.AndroidSchedulers;

@EActivity(R.layout.act_feedback)
public class ActFeedback extends BaseActivity {

    @ViewById(R.id.edit_content)
    EditText editContent;

    @ViewById(R.id.tv_qq_group)
    TextView tvQqGroup;

    @ViewById(R.id.tv_qq_group_title)
    TextView tvQqGroupTitle;

    @ViewById(R.id.btn_nav_post)
    MyButton btnNavPost;

    /**
     * Created with the activity, so delayed tasks run on the main thread. Used only to postpone
     * finish after a successful submit.
     */
    private Handler handler = new Handler();

    @AfterViews
    void init() {
        tvQqGroupTitle.setText(String.format("建议直接加%s交流群，我们将第一时间处理", getResources().getString(R.string.app_name)));

        String qqGroup = "123456789";
        tvQqGroup.setText(String.format("QQ群号：%s（点击复制群号）", qqGroup));
        tvQqGroup.setOnClickListener(v -> {
            StringUtils.copyToClipboard(context, qqGroup);
            toast("QQ群号已复制！");
        });
    }

    @Click(R.id.btn_nav_post)
    void post() {
        final String content = editContent.getText().toString();
        // Both bounds are inclusive: lengths 15 and 300 pass, while 14 or 301 are rejected before
        // any request is made. Length counts UTF-16 chars, not visible characters.
        if (content.length() > 300 || content.length() < 15) {
            toast("留言内容字符请保持在15~300个字符以内！");
            return;
        }

        // Made non-cancellable so the user cannot dismiss it while the request is in flight. Both
        // callbacks below dismiss it.
        final KProgressHUD hud = KProgressHUD.create(context).setLabel("提交中，请稍等...").setCancellable(false);
        hud.show();
        // Results are observed on the main thread because the callbacks touch the HUD and show
        // toasts.
        api.feedback(content, DataProvider.getInstance().getUserId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    hud.dismiss();
                    toast("提交成功，感谢您的意见！");
                    // The 1200 ms delay keeps the success toast visible before the activity
                    // closes.
                    handler.postDelayed(() -> {
                        finish();
                    }, 1200);

                }, throwable -> {
                    hud.dismiss();
                    toastNetworkError();
                });
    }

    @Click(R.id.btn_nav_close)
    void back() {
        finish();
    }
}
