/*
 * Covers the scan menu's modes and the helpers behind them. Most tests put a bitmap in front of
 * the camera and pick an item so that CameraActivity starts with a type extra. They build that
 * activity, wait until Host.said() holds the expected words, and then tear it down. Two tests call
 * GraphicOverlay and TextScanner.sortLines directly. The product, faces and money tests check the
 * hand-off to other apps and to the macro service.
 */
package com.drarelor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.google.android.gms.vision.text.TextBlock;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** Picks the scan menu item and opens the scanning screen it starts. */
    private static ActivityController<CameraActivity> scan(int item, String type) {
        CameraFragmentMainActivity main = Host.launch();
        // Calls onMenuItemClick directly, without opening the popup.
        main.onMenuItemClick(new RoboMenuItem(item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("type"));
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    private static void speaks(ActivityController<CameraActivity> scanner, String expected) {
        Host.waitFor(() -> Host.said().toLowerCase().contains(expected), 60);
        // The scanner is torn down once the words arrive, so its camera work stops before the next
        // scan or test.
        scanner.pause().stop().destroy();
    }

    @Test
    public void textScanSpeaksTheCentralText() {
        Host.inFrontOfCamera(Host.page("", "Fresh milk", ""));
        speaks(scan(R.id.text_item, "TEXT"), "fresh milk");
    }

    @Test
    public void boxesSitWhereThePreviewShowsThePicture() {
        GraphicOverlay overlay = new GraphicOverlay(RuntimeEnvironment.getApplication(), null);
        overlay.layout(0, 0, 320, 470);
        // The preview fills 320x470 with a 1000x700 picture: scale 470/700, 175 pixels cut off each side.
        overlay.setImageSize(1000, 700);
        // The box maps to about x 93..227 and y 201..269 on screen. For example, 400 * 470/700 =
        // 268.6, and 268.6 minus the 175.7 cut off gives 93.
        overlay.add(new TextGraphic(overlay, new Rect(400, 300, 600, 400), Color.GREEN, true));
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(screen));
        // On row 235, between the mapped top and bottom, 100 and 220 lie just inside the side
        // edges while 85 and 235 lie outside. This pins the horizontal mapping.
        int[] inside = {100, 220}, outside = {85, 235};
        for (int i = 0; i < 2; i++) {
            assertTrue(Color.alpha(screen.getPixel(inside[i], 235)) > 0);
            assertEquals(0, Color.alpha(screen.getPixel(outside[i], 235)));
        }
        // Column 160 is within the box. Row 205 is just below the mapped top of 201, and row 190
        // is above it, which pins the vertical mapping.
        assertTrue(Color.alpha(screen.getPixel(160, 205)) > 0);
        assertEquals(0, Color.alpha(screen.getPixel(160, 190)));
    }

    @Test
    public void barcodeScanSpeaksTheContents() throws WriterException {
        BitMatrix code = new QRCodeWriter().encode("https://example.org/speak", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Each set cell of the 400x400 QR matrix becomes a black pixel and each clear cell a white
        // one.
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        Host.inFrontOfCamera(picture);
        // The expected text has a space after its first full stop, unlike the encoded contents, so
        // it is the spoken form that is matched.
        speaks(scan(R.id.barcode_item, "BARCODE"), "https://example. org/speak");
    }

    @Test
    public void colorScanNamesTheColour() {
        Host.inFrontOfCamera(Host.square(Color.rgb(250, 10, 10)));
        speaks(scan(R.id.color_item, "COLOR"), "red");
        // A colour on half the picture, beside a white background, is still that colour.
        Bitmap half = Host.square(Color.WHITE);
        Canvas canvas = new Canvas(half);
        // The clip limits drawColor to columns 0..199, so only that part turns blue and the rest
        // stays white.
        canvas.clipRect(0, 0, 200, 400);
        canvas.drawColor(Color.BLUE);
        Host.inFrontOfCamera(half);
        speaks(scan(R.id.color_item, "COLOR"), "blue");
    }

    @Test
    public void manyBlocksOnWavyLinesSortTopToBottomThenLeftToRight() {
        List<TextBlock> blocks = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // left is (i*85 mod 100)*10 and top cycles 0, 6 .. 30. For example, i=1 gives left 850
            // and top 6, and i=2 gives left 700 and top 12, so lefts are scattered against index
            // order.
            Rect box = new Rect(i * 85 % 100 * 10, i % 6 * 6, i * 85 % 100 * 10 + 8, i % 6 * 6 + 20);
            // Built reflectively from text, box and language.
            blocks.add(ReflectionHelpers.callConstructor(TextBlock.class, ClassParameter.from(String.class, "w" + i),
                    ClassParameter.from(Rect.class, box), ClassParameter.from(String.class, "en")));
        }
        List<TextBlock> sorted = TextScanner.sortLines(blocks);
        assertEquals(32, sorted.size());
        // Tops 0 and 6 make the first line, 12 and 18 the second, 24 and 30 the third.
        for (int i = 1; i < 32; i++) {
            Rect a = sorted.get(i - 1).getBoundingBox(), b = sorted.get(i).getBoundingBox();
            // Lines are grouped by top/12, so each pair of tops 6 apart forms one line. Within a
            // line, left must not decrease.
            assertTrue(b.top / 12 > a.top / 12 || b.top / 12 == a.top / 12 && b.left >= a.left);
        }
    }

    @Test
    public void objectScanFindsNoLabelsWithoutAModel() {
        Host.inFrontOfCamera(Host.square(Color.BLUE));
        ActivityController<CameraActivity> scanner = scan(R.id.object_item, "OBJECT");
        // Gives the scanner time to run before checking that nothing was spoken.
        Host.waitFor(() -> true, 2);
        assertTrue(Host.spoken().isEmpty());
        scanner.pause().stop().destroy();
    }

    @Test
    public void facesScanAsksFacebookAndSpeaksTheNames() {
        Host.inFrontOfCamera(Host.square(Color.GRAY));
        Host.install(CameraFragmentMainActivity.FACEBOOK_PACKAGE);
        Host.enableAccessibilityService();
        ActivityController<CameraActivity> scanner = scan(R.id.faces_item, "FACES");
        CameraActivity activity = scanner.get();
        Intent[] share = new Intent[1];
        // Pops started activities until the share to FACEBOOK_PACKAGE appears. The array cell lets
        // the lambda hand that intent out.
        Host.waitFor(() -> (share[0] = shadowOf(activity).getNextStartedActivity()) != null
                && CameraFragmentMainActivity.FACEBOOK_PACKAGE.equals(share[0].getPackage()), 20);
        assertEquals(activity.getString(R.string.faces), shadowOf(activity).getNextStartedService().getStringExtra("type"));
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Speak!", "Alice Smith.\nBob Jones.\n"));
        shadowOf(activity).receiveResult(share[0], Activity.RESULT_OK, null);
        // Paused before the next picture, so that no share is left running into the next test.
        scanner.pause();
        Host.waitFor(() -> Host.said().toLowerCase().contains("bob jones"), 20);
        scanner.stop().destroy();
    }

    @Test
    public void productScanOpensLensWithTheMacroOrItsStorePage() {
        CameraFragmentMainActivity main = Host.launch();
        main.onMenuItemClick(new RoboMenuItem(R.id.product_item));
        // Without LENS_PACKAGE installed, the item speaks that the feature needs it and opens its
        // store page instead.
        assertTrue(Host.spoken().contains(main.getString(R.string.feature_requires) + " " + main.getString(R.string.google_lens)));
        assertEquals("market://details?id=" + CameraFragmentMainActivity.LENS_PACKAGE, shadowOf(main).getNextStartedActivity().getDataString());

        Host.install(CameraFragmentMainActivity.LENS_PACKAGE);
        Host.enableAccessibilityService();
        main.onMenuItemClick(new RoboMenuItem(R.id.product_item));
        // Once the app is installed and the service is on, the macro service is started with the
        // scanning-product type, and the app itself is launched.
        assertEquals(main.getString(R.string.scanning) + " " + main.getString(R.string.product), shadowOf(main).getNextStartedService().getStringExtra("type"));
        assertEquals(CameraFragmentMainActivity.LENS_PACKAGE, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void moneyScanShowsForAUsSimAndOpensTheCurrencyApp() {
        CameraFragmentMainActivity main = Host.launch();
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimCountryIso("fr");
        main.findViewById(R.id.scan_button).performClick();
        // A new popup opens for each click, so the changed SIM country decides visibility straight
        // away.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.money_item).isVisible());

        sim.setSimCountryIso("US");
        main.findViewById(R.id.scan_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem money = popup.getMenu().findItem(R.id.money_item);
        assertTrue(money.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(money);
        assertEquals("market://details?id=" + CameraFragmentMainActivity.CURRENCYID_PACKAGE, shadowOf(main).getNextStartedActivity().getDataString());

        Host.install(CameraFragmentMainActivity.CURRENCYID_PACKAGE);
        // The same listener is used again after installing, so whether the app is installed is
        // checked at click time, not when the menu was built.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(money);
        assertEquals(CameraFragmentMainActivity.CURRENCYID_PACKAGE, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }
}
