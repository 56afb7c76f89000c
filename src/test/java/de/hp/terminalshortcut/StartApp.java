/*
 * Renders ShowShortcuts as the launcher would and reports what it shows. The row count and each
 * row's name and command go to standard output, then the whole window is drawn into a bitmap and
 * saved as a PNG. NATIVE graphics mode makes Robolectric draw real pixels, so the picture shows
 * the actual layout.
 */
package de.hp.terminalshortcut;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.hp.terminalshortcutdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens ShowShortcuts as the launcher does, prints the rows it shows and writes a
 * picture of the screen to target/screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShowShortcuts activity = AppTestSupport.launch();
        RecyclerView list = AppTestSupport.list(activity);
        System.out.println("ShowShortcuts shows " + list.getChildCount() + " rows");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(AppTestSupport.text(row, R.id.commandname) + " | "
                    + AppTestSupport.text(row, R.id.command));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist, and
        // try-with-resources closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
