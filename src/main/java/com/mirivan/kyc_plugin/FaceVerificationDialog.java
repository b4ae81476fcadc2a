/*
 * Runs a timed camera liveness check inside a dialog fragment. A front-camera source feeds a
 * detector whose FaceDetectionCallback checks that one detected face sits inside the on-screen
 * frame, then walks an open, closed, reopened eye sequence. Each passed step takes a picture,
 * mirrors it, rotates it, writes it as PNG into the cache directory and reports the path to the
 * LivenessListener. The shared flags eyesOpenCaptured, eyesClosedCaptured and blinkCaptured tie
 * the callback to two timers: with all three set, a redirect countdown reports success, otherwise
 * the 45-second countdown reports TIME_OVER. The camera source is built in onViewCreated, onResume
 * or after a permission grant, and released in onPause and onDestroy.
 */
package com.mirivan.kyc_plugin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.ralnora.common.RectangleFaceView;
import com.mirivan.kyc_plugin.common.FaceGraphic;
import com.mirivan.kyc_plugin.common.GraphicOverlay;
import com.mirivan.kyc_plugin.common.facedetection.CameraSource;
import com.mirivan.kyc_plugin.common.facedetection.FaceDetectionCameraSourcePreview;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import g.g.a.d.l.g_2;
import g.g.a.d.l.h.b_2;
import g.g.a.d.l.h.c_2;
import g.g.a.d.l.h.e_2;

import liveliness.plugin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements PreviewListener so startPreview can pass itself to preview.start; its only callback,
 * onPreviewReady, does nothing.
 */
public class FaceVerificationDialog
        extends BaseDialogFragment
        implements FaceDetectionCameraSourcePreview.PreviewListener
{

    RectangleFaceView faceView;
    TextView timerText;
    RelativeLayout contentLayout;
    RelativeLayout loadingView;
    FaceDetectionCameraSourcePreview preview;
    GraphicOverlay overlay;
    /**
     * Rebuilt by every createCameraSource call, which registers a new FaceDetectionCallback
     * drawing on overlay and hands the detector to the new CameraSource.
     */
    c_2 detector;

    /**
     * Refreshed from faceView on every layout change; it stays null until the first layout, and
     * while null the detection callback treats every face as outside the frame.
     */
    private Rect faceBounds;
    /**
     * Written with postValue from the detection callback; the observer set in onViewCreated
     * applies each value to faceView on the main thread.
     */
    public final MutableLiveData<Boolean> highlightState = new MutableLiveData<>();

    /**
     * Reset by the detection callback to IMG_PROFILE_<millis>.jpg for each usable detection, then
     * prefixed when a step passes, e.g. EyesOpen-IMG_PROFILE_<millis>.jpg; saveImage writes under
     * whatever name the field holds at that moment.
     */
    private String fileName;
    private CameraSource cameraSource = null;
    AlertDialog permissionDialog;
    boolean detectionFlag = false;
    boolean viewCreated = false;
    int secondsRemaining = 45;
    /**
     * Two timers so one can be cancelled while the other runs; the redirect task also cancels
     * timer so the timeout cannot fire once all steps are done.
     */
    Timer timer = new Timer();
    Timer redirectTimer = new Timer();
    /**
     * Both handlers post to the main looper because TimerTask.run executes on the timer's own
     * thread and views may only be changed on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Handler redirectHandler = new Handler(Looper.getMainLooper());
    TextView statusText;
    boolean blinkDetected = false;
    /**
     * Each flag is set once by processEyeState and read by the countdown, onImageSaved and the
     * detection callback; only eyesOpenCaptured and eyesClosedCaptured are ever cleared, when an
     * eye value of -1 arrives.
     */
    boolean eyesClosedCaptured = false;
    boolean eyesOpenCaptured = false;
    boolean blinkCaptured = false;
    LivenessListener resultListener;

    /**
     * Last leftEyeOpen value accepted by a step and one minus it; these are the values sent with
     * back-press and timeout results.
     */
    double openProbability = 0.0;
    double closedProbability = 0.0;
    /**
     * Starting at 5, the first redirect tick shows 4 and the fifth tick, about four seconds after
     * scheduling, reports success.
     */
    int redirectSeconds = 5;
    /**
     * Decodes the picture, flips it left to right with a matrix whose x scale is -1, re-encodes it
     * as PNG and hands the bytes to saveImage, which decodes them again to rotate them. The zero
     * rotation leaves the flip as the only change, and the quality value has no effect because PNG
     * is lossless.
     */
    private void mirrorAndSave(float probability, byte[] pictureBytes) {
        Bitmap original = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
        int width = original.getWidth();
        int height = original.getHeight();

        // Horizontal mirror of the captured picture
        float[] mirrorValues = new float[]{
            -1.0F, 0.0F, 0.0F,
            0.0F, 1.0F, 0.0F,
            0.0F, 0.0F, 1.0F};
        Matrix mirror = new Matrix();
        mirror.setValues(mirrorValues);

        Matrix transformation = new Matrix();
        transformation.postConcat(mirror);
        float rotation = 0.0F;
        transformation.postRotate(rotation);
        Bitmap mirrored = Bitmap.createBitmap(original, 0, 0, width, height, transformation, true);
        // The flipped bitmap is a new copy, so the decoded source can be freed before compressing.
        original.recycle();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int quality = 70;
        mirrored.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
        byte[] mirroredBytes = outputStream.toByteArray();
        this.saveImage(mirroredBytes, probability);

    }


    /**
     * Wires a new callback into a new detector, then builds a 640x480, 30 fps front-camera source
     * with auto focus; any existing source is released before the field is overwritten, since
     * nothing else keeps a reference to it.
     */
    private void createCameraSource() {
        detector = new c_2.a(this.getHostActivity()).b(1).a();
        detector.f(new e_2(detector, new FaceDetectionCallback(overlay)));
        detector.b();
        if (cameraSource != null) {
            cameraSource.release();
        }
        this.cameraSource = new CameraSource.Builder(this.getHostActivity(), detector).setSize(640, 480).setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT).setFps(30.0F).setFocusMode("auto").build();
    }


    /**
     * Rotates the mirrored picture 90 degrees clockwise, so width and height swap, and writes it
     * at full PNG quality to the cache directory under fileName. An existing file of that name is
     * overwritten, because FileOutputStream truncates it. On IOException the trace is printed and
     * onImageSaved is not called for that picture.
     */
    private void saveImage(byte[] pictureBytes, float probability) {
        try {
            Bitmap mainImage = BitmapFactory.decodeByteArray(
                    pictureBytes,
                    0,
                    pictureBytes.length);
            Matrix transformation = new Matrix();
            transformation.postRotate(90f);
            Bitmap rotatedImage =
                    Bitmap.createBitmap(
                            mainImage,
                            0,
                            0,
                            mainImage.getWidth(),
                            mainImage.getHeight(),
                            transformation,
                            true);

            File storageDirectory = this.getHostActivity().getCacheDir();
            File savedImage = new File(storageDirectory, this.fileName);

            savedImage.createNewFile();
            FileOutputStream fileOutput = new FileOutputStream(savedImage);

            rotatedImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);
            fileOutput.close();

            this.onImageSaved(savedImage, probability);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
    private void showCompletedMessage() {
        this.statusText.setText(R.string.liveness_complete);
    }
    /**
     * Bound to the OK button of the permission dialog; a second denial leads back to
     * onRequestPermissionsResult and the same dialog.
     */
    private void retryCameraPermission(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        this.requestCameraPermission();
    }
    /**
     * Only faceBounds is refreshed; the layout coordinates passed in are not used.
     */
    private void onFaceViewLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.faceBounds = this.faceView.getFaceBounds();
    }
    private void setHighlight(Boolean highlight) {
        this.faceView.setHighLight(highlight);
    }

    /**
     * Asks for CAMERA only when shouldShowRequestPermissionRationale returns false; when it
     * returns true this method does nothing.
     */
    private void requestCameraPermission() {
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this.getHostActivity(), Manifest.permission.CAMERA);
        if (!showRationale) {
            // Request code 2 must match the check in onRequestPermissionsResult, which the fragment
            // receives only when it asks itself.
            requestPermissions(permissions, 2);
        }
    }

    /**
     * Shows loadingView and checks Play services, then starts the preview only when a camera
     * source exists, for instance not while permission is still missing.
     */
    private void startPreview() {
        this.loadingView.setVisibility(View.VISIBLE);
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getHostActivity());
        // Any code but SUCCESS shows the Play services error dialog, and the preview is still
        // attempted.
        if (availability != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this.getHostActivity(), availability, 9001).show();
        }

        if (this.cameraSource != null) {
            try {
                this.preview.start(this.cameraSource, this.overlay, this);
            } catch (Throwable throwable) {
                this.cameraSource.release();
                cameraSource = null;
                String message = this.getString(R.string.camera_start_failed);
                Toast.makeText(getHostActivity(), message, Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public int getTheme() {
        return R.style.LivenessDialogTheme;
    }
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }



    @Override
    public Dialog onCreateDialog(Bundle bundle) {

        // The override never calls super.onBackPressed, so the back key does not close the dialog
        // by itself: with a listener set it reports failure with ON_BACK_PRESSED and dismisses,
        // and without one nothing happens.
        return new Dialog(this.getHostActivity(), this.getTheme()) {
            @Override
            public void onBackPressed() {
                try {
                    if (resultListener != null) {
                        LivenessStatus status = LivenessStatus.ON_BACK_PRESSED;
                        resultListener.onLivenessResult(false, String.valueOf(openProbability),String.valueOf(closedProbability), "failure", status);
                        dismissAllowingStateLoss();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.liveness_dialog, container, true);
        this.faceView = view.findViewById(R.id.face_view);
        this.timerText = view.findViewById(R.id.timer_text);
        this.contentLayout = view.findViewById(R.id.content_layout);
        this.preview = view.findViewById(R.id.camera_preview);
        this.overlay = view.findViewById(R.id.graphic_overlay);
        this.loadingView = view.findViewById(R.id.loading_view);
        this.statusText = view.findViewById(R.id.status_text);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A closed dialog reports no timeout.
        timer.cancel();
        redirectTimer.cancel();
        // Releases the camera only if onPause has not already dropped it.
        if (this.cameraSource != null) {
            this.cameraSource.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // As in startPreview's catch, the released source is dropped: onResume makes a new one
        // (or none without permission), and nothing releases this one again.
        if (this.cameraSource != null) {
            this.cameraSource.release();
            this.cameraSource = null;
        }
    }
    @Override
    public void onPreviewReady() {

    }
    /**
     * Handles only request code 2, the one requestCameraPermission sends. An empty result array
     * counts as a denial. The single AlertDialog is built on first use, reused later and shown
     * only if not already on screen. A grant only builds the camera source; the preview is started
     * by startPreview, which onResume calls.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                DialogInterface.OnClickListener listener =  (dialogInterface, i) -> retryCameraPermission(dialogInterface,i);

                if (this.permissionDialog == null) {
                    this.permissionDialog = (new AlertDialog.Builder(this.getHostActivity())).setTitle("Face Tracker").setMessage("Camera Permission Required").setPositiveButton("OK", listener).create();
                }
                if (!this.permissionDialog.isShowing()) {
                    this.permissionDialog.show();
                }
            } else {
                this.createCameraSource();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the source that onPause released, or asks for permission, before startPreview
        // looks for it.
        if (ContextCompat.checkSelfPermission(this.getHostActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            this.createCameraSource();
        } else {
            this.requestCameraPermission();
        }

        this.startPreview();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;

        // On first show onResume follows, and its createCameraSource call releases this source and
        // builds another.
        if (ContextCompat.checkSelfPermission(this.getHostActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            this.createCameraSource();
        } else {
            requestCameraPermission();
        }
        this.faceView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            this.onFaceViewLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });
        // Bound to the view lifecycle owner, so highlight updates stop once the view is destroyed.
        this.highlightState.observe(this.getViewLifecycleOwner(), (highlight) -> {
            this.setHighlight(highlight);
        });

        // One-second countdown; reports a timeout if the checks are not finished in time
        timer.schedule(new TimerTask() {
            private void showRemainingTime() {
                if (timerText != null) {
                    timerText.setText("Time remaining " + secondsRemaining + " seconds ");
                }
            }

            // Runs on the main thread after the last tick. It returns without reporting when all
            // three steps are done; otherwise it reports TIME_OVER with NA if open eyes were never
            // captured, or Failure if they were but the blink was not, then dismisses. Only one of
            // the two reports can fire, since one needs eyesOpenCaptured false and the other true.
            private void finishOnTimeout() {
                try {
                    if (timerText != null) {
                        timerText.setText("Time remaining " + secondsRemaining + " seconds ");
                        if (eyesClosedCaptured && eyesOpenCaptured && blinkCaptured) {
                            return;
                        }

                        if (!eyesOpenCaptured) {
                            resultListener.onLivenessResult(false, String.valueOf(openProbability), String.valueOf(closedProbability), "NA", LivenessStatus.TIME_OVER);
                        }

                        if (eyesOpenCaptured && !blinkCaptured) {
                            resultListener.onLivenessResult(false, String.valueOf(openProbability), String.valueOf(closedProbability), "Failure", LivenessStatus.TIME_OVER);
                        }

                        dismissAllowingStateLoss();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void run() {
                // Decrements before testing: from 45, the first tick, at once, shows 44, and the
                // tick that reaches 0 arrives about 44 seconds later and stops the timer before
                // posting the timeout.
                secondsRemaining = secondsRemaining - 1;

                if (secondsRemaining > 0) {
                    handler.post(() -> showRemainingTime());
                } else
                {
                    timer.cancel();
                    handler.post(() -> finishOnTimeout());
                }
            }
        }, 0L, 1000L);

    }

    /**
     * Every saved step sends its path with the probability and one minus it, e.g. 0.75 gives
     * "0.75" and "0.25". A save made while all three flags are set shows the completed text and
     * schedules the redirect countdown. Views are touched only through runOnUiThread and
     * redirectHandler.
     */
    public void onImageSaved(File imageFile, float probability) {

        if (resultListener != null) {
            String imagePath = imageFile.getAbsolutePath();
            resultListener.onImageCaptured(imagePath, String.valueOf(probability), String.valueOf(1 - probability));
        }

        if (eyesClosedCaptured && eyesOpenCaptured && blinkCaptured) {
            this.getHostActivity().runOnUiThread(() -> {
                this.showCompletedMessage();
            });

            // All steps done: count down, then report success
            redirectTimer.schedule(new TimerTask() {
                private void showRedirectCountdown() {
                    if (timerText != null) {
                        timerText.setVisibility(View.VISIBLE);
                        timerText.setText("Redirecting in " + redirectSeconds + " seconds ");
                    }
                }

                private void finishWithSuccess(float successProbability) {
                    try {
                        resultListener.onLivenessResult(true, String.valueOf(successProbability), String.valueOf(1.0f - successProbability), "Success", LivenessStatus.SUCCESS);
                        dismissAllowingStateLoss();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void run() {
                    // Cancelling the countdown timer on each tick stops finishOnTimeout from
                    // reporting TIME_OVER during the redirect; calls after the first cancel have
                    // no effect.
                    timer.cancel();
                    redirectSeconds = redirectSeconds - 1;

                    if (redirectSeconds > 0)
                        redirectHandler.post(() -> showRedirectCountdown());
                    else {
                        redirectTimer.cancel();
                        // probability is the value from the save that scheduled this task, so
                        // success reports that value and its complement.
                        redirectHandler.post(() -> finishWithSuccess(probability));
                    }
                }
            }, 0L, 1000L);
        }
    }

    /**
     * The timeout and success paths call the listener without a null check, so it has to be set
     * before they run.
     */
    public void setResultListener(LivenessListener listener) {

        this.resultListener = listener;
    }

    /**
     * Registered on the detector by createCameraSource. d checks that one entry is found and
     * framed, then drives processEyeState through autoFocus and takePicture; a clears the
     * highlight.
     */
    private class FaceDetectionCallback extends g_2<b_2> {
        private FaceGraphic faceGraphic;

        // 0: waiting for open eyes, 1: waiting for closed eyes, 2: waiting for eyes to reopen
        private int eyeState;
        private final float EYE_OPEN_THRESHOLD;
        private final float EYE_CLOSED_THRESHOLD;
        FaceDetectionCallback(GraphicOverlay overlay) {
            this.EYE_OPEN_THRESHOLD = 0.7f;
            this.EYE_CLOSED_THRESHOLD = 0.3f;
            this.eyeState = 0;
            // faceGraphic is used only to store the detected face and to map its coordinates into
            // overlay space.
            this.faceGraphic = new FaceGraphic(overlay);

        }
        private void showIdleMessage() {
            statusText.setText(R.string.liveness_complete);
        }
        private void showAlignMessage() {
            statusText.setText(R.string.face_inside_frame);
        }

        private void showNoFaceMessage() {
            statusText.setText(R.string.liveness_complete);
        }
        /**
         * Used whenever the face rectangle is not inside faceBounds, not only for several faces.
         */
        private void showMultipleFacesMessage() {
            statusText.setText(R.string.face_outside_frame);
        }

        /**
         * Each picture advances one step: both eyes above EYE_OPEN_THRESHOLD (0.7), then both
         * below EYE_CLOSED_THRESHOLD (0.3), then both above EYE_OPEN_THRESHOLD again. Values
         * between 0.3 and 0.7 change nothing. Each step's captured flag stops a late picture from
         * saving that step twice.
         */
        private void processEyeState(float leftEyeOpen, float rightEyeOpen, byte[] pictureBytes) {

            if (eyeState != 0) {
                if (eyeState != 1) {
                    if (eyeState == 2) {
                        if (blinkCaptured) return;

                        if (leftEyeOpen > EYE_OPEN_THRESHOLD && rightEyeOpen > EYE_OPEN_THRESHOLD) {
                              eyeState = 0;
                             blinkCaptured = true;

                             blinkDetected = true;
                            // By now d has rebuilt fileName for this detection, so the blink save
                            // is named EyeBlinked-IMG_PROFILE_<millis>.jpg.
                            fileName = "EyeBlinked-" + fileName;
                             // Only the left eye value feeds the reported probabilities; the right
                             // eye only gates each step.
                             openProbability = leftEyeOpen;
                             closedProbability = 1.0F - leftEyeOpen;
                            mirrorAndSave(leftEyeOpen, pictureBytes);
                        }

                    }
                } else {
                    if (eyesClosedCaptured) return;

                    if (leftEyeOpen < EYE_CLOSED_THRESHOLD && rightEyeOpen < EYE_CLOSED_THRESHOLD) {

                        openProbability = leftEyeOpen;
                        closedProbability = 1.0F - leftEyeOpen;
                        eyeState = 2;
                        blinkDetected = false;
                         eyesClosedCaptured = true;
                        fileName = "EyeClosed-" + fileName;

                        mirrorAndSave(leftEyeOpen, pictureBytes);
                    }

                }
            } else {

                if (eyesOpenCaptured) return;

                if (leftEyeOpen > EYE_OPEN_THRESHOLD && rightEyeOpen > EYE_OPEN_THRESHOLD) {
                     eyeState = 1;
                     openProbability = leftEyeOpen;
                     closedProbability = 1.0F - leftEyeOpen;
                     eyesOpenCaptured = true;
                     blinkDetected = false;
                     fileName = "EyesOpen-" + fileName;

                    mirrorAndSave(leftEyeOpen, pictureBytes);
                }

            }
        }

        /**
         * The focused flag is not checked, so a picture is taken whether or not focus succeeded;
         * the eye values passed on come from the detection that started autoFocus, not from the
         * picture.
         */
        private void captureAfterFocus(float leftEyeOpen, float rightEyeOpen, boolean focused) {
            cameraSource.takePicture((pictureBytes) -> processEyeState(leftEyeOpen, rightEyeOpen, pictureBytes));
        }

        private void showOnlyFaceMessage() {
            statusText.setText("Only your face should be shown");
        }

        @Override
        public void a() {
            // postValue lets this run off the main thread; the observer then applies FALSE to
            // faceView.
            highlightState.postValue(Boolean.FALSE);
        }

        @Override
        public void b(g.g.a.d.l.b_2.a<b_2> result) {
        }

        @Override
        public void c(int id, b_2 item) {
        }

        /**
         * Proceeds only when result.a() holds exactly one entry, otherwise it shows the
         * only-your-face text. With one entry, it maps the point e() shifted by half of f() and
         * half of a() into overlay coordinates, builds an inset rectangle and requires it to lie
         * inside faceBounds.
         */
        @Override
        public void d(g.g.a.d.l.b_2.a<b_2> result, b_2 face) {
        if (result != null && result.a() != null && result.a().size() == 1) {
            this.faceGraphic.setFace(face);

            // Example: e() at (100, 60) with f() 200 and a() 240 gives the raw point (200, 180)
            // before translation.
            float rawCenterX = face.e().x + face.f() / 2.0f;
            float rawCenterY = face.e().y +  face.a() / 2.0f;

            int centerX = (int)this.faceGraphic.translateX(rawCenterX);
            int centerY = (int)this.faceGraphic.translateY(rawCenterY);
            int halfWidth = (int)this.faceGraphic.scaleX(face.f() / 2.0f);
            int halfHeight = (int)this.faceGraphic.scaleY(face.a() / 2.0f);
            // Face rectangle in view coordinates, inset by 80 px on each side
            Rect faceRect
            = new Rect(centerX - halfWidth + 80, centerY - halfHeight + 80, centerX + halfWidth - 80, centerY + halfHeight - 80);
            // Example: a mapped centre of (360, 400) with halves 200 and 250 gives the rectangle
            // (240, 230, 480, 570), which must fit within faceBounds.
            if (faceBounds != null && faceBounds.contains(faceRect)) {
                highlightState.postValue(Boolean.TRUE);
                // With all steps done only the status text changes and no further pictures are
                // taken.
                if (eyesClosedCaptured && eyesOpenCaptured && blinkCaptured) {
                    getHostActivity().runOnUiThread(() -> showIdleMessage());
                    return;
                }
                getHostActivity().runOnUiThread(() -> showAlignMessage());

                float leftEyeOpen = face.c();
                float rightEyeOpen = face.d();

                // A -1 on either eye is not used for any step and no picture is taken for it; it
                // starts the checks again from open eyes.
                if (leftEyeOpen != -1.0F && rightEyeOpen != -1.0F) {
                    // Each accepted detection starts its own autoFocus and picture, so several can
                    // be pending at once; the captured flags make pictures for an already finished
                    // step return without saving.
                    long timestamp = System.currentTimeMillis();
                    fileName = "IMG_PROFILE_" + timestamp + ".jpg";
                     cameraSource.autoFocus((focused) -> captureAfterFocus(leftEyeOpen, rightEyeOpen, focused));
                } else {
                     // blinkCaptured is left as it is here.
                     eyeState = 0;
                     eyesOpenCaptured = false;
                     eyesClosedCaptured = false;
                }
            } else {
                // A face outside the frame clears the highlight and, unless all steps are done,
                // shows face_outside_frame; no picture is taken.
                highlightState.postValue(Boolean.FALSE);
                if (eyesClosedCaptured && eyesOpenCaptured && blinkCaptured) {
                    getHostActivity().runOnUiThread(()-> showNoFaceMessage());
                    return;
                }

                getHostActivity().runOnUiThread(()->showMultipleFacesMessage());
            }
            }
            else
            {
                getHostActivity().runOnUiThread(()-> showOnlyFaceMessage());
            }
        }
    }
}
