package com.belneza.falldown;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part: a surface that the game thread draws into a bitmap. Its lockCanvas ends the game
 * loop, from inside, after {@link #framesLeft} frames or once the game is lost.
 */
@Implements(SurfaceView.class)
public class GameSurface extends ShadowSurfaceView {
    static int framesLeft;
    static Bitmap frame;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            falldownView view = (falldownView) realView;
            if (--framesLeft <= 0 || view.mMode == falldownView.STATE_LOSE) view.getThread().setRunning(false);
            if (frame == null) frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(frame);
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
