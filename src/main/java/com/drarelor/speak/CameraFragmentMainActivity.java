/*
 * Runs the camera screen: it hosts a camera fragment, turns a shutter press or a shared image into
 * a bitmap, and sends it either to OcrActivity or to the LENS_PACKAGE app. The lens route is a
 * round trip that ends when onActivityResult calls updateClipboardChange. The scan popup, voice
 * commands and two hardware keys all end in the same autoDetect and onRecordButtonClicked entry
 * points. The flags captured, share_image, listen_to_clipboard and from_share carry state between
 * the capture callback, onActivityResult and the lifecycle methods, and onResume and onPause reset
 * most of them. Bluetooth and voice features are wired only when Config.getSpeakCam is set.
 */
package com.drarelor.speak;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.florent37.camerafragment.CameraFragment;
import com.github.florent37.camerafragment.CameraFragmentApi;
import com.github.florent37.camerafragment.configuration.Configuration;
import com.github.florent37.camerafragment.listeners.CameraFragmentControlsAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentResultAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentStateAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.gotev.speech.GoogleVoiceTypingDisabledException;
import net.gotev.speech.Speech;
import net.gotev.speech.SpeechDelegate;
import net.gotev.speech.SpeechRecognitionNotAvailable;

/**
 * Implements the scan popup's item listener and the two Bluetooth callbacks, so this one instance
 * is passed as the listener to PopupMenu, BluetoothBroadcastReceiver.register and
 * BluetoothA2DPRequester.request.
 */
@SuppressLint("MissingPermission")
public class CameraFragmentMainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, BluetoothBroadcastReceiver.Callback, BluetoothA2DPRequester.Callback {

    /**
     * Request code passed when lens text is forwarded as ACTION_SEND; when that activity returns,
     * onActivityResult finishes this screen if the session began from a share.
     */
    public static final int REQUEST_OCR_CODE = 102;
    /**
     * onActivityResult here branches only on REQUEST_OCR_CODE and the two lens codes, so results
     * for this code and REQUEST_BARCODE_CODE fall straight through to super.
     */
    public static final int REQUEST_FACE_CODE = 103;
    public static final int REQUEST_BARCODE_CODE = 104;
    /**
     * The two lens codes tell onActivityResult which kind of round trip returned: 101 means
     * identify and 100 means text reading. That choice decides what updateClipboardChange speaks
     * on failure and whether it speaks the result directly.
     */
    private static final int REQUEST_LENS_TEXT_CODE = 100;
    private static final int REQUEST_LENS_IDENTIFY_CODE = 101;
    /**
     * Request code for the camera and storage permission prompt in onAddCameraClicked;
     * onRequestPermissionsResult does not check it and reacts to any answer.
     */
    private static final int REQUEST_CAMERA_PERMISSIONS = 931;
    /**
     * addCamera registers the fragment under this tag and getCameraFragment finds it again by the
     * same tag, so both must use this constant.
     */
    public static final String FRAGMENT_TAG = "camera";
    public final static String CAM_TAG = "CAM";
    /**
     * Marker that startLens writes to the clipboard before sharing. updateClipboardChange returns
     * early, still listening, while the text it reads equals this marker.
     */
    public final static String CLIPBOARD_TAG = "\r";
    public final static String GMAIL_PACKAGE = "com.google.android.gm";
    public final static String FACEBOOK_PACKAGE = "com.facebook.katana";
    public final static String CURRENCYID_PACKAGE = "org.ideal.currencyid";
    /**
     * Package that startLens shares the captured image to, and the one requireApp checks before
     * the lens and product features run.
     */
    public static final String LENS_PACKAGE = "com.google.ar.lens";
    /**
     * System property naming the host that isConnected pings; google.com when unset.
     */
    public static final String PING_HOST_PROPERTY = "speak.ping.host";

    /**
     * Explicit target package for the ACTION_SEND intents that hand text back into this app, such
     * as the tutorial text and lens results.
     */
    public static final String SPEAK_PACKAGE = "com.drarelor.speak";
    /**
     * isMyPhone compares the device's ANDROID_ID with this value to decide whether the voice,
     * speak-cam and Bluetooth menu items are shown.
     */
    public static String MY_ANDROID_ID = "YOUR_ANDROID_ID";
    public static final boolean AUTO_CONNECT_BLUETOOTH = false;
    /**
     * Bonded-device name that remoteControlConnected searches for.
     */
    public static final String REMOTE_CONTROL_NAME="BT 3.0 Shutter";
    /**
     * Milliseconds. In speakCamState, a key press that comes this long or longer after the
     * previous step repeats the current mode instead of moving to the next one.
     */
    final static int CAM_MENU_REPEAT = 5000;
    /**
     * Title given to images that startLens inserts into the media store; deleteMedia later queries
     * by this title to remove a leftover copy.
     */
    public final static String TEMP_FILE_TITLE = "SpeakShareImage";
    /**
     * Zoom runs from 0 to 40 in steps of 10, so the toast in onScale shows 1 + zoom / 10, from
     * x1.0 up to x5.0.
     */
    private static final int MIN_ZOOM = 0;
    private static final int ZOOM_STEP = 10;
    private static final int MAX_ZOOM = ZOOM_STEP * 4;

    // flash modes: 0 on, 1 off, 2 auto, 3 torch.
    private int flashMode;
    /**
     * Kept so that onPause can dismiss a scan menu that is still open.
     */
    private PopupMenu popup;
    @Bind(R.id.screen_right) ImageView mScreen_right;
    @Bind(R.id.screen_left) ImageView mScreen_left;
    @Bind(R.id.screen_bottom) ImageView mScreen_bottom;
    ActionBar actionBar;
    @Bind(R.id.main_control_panel) View mainControls;
    /**
     * camStates lists the spoken modes the hardware keys cycle through, and camState is an index
     * into it that speakCamState wraps around. key0_long_pressed compares the selected string to
     * choose an action.
     */
    private List<String> camStates;
    private int camState;
    /**
     * Set while a photo is being taken. Repeated shutter presses are ignored and the orientation
     * hints stay frozen until onPhotoTaken, onResume or onPause clears it.
     */
    private boolean captured;
    private Speaker mSpeaker;
    Intent myIntent;
    Intent autoIntent;
    /**
     * -1 means unlocked, and getOrientation then follows the camera. A value of 0 or more is the
     * orientation captured by lockUnlockOrientation, and getOrientation returns it instead.
     */
    private int lockOrientation;
    /**
     * Media-store URIs of images inserted for sharing; deleteMedia deletes them and empties this
     * list.
     */
    private List<Uri> sharedUris;
    /**
     * Source of the image currently being processed. callOcr stores these and
     * updateClipboardChange forwards them as extras.
     */
    private Uri mUri;
    private String mFilename;
    /**
     * When true, callOcr sends the image to the lens app instead of OcrActivity. The lens button
     * sets it, callOcr also sets it when the OCR engine is not Speak, and onResume clears it.
     */
    private boolean share_image;
    /**
     * True from a successful startLens until the lens result is handled. While it is set,
     * onActivityResult reads the lens text, and the deferred shareToOcr posted in onCreate is
     * skipped.
     */
    private boolean listen_to_clipboard;
    /**
     * Time of the last onResume in elapsed-realtime milliseconds; it is passed to
     * SpeakCam.getCommand with every key event.
     */
    private long resume_timer = 0;
    /**
     * Static so that the static deleteMedia can read it. shareToOcr sets it when an image was
     * shared in. It stops deleteMedia from deleting anything and makes the result handlers finish
     * the activity.
     */
    private static boolean from_share;
    // pinch to zoom vars.
    private ScaleGestureDetector mScaleDetector;
    /**
     * prevPinchScale is the detector's scale factor at the last callback, so each onScale applies
     * only the change since then; currentZoom is the last zoom sent to the fragment.
     */
    private float prevPinchScale;
    private int currentZoom;

    /**
     * State for double-tap detection in speakCamState: cam_menu_timer is when the last key step
     * happened, and cam_going_to_speak lets a quick second press cancel the delayed announcement.
     */
    boolean cam_going_to_speak = false;
    long cam_menu_timer = 0;
    /**
     * bluetoothDeviceName is the device picked in connectBluetooth, and both the A2DP callback and
     * the ACL receiver act on it. speakCam is whether onCreate set up the speak-cam parts, so
     * onDestroy releases just those whatever the setting is by then.
     */
    private BluetoothAdapter mAdapter;
    private String bluetoothDeviceName;
    private boolean speakCam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so it comes ahead of any view inflation.
        Config.adjustFontScale(this, getResources().getConfiguration());
        setContentView(R.layout.camerafragment_activity_main);
        // Must follow setContentView: it fills the @Bind fields and attaches the lens and document
        // click handlers through the generated ViewBinder.
        ButterKnife.bind(this);

        // Start unlocked, with only the bottom (portrait) hint image visible; showOrientation
        // later switches which hint is shown.
        lockOrientation = -1;
        mScreen_bottom.setVisibility(View.VISIBLE);
        mScreen_right.setVisibility(View.GONE);
        mScreen_left.setVisibility(View.GONE);
        mScreen_bottom.setImageBitmap(getBitmapFromAsset(getBaseContext() ,"screenOrientation_0.png"));
        mScreen_right.setImageBitmap(getBitmapFromAsset(getBaseContext(),"screenOrientation_90.png"));
        mScreen_left.setImageBitmap(getBitmapFromAsset(getBaseContext(),"screenOrientation_270.png"));

        Button scan_button = findViewById(R.id.scan_button);
        // A new popup is built on every tap. The money item is shown only when moneyDetect finds a
        // US SIM or network country.
        scan_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup = new PopupMenu(CameraFragmentMainActivity.this, v);
                popup.setOnMenuItemClickListener(CameraFragmentMainActivity.this);
                popup.inflate(R.menu.popup_menu);
                Menu menuOpts = popup.getMenu();
                MenuItem money_item = menuOpts.findItem(R.id.money_item);
                money_item.setVisible(moneyDetect());
                popup.show();
            }
        });

        showButtons();

        actionBar = setActionBar();

        // Adds the camera fragment now if the permissions are already granted. Otherwise it
        // requests them, and onRequestPermissionsResult adds the fragment later.
        onAddCameraClicked();

        // The order and wording must match the string comparisons in key0_long_pressed and the
        // command list in performVoiceCmd. Index 0, the document capture, is the starting mode.
        camState = 0;
        camStates = new ArrayList<>();
        camStates.add(str(R.string.document));
        camStates.add(str(R.string.scan_button) + " " + str(R.string.text));
        camStates.add(str(R.string.scan_button) + " " + str(R.string.barcode));
        camStates.add(str(R.string.scan_button) + " " + str(R.string.object));
        camStates.add(str(R.string.scan_button) + " " + str(R.string.color));
        camStates.add(str(R.string.identify));

        captured = false;
        share_image = false;
        from_share = false;
        listen_to_clipboard = false;
        sharedUris = new ArrayList<>();

        mSpeaker = new Speaker(getApplicationContext());
        myIntent = new Intent(this, OcrActivity.class);
        // Reused for every scan; autoDetect overwrites its "type" extra before each start.
        autoIntent = new Intent(this, CameraActivity.class);

        flashMode = Config.getFlashMode(this);
        currentZoom = MIN_ZOOM;
        prevPinchScale = 0;
        // Zoom follows the growth of the scale factor times MAX_ZOOM. For example, with
        // currentZoom 10 and a factor moving from 1.0 to 1.25, the new zoom is 10 + (int)(0.25 *
        // 40) = 20, clamped to 0..40, and the toast shows x3.0.
        mScaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                float currentPinchScale = detector.getScaleFactor();

                float deltaScale = (currentPinchScale - prevPinchScale);
                int customZoom = currentZoom + (int) (deltaScale * MAX_ZOOM);
                int newZoom = Math.max(Math.min(customZoom, MAX_ZOOM), MIN_ZOOM);

                setZoom(newZoom);

                currentZoom = newZoom;
                prevPinchScale = currentPinchScale;

                float z = 1f + currentZoom / (float)ZOOM_STEP;
                toast("x" + String.valueOf(z), Toast.LENGTH_SHORT);

                // Returning false marks the event as not handled, so the detector keeps measuring
                // the scale factor from the gesture's start. The difference against prevPinchScale
                // depends on that cumulative value.
                return false;
            }
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Baseline for the first difference in onScale, so a new pinch does not jump by
                // its absolute scale factor.
                prevPinchScale = detector.getScaleFactor();
                return true;
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });

        // Posted, so shareToOcr runs after onCreate has returned and the views are attached. It is
        // skipped if a lens round trip is already listening.
        mScreen_bottom.post(new Runnable() {
            @Override
            public void run() {
                if(!listen_to_clipboard)
                    shareToOcr();
            }
        });

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // speak cam specific.
        speakCam = Config.getSpeakCam(this);
        if(speakCam) {
            // broadcast receiver for bluetooth.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(mAclReceiver, filter);

            Config.getBluetoothDevice(this);
            // Speech is initialised only when voice commands are on; startVoiceCommand relies on
            // Speech.getInstance being ready.
            if(Config.getVoiceCmd(this))
                Speech.init(this, this.getPackageName());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.money_item:
                autoDetectMoney();
                return true;
            case R.id.text_item:
                autoDetectText();
                return true;
            case R.id.barcode_item:
                autoDetectBarcode();
                return true;
            case R.id.object_item:
                autoDetectObject();
                return true;
            case R.id.product_item:
                if(requireApp(getApplicationContext(), mSpeaker, LENS_PACKAGE, str(R.string.google_lens))) {
                    autoDetectProduct();
                    return true;
                }
                return false;
            case R.id.faces_item:
                autoDetectFaces();
                return true;
            case R.id.color_item:
                autoDetectColor();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // With speak set to false, setFlash only syncs the item's title and icon, and the
        // fragment's flash mode, to the stored flashMode.
        setFlash(menu.findItem(R.id.flash), false);
        // The three extra items stay hidden unless the device id matches MY_ANDROID_ID.
        if(isMyPhone()) {
            MenuItem voiceItem = menu.findItem(R.id.voice_cmd);
            voiceItem.setVisible(true);
            MenuItem speakItem = menu.findItem(R.id.speak_cam);
            speakItem.setVisible(true);
            MenuItem bluetoothItem = menu.findItem(R.id.connect_bluetooth);
            bluetoothItem.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.flash:
                // toggleFlash advances and saves the mode first, so setFlash shows and announces
                // the new mode.
                toggleFlash();
                setFlash(item, true);
                return true;
            case R.id.select_tutorial:
                selectTutorial();
                return true;
            case R.id.set_text_size:
                setTextSize();
                return true;
            case R.id.set_voice:
                Config.setVoice(this, mSpeaker);
                return true;
            case R.id.text_selection:
                Config.textSelection(this);
                return true;
            case R.id.set_speed:
                Config.setSpeed(this, mSpeaker);
                return true;
            case R.id.color_type:
                Config.setColorType(this);
                return true;
            case R.id.detect_lang:
                Config.langDetection(this);
                return true;
            case R.id.select_tts:
                Config.selectTTs(this, mSpeaker);
                return true;
            case R.id.use_external:
                Config.useExternal(this, mSpeaker);
                return true;
            case R.id.chat:
                chat();
                return true;
            case R.id.rate:
                rateApp();
                return true;
            case R.id.invite:
                inviteFriends();
                return true;
            case R.id.contact:
                // The subject carries device name, SDK level and OCR language from getDeviceInfo;
                // the body is empty.
                sendMail("Contact Speak app " + getDeviceInfo(mSpeaker), "");
                return true;
            case R.id.voice_cmd:
                Config.setVoiceCmd(this);
                return true;
            case R.id.speak_cam:
                Config.setSpeakCam(this);
                return true;
            case R.id.connect_bluetooth:
                connectBluetooth(mAdapter);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private Boolean isMyPhone() {
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId.equals(MY_ANDROID_ID);
    }

    /**
     * Returns null for a null URI or when the media store cannot load the image; shareToOcr then
     * skips OCR.
     */
    public static Bitmap getBitmapFromShare(Context c, Uri u) {
        if(u != null) {
            try {
                return MediaStore.Images.Media.getBitmap(c.getContentResolver(), u);
            }
            catch(Exception e) {}
        }
        return null;
    }

    /**
     * Reads a file in the app's private storage and puts a newline before every line, so a
     * one-line file holding abc gives "\nabc". A missing or unreadable file is logged and gives
     * "".
     */
    private String readFromFile(String filename) {

        String ret = "";
        try {
            InputStream inputStream = openFileInput(filename);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append("\n").append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * Handles a lens return by reading lens.txt. An unchanged marker means keep waiting, and an
     * empty result means failure. Otherwise the text is either spoken directly or sent back into
     * this app as plain-text ACTION_SEND with REQUEST_OCR_CODE.
     */
    private void updateClipboardChange(Boolean identify) {
        if(listen_to_clipboard) {
            String last_clip = "";
            try {
                last_clip = readFromFile("lens.txt");
            }
            catch (Exception e) {
                return;
            }

            if(last_clip.equals(CLIPBOARD_TAG))
                return;

            // Cleared before any outcome is handled, so a later lens result does not process this
            // session again.
            listen_to_clipboard = false;

            if(last_clip.equals("")) {
                // The pauses come before the failure message and again before finish, so a
                // shared-image session ends only after the message has started.
                TextScanner.sleep(1000);
                camSpeak(str(identify ? R.string.identify_fail : R.string.no_text_found));
                if(from_share) {
                    TextScanner.sleep(1000);
                    finish();
                }
                return;
            }

            // Identify results are spoken directly unless TalkBack is on. Text results, and
            // identify results under TalkBack, go through the share intent.
            if(identify && !talkBack(getApplicationContext()))
                camSpeak(last_clip);
            else {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setPackage(SPEAK_PACKAGE);
                sendIntent.putExtra(Intent.EXTRA_TEXT, last_clip);
                sendIntent.putExtra("from_share", from_share);
                sendIntent.putExtra("from_clipboard", true);
                sendIntent.putExtra("filename", mFilename);
                // The extras carry source file, URI, orientation and from_share to the receiving
                // activity. A null mUri is sent as a null string.
                sendIntent.putExtra("uri", mUri == null ? null : mUri.toString());
                sendIntent.putExtra("orientation", getOrientation());
                sendIntent.setType("text/plain");
                startActivityForResult(sendIntent, REQUEST_OCR_CODE);
            }
        }
    }

    /**
     * True only when getUserCountry returns "us"; a null or any other country hides the money
     * item.
     */
    private Boolean moneyDetect() {
        String country = getUserCountry(getApplicationContext());
        if(country != null) {
            if(country.toLowerCase().equals("us"))
                return true;
        }
        return false;
    }

    /**
     * Builds text such as "(Maker Model, SDK 30, en)" for the contact mail subject. It needs
     * mSpeaker's OCR language object to exist.
     */
    public static String getDeviceInfo(Speaker mSpeaker) {
        return "(" + getDeviceName() + ", SDK " + Build.VERSION.SDK_INT + ", " +  mSpeaker.mOcrLang.getDefaultLang() + ")";
    }

    /**
     * Leaves out the manufacturer when the model already starts with it, ignoring case; otherwise
     * the capitalised manufacturer goes in front of the model.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character. Null or empty input gives "", and text that already
     * starts with a capital comes back unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Looks up a string resource by name at run time. getIdentifier gives 0 for an unknown name,
     * which becomes null here and ends the loop in selectTutorial.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        if (resId == 0) {
            return null;
        } else {
            return getString(resId);
        }
    }

    /**
     * Cycles auto (2) to on (0) to off (1) to torch (3) and back to auto, then saves the new mode
     * through Config so it is restored next time.
     */
    private void toggleFlash() {
        if(flashMode == 2)
            flashMode = 0;
        else if(flashMode == 0)
            flashMode = 1;
        else if(flashMode == 1)
            flashMode = 3;
        else if(flashMode == 3)
            flashMode = 2;

        Config.writeFlashMode(this, flashMode);
    }

    /**
     * Updates a given menu item's title and icon for flashMode, then passes the mode to the camera
     * fragment. A missing drawable is ignored. It speaks only when the fragment exists and speak
     * is true.
     */
    private void setFlash(MenuItem item, Boolean speak) {
        if(item != null) {
            try {
                if (flashMode == 0) {
                    item.setTitle(R.string.flash_on);
                    item.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_flash_on_white_24dp));
                } else if (flashMode == 1) {
                    item.setTitle(R.string.flash_off);
                    item.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_flash_off_white_24dp));
                } else if (flashMode == 3) {
                    item.setTitle(R.string.flash_torch);
                    item.setIcon(ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_menu_compass));
                } else if (flashMode == 2) {
                    item.setTitle(R.string.flash_auto);
                    item.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_flash_auto_white_24dp));
                }
            }
            catch(Resources.NotFoundException e) {}
        }

        CameraFragmentApi cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.setFlashMode(flashMode);
            if(speak)
                camSpeak(item.getTitle().toString());
        }
    }

    /**
     * Joins tutorial_line0, tutorial_line1 and so on, one per line, until the first name that does
     * not resolve. A gap in the numbering therefore ends the tutorial there. The text is shared
     * into this app as plain text.
     */
    private void selectTutorial() {
        int i = 0;
        String tutorial = "";
        while (true) {
            String lineTutorial = getStringResourceByName("tutorial_line" + String.valueOf(i++));
            if(lineTutorial == null) break;
            tutorial += lineTutorial + "\n";
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setPackage(SPEAK_PACKAGE);
        sendIntent.putExtra(Intent.EXTRA_TEXT, tutorial);
        sendIntent.putExtra("from_clipboard", true);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Offers small, medium and large with the stored index preselected. Picking a different index
     * commits it and restarts the activity; picking the same one only saves it.
     */
    private void setTextSize() {
        Context mContext = getApplicationContext();
        SharedPreferences sizePref = mContext.getSharedPreferences("text_size.config", MODE_PRIVATE);
        int settingSize = sizePref.getInt("size", 0);
        List<String> sizes = new ArrayList<String>();
        sizes.add(str(R.string.small));
        sizes.add(str(R.string.medium));
        sizes.add(str(R.string.large));
        final SharedPreferences.Editor editor = sizePref.edit();
        final int previousSize = settingSize;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(str(R.string.set_text_size));
        builder.setSingleChoiceItems(sizes.toArray(new String[sizes.size()]), settingSize, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putInt("size", which);
                        editor.commit();
                        if(which != previousSize)
                            restart();
                    }
                });
        builder.show();
    }

    /**
     * Shows the rules in a dialog that cannot be cancelled. OK opens the group link, and if no app
     * can open it, it opens the store page instead.
     */
    private void chat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str(R.string.chat_rules));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://chat.whatsapp.com/INVITE_CODE"));
                    startActivity(i);
                }
                catch (ActivityNotFoundException anfe) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=com.whatsapp"));
                    startActivity(i);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shares this app's web store link as plain text through a chooser.
     */
    private void inviteFriends() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + SPEAK_PACKAGE);
        startActivity(Intent.createChooser(shareIntent, ""));
    }

    /**
     * Tries the market: scheme first and opens the web store page only when no store app can
     * handle it. The flags open the store in its own document task and keep it out of history.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
        }
    }

    /**
     * Checks whether a package is installed: getPackageInfo throws NameNotFoundException for an
     * absent package, which becomes false.
     */
    public static boolean isPackageExisted(Context c, String targetPackage) {
        PackageManager pm = c.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Targets the mail package when it is installed and any handler otherwise. The second setType
     * call, message/rfc822, replaces text/plain. A non-null image is inserted into the media store
     * and attached by its URI.
     */
    public static Intent getEmailIntent(Context c, String subject, String text, Bitmap image) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        if(isPackageExisted(c, GMAIL_PACKAGE))
            emailIntent.setPackage(GMAIL_PACKAGE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        emailIntent.setType("message/rfc822");
        if(image != null)
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(c.getContentResolver(), image, "", null)));

        return emailIntent;
    }

    /**
     * Opens the mail app directly when it is installed. Otherwise it offers a chooser and quietly
     * does nothing if no app can send.
     */
    private void sendMail(String subject, String body) {
        Intent emailIntent = getEmailIntent(getApplicationContext(), subject, body, null);
        if(isPackageExisted(getApplicationContext(), GMAIL_PACKAGE))
            startActivity(emailIntent);
        else
        {
            try {
                startActivity(Intent.createChooser(emailIntent, "Send email using..."));
            } catch (android.content.ActivityNotFoundException ex) {}
        }
    }

    private void toast(String text, int time) {
        toast(getBaseContext(), text, time);
    }

    /**
     * Shows the text as a toast centred on screen for the given duration.
     */
    public static void toast(Context c, String text, int time) {
        if(text != "") {
            Toast toast = Toast.makeText(c, text, time);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void showButtons() {
        talkBack(getApplicationContext());
    }

    /**
     * Maps the fragment's orientation to the rotation that getOrientation passes on: 0 becomes 90,
     * 90 becomes 0, 270 becomes 180, and anything else becomes 270. One device model is first
     * shifted by 180, so for that model 90 becomes 270 and then 180.
     */
    static int fixOrientation(int orientation) {
        String device = Build.MODEL;
        if(device.toUpperCase().equals("BUSH SPIRA B3 10 TABLET")) {
            orientation = (orientation + 180);
            orientation = orientation % 360;
        }
        // portrait -> landscape
        if(orientation == 0)
            orientation = 90;
        // landscape -> portrait
        else if(orientation == 90)
            orientation = 0;
        // reverse portrait -> reverse landscape
        else if(orientation == 270)
            orientation = 180;
        // reverse landscape -> reverse portrait
        else
            orientation = 270;
        return orientation;
    }

    private void setTorch(boolean on) {
        CameraFragmentApi cameraFragment = getCameraFragment();

        if (cameraFragment != null) {
            cameraFragment.setTorchMode(on);
        }
    }

    /**
     * Does nothing while no camera fragment is attached.
     */
    private void setZoom(int zoom) {
        CameraFragmentApi cameraFragment = getCameraFragment();

        if (cameraFragment != null) {
            cameraFragment.setZoom(zoom);
        }
    }

    /**
     * Announces "scanning" plus the mode, then starts CameraActivity with the mode name in "type".
     * PRODUCT works differently: it requires the accessibility service, starts
     * MyAccessibilityService with the spoken label, and opens the lens app. An unknown mode name
     * announces only "scanning".
     */
    public void autoDetect(String type) {
        boolean product = false;
        String speak = str(R.string.scanning) + " ";
        if(type.equals("TEXT")) {
            speak += str(R.string.text);
        }
        else if(type.equals("BARCODE")) {
            speak += str(R.string.barcode);
        }
        else if(type.equals("OBJECT")) {
            speak += str(R.string.object);
        }
        else if(type.equals("PRODUCT")) {
            speak += str(R.string.product);
            product = true;
        }
        else if(type.equals("COLOR")) {
            speak += str(R.string.color);
        }
        else if(type.equals("FACES")) {
            speak += str(R.string.faces);
        }
        // Modes other than product skip the accessibility check. For product, a disabled service
        // stops here after checkAccessibilityServiceEnabled has opened settings.
        if(!product || checkAccessibilityServiceEnabled()) {
            camSpeak(speak);
            // onPause stops the speaker, so without this wait the announcement would be cut off
            // when the next screen takes over.
            mSpeaker.waitForSilence();
            if(product) {
                Intent intent = new Intent(this, MyAccessibilityService.class);
                intent.putExtra("type", speak);
                startService(intent);
                openApp(getApplicationContext(), LENS_PACKAGE);
            }
            else {
                autoIntent.putExtra("type", type);
                startActivity(autoIntent);
            }
        }
    }

    /**
     * Launches a package's launcher activity. It returns false when the package has no launch
     * intent or the start throws ActivityNotFoundException.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public void autoDetectText() {
        autoDetect("TEXT");
    }

    /**
     * Barcode scanning needs the network unless the Speak OCR engine is chosen. isConnected runs a
     * blocking ping on the calling thread.
     */
    public void autoDetectBarcode() {
        if(Config.ocrEngineIsSpeak(this) || isConnected())
            autoDetect("BARCODE");
        else
            camSpeak(str(R.string.not_connected));
    }

    public void autoDetectObject() {
        autoDetect("OBJECT");
    }

    public void autoDetectProduct() {
        autoDetect("PRODUCT");
    }

    public void autoDetectColor() {
        autoDetect("COLOR");
    }

    /**
     * Needs the accessibility service and the FACEBOOK_PACKAGE app; either check prompts the user
     * and stops here when it fails.
     */
    public void autoDetectFaces() {
        if (!checkAccessibilityServiceEnabled()) return;
        if(requireApp(getApplicationContext(), mSpeaker, FACEBOOK_PACKAGE, str(R.string.facebook)))
            autoDetect("FACES");
    }

    /**
     * The catch covers the case where the currency app is not installed and no launch intent
     * exists; the store page opens instead.
     */
    public void autoDetectMoney() {
        speak(str(R.string.scanning) + " " + str(R.string.usd_bills));
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage(CURRENCYID_PACKAGE));
        }
        catch (NullPointerException e) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CURRENCYID_PACKAGE));
            startActivity(viewIntent);
        }
    }

    @OnClick(R.id.lens_button)
    public void onLensButtonClicked() {
        // Needs the network. Under TalkBack the lens app must also be installed. share_image makes
        // callOcr take the lens route, with identify set to true.
        if(!isConnected())
            camSpeak(str(R.string.not_connected));
        else if(!talkBack(getApplicationContext()) || requireApp(getApplicationContext(), mSpeaker, LENS_PACKAGE, str(R.string.google_lens))) {
            share_image = true;
            onRecordButtonClicked(true);
        }
    }

    @OnClick(R.id.document)
    public void onRecordButtonClicked() {
        onRecordButtonClicked(false);
    }

    /**
     * captured allows only one capture at a time. The photo is written as photo0 in the cache
     * directory, and onPhotoTaken decodes the returned bytes and passes them to callOcr.
     */
    public void onRecordButtonClicked(final Boolean identify) {
        if(captured)
            return;

        captured = true;

        CameraFragmentApi cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.takePhotoOrCaptureVideo(new CameraFragmentResultAdapter() {
                                                       @Override
                                                       public void onVideoRecorded(String filePath) {
                                                       }

                                                       @Override
                                                       public void onPhotoTaken(byte[] bytes, String filePath) {
                                                           Speaker.playSound(getBaseContext(), R.raw.camera_click);
                                                           Bitmap b = ByteArrayToBitmap(bytes);
                                                           callOcr(b, filePath, null, identify);
                                                           // Cleared only after callOcr returns, so a second
                                                           // press during hand-off is ignored.
                                                           captured = false;
                                                       }
                                                   }, this.getApplicationContext().getCacheDir() + "", "photo0");
        }
    }

    public static void startNewActivity(Context c, String packageName) {
        Intent intent = c.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // not installed: open its store page instead.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        // NEW_TASK is needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    /**
     * Returns the first row's DATA column. If that column is missing, the index -1 is raised to 0
     * and column 0 is read. Returns null when the query gives no cursor or no row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        try (Cursor cursor = getContentResolver().query(contentUri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(Math.max(0, idx));
        }
    }

    private Bitmap ByteArrayToBitmap(byte[] byteArray)
    {
        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(byteArray);
        return BitmapFactory.decodeStream(arrayInputStream);
    }

    public static Boolean isAccessibilityServiceEnabled(Context context) {
        return isAccessibilityServiceEnabled(context, MyAccessibilityService.class);
    }

    /**
     * If MyAccessibilityService is not enabled, it speaks a prompt, opens accessibility settings
     * in a new task and returns false.
     */
    private Boolean checkAccessibilityServiceEnabled() {
        if(!isAccessibilityServiceEnabled(getApplicationContext())) {
            mSpeaker.speakAndWait(str(R.string.enable_speak_accessibility));
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the app is installed. Otherwise it speaks the feature_requires text
     * followed by speak, opens the store page in a new task and returns false.
     */
    public static Boolean requireApp(Context context, Speaker mSpeaker, String app, String speak) {
        if(!appInstalled(context, app)) {
            mSpeaker.speakAndWait(context.getResources().getString(R.string.feature_requires) + " " + speak);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + app));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return false;
        }
        return true;
     }

    /**
     * Stores filename and uri, then chooses a route: OcrActivity with uri, filename and
     * orientation extras, or the lens share, which arms listen_to_clipboard.
     */
    private void callOcr(Bitmap bitmap, String filename, Uri uri, Boolean identify) {
        mFilename = filename;
        mUri = uri;
        // For plain captures, a non-Speak OCR engine also forces the lens route. Identify calls
        // already arrive with share_image set by onLensButtonClicked.
        if(!identify)
            share_image |= !Config.ocrEngineIsSpeak(this);

        if(share_image) {
            // Groups as (!useMacros && !identify) || enabled. Plain text reading without macros
            // needs no accessibility service, while macros or identify require it, and the check
            // prompts the user when it is off.
            if(!useMacros(this.getApplicationContext()) && !identify || checkAccessibilityServiceEnabled()) {
                // Rotated to the current orientation before being saved and shared, so the lens
                // app gets an upright image.
                bitmap = TextScanner.RotateBitmap(bitmap, getOrientation());
                boolean started;
                try {
                    started = startLens(bitmap, identify);
                }
                catch (java.lang.NullPointerException e) {
                    return;
                }
                // false means no activity took the share, so the user is told to install the lens
                // app. On success, listen_to_clipboard arms the handling in onActivityResult.
                if (!started)
                    requireApp(getApplicationContext(), mSpeaker, LENS_PACKAGE, str(R.string.google_lens));
                else
                    listen_to_clipboard = true;
            }
        }
        else {
            myIntent.putExtra("uri", uri == null ? null : uri.toString());
            myIntent.putExtra("filename", mFilename);
            myIntent.putExtra("orientation", getOrientation());
            startActivity(myIntent);
        }
    }

    /**
     * Shared images take their orientation from the stream URI through
     * OcrActivity.getIntentOrientation. Captures use the locked value, or else the fragment's
     * orientation mapped by fixOrientation. Any exception, including a missing fragment, gives 0.
     */
    private int getOrientation() {
        try {
            if (from_share) {
                Uri sharedUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                return OcrActivity.getIntentOrientation(getApplicationContext(), sharedUri);
            } else {
                CameraFragmentApi cameraFragment = getCameraFragment();
                return (lockOrientation >= 0) ? lockOrientation : fixOrientation(cameraFragment.getOrientation());
            }
        }
        catch(Exception e) {
            return 0;
        }
    }

    public void onSettingsClicked() {
        CameraFragmentApi cameraFragment = getCameraFragment();

        if (cameraFragment != null) {
            cameraFragment.openSettingDialog();
        }
    }

    /**
     * Above API 15 it requests only the camera and storage permissions not yet granted. When none
     * are missing, or on API 15 and below, it adds the camera at once.
     */
    public void onAddCameraClicked() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion  > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            String needPermissions[] = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};

            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String p: needPermissions) {
                int result = ActivityCompat.checkSelfPermission(getBaseContext(), p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),  REQUEST_CAMERA_PERMISSIONS);
            } else {
                // if permissions allowed
                addCamera();
            }
        } else {
            addCamera();
        }
    }

    /**
     * Adds the camera after any non-empty answer, even when a permission was denied. An empty
     * result, from an interrupted prompt, leaves the screen without a camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length != 0) {
            addCamera();
        }
    }

    /**
     * Shows the hint image for 0, 90 or 270 degrees and plays a tick only when the visible image
     * actually changes. Any other value, such as 180, changes nothing.
     */
    private void showOrientation(int orientation) {
        boolean update = false;
        if(orientation == 0) {
            if(mScreen_bottom.getVisibility() == View.GONE) {
                update = true;
                mScreen_bottom.setVisibility(View.VISIBLE);
                mScreen_left.setVisibility(View.GONE);
                mScreen_right.setVisibility(View.GONE);
            }
        }
        else if(orientation == 90) {
            if(mScreen_left.getVisibility() == View.GONE) {
                update = true;
                mScreen_bottom.setVisibility(View.GONE);
                mScreen_left.setVisibility(View.VISIBLE);
                mScreen_right.setVisibility(View.GONE);
            }
        }
        else if(orientation == 270) {
            if(mScreen_right.getVisibility() == View.GONE) {
                update = true;
                mScreen_bottom.setVisibility(View.GONE);
                mScreen_left.setVisibility(View.GONE);
                mScreen_right.setVisibility(View.VISIBLE);
            }
        }
        if(update)
            Speaker.playSound(getBaseContext(), R.raw.effect_tick);
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public void addCamera() {
        CameraFragment cameraFragment = CameraFragment.newInstance(new Configuration.Builder()
                .setCamera(7).build());

        // Replaces whatever is in R.id.content. commitAllowingStateLoss avoids an exception when
        // this runs after state was saved, at the cost of the transaction possibly not being
        // restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content,cameraFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();

        if(cameraFragment != null) {
            //set a status/stateadapter for the fragment
            cameraFragment.setStateListener(new CameraFragmentStateAdapter() {
                @Override
                public void onCameraSetupForVideo() {
                }
                @Override
                public void onRecordStatePhoto() {
                }
                @Override
                public void onRecordStateVideoReadyForRecord() {
                }
                @Override
                public void onRecordStateVideoInProgress() {
                }
                @Override
                public void onCameraSetupForPhoto() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        cameraFragment.setMediaQuality(12);
                    } else {
                        cameraFragment.setMediaQuality(11);
                    }

                    // Reapplies the stored flash mode, without speaking, once the fragment has
                    // finished setting up for photos.
                    setFlash(null, false);
                }
                @Override
                public void shouldRotateControls(int degrees) {
                    if(!captured && lockOrientation < 0)
                        showOrientation(degrees);
                }
                @Override
                public void onStartVideoRecord(File outputFile) {
                }
                @Override
                public void onStopVideoRecord() {
                }
            });
            //set a controls listener for the fragment
            cameraFragment.setControlsListener(new CameraFragmentControlsAdapter() {
                @Override
                public void lockControls() {
                }
                @Override
                public void unLockControls() {
                }
                @Override
                public void allowCameraSwitching(boolean allow) {
                }
                @Override
                public void allowRecord(boolean allow) {
                }
                @Override
                public void setMediaActionSwitchVisible(boolean visible) {
                }
            });
        }
    }

    /**
     * Null until addCamera's transaction has run. Callers null-check it, except getOrientation,
     * which relies on its catch.
     */
    private CameraFragmentApi getCameraFragment() {
        return (CameraFragmentApi) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    /**
     * Hides the title and shows the logo image as a custom view, placed left and centred. It
     * assumes the theme provides a support action bar.
     */
    public ActionBar setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

        ImageView imageView = new ImageView(actionBar.getThemedContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.logo_with_text_line);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER);
        imageView.setLayoutParams(layoutParams);
        actionBar.setCustomView(imageView);

        return actionBar;
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    private Bitmap getBitmapFromAsset(Context context, String strName)
    {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        try (InputStream istr = assetManager.open(strName)) {
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Toggles the lock. A locked value returns to -1; otherwise the fragment's current
     * orientation, mapped by fixOrientation, is stored. With no fragment nothing changes and no
     * toast is shown.
     */
    public void lockUnlockOrientation() {
        if(lockOrientation >= 0) {
            lockOrientation = -1;
            toast(str(R.string.orientation_unlocked), Toast.LENGTH_SHORT);
        }
        else {
            CameraFragmentApi cameraFragment = getCameraFragment();
            if (cameraFragment != null) {
                lockOrientation = fixOrientation(cameraFragment.getOrientation());
                toast(str(R.string.orientation_locked), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Every touch goes to the pinch detector and is reported as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent){
        mScaleDetector.onTouchEvent(motionEvent);
        return true;
    }

    /**
     * Only an incoming intent with an image/ MIME type counts as a share: it sets from_share and
     * runs OCR on the stream. from_share stays set even when the image cannot be decoded.
     */
    private void shareToOcr() {
        Intent intent = getIntent();
        if(intent != null) {
            String type = intent.getType();
            if (type != null)
                if (type.startsWith("image/")) {
                    from_share = true;
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    Bitmap b = getBitmapFromShare(getApplicationContext(), uri);
                    if (b != null) {
                        callOcr(b, getRealPathFromURI(uri), uri, false);
                    }
                }
        }
    }

    /**
     * Clears the per-capture flags whenever the screen comes back, and removes images a lens share
     * left in the media store.
     */
    @Override
    public void onResume() {
        super.onResume();

        resume_timer = SystemClock.elapsedRealtime();
        captured = false;
        share_image = false;
        lockOrientation = -1;

        deleteMedia(getApplicationContext(), sharedUris);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(popup != null)
            popup.dismiss();
        captured = false;
        lockOrientation = -1;
        // Stops speech so announcements do not carry over onto other screens; autoDetect waits for
        // silence because of this.
        mSpeaker.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSpeaker.stop();
        deleteMedia(getApplicationContext(), sharedUris);
        // Undoes what onCreate set up; errors from Speech shutdown are ignored.
        if(speakCam) {
            unregisterReceiver(mAclReceiver);
            try { Speech.getInstance().shutdown(); } catch (Exception e) {}
        }
    }

    /**
     * Relaunches with the original intent, so extras such as a shared image stream are kept.
     */
    private void restart() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Results shorter than three characters are ignored and return false. Each candidate is tested
     * with SpeakCam.checkCmd in turn, and the first match runs its action. "options" reads every
     * other command after the voice_cmd_options prompt, for example "prompt. Document. Scan text.
     * ...". Unmatched text is spoken back as unknown and returns false.
     */
    private Boolean performVoiceCmd(String text) {
        if(text.length() >= 3) {

            String scanStr = str(R.string.scan_button) + " ";

            List<String> speakCommands = new ArrayList<String>();
                speakCommands.add(str(R.string.options));
                speakCommands.add(str(R.string.document));
                speakCommands.add(scanStr + str(R.string.text));
                speakCommands.add(scanStr + str(R.string.barcode));
                speakCommands.add(scanStr + str(R.string.object));
                speakCommands.add(scanStr + str(R.string.color));
                speakCommands.add(str(R.string.identify));

            Log.i("speechRecognition", text);

            if (SpeakCam.checkCmd(speakCommands, text, str(R.string.document)))
                onRecordButtonClicked();
            else if (SpeakCam.checkCmd(speakCommands, text, scanStr + str(R.string.text))) {
                autoDetectText();
            } else if (SpeakCam.checkCmd(speakCommands, text, scanStr + str(R.string.barcode))) {
                autoDetectBarcode();
            } else if (SpeakCam.checkCmd(speakCommands, text, scanStr + str(R.string.object))) {
                autoDetectObject();
            } else if (SpeakCam.checkCmd(speakCommands, text, scanStr + str(R.string.color))) {
                autoDetectColor();
            } else if (SpeakCam.checkCmd(speakCommands, text, str(R.string.identify)))
                onLensButtonClicked();
            else if (SpeakCam.checkCmd(speakCommands, text, str(R.string.options))) {
                String options = str(R.string.voice_cmd_options);
                for (String item : speakCommands)
                    if (!item.equals(str(R.string.options)))
                        options += ". " + item;
                mSpeaker.speakAndWait(options);
            } else {
                camSpeak(str(R.string.unknown_cmd) + " " + text);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Formats the current time, then weekday, month and day, each followed by ". ", using the
     * default locale.
     */
    private String getTime() {
        String strTime = new SimpleDateFormat("h:mm a").format(Calendar.getInstance().getTime()) + ". ";
        String strDate = new SimpleDateFormat("EEE, MMM d").format(Calendar.getInstance().getTime()) + ". ";
        return strTime + strDate;
    }

    /**
     * Sends one ping and treats exit code 0 as online. It blocks the caller until ping ends, and
     * any exception counts as offline. The host comes from the system property PING_HOST_PROPERTY.
     */
    private boolean isConnected() {
        String command = "ping -c 1 " + System.getProperty(PING_HOST_PROPERTY, "google.com");
        Process ping = null;
        try {
            ping = Runtime.getRuntime().exec(command);
            return (ping.waitFor() == 0);
        } catch (InterruptedException e) {} catch (IOException e) {}
        finally {
            if (ping != null) ping.destroy();
        }
        return false;
    }

    /**
     * Speaks the time and date, then whether the network is reachable.
     */
    private void speakStatus() {
        String status = "";
        status += getTime();
        status += isConnected() ? str(R.string.connected) : str(R.string.not_connected);
        camSpeak(status);
    }

    private void speakState() {
        camSpeak(camStates.get(camState));
    }

    /**
     * Always shows a toast. It speaks through mSpeaker only when TalkBack is off, and otherwise
     * leaves reading to the screen reader.
     */
    private void camSpeak(String text) {
        toast(text, Toast.LENGTH_SHORT);
        if(!talkBack(getApplicationContext()))
            mSpeaker.speakSimple(text);
    }

    private void speak(String text) {
        mSpeaker.speak(getBaseContext(), text.toLowerCase());
    }

    private static boolean appInstalled(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {}
        return false;
    }

    /**
     * Touch exploration is taken as the sign that TalkBack-style screen reading is active.
     */
    public static Boolean talkBack(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isTouchExplorationEnabled();
    }

    /**
     * Macros are used whenever the OCR engine is not Speak.
     */
    public static Boolean useMacros(Context context) {
        return !Config.ocrEngineIsSpeak(context);
    }

    /**
     * Stacks c above s on an ARGB canvas as wide as the wider image. For example, 100x50 over
     * 80x30 gives 100x80, with s drawn at y = 50 and the area beside it left transparent.
     */
    public static Bitmap combineImages(Bitmap c, Bitmap s) {
        Bitmap cs = null;
        int width, height = 0;

        if(c.getWidth() > s.getWidth())
            width = c.getWidth();
        else
            width = s.getWidth();

        height = c.getHeight() + s.getHeight();

        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(c, 0f, 0f, null);
        comboImage.drawBitmap(s, 0f, c.getHeight(), null);

        return cs;
    }

    /**
     * Announces the step, by toast and MyAccessibilityService for macros or identify and by
     * waiting speech otherwise. It then puts the marker on the clipboard, inserts the bitmap as
     * TEMP_FILE_TITLE, records its URI for deleteMedia, and shares it to the lens package for a
     * result.
     */
    private boolean startLens(Bitmap b, Boolean identify) {
        String str = identify ? str(R.string.identify_image) : str(R.string.extracting_macros);
        if(useMacros(getApplicationContext()) || identify) {
            toast(str, Toast.LENGTH_SHORT);
            Intent intent = new Intent(this, MyAccessibilityService.class);
            intent.putExtra("type", str);
            startService(intent);
        }
        else {
            mSpeaker.speakAndWait(str);
        }
        copyToClipboard(getApplicationContext(), CLIPBOARD_TAG);
        String imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), b, TEMP_FILE_TITLE, null);
        Uri screenshotUri = Uri.parse(imageUrl);
        sharedUris.add(screenshotUri);
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setPackage(LENS_PACKAGE);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        try {
            startActivityForResult(shareIntent, identify ? REQUEST_LENS_IDENTIFY_CODE : REQUEST_LENS_TEXT_CODE);
        }
        catch (android.content.ActivityNotFoundException ex) {
            // When no activity handles the share, it returns false. The inserted URI stays in
            // sharedUris, so deleteMedia still removes it later.
            return false;
        }
        deleteImage(getApplicationContext(), imageUrl);
        return true;
    }

    /**
     * A service counts as enabled only when both package name and class name match this app's
     * package and the given class.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> service) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        for (AccessibilityServiceInfo enabledService : enabledServices) {
            ServiceInfo enabledServiceInfo = enabledService.getResolveInfo().serviceInfo;
            ComponentName componentName = new ComponentName(context.getPackageName(), service.getName());
            if (enabledServiceInfo.packageName.equals(componentName.getPackageName()) && enabledServiceInfo.name.equals(componentName.getClassName()))
                return true;
        }

        return false;
    }

    /**
     * A lens result reads the lens text only if listening was armed, and always deletes the shared
     * images. An OCR result finishes the activity when it began from a share. resultCode is never
     * checked.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent){
        if(requestCode == REQUEST_LENS_TEXT_CODE || requestCode == REQUEST_LENS_IDENTIFY_CODE) {
            if(listen_to_clipboard)
                updateClipboardChange(requestCode == REQUEST_LENS_IDENTIFY_CODE);
            deleteMedia(getApplicationContext(), sharedUris);
        }
        else if(requestCode == REQUEST_OCR_CODE) {
            if(from_share)
                finish();
        }
        super.onActivityResult(requestCode,resultCode,intent);
    }

    /**
     * Bounds are percentages, rounded down. For a 200x100 bitmap, x1 = 10, x2 = 60, y1 = 0 and y2
     * = 50 give a 100x50 crop starting at (20, 0). With merge set, the crop is drawn back at that
     * position on a transparent full-size bitmap.
     */
    public Bitmap cropBitmap(Bitmap bitmap, int x1, int x2, int y1, int y2, Boolean merge) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        x1 = width * x1 / 100;
        y1 = height * y1 / 100;
        x2 = width * x2 / 100;
        y2 = height * y2 / 100;

        width = x2 - x1;
        height = y2 - y1;

        Bitmap sub = Bitmap.createBitmap(bitmap, x1, y1, width, height);

        if(merge) {
            // place the sub image at its original position on a full-size bitmap.
            bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(sub, x1, y1, paint);
            sub = bitmap;
        }

        return sub;
    }

    /**
     * Replaces the primary clip with plain text labelled "Speak!".
     */
    public static void copyToClipboard(Context c, String str) {
        ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Speak!", str);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Removes media-store rows whose DATA column equals path, then deletes the file at that path.
     */
    public static void deleteImage(Context c, String path) {
        ContentResolver resolver = c.getContentResolver();
        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});
        File file = new File(path);
        file.getAbsoluteFile().delete();
    }

    /**
     * Does nothing while from_share is set. Otherwise it deletes and empties the listed URIs, then
     * deletes the first image titled TEMP_FILE_TITLE that is found. A SecurityException during
     * that query ends it quietly.
     */
    public static void deleteMedia(Context c, List<Uri> uris) {
        if(!from_share) {
            for (Uri uri : uris) {
                ContentResolver resolver = c.getContentResolver();
                resolver.delete(uri, null, null);
            }
            uris.clear();

            String[] proj = { MediaStore.Images.Media._ID };
            Cursor cursor = null;

            try {
                cursor = c.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        proj,
                        MediaStore.Images.Media.TITLE + "='" + TEMP_FILE_TITLE + "'",
                        null,
                        null);
            }
            catch (java.lang.SecurityException e) {
                return;
            }

            try {
                if (cursor.getCount() == 0) return;
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int imageId = cursor.getInt(columnIndex);
                Uri tempPicUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                ContentResolver resolver = c.getContentResolver();
                resolver.delete(tempPicUri, null, null);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * On an ACL connect, it waits a second, announces the chosen device and saves its name through
     * Config. It stays silent when no device was picked in connectBluetooth. Disconnects are
     * ignored.
     */
    private final BroadcastReceiver mAclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    TextScanner.sleep(1000);
                    if(bluetoothDeviceName != null) {
                        camSpeak(str(R.string.connect_successs) + " " + bluetoothDeviceName);
                        Config.writeBluetoothDevice(getApplicationContext(), bluetoothDeviceName);
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    break;
            }
        }
    };

    /**
     * Starts one listening session whose final result goes to performVoiceCmd. It relies on
     * Speech.init, which onCreate runs only in speak-cam mode with voice commands on.
     */
    private void startVoiceCommand() {
        try {
            Speech.getInstance().startListening(new SpeechDelegate() {
                @Override
                public void onStartOfSpeech() {
                    Log.i("speech", "speech recognition is now active");
                }
                @Override
                public void onSpeechRmsChanged(float value) {}
                @Override
                public void onSpeechPartialResults(List<String> results) {}
                @Override
                public void onSpeechResult(String result) {
                    if(performVoiceCmd(result))
                        Log.i("speech", "performVoiceCmd: " + result);
                    else
                        Log.i("speech", "result: " + result);
                }
            });
        } catch (SpeechRecognitionNotAvailable exc) {
            Log.e("speech", "Speech recognition is not available on this device!");
        } catch (GoogleVoiceTypingDisabledException e) {
            Log.e("speech", "Google voice typing must be enabled!");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // resume_timer is passed along with the event. A null or unhandled command falls through
        // to normal key handling, while NO_CMD swallows the key.
        SpeakCam.CamCommands command = SpeakCam.getCommand(this, event, resume_timer);
        if (command == null)
            return super.dispatchKeyEvent(event);
        switch (command) {
            case VOICE_CMD:
                startVoiceCommand();
                return true;
            case KEY0_PRESS:
                key0_pressed();
                return true;
            case KEY0_LONG_PRESS:
                key0_long_pressed();
                return true;
            case KEY1_PRESS:
                key1_pressed();
                return true;
            case KEY1_LONG_PRESS:
                key1_long_pressed();
                return true;
            case NO_CMD:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * A press within the double-tap timeout of the last step cancels the pending announcement and
     * starts voice commands. A press under CAM_MENU_REPEAT moves camState one step, wrapping 5 to
     * 0 going up and 0 to 5 going down. A longer pause, including the very first press, leaves the
     * mode unchanged. The mode is spoken after the timeout unless a later press cancels it.
     */
    private void speakCamState(boolean up) {
        long holdTime = SystemClock.elapsedRealtime() - cam_menu_timer;
        if(holdTime < ViewConfiguration.getDoubleTapTimeout()) {
            cam_going_to_speak = false;
            mSpeaker.stop();
            startVoiceCommand();
        }
        else {
            if (holdTime < CAM_MENU_REPEAT)
                if (up) {
                    camState++;
                    if (camState == camStates.size()) camState = 0;
                } else {
                    camState--;
                    if (camState < 0) camState = camStates.size() - 1;
                }
            cam_going_to_speak = true;
            cam_menu_timer = SystemClock.elapsedRealtime();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (cam_going_to_speak) {
                        speakState();
                        cam_going_to_speak = false;
                    }
                }
            }, ViewConfiguration.getDoubleTapTimeout());
        }
    }

    private void key0_pressed() {
        Log.i(CAM_TAG, "key0 pressed");
        speakCamState(true);
    }

    /**
     * Runs the action for the mode camState currently selects, matched by its spoken string, so it
     * must stay in step with camStates.
     */
    private void key0_long_pressed() {
        Log.i(CAM_TAG, "key0 long pressed");
        String mode = camStates.get(camState);
        if(mode.equals(str(R.string.document)))
            onRecordButtonClicked();
        else if(mode.equals(str(R.string.scan_button) + " " + str(R.string.text)))
            autoDetectText();
        else if(mode.equals(str(R.string.scan_button) + " " + str(R.string.barcode)))
            autoDetectBarcode();
        else if(mode.equals(str(R.string.scan_button) + " " + str(R.string.object)))
            autoDetectObject();
        else if(mode.equals(str(R.string.scan_button) + " " + str(R.string.color)))
            autoDetectColor();
        else if(mode.equals(str(R.string.identify)))
            onLensButtonClicked();
    }

    private void key1_pressed() {
        Log.i(CAM_TAG, "key1 pressed");
        speakCamState(false);
    }

    private void key1_long_pressed() {
        Log.i(CAM_TAG, "key1 long pressed");
    }

    /**
     * Clamps current + delta to 0..max on the music stream and announces the result as a
     * percentage. For example, with max 15, current 14 and delta 3 the volume becomes 15 and
     * "100%" is announced.
     */
    private void changeVolume(int delta) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int volume = Math.max(0, Math.min(current + delta, max));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        int percent = volume * 100 / max;
        String msg = str(R.string.volume) + " " + Integer.toString(percent) + "%";
        camSpeak(msg);
    }

    private String str(int id) { return getResources().getString(id);}

    /**
     * Registers with this activity as the callback, so the receiver's events arrive in
     * onBluetoothConnected and onBluetoothError.
     */
    public void BluetoothBroadcastReceiverRegister() {
        BluetoothBroadcastReceiver.register(this, this);
    }

    @Override
    public void onBluetoothError() {
    }

    @Override
    public void onBluetoothConnected() {
        // Requests the A2DP proxy; onA2DPProxyReceived then connects the device chosen earlier.
        new BluetoothA2DPRequester(this).request(this, mAdapter);
    }

    @Override
    public void onA2DPProxyReceived(BluetoothA2dp proxy) {
        // Calls connect(BluetoothDevice) on the proxy through reflection, using the bonded device
        // whose name matches bluetoothDeviceName. A missing method, missing device or failed call
        // is ignored.
        Method connect = getConnectMethod("connect");
        BluetoothDevice paired = findBondedDeviceByName(mAdapter, bluetoothDeviceName);
        if (connect != null && paired != null) {
            try {
                connect.setAccessible(true);
                connect.invoke(proxy, paired);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }

    /**
     * Returns null when BluetoothA2dp declares no such method with a BluetoothDevice parameter.
     */
    private Method getConnectMethod(String name) {
        try {
            return BluetoothA2dp.class.getDeclaredMethod(name, BluetoothDevice.class);
        }
        catch (NoSuchMethodException ex) {
        }
        return null;
    }

    /**
     * Returns the first bonded device whose name equals name; name must not be null because equals
     * is called on it.
     */
    private static BluetoothDevice findBondedDeviceByName(BluetoothAdapter adapter, String name) {
        for(BluetoothDevice device : getBondedDevices(adapter)) {
            if(name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Turns a null bonded set into an empty one, so callers can always iterate over it.
     */
    private static Set<BluetoothDevice> getBondedDevices(BluetoothAdapter adapter) {
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if(devices == null) {
            devices = new HashSet<BluetoothDevice>();
        }
        return devices;
    }

    private Boolean remoteControlConnected(BluetoothAdapter adapter) {
        for(BluetoothDevice device : getBondedDevices(adapter)) {
            if(device.getName().equals(REMOTE_CONTROL_NAME)) {
                return true;
            }
        }
        return false;
    }

    private void connectBluetooth(BluetoothAdapter adapter) {
        connectBluetooth(adapter, null);
    }

    /**
     * Without a name, lists the bonded devices in a single-choice dialog and acts on the one
     * tapped; with a name, it acts directly. It connects if the adapter is on, and otherwise
     * switches Bluetooth on first.
     */
    private void connectBluetooth(BluetoothAdapter adapter, String bluetoothDevice) {
        if (bluetoothDevice == null) {
            // Cleared first, so the ACL receiver stays silent until a device is picked.
            bluetoothDeviceName = null;
            List<String> bluetoothDevices = new ArrayList<String>();
            for(BluetoothDevice device : getBondedDevices(adapter))
                bluetoothDevices.add(device.getName());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(str(R.string.connect_bluetooth));
            builder.setSingleChoiceItems(bluetoothDevices.toArray(new String[bluetoothDevices.size()]), 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    bluetoothDeviceName = bluetoothDevices.get(which);
                    if(mAdapter.isEnabled()) {
                        camSpeak(str(R.string.connecting_to_bluetooth) + " " + bluetoothDeviceName);
                        onBluetoothConnected();
                    }
                    else
                        enableBluetooth();
                }
            });
            builder.show();
        }
        else {
            bluetoothDeviceName = bluetoothDevice;
            if(mAdapter.isEnabled()) {
                camSpeak(str(R.string.connecting_to_bluetooth) + " " +  bluetoothDeviceName);
                onBluetoothConnected();
            }
            else
                enableBluetooth();
        }
    }

    /**
     * enable() only starts switching Bluetooth on. The receiver registered here, with this
     * activity as callback, is what continues the connection afterwards.
     */
    private void enableBluetooth() {
        if(mAdapter.enable() == true) {
            camSpeak(str(R.string.enabling_bluetooth));
            BluetoothBroadcastReceiverRegister();
        }
        else
            camSpeak(str(R.string.enable_bluetooth_fail));
    }

    /**
     * Prefers the SIM's two-letter country code, then the network's, except on CDMA phones. The
     * result is lowercased, and it is null when neither is known or any call throws.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        return null;
    }
}
