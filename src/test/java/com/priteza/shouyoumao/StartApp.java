package com.priteza.shouyoumao;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The README's start: runs the API server stand-in, launches the launcher (or the activity named
 * by -Dactivity, with -Dextras=name=value,...) and prints the texts on screen once its first page
 * has loaded. The default test run leaves it out; -Dtest=StartApp picks it.
 */
public class StartApp extends TestSupport {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "com.priteza.shouyoumao.ui.activities.main.ActMain_");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        String extras = System.getProperty("extras", "");
        for (String extra : extras.isEmpty() ? new String[0] : extras.split(",")) {
            String[] kv = extra.split("=", 2);
            if (kv[1].matches("-?\\d+"))
                intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv[1].equals("true") || kv[1].equals("false"))
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else
                intent.putExtra(kv[0], kv[1]);
        }
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
        // Loaded when nothing shows the loading text and the screen has stopped changing.
        String[] last = {""};
        waitUntil(() -> {
            List<String> texts = shownTexts(activity.getWindow().getDecorView());
            boolean settled = !texts.contains("加载中...") && texts.toString().equals(last[0]);
            last[0] = texts.toString();
            return settled;
        });
        System.out.println("==== " + activity.getClass().getSimpleName());
        for (String text : shownTexts(activity.getWindow().getDecorView()))
            System.out.println(text);
    }
}
