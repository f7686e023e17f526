/*
 * Connects a text command protocol to the device camera and a barcode decoding library. Host
 * writes go through writeImpl, which splits them into lines for handleCommand; each reply is
 * framed and appended to readBuffer, and readImpl drains it, waiting on readLock between polls.
 * Decode outcomes arrive through foundBarcode, which updates the counters and emits read strings,
 * XML results, statistics, images or SVG overlays into the same buffer as param_resultTypeArray
 * selects. connectImpl must run first, since it creates the PartialView that most scanning calls
 * use. Much of the configuration sits in static fields shared by all instances and by
 * CommandBridge.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;
import com.manateeworks.MWOverlay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CameraConnector extends SystemConnectorBase {
    /**
     * Key passed to the first registration call in the constructor, before any license key is
     * looked up.
     */
    private static String MWSDK_KEY = "";
    private static String TAG = "CameraConnector";
    /**
     * Set by attachScanner and cleared by closeScanner and disconnectImpl; attachScanner reads it
     * to choose between starting the partial view and only turning decoding back on.
     */
    public static boolean isPreviewAttached = false;
    /**
     * Container that receives the partial scanner view; its measured size sets the crop in
     * getMiddlePortionOfBitmap and returnSVGResult.
     */
    public static ViewGroup previewContainer = null;
    public static View displayView = null;

    public static TextView textView = null;
    /**
     * Replaced by each constructor; handleCommand hands SET and GET commands and the default
     * resets to it.
     */
    static CommandBridge commandBridge = null;
    /**
     * Set by setRegistrationKey; when not null, the constructor registers with it instead of
     * reading the manifest metadata.
     */
    private static String cmbMW_regKey = null;
    /**
     * Context of the latest constructed connector, cleared by terminate; setRegistrationKey
     * registers at once only while it is set.
     */
    private static Context cmbMW_connectedCameraConnector = null;
    static boolean param_showPreviewAlways = true;
    public static boolean param_startWithFlash = false;
    /**
     * Milliseconds before timeoutRunnable fires once decoding starts; zero or less never arms the
     * timeout.
     */
    public static int param_timeout = 60000;
    public static int param_effortLevel = 2;
    public static int param_cameraMode = 0;
    /**
     * Chooses the framing in returnResult: 0 sends text bare and binary data with no header, 2
     * adds a length field after the result id, any other value uses the short header.
     */
    public static int param_dmcc_response = 0;
    /**
     * Above zero, returnResult puts the current resultId after "::" in each header.
     */
    public static int param_dmcc_header = 1;
    public static int param_resultType = 1;
    /**
     * Chosen outputs per read: index 0 read string, 1 XML result, 2 XML statistics, 3 image, 4 SVG
     * graphics, as foundBarcode and cancelScanner test them; higher indexes are not read here.
     */
    public static boolean[] param_resultTypeArray = {true, false, false, false, false, false, false, false, false, false, false};
    /**
     * Used by the BEEP command: this many tones, each picked by beepPitch from 0 to 2; any other
     * pitch value starts no tone.
     */
    public static int numberOfBeeps = 1;
    public static int beepPitch = 1;
    public static int param_focusTime = 3000;
    public static boolean param_frontCamera = false;
    public static boolean param_lightInternalEnable = false;
    /**
     * A value of 5 keeps decoding after each result and restarts the timeout in foundBarcode; any
     * other value closes the scanner after each result.
     */
    public static int param_triggerType = 2;
    public static int param_imageFormat = 1; // 0 - bmp, 1 - jpg, 2 - png
    public static int param_jpegQuality = 50;
    public static int param_imageSize = 1; // 0 - full size, 1 - 1/2 size, 2 - 1/4 size, 3 - 1/8 size
    /**
     * Created on the first BEEP command and reused by later ones.
     */
    public static ToneGenerator toneG = null;

    /**
     * Found inside the inflated soft trigger layout; its selected state follows whether decoding
     * is on.
     */
    private ImageButton btnSoftTrigger;
    View.OnKeyListener hwTriggerListener;


    private Messenger mClientMessenger;

    private Messenger mServiceMessenger;

    long startCOM = System.currentTimeMillis();

    /**
     * True while decoding is meant to run; the hardware key handler starts a scan when false and
     * cancels when true.
     */
    private boolean isScanning = false;
    private static final String DEVICE_TYPE = "MX-Mobile";
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    private static Context static_context;

    /**
     * Charset name used to turn XML and SVG text into the bytes that returnResult queues.
     */
    private final String encoding = "US-ASCII";

    /**
     * Created in connectImpl and dropped in disconnectImpl; toggleDecoder, scanImage and the
     * hardware trigger methods use it without a null check, so they expect a live connection.
     */
    PartialView partialView = null;
    private static final boolean DEBUG = true;
    private Context mContext;
    /**
     * Byte count announced by IMAGE.LOAD, or -1 when none is expected; writeImpl decodes the next
     * non-command write whose buffer length equals it.
     */
    int expectedDataValue = -1;

    /**
     * Outbound queue of every reply and result; readBufferPos is the next byte to hand out, and -1
     * there marks the connection closed.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();

    /**
     * terminate notifies it so a thread waiting for the connection to change state can continue.
     */
    private final Object connectLock = new Object();
    /**
     * Readers wait on it in readImpl; writers notify it around each append so a waiting reader
     * retries.
     */
    private final Object readLock = new Object();
    private boolean isBound = false;
    private boolean connected = false;
    private boolean didRegisterSDK = false;

    /**
     * Incremented once per good or bad read before results go out, so every output of one read
     * carries the same id.
     */
    private int resultId = 0;

    /**
     * badReads, goodReads and triggersMissed feed the statistics XML; triggersMissed grows each
     * time toggleDecoder turns decoding off.
     */
    private int badReads = 0;
    private int goodReads = 0;
    private int triggersMissed = 0;

    /**
     * Overwritten by loadPreviewOptions on each connect, so values set directly are lost at the
     * next connect.
     */
    boolean param_showPreview = true;
    boolean param_showZoom = true;
    boolean param_showFlash = true;
    boolean param_useHWTrigger = true;
    boolean param_useSWTrigger = true;
    int param_previewOptions = 0;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * connector.
     */
    final Handler timeoutHandler = new Handler();
    /**
     * With a software trigger only decoding stops and the preview stays; otherwise cancelScanner
     * closes the view and reports a bad read.
     */
    final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            if (param_useSWTrigger) {
                toggleDecoder(false);
                if (btnSoftTrigger != null) {
                    btnSoftTrigger.setSelected(false);
                }
            } else {
                cancelScanner();
            }


        }
    };


    /**
     * Inflated on the first connect that uses a software trigger and reused by later connects.
     */
    RelativeLayout softTrigger = null;
    /**
     * Stops enableHWTrigger from installing the key listener twice and tells disableHWTrigger
     * whether there is one to remove.
     */
    Boolean hwTriggerListenerAdded = false;


    long startR = System.currentTimeMillis();
    /**
     * Read index into readBuffer; feedBuffer advances it, and disconnectImpl sets -1 as the closed
     * marker.
     */
    private int readBufferPos = 0;


    /**
     * The context is cast to Activity here and in every UI-thread post, so it has to be an
     * Activity.
     */
    public CameraConnector(Context context, int cameraMode, int previewOptions, ViewGroup container) {
        Log.d(TAG, "Init CC");
        if (!didRegisterSDK) {
            Log.i(TAG, "RegisterSDK result = " + BarcodeScanner.MWBregisterSDK(MWSDK_KEY, (Activity) context));
            didRegisterSDK = true;
        }

        mContext = context;
        static_context = context;

        // Initializes the camera manager before any preview starts.
        CameraManager.init(mContext);

        MWOverlay.viewportLineColor = Color.WHITE;
        MWOverlay.blinkingLineWidth = 1.0f;
        MWOverlay.viewportLineWidth = 1.0f;
        MWOverlay.viewportLineAlpha = 1.0f;

        previewContainer = container;
        param_previewOptions = previewOptions;
        param_cameraMode = cameraMode;
        // Camera mode 3 selects the front camera; other modes use the back one.
        CameraManager.USE_FRONT_CAMERA = param_cameraMode == 3;
        commandBridge = new CommandBridge();

        // A key given through setRegistrationKey wins; otherwise the MX_MOBILE_LICENSE manifest
        // metadata is read, and a failed lookup is only logged.
        boolean licenseElementExists = false;
        String license_key = "";
        if (cmbMW_regKey != null) {
            licenseElementExists = true;
            license_key = cmbMW_regKey;
        } else {
            ApplicationInfo ai;
            try {
                final PackageManager pm = mContext.getPackageManager();
                ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null && ai.metaData.containsKey("MX_MOBILE_LICENSE")) {
                    license_key = ai.metaData.getString("MX_MOBILE_LICENSE");
                    licenseElementExists = true;
                }
            } catch (Exception e) {
                Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
                e.printStackTrace();
            }
        }

        if (licenseElementExists) {
            // Result codes become text only for the log; the constructor continues whatever the
            // status is.
            int registrationResult = BarcodeScanner.MWBregisterSDK(license_key, mContext);
            String registerStatus;
            switch (registrationResult) {
                case -1:
                    registerStatus = "Invalid Key";
                    break;
                case -2:
                    registerStatus = "Invalid Checksum";
                    break;
                case -3:
                    registerStatus = "Invalid Application";
                    break;
                case -4:
                    registerStatus = "Invalid SDK Version";
                    break;
                case -5:
                    registerStatus = "Invalid Key Version";
                    break;
                case -6:
                    registerStatus = "Invalid Platform";
                    break;
                case -7:
                    registerStatus = "Key Expired";
                    break;
                case 0:
                    registerStatus = "OK";
                    break;
                default:
                    registerStatus = "Unknown Error";
                    break;
            }
            Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + registerStatus);
        } else {
            Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
        }
        // Remembered so a later setRegistrationKey call can register against this context right
        // away.
        cmbMW_connectedCameraConnector = mContext;
    }

    /**
     * Stores the key for connectors built later and, if one already exists, registers it at once
     * using the same status mapping as the constructor.
     */
    public static void setRegistrationKey(String key) {
        cmbMW_regKey = key;
        if (cmbMW_connectedCameraConnector != null) {
            int registrationResult = BarcodeScanner.MWBregisterSDK(key, cmbMW_connectedCameraConnector);
            String registerStatus;
            switch (registrationResult) {
                case -1:
                    registerStatus = "Invalid Key";
                    break;
                case -2:
                    registerStatus = "Invalid Checksum";
                    break;
                case -3:
                    registerStatus = "Invalid Application";
                    break;
                case -4:
                    registerStatus = "Invalid SDK Version";
                    break;
                case -5:
                    registerStatus = "Invalid Key Version";
                    break;
                case -6:
                    registerStatus = "Invalid Platform";
                    break;
                case -7:
                    registerStatus = "Key Expired";
                    break;
                case 0:
                    registerStatus = "OK";
                    break;
                default:
                    registerStatus = "Unknown Error";
                    break;
            }
            Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + registerStatus);
        }
    }


    /**
     * Sends a register message naming the client package, with replies going to mClientMessenger;
     * a failed send is only logged.
     */
    private void registerEventReceiver() {
        Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);

        msg.replyTo = mClientMessenger;
        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, mContext.getApplicationContext().getPackageName());
        msg.setData(bundle);
        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * Marks the connection down, forgets the registration context and wakes one thread waiting on
     * connectLock.
     */
    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");
        connected = false;
        cmbMW_connectedCameraConnector = null;
        synchronized (connectLock) {
            connectLock.notify();
        }
    }


    /**
     * Checks the camera permission, resets the outbound queue and builds the view and triggers in
     * a fixed order; a missing permission throws CameraPermissionException before any view is
     * created. Always returns 0.
     */
    @Override
    protected int connectImpl(int timeout) throws Exception {

        long start = System.currentTimeMillis();
        // Apps targeting M or later need the runtime grant checked with ContextCompat; older
        // targets use PermissionChecker, which also reports app-op denials.
        if (mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            // targeting M or above
            boolean hasPermission = (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

            if (!hasPermission) {
                throw new CameraPermissionException("You need to allow access to the Camera");
            }
        } else {
            boolean hasPermission = (PermissionChecker.checkSelfPermission(mContext,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                throw new CameraPermissionException("You need to allow access to the Camera");
            }
        }

        // Setting the position back to 0 also reopens a queue that an earlier disconnect marked
        // closed with -1.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        // Created once per connection; disconnectImpl drops it so the next connect builds a fresh
        // one.
        if (partialView == null) {
            partialView = new PartialView(mContext, previewContainer, commandBridge);
            partialView.cameraConnector = this;
        }

        // Has to run before the trigger setup because it decides param_useSWTrigger and
        // param_useHWTrigger.
        loadPreviewOptions();

        if (param_useSWTrigger) {
            if (softTrigger == null) {
                // Layout and id are looked up by name in the application package, so the host app
                // must ship a btn_soft_trigger layout with a btnTrigger view.
                softTrigger = (RelativeLayout) ((Activity) mContext).getLayoutInflater().inflate(mContext.getResources().getIdentifier("btn_soft_trigger", "layout", ((Activity) mContext).getApplication().getPackageName()), null);
                btnSoftTrigger = softTrigger.findViewById(mContext.getResources().getIdentifier("btnTrigger", "id", ((Activity) mContext).getApplication().getPackageName()));
                btnSoftTrigger.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Each click flips decoding based on the button's current selected state.
                        toggleDecoder(!btnSoftTrigger.isSelected());
                    }
                });
            }
            partialView.setSoftTrigger(softTrigger);
        }

        if (param_useHWTrigger) {
            enableHWTrigger();
        }

        // PartialView reads these static flags when it builds its controls.
        PartialView.param_EnableFlash = param_showFlash;
        PartialView.param_EnableZoom = param_showZoom;

        synchronized (readBuffer) {
            readBuffer.reset();
        }

        return 0;
    }

    /**
     * Decodes param_previewOptions as a bit mask: bit 0 hides zoom, bit 1 hides flash, bit 2
     * enables the hardware trigger, bit 3 the software trigger, bit 4 shows the preview.
     */
    private void loadPreviewOptions() {
        if (param_previewOptions != 0) {

            // The eight leading zeros make index 4 exist for small values, and reversing puts bit
            // 0 first. For 12 (binary 1100) the reversed text starts "00110": zoom and flash
            // shown, both triggers on, preview off.
            String binaryString = "00000000" + Integer.toBinaryString(param_previewOptions);
            binaryString = new StringBuilder(binaryString).reverse().toString();

            param_showZoom = (binaryString.charAt(0) == '0');
            param_showFlash = (binaryString.charAt(1) == '0');
            param_useHWTrigger = (binaryString.charAt(2) == '1');
            param_useSWTrigger = (binaryString.charAt(3) == '1');
            param_showPreview = (binaryString.charAt(4) == '1');
            param_showPreviewAlways = param_showPreview;

        } else {
            // With no options the preview shows only while scanning and there are no triggers, so
            // scans start through commands.
            param_showPreview = true;
            param_showPreviewAlways = false;
            param_showZoom = true;
            param_showFlash = true;
            param_useHWTrigger = false;
            param_useSWTrigger = false;
            param_startWithFlash = false;
        }


        // Mode 1 keeps the light on (see isInternalLightEnabled), so the flash control is hidden.
        if (param_cameraMode == 1) {
            param_showFlash = false;
        }
    }

    /**
     * Tears down in order: empty the buffer, wake readers, remove the key hook, close and drop the
     * view, turn off the light, cancel the timeout and clear the trigger button. Last it sets the
     * closed marker and wakes readers again, so a read blocked at any point returns -1.
     */
    @Override
    protected void disconnectImpl() throws Exception {
        // Emptying the queue first means no reply from this session is read after teardown begins.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        synchronized (readLock) {
            readLock.notify();
        }

        if (param_useHWTrigger) {
            disableHWTrigger();
        }

        if (partialView != null) {
            // Set before closeScanner so the view does not restart in preview.
            partialView.startingState = PartialView.State.STOPPED;
            partialView.closeScanner();
            partialView = null;
        }

        toggleFlash(false);

        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception ex) {

        }
        try {
            if (btnSoftTrigger != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {

                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
            }
        } catch (Exception ex) {

        }
        isScanning = false;
        isPreviewAttached = false;

        // Stays -1 until connectImpl resets it, so readImpl returns -1 for every read between
        // connections.
        synchronized (readBuffer) {
            readBufferPos = -1;
        }

        synchronized (readLock) {
            readLock.notify();
        }

    }

    /**
     * Mode 2 never lights, mode 1 always lights, and any other mode follows param_startWithFlash.
     */
    private Boolean isInternalLightEnabled(){
        if (param_cameraMode == 2) {
            return false;
        } else if (param_cameraMode == 1) {
            return true;
        } else {
            return param_startWithFlash;
        }
    }

    /**
     * Shows the scanner, or restarts decoding if the preview is already attached. With a software
     * trigger or for live images it opens stopped and waits for a trigger. Otherwise it decodes at
     * once and arms the timeout.
     */
    private void attachScanner(boolean forLiveImage) {

        if (param_useSWTrigger || forLiveImage) {
            partialView.startingState = PartialView.State.STOPPED;
        } else {
            partialView.startingState = PartialView.State.PREVIEW;
            isScanning = true;

            // Armed only for an immediate scan; triggered starts arm the timeout in toggleDecoder
            // instead.
            if (param_timeout > 0) {
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
            }
        }

        if (!isPreviewAttached) {
            partialView.startPartialScanner();
            // Without a software trigger the light is set 300 ms after the view starts; with one,
            // toggleDecoder sets it when the trigger is pressed.
            if (!param_useSWTrigger) {
                ((Activity)mContext).runOnUiThread(new Runnable() {

                    public void run() {
                        // Turn Light ON or OFF
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The view may be closed during the 300 ms delay, so the light is
                                // only changed if it still exists.
                                if(partialView != null) {
                                    toggleFlash(isInternalLightEnabled());
                                }
                            }
                        }, 300);

                    }
                });
            }
        } else {
            // toggleDecoder removes any timeout posted above before posting its own, so one
            // timeout stays pending.
            toggleDecoder(true);
        }
        isPreviewAttached = true;
    }

    /**
     * Runs on the UI thread after a 1 ms post, and changes the light only if the view still exists
     * by then.
     */
    private void toggleFlash(final boolean toggle) {

        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Turn Light ON or OFF
                        if(partialView != null) {
                            partialView.turnFlash_ON_OFF(toggle);
                        }

                    }
                }, 1);
            }
        });

    }

    /**
     * Turning on lights the flash only when param_startWithFlash is set, restarts the timeout and
     * sets isScanning; turning off clears isScanning and counts a missed trigger. The pending
     * timeout is always removed first so two never stack.
     */
    private void toggleDecoder(boolean toggle) {

        // Turn Light ON or OFF
        toggleFlash(toggle && param_startWithFlash);


        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception ex) {

        }
        if (toggle) {
            isScanning = true;

            if (param_timeout > 0) {
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
            }

        } else {
            isScanning = false;
            triggersMissed++;
        }

        if (btnSoftTrigger != null) {
            btnSoftTrigger.setSelected(toggle);
        }

        // Turn Decoder ON or OFF
        partialView.turnDecoder_ON_OFF(toggle);
    }

    /**
     * Stops light, timeout, trigger button and view without counting a read or sending results;
     * foundBarcode and cancelScanner do that after calling it.
     */
    private void closeScanner() {

        // Turn Light OFF
        toggleFlash(false);

        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception ex) {

        }

        try {
            if (btnSoftTrigger != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {

                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
            }
        } catch (Exception ex) {

        }

        if (partialView != null) {
            partialView.startingState = PartialView.State.STOPPED;
            partialView.closeScanner();
        }

        isScanning = false;
        isPreviewAttached = false;
    }

    /**
     * Does nothing unless a preview or scan is active, so a second cancel neither counts twice nor
     * sends duplicate results. The read string (index 0) is never sent here since there is no
     * decoded text.
     */
    private void cancelScanner() {
        if (isPreviewAttached || isScanning) {
            closeScanner();
            badReads++;
            resultId++;
            if (param_resultTypeArray[1]) returnXMLResult(null);
            if (param_resultTypeArray[2]) returnXMLStatistics();
            if (param_resultTypeArray[3]) returnLastImage(null);
            if (param_resultTypeArray[4]) returnSVGResult(null);
        }
    }

    /**
     * With the camera mounted at 270 degrees the angle is reduced by 180, so 90 becomes -90; the
     * rotated copy is a new filtered bitmap.
     */
    private Bitmap getRotatedBitmap(Bitmap sourceBitmap, float angle) {

        float theImageOrientation = angle;

        if (PartialView.cameraOrientation270) {
            theImageOrientation = angle - 180;
        }

        // creating matrix object
        Matrix matrix = new Matrix();
        matrix.postRotate(theImageOrientation);
        return Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    }

    /**
     * Crops the frame, centred, to the container's aspect ratio so the image matches what the
     * preview showed.
     */
    private Bitmap getMiddlePortionOfBitmap(Bitmap imageBitmap) {
        float customW = previewContainer.getMeasuredWidth();
        float customH = previewContainer.getMeasuredHeight();
        float imageWidth = imageBitmap.getWidth();
        float imageHeight = imageBitmap.getHeight();

        int startY = 0;
        int startX = 0;
        Bitmap croppedB;
        if (imageWidth <= imageHeight) {
            float imageAspectRatio = imageWidth / imageHeight;
            float viewAR = customW / customH;

            // ARR is the image aspect ratio divided by the view aspect ratio; at most 1, the view
            // is the wider, so top and bottom are trimmed.
            float ARR = 1 / (viewAR / imageAspectRatio);
            if (ARR <= 1) {
                startY = (int) imageHeight / 2 - (int) (imageHeight * ARR) / 2;
                startY = Math.abs(startY);
                croppedB = Bitmap.createBitmap(imageBitmap, 0, startY, (int)imageWidth, (int)imageHeight - startY*2);
            } else {
                // Here the view is the taller, so equal widths are trimmed from left and right.
                startX = (int) (imageWidth / 2 - imageWidth / ARR / 2);
                startX = Math.abs(startX);
                croppedB = Bitmap.createBitmap(imageBitmap, startX, 0, (int)imageWidth - startX*2, (int)imageHeight);
            }
        } else {
            // Landscape frames compare height over width; ARR above 1 trims top and bottom,
            // otherwise the sides.
            float imageAspectRatio = imageHeight / imageWidth;
            float viewAR = customH/ customW;

            float ARR = 1 / (viewAR / imageAspectRatio);
            if (ARR > 1) {
                startY = (int) imageHeight / 2 - (int) (imageHeight / ARR) / 2;
                startY = Math.abs(startY);
                croppedB = Bitmap.createBitmap(imageBitmap, 0, startY, (int)imageWidth, (int)imageHeight - startY*2);
            } else {
                startX = (int) (imageWidth / 2 - imageWidth * ARR / 2);
                startX = Math.abs(startX);
                croppedB = Bitmap.createBitmap(imageBitmap, startX, 0, (int)imageWidth - startX*2, (int)imageHeight);
            }
        }
        return croppedB;
    }

    /**
     * Answers LIVEIMG.SEND on the UI thread using the command id; the last preview frame is
     * rotated to match the display and cropped like returnLastImage.
     */
    private void returnLiveImage(final int commandID, final int imageSize, final int imageFormat, final int imageQuality) {

        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                Bitmap bmp = null;
                if (partialView != null) {
                    bmp = partialView.getLastFrame();
                }

                if(bmp != null) {
                    // ROTATION_0 and unknown values rotate by 90, 180 by 270 and 270 by 180; 90
                    // rotates only when the camera is mounted at 270.
                    switch (PartialView.theLastFrameOrientation) {
                        case Surface.ROTATION_90:
                            if (PartialView.cameraOrientation270) {
                                bmp = getRotatedBitmap(bmp, 0);
                            }
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case Surface.ROTATION_180:
                            bmp = getRotatedBitmap(bmp, 270);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case Surface.ROTATION_270:
                            bmp = getRotatedBitmap(bmp, 180);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        default:
                            bmp = getRotatedBitmap(bmp, 90);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                    }
                    processLiveImageConfig(commandID, bmp, imageFormat, imageQuality, imageSize);
                } else {
                    // With no frame, a 1x1 image is sent unscaled so the command still gets a
                    // reply.
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
                    bmp = Bitmap.createBitmap(1, 1, conf);
                    processLiveImageConfig(commandID, bmp, imageFormat, imageQuality, 0);
                }
            }
        });
    }

    /**
     * Downscales, encodes (0 uncompressed bitmap, 1 JPEG at the given quality, 2 lossless PNG),
     * queues a header with the byte length and then the bytes. A format outside 0 to 2 queues
     * nothing.
     */
    private void processLiveImageConfig(int commandID, Bitmap bmp, int imageFormat, int jpegQuality, int imageSize) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (imageSize > 0) {
            bmp = downscaleImage(bmp, imageSize);
        }
        switch (imageFormat) {
            case 0: {
                byte[] bmpBytes = BitmapGenerator.generateBitmap(bmp, true);
                completeCommandWithData(commandID, DmccResponseStatusCode.NO_ERROR, bmpBytes);
                bmp.recycle();
                break;
            }
            case 1: {
                bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);
                completeCommandWithData(commandID, DmccResponseStatusCode.NO_ERROR, bos.toByteArray());
                bmp.recycle();
                break;
            }
            case 2: {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                completeCommandWithData(commandID, DmccResponseStatusCode.NO_ERROR, bos.toByteArray());
                bmp.recycle();
                break;
            }
        }
    }

    /**
     * A real result uses the frame that was decoded; a bad read sends the latest preview frame.
     * Orientation and crop follow returnLiveImage, but size, format and quality come from the
     * param_image settings.
     */
    private void returnLastImage(final BarcodeScanner.MWResult result) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                Bitmap bmp = null;

                if (partialView != null) {
                    if (result != null) {
                        bmp = partialView.getLastDecodedFrame();
                    } else {
                        bmp = partialView.getLastFrame();
                    }
                }

                if (bmp != null) {

                    switch (PartialView.theLastFrameOrientation) {
                        case Surface.ROTATION_90:
                            if (PartialView.cameraOrientation270) {
                                bmp = getRotatedBitmap(bmp, 0);
                            }
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case Surface.ROTATION_180:
                            bmp = getRotatedBitmap(bmp, 270);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case Surface.ROTATION_270:
                            bmp = getRotatedBitmap(bmp, 180);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        default:
                            bmp = getRotatedBitmap(bmp, 90);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                    }


                    processImageConfig(bmp, param_imageFormat, param_jpegQuality, param_imageSize);
                } else {
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
                    bmp = Bitmap.createBitmap(1, 1, conf);
                    processImageConfig(bmp, param_imageFormat, param_jpegQuality, 0);
                }
            }
        });
    }

    /**
     * Each step halves both sides: 1280x960 with a reduction of 2 scales by 0.25 to 320x240, with
     * no filtering.
     */
    private Bitmap downscaleImage(Bitmap bmp, int reductionTimes) {
        double scaleCoef = Math.pow(2, -reductionTimes);
        int theWidth = (int) (bmp.getWidth() * scaleCoef);
        int theHeight = (int) (bmp.getHeight() * scaleCoef);

        return Bitmap.createScaledBitmap(
                bmp, theWidth, theHeight, false);
    }

    /**
     * Same encoding as processLiveImageConfig, but sent as an IMAGE result through returnResult
     * with the current resultId instead of as a command reply.
     */
    private void processImageConfig(Bitmap bmp, int imageFormat, int jpegQuality, int imageSize) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (imageSize > 0) {
            bmp = downscaleImage(bmp, imageSize);
        }
        switch (imageFormat) {
            case 0: {

                byte[] bmpBytes = BitmapGenerator.generateBitmap(bmp, true);
                returnResult(DmccResponseStatusCode.IMAGE, "", bmpBytes);
                bmp.recycle();
                break;
            }
            case 1: {
                bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);
                returnResult(DmccResponseStatusCode.IMAGE, "", bos.toByteArray());
                bmp.recycle();
                break;
            }
            case 2: {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                returnResult(DmccResponseStatusCode.IMAGE, "", bos.toByteArray());
                bmp.recycle();
                break;
            }
        }
    }

    /**
     * Receives each decode outcome; null counts as a bad read. Outputs go out in a fixed order:
     * XML result, statistics, read string (only with a result), image, SVG, all under the resultId
     * incremented here.
     */
    public void foundBarcode(BarcodeScanner.MWResult result) {
        if (param_triggerType != 5) {
            closeScanner();
        } else {
            try {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            } catch (Exception ex) {

            }
            // Continuous mode restarts the timeout so it counts from the latest read.
            if (param_timeout > 0) {
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
            }
        }

        if (result != null) {
            goodReads++;
        } else {
            badReads++;
        }
        resultId++;

        if (param_resultTypeArray[1]) returnXMLResult(result);
        if (param_resultTypeArray[2]) returnXMLStatistics();
        if (result != null) {
            if (param_resultTypeArray[0]) returnResult(DmccResponseStatusCode.READ_STRING, result.text, null);
        }
        if (param_resultTypeArray[3]) returnLastImage(result);
        if (param_resultTypeArray[4]) returnSVGResult(result);
    }

    /**
     * Maps the library's symbology type codes to display names for the XML and SVG output; several
     * codes share a family name and any code not listed becomes "Unknown".
     */
    private String symbologyTypeToStringName(int mwSymbologyType) {
        String typeName;
        switch (mwSymbologyType) {
            case 0:
                typeName = "None";
                break;
            case 1:
                typeName = "Data Matrix";
                break;
            case 2:
                typeName = "Code 39";
                break;
            case 3:
                typeName = "Databar";
                break;
            case 4:
                typeName = "Databar";
                break;
            case 5:
                typeName = "Databar";
                break;
            case 6:
                typeName = "Databar";
                break;
            case 7:
                typeName = "UPC/EAN";
                break;
            case 8:
                typeName = "UPC/EAN";
                break;
            case 9:
                typeName = "UPC/EAN";
                break;
            case 10:
                typeName = "UPC/EAN";
                break;
            case 11:
                typeName = "Code 128";
                break;
            case 12:
                typeName = "PDF417";
                break;
            case 13:
                typeName = "QR";
                break;
            case 14:
                typeName = "AztecCode";
                break;
            case 15:
                typeName = "Interleaved 2 of 5";
                break;
            case 16:
                typeName = "Code 25";
                break;
            case 17:
                typeName = "Code 93";
                break;
            case 18:
                typeName = "Codabar";
                break;
            case 19:
                typeName = "DotCode";
                break;
            case 20:
                typeName = "Code 128";
                break;
            case 21:
                typeName = "Code 25";
                break;
            case 22:
                typeName = "Code 11";
                break;
            case 23:
                typeName = "MSI";
                break;
            case 24:
                typeName = "Code 25";
                break;
            case 25:
                typeName = "Code 25";
                break;
            case 26:
                typeName = "Code 25";
                break;
            case 27:
                typeName = "Code 25";
                break;
            case 28:
                typeName = "QR";
                break;
            case 29:
                typeName = "MaxiCode";
                break;
            case 30:
                typeName = "POSTNET";
                break;
            case 31:
                typeName = "PLANET";
                break;
            case 32:
                typeName = "USPS OneCode";
                break;
            case 33:
                typeName = "British Post";
                break;
            case 34:
                typeName = "Micro PDF417";
                break;
            default:
                typeName = "Unknown";
                break;
        }

        return typeName;
    }

    /**
     * Built by string concatenation: a bad read gives status BAD READ, an empty full_string and no
     * symbology element, and decode_time is always 0. Because bytes are passed, returnResult sends
     * a binary frame and does not use the string argument.
     */
    private void returnXMLResult(BarcodeScanner.MWResult result) {
        String xmlResult = "";
        xmlResult = XMLaddKeyAndValue(xmlResult, "?xml version=\"1.0\"?", "\r\n");
        xmlResult = XMLaddKeyAndValue(xmlResult, "result id=\"" + resultId + "\" image_id=\"" + resultId + "\" version=\"1\"", "\r\n");
        xmlResult = XMLaddKeyAndValue(xmlResult, "general", "\r\n");
        xmlResult = XMLaddKeyAndValue(xmlResult, "status", (result == null) ? "BAD READ" : "GOOD READ");
        xmlResult = XMLcloseKey(xmlResult, "status");
        // Base64 keeps any decoded bytes within the US-ASCII charset used for the reply; the
        // DEFAULT flag wraps long output across lines.
        xmlResult = XMLaddKeyAndValue(xmlResult, "full_string encoding=\"base64\"", (result == null) ? "" : Base64.encodeToString(result.bytes, Base64.DEFAULT));
        xmlResult = XMLcloseKey(xmlResult, "full_string");
        if (result != null) {
            xmlResult = XMLaddKeyAndValue(xmlResult, "symbology", symbologyTypeToStringName(result.type));
            xmlResult = XMLcloseKey(xmlResult, "symbology");
        }
        xmlResult = XMLaddKeyAndValue(xmlResult, "decode_time", "0");
        xmlResult = XMLcloseKey(xmlResult, "decode_time");
        xmlResult = XMLcloseKey(xmlResult, "general");

        xmlResult = addXMLStatisticsToXMLResult(xmlResult);

        xmlResult = XMLcloseKey(xmlResult, "result");

        try {
            returnResult(DmccResponseStatusCode.XML_RESULT, xmlResult, xmlResult.getBytes(encoding));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Describes the cropped snapshot as SVG: a blue rectangle for the whole frame and, for a
     * result, a green polygon around the code with its symbology and text. Corner points are moved
     * into the rotated, cropped image so they line up with the image that returnLastImage sends.
     */
    private void returnSVGResult(BarcodeScanner.MWResult result) {
        Point p0 = new Point(0, 0);
        Point p1 = new Point(0, 0);
        Point p2 = new Point(0, 0);
        Point p3 = new Point(0, 0);

        int cW = 0;
        int cH = 0;
        if (result != null) {
            if (result.locationPoints != null) {
                int cutX = 0;
                int cutY = 0;

                float customW = previewContainer.getMeasuredWidth();
                float customH = previewContainer.getMeasuredHeight();

                float imageWidth = 0;
                float imageHeight = 0;
                // Rotations 0 and 180 swap the sides to match the rotated image.
                switch (PartialView.theLastFrameOrientation) {
                    case Surface.ROTATION_0:
                        imageWidth = result.imageHeight;
                        imageHeight = result.imageWidth;
                        break;
                    case Surface.ROTATION_90:
                        imageWidth = result.imageWidth;
                        imageHeight = result.imageHeight;
                        break;
                    case Surface.ROTATION_180:
                        imageWidth = result.imageHeight;
                        imageHeight = result.imageWidth;
                        break;
                    case Surface.ROTATION_270:
                        imageWidth = result.imageWidth;
                        imageHeight = result.imageHeight;
                        break;
                    default:
                        break;
                }

                // Same crop as getMiddlePortionOfBitmap, kept only as the crop size cW by cH.
                int startY = 0;
                int startX = 0;
                if (imageWidth <= imageHeight) {
                    float imageAspectRatio = imageWidth / imageHeight;
                    float viewAR = customW / customH;
                    float ARR = 1 / (viewAR / imageAspectRatio);
                    if (ARR <= 1) {
                        startY = (int) imageHeight / 2 - (int) (imageHeight * ARR) / 2;
                        startY = Math.abs(startY);
                        cW = (int) imageWidth;
                        cH = (int) imageHeight - startY * 2;
                    } else {
                        startX = (int) (imageWidth / 2 - imageWidth / ARR / 2);
                        startX = Math.abs(startX);
                        cW = (int) imageWidth - startX * 2;
                        cH = (int) imageHeight;
                    }
                } else {
                    float imageAspectRatio = imageHeight / imageWidth;
                    float viewAR = customH / customW;
                    float ARR = 1 / (viewAR / imageAspectRatio);
                    if (ARR > 1) {
                        startY = (int) imageHeight / 2 - (int) (imageHeight / ARR) / 2;
                        startY = Math.abs(startY);
                        cW = (int) imageWidth;
                        cH = (int) imageHeight - startY * 2;
                    } else {
                        startX = (int) (imageWidth / 2 - imageWidth * ARR / 2);
                        startX = Math.abs(startX);
                        cW = (int) imageWidth - startX * 2;
                        cH = (int) imageHeight;
                    }
                }

                // Location points are shifted by the amount cropped from one axis. Rotation 180
                // keeps all points at the origin.
                switch (PartialView.theLastFrameOrientation) {
                    // The crop shrank one axis, and points shift by half of that loss: a 1280-wide
                    // frame cropped to 1080 gives cutX = 640 - 540 = 100.
                    case Surface.ROTATION_90:
                        if ((result.imageWidth - cW) != 0) {
                            cutX = Math.abs(result.imageWidth / 2 - cW / 2);
                        }else{
                            cutY = Math.abs(result.imageHeight / 2 - cH / 2);
                        }
                        p0 = new Point((int) (result.locationPoints.p1.x - cutX), (int) (result.locationPoints.p1.y - cutY));
                        p1 = new Point((int) (result.locationPoints.p2.x - cutX), (int) (result.locationPoints.p2.y - cutY));
                        p2 = new Point((int) (result.locationPoints.p3.x - cutX), (int) (result.locationPoints.p3.y - cutY));
                        p3 = new Point((int) (result.locationPoints.p4.x - cutX), (int) (result.locationPoints.p4.y - cutY));
                        break;
                    case Surface.ROTATION_180:
                        break;
                    case Surface.ROTATION_270:
                        if ((result.imageWidth - cW) != 0) {
                            cutX = Math.abs(result.imageWidth / 2 - cW / 2);
                        }else{
                            cutY = Math.abs(result.imageHeight / 2 - cH / 2);
                        }
                        // Rotation 270 turns points half a turn inside the frame and starts the
                        // polygon from the second corner.
                        p0 = new Point((int) (result.imageWidth - result.locationPoints.p2.x - cutX), (int) (result.imageHeight - result.locationPoints.p2.y - cutY));
                        p1 = new Point((int) (result.imageWidth - result.locationPoints.p3.x - cutX), (int) (result.imageHeight - result.locationPoints.p3.y - cutY));
                        p2 = new Point((int) (result.imageWidth - result.locationPoints.p4.x - cutX), (int) (result.imageHeight - result.locationPoints.p4.y - cutY));
                        p3 = new Point((int) (result.imageWidth - result.locationPoints.p1.x - cutX), (int) (result.imageHeight - result.locationPoints.p1.y - cutY));
                        break;
                    default:
                        // Rotation 0 and unknown values turn points a quarter turn (new x from
                        // height minus y, new y from x), so the crop is checked against cH and the
                        // cuts swap axes.
                        if ((result.imageWidth - cH) != 0) {
                            cutY = Math.abs(result.imageWidth / 2 - cH / 2);
                        }else{
                            cutX = Math.abs(result.imageHeight / 2 - cW / 2);
                        }
                        p0 = new Point((int) (result.imageHeight - result.locationPoints.p4.y - cutX), (int) (result.locationPoints.p4.x - cutY));
                        p1 = new Point((int) (result.imageHeight - result.locationPoints.p1.y - cutX), (int) (result.locationPoints.p1.x - cutY));
                        p2 = new Point((int) (result.imageHeight - result.locationPoints.p2.y - cutX), (int) (result.locationPoints.p2.x - cutY));
                        p3 = new Point((int) (result.imageHeight - result.locationPoints.p3.y - cutX), (int) (result.locationPoints.p3.x - cutY));
                        break;
                }

            }
        }

        // With no result or no location points the crop is never computed, so the container size
        // is used.
        if (cW == 0 || cH == 0) {
            cW = previewContainer.getMeasuredWidth();
            cH = previewContainer.getMeasuredHeight();
        }

        String xmlResult = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
        xmlResult += "<svg id=\"" + resultId + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"" +
                " width=\"" + cW + "px\" height=\"" + cH + "px\" viewBox=\"0 0 " + cW + " " + cH + "\" fill=\"none\">\n" +
                "<title>snapshot.img</title>\n" +
                "<image x=\"0\" y=\"0\" width=\"" + cW + "\" height=\"" + cH + "\" xlink:href=\"snapshot.img\"/>\r\n";
        xmlResult += "<g xml:space=\"preserve\" stroke=\"#0000FF\">\n<polygon class=\"ROI\" fill=\"none\" points=\"0,0 " +
                cW + ",0 " + cW + "," + cH + " 0," + cH + " \" />\r\n</g>\r\n";
        if (result != null) {

            // Anchors the label at the leftmost x and the lowest corner, 60 px below it.
            int px = p0.x;
            int py = p0.y;

            int py2 = p0.y;

            if (p1.x < px) {
                px = p1.x;
            }
            if (p2.x < px) {
                px = p2.x;
            }
            if (p3.x < px) {
                px = p3.x;
            }
            if (p1.y > py) {
                py = p1.y;
            }
            if (p2.y > py) {
                py = p2.y;
            }
            if (p3.y > py) {
                py = p3.y;
            }

            Point txtPoint = new Point(px, py + 60);
            // If the label would pass the bottom it moves to the topmost corner: 30 px above it
            // when that corner is below 60, 30 px below it when at or above 30, otherwise level.
            // For cH 960, a lowest y of 920 and a top of 400 the label sits at 370.
            if (txtPoint.y + 30 > cH) {
                int txtModifier = 0;
                if (p1.y < py2) {
                    py2 = p1.y;
                }
                if (p2.y < py2) {
                    py2 = p2.y;
                }
                if (p3.y < py2) {
                    py2 = p3.y;
                }
                if (py2 > 60) {
                    txtModifier = 30;
                } else if (py2 <= 30) {
                    txtModifier = -30;
                }
                txtPoint = new Point((p3.x < p0.x) ? p3.x : p0.x, py2 - txtModifier);
            }

            // Longer text gets smaller type: above 10 characters 22, above 20 characters 20, above
            // 30 characters 18 with only 29 characters kept plus "...", so 35 characters show as
            // 32.
            int textSize = 24;
            String shortenedString = result.text.replaceAll("\n", " ").replaceAll("\r", " ");

            if (shortenedString.length() > 10) {
                textSize = 22;
            }
            if (shortenedString.length() > 20) {
                textSize = 20;
            }
            if (shortenedString.length() > 30) {
                textSize = 18;
                shortenedString = shortenedString.substring(0, 29) + "...";
            }
            // decoded text is placed inside SVG markup
            shortenedString = shortenedString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

            // The group id repeats resultId so the overlay can be matched with the other outputs
            // of the read.
            xmlResult = XMLaddKeyAndValue(xmlResult, "g xml:space=\"preserve\" stroke=\"#00FF00\" id=\"" + resultId + "\"", "\r\n");

            xmlResult += String.format("<polygon class=\"result\" fill=\"none\" points=\"%d,%d %d,%d %d,%d %d,%d \" stroke-width=\"4\" />\r\n"
                    , p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);

            // The symbology name goes 30 px above the text line.
            xmlResult += "<text x=\"" + txtPoint.x + "\" y=\"" + (txtPoint.y - 30) + "\" font-family=\"monospace\" font-size=\"" + textSize + "\" " +
                    " >" + symbologyTypeToStringName(result.type) + "</text>\r\n";
            xmlResult += "<text x=\"" + txtPoint.x + "\" y=\"" + txtPoint.y + "\" font-family=\"monospace\" font-size=\"" + textSize + "\" " +
                    " >" + shortenedString + "</text>\r\n";

            xmlResult = XMLcloseKey(xmlResult, "g");
        }
        xmlResult = XMLcloseKey(xmlResult, "svg");

        try {
            returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, xmlResult, xmlResult.getBytes(encoding));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sent as an XML_STATISTICS result, a status document carrying only the counters.
     */
    private void returnXMLStatistics() {
        String xmlResult = "";
        xmlResult = XMLaddKeyAndValue(xmlResult, "?xml version=\"1.0\"?", "\r\n");
        xmlResult = XMLaddKeyAndValue(xmlResult, "status version = \"2\"", "\r\n");

        xmlResult = addXMLStatisticsToXMLResult(xmlResult);

        xmlResult = XMLcloseKey(xmlResult, "status");

        try {
            returnResult(DmccResponseStatusCode.XML_STATISTICS, xmlResult, xmlResult.getBytes(encoding));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Good reads, bad reads and missed triggers are live counts; the other statistics are always
     * 0.
     */
    private String addXMLStatisticsToXMLResult(String xmlResult) {
        xmlResult = XMLaddKeyAndValue(xmlResult, "statistics", "\r\n");
        xmlResult = XMLaddKeyAndValue(xmlResult, "read_stats", "\r\n");
        xmlResult = XMLaddKeyAndValue(xmlResult, "good_reads", String.valueOf(goodReads));
        xmlResult = XMLcloseKey(xmlResult, "good_reads");
        xmlResult = XMLaddKeyAndValue(xmlResult, "bad_reads", String.valueOf(badReads));
        xmlResult = XMLcloseKey(xmlResult, "bad_reads");
        xmlResult += "<passed_validations>0</passed_validations>\r\n" +
                "<failed_validations>0</failed_validations>\r\n" +
                "<triggers_missed>" + triggersMissed + "</triggers_missed>\r\n" +
                "<trigger_overruns>0</trigger_overruns>\r\n" +
                "<buffer_overflows>0</buffer_overflows>\r\n" +
                "<item_count>0</item_count>\r\n";
        xmlResult = XMLcloseKey(xmlResult, "read_stats");
        xmlResult = XMLcloseKey(xmlResult, "statistics");
        return xmlResult;
    }

    /**
     * Writes the open tag and value without closing it, so a key may carry attributes while
     * XMLcloseKey gets the bare name; ("", "status", "GOOD READ") gives "<status>GOOD READ".
     */
    private String XMLaddKeyAndValue(String XMLString, String key, String value) {
        return XMLString + "<" + key + ">" + value;
    }

    private String XMLcloseKey(String XMLString, String key) {
        return XMLString + "</" + key + ">\n";
    }

    /**
     * Frames a command reply as "||0", then ":" and the id when it is 0 or more, then the status
     * code in brackets, the text and CRLF; id 7 with text "85" gives "||0:7[code]85\r\n". An id of
     * -1 leaves the id out.
     */
    private byte[] completeCommand(int cid, DmccResponseStatusCode code, String responseString) {
        String newLine = "\r\n";
        responseString += newLine;
        String comid = "";
        if (cid >= 0) {
            comid = ":" + cid;
        }
        String payloadString = "||0" + comid + "[" + code.getValue() + "]" + responseString;
        return payloadString.getBytes();
    }

    /**
     * Replies with binary data: a header that gives the data length, then the raw bytes. Header
     * and body are appended in separate locked blocks, so a reader can receive the header first
     * and the body on a later read.
     */
    private void completeCommandWithData(int cid, DmccResponseStatusCode code, byte[] data) {
        String newLine = "\r\n";
        String payloadString = "||0:" + cid + "[" + code.getValue() + "]" + data.length + newLine;

        if (payloadString != null) {
            byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));
            synchronized (readLock) {
                readLock.notify();
            }
            synchronized (readBuffer) {
                try {
                    readBuffer.write(wrdata);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        synchronized (readLock) {
            readLock.notify();
        }
        synchronized (readBuffer) {
            try {
                readBuffer.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frames unsolicited results. With bytes the text argument is not used: mode 0 queues only the
     * bytes, and other modes put a header with the byte length before them. Without bytes the text
     * plus CRLF is framed instead.
     */
    private void returnResult(DmccResponseStatusCode type, String data, byte[] binaryData) {

        Log.i(TAG, "RESULT TYPE: " + type + " ID: " + resultId);

        String newLine = "\r\n";
        String codeString = data + newLine;

        String payloadString = "";

        if (binaryData != null) {
            int responseInt = type.getValue();
            int responseBinaryLength = binaryData.length;
            String resultIdString;
            if (param_dmcc_header > 0) {
                resultIdString = "::" + String.valueOf(resultId);
            } else {
                resultIdString = "";
            }

            switch (param_dmcc_response) {
                case 0:
                    payloadString = null;
                    break;
                case 2:
                    String resultIdString1;
                    if (param_dmcc_header > 0) {
                        resultIdString1 = "::" + String.valueOf(resultId);
                    } else {
                        resultIdString1 = "::";
                    }
                    // Mode 2 also gives the length of the line holding the data length: 1000 bytes
                    // with resultId 4 gives "1000\r\n", 6 bytes, so the header is
                    // "||::4:6[type]1000\r\n".
                    String theData = String.valueOf(responseBinaryLength) + newLine;
                    int responseLenght = theData.getBytes().length;
                    payloadString = "||" + resultIdString1 + ":" + responseLenght + "[" + String.valueOf(responseInt) + "]" + String.valueOf(responseBinaryLength)
                            + newLine;
                    break;
                default:
                    payloadString = "||" + resultIdString + "[" + String.valueOf(responseInt) + "]" + String.valueOf(responseBinaryLength)
                            + newLine;
                    break;
            }

            if (payloadString != null) {
                byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));

                synchronized (readLock) {
                    readLock.notify();
                }
                synchronized (readLock) {
                    readLock.notify();
                }
                try {
                    readBuffer.write(wrdata);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            synchronized (readLock) {
                readLock.notify();
            }
            synchronized (readLock) {
                readLock.notify();
            }
            try {
                readBuffer.write(binaryData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // With read strings turned off the text is emptied, so mode 0 queues nothing and the
            // other modes send a bare header.
            if (!param_resultTypeArray[0]) {
                codeString = "";
            }
            String resultIdString;
            if (param_dmcc_header > 0) {
                resultIdString = "::" + String.valueOf(resultId);
            } else {
                resultIdString = "";
            }
            int responseInt = type.getValue();
            // The length counts the text with its CRLF: "ABC" with resultId 4 in mode 2 gives
            // "||::4:5[type]ABC\r\n".
            int responseBinaryLength = codeString.getBytes().length;

            switch (param_dmcc_response) {
                case 0:
                    payloadString = codeString;
                    break;
                case 2:
                    String resultIdString1;
                    if (param_dmcc_header > 0) {
                        resultIdString1 = "::" + String.valueOf(resultId);
                    } else {
                        resultIdString1 = "::";
                    }
                    payloadString = "||" + resultIdString1 + ":" + String.valueOf(responseBinaryLength) + "[" + String.valueOf(responseInt) + "]" + codeString;
                    break;
                default:
                    payloadString = "||" + resultIdString + "[" + String.valueOf(responseInt) + "]" + codeString;
                    break;
            }
            byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));

            synchronized (readLock) {
                readLock.notify();
            }
            try {
                readBuffer.write(wrdata);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is set before posting, so a second call does not add a second listener. Volume up
     * or down toggles scanning on key down, and the event is consumed so the volume stays
     * unchanged.
     */
    private void enableHWTrigger() {
        if (!hwTriggerListenerAdded) {

            hwTriggerListenerAdded = true;
            ((Activity) mContext).runOnUiThread(new Runnable() {

                public void run() {
                    hwTriggerListener = new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            boolean retVal = false;
                            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                                    (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ||
                                            event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
                                retVal = true;


                                ((Activity) mContext).runOnUiThread(new Runnable() {

                                    public void run() {
                                        if (!isScanning) {
                                            attachScanner(false);
                                        } else {
                                            cancelScanner();
                                        }
                                    }
                                });
                            }
                            return retVal;
                        }
                    };

                    // Key events reach the container only while it has focus, so it is made
                    // focusable in touch mode and asked for focus.
                    partialView.rlCameraContainer.setOnKeyListener(hwTriggerListener);
                    partialView.rlCameraContainer.setFocusableInTouchMode(true);
                    partialView.rlCameraContainer.requestFocus();
                }
            });
        }
    }

    /**
     * Runs on the calling thread and gives up focusability, so volume keys go back to their normal
     * handling.
     */
    private void disableHWTrigger() {
        if (hwTriggerListenerAdded) {
            partialView.rlCameraContainer.setOnKeyListener(null);
            hwTriggerListener = null;
            partialView.rlCameraContainer.setFocusableInTouchMode(false);
            hwTriggerListenerAdded = false;
        }
    }

    /**
     * Passes the uploaded image bytes to the view's decoder, whose outcome comes back through
     * foundBarcode.
     */
    private void scanImage(byte[] data) {
        partialView.scanImage(data, data.length);
    }

    /**
     * No handshake is performed; every authentication succeeds.
     */
    @Override
    protected boolean authenticate(int timeout) throws IOException {
        return true;
    }

    private void handleCommand(String commandLine) {

        // a one-byte buffer marks "no response built yet"
        byte[] returnResult = new byte[1];

        // The whole line is upper-cased, so values such as ON and OFF are compared in upper case
        // too.
        String s = commandLine.toUpperCase();
        Log.d(TAG, s);

        // Expected form: ||[0]:<command id>;1...><command> [values]\r\n
        if (s.startsWith("||0:") || s.startsWith("||:")) {
            String cmd = "";
            String subCmd = "";
            String val = "";
            String val1 = "";
            String val2 = "";
            int commID = -1;

            if (s.startsWith("||0:")) {
                s = s.substring(4);
            } else {
                s = s.substring(3);
            }

            // After the prefix, a line needs an id, the literal ";1", a ">" and the command ending
            // in CRLF; "12;1>GET BATTERY.CHARGE\r\n" gives id 12 and command "GET BATTERY.CHARGE".
            // A mismatch replies INVALID_COMMAND without an id.
            Pattern mPattern = Pattern.compile("(.*);1(.*)>(.*)\\r\\n");
            Matcher matcher = mPattern.matcher(s);
            if (!matcher.matches()) {
                returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_COMMAND, "");
                Log.e(TAG, "NO MATCH: [" + s + "]");
            } else {

                try {
                    // A non-numeric id leaves commID at -1, so the reply omits the id.
                    commID = Integer.parseInt(matcher.group(1));
                } catch (Exception ex) {

                }

                s = matcher.group(3);

                // Splits on single spaces and keeps at most four arguments after the command word;
                // a line with no space keeps the whole command in s and leaves the arguments
                // empty.
                if (s.contains(" ")) {
                    String[] sepparatedCommand = s.split(" ");
                    s = sepparatedCommand[0];
                    if (sepparatedCommand.length > 1) {
                        cmd = sepparatedCommand[1];
                    } else {
                        cmd = "";
                    }
                    if (sepparatedCommand.length > 2) {
                        val = sepparatedCommand[2];
                    } else {
                        val = "";
                    }
                    if (sepparatedCommand.length > 3) {
                        val1 = sepparatedCommand[3];
                    } else {
                        val1 = "";
                    }
                    if (sepparatedCommand.length > 4) {
                        val2 = sepparatedCommand[4];
                    } else {
                        val2 = "";
                    }
                }

                // Codes 101 and 102 become error replies and any other string is returned as the
                // value; the else branch handles LIVEIMG.MODE locally.
                if (s.equals("SET")) {
                    String res = commandBridge.run(s, cmd, val, val1, val2);
                    if (res != "501") {
                        switch (res) {
                            case "101":
                                returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_COMMAND, "");
                                break;
                            case "102":
                                returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            default:
                                returnResult = completeCommand(commID, DmccResponseStatusCode.NO_ERROR, res);
                                break;
                        }
                    } else {
                        // Mode 0 closes the scanner and any other value opens it stopped for live
                        // images; the reply is queued before the UI thread does the work.
                        if (cmd.equals("LIVEIMG.MODE")) {
                            if (val.equals("0")) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    public void run() {
                                        closeScanner();

                                    }
                                });

                            } else {
                                ((Activity) mContext).runOnUiThread(new Runnable() {

                                    public void run() {
                                        attachScanner(true);
                                    }
                                });
                            }
                            returnResult = completeCommand(commID, DmccResponseStatusCode.NO_ERROR, "");
                        } else if (cmd.equals("DEVICE.TYPE")) {
                            returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_COMMAND, "");
                        } else {
                            returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_COMMAND, "");
                        }
                    }
                } else if (s.equals("GET")) {
                    String res = commandBridge.run(s, cmd, val, val1, val2);
                    if (res != "501") {
                        switch (res) {
                            case "101":
                                returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_COMMAND, "");
                                break;
                            case "102":
                                returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            default:
                                returnResult = completeCommand(commID, DmccResponseStatusCode.NO_ERROR, res);
                                break;
                        }
                    } else {
                        if (cmd.equals("DEVICE.TYPE")) {
                            returnResult = completeCommand(commID, DmccResponseStatusCode.NO_ERROR, DEVICE_TYPE);
                        } else if (cmd.equals("BATTERY.CHARGE")) {
                            // Registering a null receiver returns the last battery broadcast
                            // without subscribing. Level 42 on scale 50 gives 84, with the
                            // fraction cut off.
                            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                            Intent batteryStatus = mContext.registerReceiver(null, ifilter);

                            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                            float batteryPct = (float) (level / (float) scale * 100.0);
                            returnResult = completeCommand(commID, DmccResponseStatusCode.NO_ERROR, String.valueOf((int) batteryPct));
                        } else {
                            returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_COMMAND, "");
                        }
                    }
                } else {
                    // commands without SET/GET carry their values one position earlier
                    val2 = val1;
                    val1 = val;
                    val = cmd;
                    cmd = s;

                    // The reply is queued before the tones play; each tone lasts 90 ms.
                    if (s.equals("BEEP")) {
                        returnResult = completeCommand(commID, DmccResponseStatusCode.NO_ERROR, "");

                        if (toneG == null) {
                            toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                        }

                        for (int i = 0; i < numberOfBeeps; i++) {
                            switch (beepPitch) {
                                case 0:
                                    toneG.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                                    break;
                                case 1:
                                    toneG.startTone(ToneGenerator.TONE_DTMF_D, 90);
                                    break;
                                case 2:
                                    toneG.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                                    break;
                            }
                        }
                    } else if (s.equals("CONFIG.DEFAULT") || s.equals("DEVICE.DEFAULT")) {
                        // CONFIG.DEFAULT resets with false and DEVICE.DEFAULT with true.
                        if (s.equals("CONFIG.DEFAULT")) {
                            commandBridge.resetSDK(false);
                        } else if (s.equals("DEVICE.DEFAULT")) {
                            commandBridge.resetSDK(true);
                        }
                        returnResult = completeCommand(commID, DmccResponseStatusCode.NO_ERROR, "");
                    } else {
                        // "IMAGE.LOAD" splits into group IMAGE and name LOAD; a name with no dot,
                        // such as TRIGGER, keeps an empty group and is matched as the command
                        // itself.
                        if (s.contains(".")) {
                            String[] sepparatedCommand = s.split("\\.");
                            if (sepparatedCommand.length > 0) {
                                subCmd = sepparatedCommand[0];
                            } else {
                                subCmd = "";
                            }
                            if (sepparatedCommand.length > 1) {
                                cmd = sepparatedCommand[1];
                            } else {
                                cmd = "";
                            }
                        }
                        Log.d(TAG, "OTHER COMMAND: [" + s + "] VALUE: [" + val + "]");

                        if (subCmd.equals("")) {
                            // ON and OFF are replied to at once, and starting or cancelling the
                            // scan follows on the UI thread.
                            if (cmd.equals("TRIGGER")) {
                                if (val.equals("ON")) {
                                    returnResult = completeCommand(commID, DmccResponseStatusCode.NO_ERROR, "");

                                    ((Activity) mContext).runOnUiThread(new Runnable() {

                                        public void run() {
                                            attachScanner(false);
                                        }
                                    });
                                } else if (val.equals("OFF")) {
                                    returnResult = completeCommand(commID, DmccResponseStatusCode.NO_ERROR, "");
                                    ((Activity) mContext).runOnUiThread(new Runnable() {

                                        public void run() {
                                            cancelScanner();
                                        }
                                    });
                                } else {
                                    returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }

                            } else {
                                returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_COMMAND, "");
                            }
                        } else if (subCmd.equals("IMAGE")) {
                            if (cmd.equals("LOAD")) {
                                try {
                                    // The announced size arms writeImpl to decode the next raw
                                    // write of exactly that many bytes; a non-numeric size is
                                    // rejected.
                                    expectedDataValue = Integer.parseInt(val);
                                    returnResult = completeCommand(commID, DmccResponseStatusCode.NO_ERROR, "");
                                } catch (Exception ex) {
                                    returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            }
                        } else if (subCmd.equals("LIVEIMG")) {
                            if (cmd.equals("SEND")) {

                                // For example, "LIVEIMG.SEND 1 1 80" asks for a half-size JPEG at
                                // quality 80. Only formats 0 and 1 are accepted here. A missing
                                // or non-numeric value reads as -1, an invalid parameter.
                                int size = CommandBridge.parseValue(val);
                                int format = CommandBridge.parseValue(val1);
                                int quality = CommandBridge.parseValue(val2);

                                if ((size < 0 || size > 3) || (format < 0 || format > 1) || (quality < 0 || quality > 100)) {
                                    returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                } else {
                                    returnLiveImage(commID, size, format, quality);
                                    // Returns before the queueing below, because returnLiveImage
                                    // queues its own reply later from the UI thread.
                                    return;
                                }
                            }
                        }
                    }
                }

                // Branches that built no reply, such as an IMAGE command other than LOAD or an
                // unknown group, fall back to INVALID_COMMAND.
                if (returnResult.length == 1) {
                    returnResult = completeCommand(commID, DmccResponseStatusCode.INVALID_COMMAND, "");
                }

            }
        }

        // A line without either prefix skips all parsing, so the one-byte placeholder itself is
        // queued.
        String retValue = "";
        try {
            retValue = new String(returnResult, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Returned response: [" + retValue + "]");

        // Readers also wake after their wait time, so a notify that comes before the write is
        // still seen on the next poll.
        synchronized (readLock) {
            readLock.notify();
        }
        synchronized (readBuffer) {
            try {
                readBuffer.write(returnResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes without a command prefix are raw data: they are decoded only when IMAGE.LOAD
     * announced exactly the length of the whole buffer, and are otherwise dropped. Command text is
     * handled one CRLF-separated line at a time, and a write with no CRLF gets one added.
     */
    @Override
    protected void writeImpl(byte[] buffer, int offset, int count) throws Exception {
        String text = "";
        try {
            text = new String(buffer, offset, count, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (!text.contains("||0:") && !text.contains("||:")) {
            if (expectedDataValue != -1 && expectedDataValue == buffer.length) {
                expectedDataValue = -1;
                scanImage(buffer);
            }
            return;
        }

        if (!text.contains("\r\n")) {
            handleCommand(text + "\r\n");
        } else {
            // "||0:1;1>TRIGGER ON\r\n||0:2;1>GET DEVICE.TYPE\r\n" gives two handleCommand calls,
            // each with its CRLF added back.
            String[] commandLines = text.split("\r\n");
            for (int i = 0; i < commandLines.length; i++) {
                handleCommand(commandLines[i] + "\r\n");
            }
        }
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int count) {
        // Forwards to the base read with a timeout of 0, which waits in 10 ms steps in the
        // overload below.
        return read(buffer, offset, count, 0);
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int count, int timeout) {

        // A count of 0 returns 0 at once. Otherwise the timeout only sets how long each wait
        // lasts; the loop keeps polling until bytes arrive, the closed marker appears or the wait
        // throws, which returns -1.
        int retLen = 0;

        if (count == 0) {
            retLen = 0;
        } else {
            int waitTime;
            if (timeout > 0) {
                waitTime = timeout;
            } else {
                waitTime = 10;
            }

            try {
                while (true) {
                    synchronized (readBuffer) {
                        if (readBufferPos == -1) {
                            return -1;
                        }

                        retLen = feedBuffer(buffer, offset, count);


                        if (retLen > 0) {
                            log("MXConnectServiceConnector.readImpl", "ReadLen " + retLen);
                            return retLen;
                        }
                    }

                    synchronized (readLock) {
                        readLock.wait(waitTime);
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
                retLen = -1;
            }
        }
        return retLen;
    }

    /**
     * Copies queued bytes from the read position, trimming count to what remains; when all bytes
     * are consumed the queue and position reset so it does not grow. With 30 bytes queued, two
     * reads of 20 return 20 and then 10. Callers hold the readBuffer lock.
     */
    private int feedBuffer(byte[] buffer, int offset, int count) {
        byte[] readbuf = readBuffer.toByteArray();
        if (readBufferPos + count > readbuf.length)
            count = readbuf.length - readBufferPos;
        System.arraycopy(readbuf, readBufferPos, buffer, offset, count);
        readBufferPos += count;
        if (readBufferPos >= readbuf.length) {
            readBuffer.reset();
            readBufferPos = 0;
        }
        return count;
    }

    /**
     * Message ids and bundle keys for a messenger service; in the code above only the register
     * message id and the package name key are used.
     */
    interface ServiceConstants {

        int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        int MESSAGE_ID_DISCONNECT = 101;
        int MESSAGE_ID_DATA = 102;
        int MESSAGE_ID_CONNECTED = 1001;
        int MESSAGE_ID_DISCONNECTED = 1002;
        int MESSAGE_ID_ISCONNECTED = 1004;
        int MESSAGE_ID_CONNECTION_FAILED = 1005;
        String EXTRA_DATA = "data";

        String EXTRA_CLIENT_PACKAGE_NAME = "package_name";

        String EXTRA_FULL_DISCONNECT = "full_disconnect";

        String EXTRA_ERROR_MESSAGE = "errorMessage";
    }
}
