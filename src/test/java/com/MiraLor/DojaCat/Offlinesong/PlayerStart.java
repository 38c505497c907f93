package com.MiraLor.DojaCat.Offlinesong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: mvn -B test -Dtest=PlayerStart -Dplayer=A|B -Dsurefire.failIfNoSpecifiedTests=false
 * launches that player as Android would, hands each service intent the app starts to its
 * service, binds AudioCacheService for real, prints the screen's texts and saves
 * target/player-A|B.png. Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("player", "A");
        Class<? extends PlayerActivity> type = "B".equals(name)
                ? Audioplayer_1587660068_e654718aa1.class : Audioplayer_1587658715_647239e7dc.class;
        PlayerActivity player = launch(type);
        new StartedServices().runUntil(() -> player.list.getChildCount() > 0);
        View screen = player.getWindow().getDecorView();
        System.out.print(texts(screen));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/player-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Launches a player from its launcher intent, with AudioCacheService bound for real; hand the
     * services it starts on with StartedServices.
     */
    static <T extends PlayerActivity> T launch(Class<T> player) {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, player.getName());
        T activity = Robolectric.buildActivity(player, intent).setup().get();
        // Robolectric records the bind as a start too: drop it, the service is bound already.
        shadowOf(app).getNextStartedService();
        return activity;
    }

    /** The texts of view and the views in it, one a line. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
