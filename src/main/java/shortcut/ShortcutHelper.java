package shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * All state is static and shared. setIntent must run before any getter, and again after reset(),
 * or the null intent throws a NullPointerException.
 */
public class ShortcutHelper {

    private static boolean first = true;
    private static Intent intent;
    private static boolean shortcutHandled;
    private static Converter<Intent, Boolean> customCheck;

    public static void finishActivity(Activity activity) {
        // finishAndRemoveTask exists only from API 21. Earlier versions just finish, and the task
        // stays in recents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
    }

    public static boolean getBooleanExtra(String name, boolean defaultValue) {
        return intent.getBooleanExtra(name, defaultValue);
    }

    public static int getIntExtra(String name, int defaultValue) {
        return intent.getIntExtra(name, defaultValue);
    }

    private static boolean isShortcutIntent() {
        // The custom check can only add matches. It cannot reject an intent that the action test
        // accepts.
        if (customCheck != null && customCheck.apply(intent)) {
            return true;
        }
        // a shortcut intent relaunched from the recent apps list does not count
        return "shortcut".equals(intent.getAction()) && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    public static void reset() {
        first = true;
        intent = null;
    }

    public static void setIntent(Intent nextIntent) {
        // A shortcut intent clears first for the intents after it, so they count as repeated until
        // reset() sets first again.
        if (intent != null && isShortcutIntent()) first = false;
        intent = nextIntent;
        shortcutHandled = false;
    }

    public static void setCustomCheck(Converter<Intent, Boolean> customCheck) {
        ShortcutHelper.customCheck = customCheck;
    }

    public static boolean isCreateShortcut() {
        return Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction()) && !shortcutHandled;
    }

    public static boolean isRepeatedShortcut() {
        return isShortcutIntent() && !first;
    }

    public static boolean isFirstShortcut() {
        return isShortcutIntent() && first;
    }
}
