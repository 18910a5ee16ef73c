/*
 * Runs the nested Screen test from a main method through JUnitCore, so the app is rendered in one
 * Robolectric session and the exit code tells whether it succeeded. show() waits for the track
 * list to fill, lays the window out at a fixed 480 by 800, prints the visible text of the list and
 * the controls, then draws that same layout into a bitmap.
 */
package com.dorsalia.app.zrikaphone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the content server, launches the manifest's launcher
 * activity under Robolectric, prints what the screen shows and writes target/screen.png.
 */
public final class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            AppHost host = new AppHost().withServer();
            try {
                Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
                AppCompatActivity activity = host.launch(launch).get();
                View recycler = activity.findViewById(R.id.recycler);
                // More than one child means at least two rows are bound; they appear only after
                // queued work runs, so the host is pumped until they do.
                host.pumpUntil(() -> ((ViewGroup) recycler).getChildCount() > 1);
                View root = activity.getWindow().getDecorView();
                // Measured and laid out at exactly the bitmap's size, so the printed views and the
                // drawn picture share one layout.
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 800);
                System.out.println("Title: " + activity.getSupportActionBar().getTitle());
                System.out.println("Tracks:");
                print(recycler, "  ");
                System.out.println("Controls:");
                print(activity.findViewById(R.id.music_controls), "  ");
                Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The target folder must already exist under the working directory, or opening the
                // stream throws; PNG is lossless, so the quality 100 is ignored.
                try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen written to target/screen.png");
            } finally {
                // In finally so the host is shut down even when a step above throws.
                host.shutdown();
            }
        }

        /**
         * Prints visible views depth-first with one flat indent: a hidden view skips its whole
         * subtree, a TextView (buttons included) gives its text in brackets, an ImageButton its
         * content description in parentheses, and other leaves nothing.
         */
        private static void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                System.out.println(indent + "[" + ((TextView) view).getText() + "]");
            } else if (view instanceof ImageButton) {
                System.out.println(indent + "(" + view.getContentDescription() + ")");
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }
    }
}
