/*
 * Renders a view tree into an ARGB bitmap and writes it as a PNG under a screens folder, inside
 * the directory named by the anchoralarm.target system property or inside target when that
 * property is unset. A file with the same name is overwritten, and the file is returned.
 */
package com.jalvono.anchoralarm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: saves what a window shows as a PNG under target/screens/.
 */
public final class Screens {
    private Screens() {
    }

    public static File save(Activity activity, String name) {
        return save(activity.getWindow().getDecorView(), name);
    }

    public static File save(View root, String name) {
        // A zero width means no layout pass has run yet.
        if (root.getWidth() == 0) {
            // a window the host has not laid out yet: lay it out at the screen's width
            int width = root.getResources().getDisplayMetrics().widthPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        // createBitmap rejects a zero width or height, so a view that is still empty yields a 1 x
        // 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("anchoralarm.target", "target"), "screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Rethrown unchecked, so test code calling save needs no throws clause.
            throw new IllegalStateException(e);
        }
        return file;
    }
}
