/*
 * Runs MyAccessibilityService's macros on hand-built accessibility trees. Each test builds a
 * window of nodes and reports a foreground app through a window-state event. It then starts the
 * service with a type extra naming the macro and lets ten seconds of fake main-looper time pass.
 * The macro's output is read where it lands: the clipboard, the lens.txt file, or Host.said().
 */
package com.drarelor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MacroTest {

    /**
     * Text nodes act as tappable entries, so they are clickable and carry a resource id. Nodes
     * with only a content description get neither.
     */
    private static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String className, String text, String description) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        node.setContentDescription(description);
        node.setClickable(text != null);
        node.setViewIdResourceName(text == null ? null : "com.facebook.katana:id/name");
        shadowOf(parent).addChild(node);
        return node;
    }

    private static MyAccessibilityService run(String type, String foreground, AccessibilityNodeInfo window) {
        Host.prepare();
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        service.onServiceConnected();
        // The order is root, then window event, then start command. This way the service knows
        // which package is in front before it is told which macro to run.
        shadowOf(service).setRootInActiveWindow(window);
        AccessibilityEvent opened = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        opened.setPackageName(foreground);
        opened.setClassName(foreground + ".Main");
        service.onAccessibilityEvent(opened);
        service.onStartCommand(new Intent().putExtra("type", type), 0, 1);
        // Advancing ten seconds of fake time runs anything the macro posted within that span
        // before the assertions look.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return service;
    }

    @Test
    public void facesMacroCopiesTheNames() {
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        node(window, "android.widget.TextView", "Alice Smith", null);
        node(window, "android.widget.TextView", "Bob Jones", null);
        node(window, "android.widget.TextView", "Done", null);
        MyAccessibilityService service = run("faces", "com.facebook.katana", window);
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each name ends with a full stop and a newline. The third entry, though clickable like
        // the names, is left out of the copied text.
        assertEquals("Alice Smith.\nBob Jones.\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void extractMacroLeavesTheTextInLensTxt() throws IOException {
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        node(window, "android.view.View", null, "Opening hours");
        node(window, "android.view.View", null, "nine to five");
        MyAccessibilityService service = run("Extracting text", "com.google.ar.lens", window);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(service.openFileInput("lens.txt")))) {
            // The two descriptions are joined in tree order, each followed by one space, into a
            // single line.
            assertEquals("Opening hours nine to five ", in.readLine());
        }
    }

    @Test
    public void scanMacroSpeaksWhatLensFinds() {
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        // Replaces the helper's id with the foreground package's own shopping-filter id.
        node(window, "android.widget.Button", "Shopping", null).setViewIdResourceName("com.google.ar.lens:id/filter_item_view_shopping");
        node(window, "android.view.View", null, "Coffee mug");
        node(window, "android.view.View", null, "Image #1 for Coffee mug");
        run("Scanning product", "com.google.ar.lens", window);
        // Matched case-insensitively. The image caption also contains the name, so this only
        // proves the name reached speech.
        assertTrue(Host.said(), Host.said().toLowerCase().contains("coffee mug"));
    }
}
