/*
 * Checks feedback posting: the text below is 15 characters long, so its 14-character tail is
 * refused with the length toast, while the full text is posted, must be the only entry in the
 * server's feedback list, and the screen must finish within 1200 ms of looper time.
 */
package com.priteza.shouyoumao.ui.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.priteza.shouyoumao.R;
import com.priteza.shouyoumao.TestSupport;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ActFeedbackTest extends TestSupport {
    @Test
    public void textOf14CharsIsRefusedAnd15IsStored() {
        ActFeedback activity = Robolectric.buildActivity(ActFeedback_.class).setup().get();
        EditText edit = activity.findViewById(R.id.edit_content);
        String valid = "希望增加更多单机游戏和下载提醒";
        edit.setText(valid.substring(1));
        activity.findViewById(R.id.btn_nav_post).performClick();
        assertEquals("留言内容字符请保持在15~300个字符以内！", ShadowToast.getTextOfLatestToast());

        edit.setText(valid);
        activity.findViewById(R.id.btn_nav_post).performClick();
        waitUntil(() -> "提交成功，感谢您的意见！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList(valid), server().getFeedback());
        // idleFor advances the main looper clock by 1200 ms and runs the tasks that fall due, so a
        // delayed finish scheduled within that time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(activity.isFinishing());
    }
}
