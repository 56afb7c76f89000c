/*
 * Resolves icon images from the app's assets: a raw resource lists icons as ';'-separated lines,
 * and an instance reads that list once, at construction, into icons. An id lookup maps an icon id
 * to an asset file name under icons/. The static loaders decode that file and fall back to
 * icons/flat_document.png, so callers get a bitmap whenever the fallback asset decodes.
 */
package de.hp.terminalshortcut;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.hp.terminalshortcutdemo.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IconLoader {

    private final Context context;
    /**
     * Each entry holds the first three ';' fields of one icon_list line: field 0 is parsed as the
     * numeric id and field 2 is the asset file name. Stays null when the constructor gets a null
     * context.
     */
    public List<String[]> icons;

    public IconLoader(Activity activity) {
        this(activity, activity);
    }

    public IconLoader(Activity activity, Context context) {
        this.context = context;

        if (context != null)
            icons = readIconList(context);
    }

    public static Bitmap loadBitmap(Context context, String name) {
        // "--" is the no-match marker from getBitmapById and goes straight to the fallback; a
        // failed open, or a stream BitmapFactory cannot decode, also falls through to it.
        if (!name.equals("--")) {
            try {
                AssetManager manager = context.getResources().getAssets();
                InputStream istr = new BufferedInputStream(manager.open("icons/" + name));
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                istr.close();
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            AssetManager manager = context.getResources().getAssets();
            InputStream istr = new BufferedInputStream(manager.open("icons/flat_document.png"));
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
            if (bitmap != null) {
                return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when the fallback asset itself cannot be read or decoded.
        return null;
    }

    public static Drawable loadDrawable(Context context, String name) {
        return new BitmapDrawable(context.getResources(), loadBitmap(context, name));
    }

    private List<String[]> readIconList(Context context) {
        List<String[]> result = new ArrayList<>();

        try {
            InputStream is = context.getResources().openRawResource(R.raw.icon_list);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                String[] split = line.split(";");
                // A line with fewer than three fields throws here; the catch below ends the
                // reading and keeps the entries already added.
                result.add(new String[]{split[0], split[1], split[2]});
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Bitmap getBitmapById(Context context, int id) {
        String name = "--";
        for (String[] line : icons) {
            // The first matching id wins. For example, id 7 with no line starting "7;" leaves name
            // as "--" and yields the fallback bitmap.
            if (Integer.parseInt(line[0]) == id) {
                name = line[2];
                break;
            }
        }
        return IconLoader.loadBitmap(context, name);
    }

    public Drawable getDrawableById(int id) {
        return new BitmapDrawable(context.getResources(), getBitmapById(context, id));
    }
}
