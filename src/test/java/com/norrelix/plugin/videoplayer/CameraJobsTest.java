/*
 * Drives the plugin's camera actions (camera info, opening and changing a camera, recording, RTMP
 * streaming and playback) through ExampleHost on Robolectric, sending JSON argument arrays and
 * checking the errorCode and fields of each callback answer. Jobs holds the host, all the text the
 * bridge has delivered so far and, per callback id, how many answers have been consumed, so a test
 * reads the answers of each call in the order they arrived. Jobs also moves the paused main
 * looper's clock on with real time and answers the activity's permission requests. setUp clears
 * the shared FileService before each test and tearDown closes that test's host. Tests register
 * cameras with ShadowCameraManager before creating Jobs, and initCamera supplies the
 * SurfaceTexture that Robolectric never creates.
 */
package com.norrelix.plugin.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.view.TextureView;
import android.view.View;
import com.norrelix.plugin.example.ExampleHost;
import com.norrelix.plugin.fileservice.FileService;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The camera jobs through the example host, as the JavaScript side calls them. The cameras are
 * Robolectric's (ShadowCameraManager): opening one and configuring a capture session work, but no
 * frame is ever produced, and a TextureView gets no SurfaceTexture because nothing is rendered.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    /**
     * The JavaScript side of the host: sends calls and hands out the answers (the JSON bodies) of
     * each callback id in the order they arrive, whether queued on the bridge or evaluated directly.
     */
    static class Jobs {
        /**
         * Created in the constructor; exec sends calls, poll collects further delivered text, and
         * controller gives the activity and drives its lifecycle.
         */
        final ExampleHost.Host host;
        /**
         * Only ever grows: nextWhere parses every answer of an id from the whole text on each pass
         * and uses taken to skip the ones already consumed.
         */
        private final StringBuilder received = new StringBuilder();
        /**
         * Per callback id, the count of its answers already examined, whether matched or skipped;
         * an id not yet present counts as zero.
         */
        private final Map<String, Integer> taken = new HashMap<>();

        /**
         * The wall-clock time up to which the main looper has been advanced; it starts at
         * construction, so time spent building the host is never idled through.
         */
        private long clock = System.currentTimeMillis();

        Jobs() throws Exception {
            // Each test gets its own host; close() releases it from tearDown.
            host = new ExampleHost.Host();
        }

        /**
         * Moves the main looper's clock on by the real time gone by: Robolectric's paused looper
         * keeps its own clock, so what is delayed on the main thread (coroutine delay() on
         * Dispatchers.Main, postDelayed) would otherwise never come due.
         */
        private void advanceClock() {
            // Example: if 120 ms of real time passed since the last call, the looper idles 120 ms,
            // so a task posted with a 100 ms delay runs now.
            long now = System.currentTimeMillis();
            // When the clock has not moved (same millisecond), nothing idles, but clock is still
            // set below so no interval is counted twice.
            if (now > clock) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - clock));
            }
            clock = now;
        }

        private String poll(long ms) throws Exception {
            // Advancing first lets main-thread work that has come due run and deliver its answers
            // before the host collects text.
            advanceClock();
            return host.poll(ms);
        }

        /** Sends the call; returns its callback id. */
        String call(String action, String argsJson) throws Exception {
            // exec returns the callback id in [0] and the text delivered during the call itself in
            // [1]; keeping [1] means an answer sent at once is not lost.
            String[] sent = host.exec(action, argsJson);
            received.append(sent[1]);
            return sent[0];
        }

        /** The next answer of callback id, waiting up to timeoutMs; null when none came. */
        JSONObject next(String id, long timeoutMs) throws Exception {
            // Accepts every body, so the next unconsumed answer of that id is returned.
            return nextWhere(id, timeoutMs, body -> true);
        }

        /** The next answer of callback id that matches, skipping the others; null when none came. */
        JSONObject nextWhere(String id, long timeoutMs, Predicate<JSONObject> match) throws Exception {
            // The deadline is fixed once; each pass below polls for at most 50 ms more.
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                // Parsed again each pass because newly polled text may add answers for this id
                // after the ones already counted.
                List<JSONObject> all = bodies(received.toString(), id);
                for (int n = taken.getOrDefault(id, 0); n < all.size(); n++) {
                    // The counter moves before the test, so an answer that does not match is
                    // skipped for good: a later next() on this id never sees it. Example: answers
                    // A, B, C with nothing taken and a match on C: taken becomes 3, C is returned
                    // and A and B are gone.
                    taken.put(id, n + 1);
                    if (match.test(all.get(n))) return all.get(n);
                }
                // Checked only after scanning what has already arrived, so even a zero timeout
                // returns an answer that is already in received.
                if (System.currentTimeMillis() >= end) return null;
                // Waits up to 50 ms for more text, then scans again.
                received.append(poll(50));
            }
        }

        /** The next answer's errorCode, or "none arrived". */
        String nextCode(String id, long timeoutMs) throws Exception {
            JSONObject body = next(id, timeoutMs);
            // A missing answer becomes a readable string so assertEquals reports it instead of
            // throwing a NullPointerException.
            return body == null ? "none arrived" : body.getString("errorCode");
        }

        /** Sends the call and returns the errorCode of its first answer. */
        String callCode(String action, String argsJson) throws Exception {
            // Five seconds for the first answer of the call just sent.
            return nextCode(call(action, argsJson), 5000);
        }

        void idle(long ms) throws Exception {
            // Delivered text is kept, so answers arriving while idling are still found later by
            // next().
            received.append(poll(ms));
        }

        /** Idles while busy holds, for at most ms. */
        void idleWhile(java.util.function.BooleanSupplier busy, long ms) throws Exception {
            // busy is tested before each 50 ms idle; on timeout the loop just ends, so callers
            // assert the state themselves afterwards.
            for (long end = System.currentTimeMillis() + ms; busy.getAsBoolean() && System.currentTimeMillis() < end; ) idle(50);
        }

        Activity activity() {
            // The activity the host's controller built.
            return host.controller.get();
        }

        /**
         * Answers the permission request the activity made last, as the system does when the
         * user refuses or grants it (the result of the request's REQUEST_PERMISSIONS intent).
         */
        void answerPermission(String permission, int result) throws Exception {
            // Five seconds for the plugin to start the permission request.
            long end = System.currentTimeMillis() + 5000;
            ShadowActivity.IntentForResult request;
            // Each call consumes the next started-for-result intent, so an intent that is not a
            // permission request is skipped at once without idling; only an empty queue waits 50
            // ms.
            while ((request = shadowOf(activity()).getNextStartedActivityForResult()) == null
                    || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
                // Fails the test instead of spinning when no request shows up in time.
                assertTrue("no permission asked for", System.currentTimeMillis() < end);
                if (request == null) idle(50);
            }
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // The asked-for permission must be among the names in the request; the message shows
            // the names when it is not.
            assertTrue(java.util.Arrays.toString(names), java.util.Arrays.asList(names).contains(permission));
            int[] results = new int[names.length];
            // Every permission named in the request gets the same answer.
            java.util.Arrays.fill(results, result);
            // Granting in the shadow application first makes a later permission check agree with
            // the granted result delivered below.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity().getApplication()).grantPermissions(names);
            // Delivers RESULT_OK with the names and per-name results as extras, which runs the
            // activity's permission result path for that request.
            shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            // Lets the plugin react to the result and send its answer.
            idle(100);
        }

        void refusePermission(String permission) throws Exception {
            // Refusal is PERMISSION_DENIED for every name in the request.
            answerPermission(permission, PackageManager.PERMISSION_DENIED);
        }

        void close() {
            host.close();
        }

        static List<JSONObject> bodies(String text, String id) throws Exception {
            // Splitting the delivered text into the JSON bodies of one callback id is left to
            // ExampleHost.bodies.
            return ExampleHost.bodies(text, id);
        }

        /** A fresh process: the plugin builds its FileService from this test's application. */
        static void freshProcess() {
            // With no FileService set, the plugin builds a new one from the running application;
            // called from setUp so no test sees the previous test's folders.
            Common_Utils.Companion.setFileService(null);
        }
    }

    /**
     * Stands in for the system's MediaStore provider (authority "media"), which Robolectric does
     * not have: rows with their columns, each backed by a file, queried by display name.
     */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * rows and files are parallel lists: the row at index i has _id i + 1 and its content in
         * files.get(i). Nothing is ever removed from them, so ids keep pointing at the right
         * entries.
         */
        final List<android.content.ContentValues> rows = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        /**
         * Registered under "media" so MediaStore URIs resolved through the application's
         * ContentResolver reach this provider.
         */
        static MediaStoreStandIn register() {
            return org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        }

        @Override public boolean onCreate() {
            // Nothing to load; returning true marks the provider as ready.
            return true;
        }

        @Override public synchronized android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Copies the values so later changes by the caller do not alter the stored row.
            android.content.ContentValues row = new android.content.ContentValues(values);
            // The new row's _id is the list size after adding it; example: the first insert gets
            // _id 1, backing file mediastore-1 in the cache folder and URI base/1.
            row.put("_id", rows.size() + 1);
            rows.add(row);
            File file = new File(getContext().getCacheDir(), "mediastore-" + rows.size());
            files.add(file);
            android.net.Uri item = android.content.ContentUris.withAppendedId(uri, rows.size());
            // openOutputStream goes straight to the file (Robolectric's ParcelFileDescriptor needs
            // java.io opened to it, see openFile).
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new java.io.FileOutputStream(file);
                } catch (java.io.FileNotFoundException e) {
                    // The supplier cannot throw a checked exception, so a missing folder surfaces
                    // as a RuntimeException.
                    throw new RuntimeException(e);
                }
            });
            return item;
        }

        @Override public synchronized android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] args, String sortOrder) {
            // Without a projection only _id and _display_name come back.
            String[] columns = projection != null ? projection : new String[] {"_id", "_display_name"};
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            for (int i = 0; i < rows.size(); i++) {
                android.content.ContentValues row = rows.get(i);
                // Rows are filtered only when the selection begins with _display_name, comparing
                // args[0] exactly; any other selection returns every row. Deleted rows are
                // renamed, so they no longer match.
                if (selection != null && selection.startsWith("_display_name") && !args[0].equals(row.getAsString("_display_name"))) continue;
                Object[] values = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    // _data is not stored in the row: it reports the backing file's path. Other
                    // columns come from the row, null where the row has none.
                    values[c] = "_data".equals(columns[c]) ? files.get(i).getPath() : row.get(columns[c]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            // The id in the URI, minus one, indexes files; an id that was never inserted throws
            // IndexOutOfBoundsException.
            return android.os.ParcelFileDescriptor.open(files.get((int) android.content.ContentUris.parseId(uri) - 1),
                    android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override public synchronized int delete(android.net.Uri uri, String selection, String[] args) {
            // Delete ignores the selection and uses the id in the URI.
            int index = (int) android.content.ContentUris.parseId(uri) - 1;
            // The row is renamed instead of removed, which keeps the parallel lists aligned and
            // hides it from name lookups; the count is always 1.
            rows.get(index).put("_display_name", "(deleted)");
            return 1;
        }

        @Override public String getType(android.net.Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        /** The row with that display name, or null. */
        synchronized android.content.ContentValues row(String displayName) {
            for (android.content.ContentValues row : rows) {
                // With duplicate names the first inserted row wins.
                if (displayName.equals(row.getAsString("_display_name"))) return row;
            }
            return null;
        }

        synchronized byte[] bytes(String displayName) throws Exception {
            // Reads the backing file of the named row; a name with no row makes row() return null
            // and getAsInteger throws a NullPointerException.
            return Files.readAllBytes(files.get(row(displayName).getAsInteger("_id") - 1).toPath());
        }
    }

    /**
     * The back camera's sizes: 1280x720 is the one chosen without a preset and 1920x1080 serves as
     * an offered preset.
     */
    static final String BACK_SIZES = "1920x1080,1280x720,640x480";

    /**
     * Set in setUp; used to reach the camera service and grant permissions.
     */
    private Application app;
    /**
     * Created inside each test, after its cameras and permissions are set up, so the host starts
     * with them.
     */
    private Jobs jobs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any Jobs exists, so the plugin builds its FileService afresh for this test.
        Jobs.freshProcess();
    }

    @After
    public void tearDown() {
        // Only a test that created a host has one to close.
        if (jobs != null) jobs.close();
    }

    /** A stream configuration map offering the sizes for JPEG, YUV_420_888 and SurfaceTexture. */
    static StreamConfigurationMap sizes(String list) {
        // One configuration per format per size; example: "1280x720,640x480" gives six entries,
        // two for each of the three formats.
        List<StreamConfiguration> configs = new ArrayList<>();
        for (int format : new int[] {0x21 /* BLOB */, 0x22 /* IMPLEMENTATION_DEFINED */, 0x23 /* YUV_420_888 */}) {
            for (String s : list.split(",")) {
                String[] wh = s.split("x");
                configs.add(new StreamConfiguration(format, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), false));
            }
        }
        // No minimum frame or stall durations are given for any configuration.
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        return new StreamConfigurationMap(configs.toArray(new StreamConfiguration[0]), none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
    }

    void addCamera(String id, int facing, String sizeList) {
        // A fresh characteristics object whose values are set through the shadow, since the real
        // class offers no setters.
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sch = Shadow.extract(ch);
        sch.set(CameraCharacteristics.LENS_FACING, facing);
        // Every camera reports sensor orientation 90, maximum digital zoom 4 and a 4000x3000
        // active array, which the zoom crop below is computed from.
        sch.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        sch.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        sch.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        sch.set(CameraCharacteristics.SCALER_CROPPING_TYPE, CameraCharacteristics.SCALER_CROPPING_TYPE_FREEFORM);
        // With a null list no stream configuration map is set; getCameraInfo then leaves that
        // camera out.
        if (sizeList != null) sch.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes(sizeList));
        // Registered under id with the shadow of the application's CameraManager, so the plugin
        // finds it when listing cameras.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, ch);
    }

    void addBackAndFront() {
        // Back camera "0" offers the three BACK_SIZES; front camera "1" offers only 1280x720 and
        // 640x480.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, BACK_SIZES);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, "1280x720,640x480");
    }

    static String initArgs(String target, String options) {
        // Example: initArgs("cam1", null) gives a one-element array with processId p1,
        // targetPlayer cam1, origin 0,0 and size 320x240; options is spliced in as raw JSON when
        // given.
        return "[{\"processId\":\"p1\",\"targetPlayer\":\"" + target + "\",\"origin\":{\"x\":0,\"y\":0},"
                + "\"size\":{\"width\":320,\"height\":240}" + (options == null ? "" : ",\"options\":" + options) + "}]";
    }

    static String targetArgs(String target, String rest) {
        // rest is raw JSON members appended after targetPlayer, such as "\"options\":{...}".
        return "[{\"processId\":\"p1\",\"targetPlayer\":\"" + target + "\"" + (rest == null ? "" : "," + rest) + "}]";
    }

    static CameraPlayer camera(String target) {
        // The controller the plugin made for that target; the assertion names the missing target
        // instead of failing with a NullPointerException.
        TargetController tc = Common_Utils.Companion.getTargetController(target);
        assertNotNull("no target " + target, tc);
        return tc.getM_cameraPlayer();
    }

    /**
     * Sends initCameraDevice and, once the camera view is in place (for a running camera, after it
     * has been closed on a background wait), does what the framework does when the view is drawn:
     * gives the TextureView its SurfaceTexture and reports it available (Robolectric draws nothing,
     * so the TextureView never gets one by itself). Returns the callback id.
     */
    String initCamera(String target, String options) throws Exception {
        // The view and camera player appear only after the plugin handles the call, hence the wait
        // below.
        String id = jobs.call("initCameraDevice", initArgs(target, options));
        long end = System.currentTimeMillis() + 5000;
        // Idles at least once, then repeats until the target exists, its TextureView is attached
        // and the camera is no longer Run, or five seconds pass.
        do {
            jobs.idle(50);
        } while ((Common_Utils.Companion.getTargetController(target) == null || camera(target).getM_textureView().getParent() == null
                || camera(target).getM_cameraState() == CameraPlayer.CameraState.Run) && System.currentTimeMillis() < end);
        TextureView view = camera(target).getM_textureView();
        // After the wait the view must be attached, otherwise there is no listener to report a
        // surface to.
        assertNotNull("camera view not added", view.getParent());
        // Texture name 0 is enough here because nothing is rendered.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // The reported 320x240 matches the size sent in initArgs; this call is what lets the
        // camera player go on to open the camera.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
        return id;
    }

    JSONObject startCamera(String target, String options) throws Exception {
        // The first answer of initCameraDevice, after the surface has been given.
        JSONObject answer = jobs.next(initCamera(target, options), 5000);
        assertNotNull("initCameraDevice did not answer", answer);
        // The answer must be the success code; the message shows the whole answer when it is not.
        assertEquals(answer.toString(), "vp_061_none", answer.getString("errorCode"));
        return answer;
    }

    /** Both cameras with the permissions granted, the host started and cam1 started; cam1's player. */
    CameraPlayer startBackCamera() throws Exception {
        // Cameras and permissions come first, so the host's plugin finds both when it starts.
        addBackAndFront();
        grantCameraAndMicrophone();
        jobs = new Jobs();
        startCamera("cam1", null);
        return camera("cam1");
    }

    void grantCameraAndMicrophone() {
        // Granted on the application directly, so no permission request is made.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    static String cameraFolder() {
        // The FileService the plugin built; the camera folder is where saveAppFolder recordings
        // are written.
        FileService fs = Common_Utils.Companion.getFileService();
        assertNotNull(fs);
        return fs.getCameraFolder();
    }

    /**
     * Camera listing: an error with no cameras, then only front and back cameras that have a
     * stream map, each with its sizes sorted widest first.
     */
    @Test
    public void getCameraInfoListsFrontAndBackCamerasWithTheirSizesWidestFirst() throws Exception {
        jobs = new Jobs();
        // No camera at all: the code stays Internal.
        assertEquals("vp_068_001", jobs.callCode("getCameraInfo", "[{\"processId\":\"p1\"}]"));

        // Sizes are listed out of order on purpose: the answer must start with 1920x1080 even
        // though 640x480 is given first.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, "640x480,1920x1080,1280x720");
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, "1280x720");
        addCamera("2", CameraCharacteristics.LENS_FACING_EXTERNAL, "1280x720");  // not front or back: left out
        addCamera("3", CameraCharacteristics.LENS_FACING_BACK, null);            // no sizes: left out
        // A new call after the cameras are added; the earlier failure's answer was already
        // consumed.
        JSONObject answer = jobs.next(jobs.call("getCameraInfo", "[{\"processId\":\"p1\"}]"), 5000);
        assertEquals("vp_068_none", answer.getString("errorCode"));
        JSONArray list = answer.getJSONArray("cameraInfo");
        // Cameras 2 and 3 are left out, so only two entries remain.
        assertEquals(list.toString(), 2, list.length());
        JSONObject back = list.getJSONObject(0);
        assertEquals("0", back.getString("cameraID"));
        assertEquals("back", back.getString("position"));
        assertEquals("freeform", back.getString("croppingType"));
        // The float zoom 4f set in addCamera comes back as the string "4.0".
        assertEquals("4.0", back.getString("maxZoom"));
        JSONArray resolutions = back.getJSONArray("resolutions");
        assertEquals("1920x1080", resolutions.getJSONObject(0).getString("preset"));
        assertEquals("1280x720", resolutions.getJSONObject(1).getString("preset"));
        // The third entry is 640x480, checked by its height.
        assertEquals(480, resolutions.getJSONObject(2).getInt("height"));
        assertEquals("front", list.getJSONObject(1).getString("position"));
    }

    /**
     * Opening the back camera by default, the front camera by preset, and reopening a running
     * target on the same player with a new device.
     */
    @Test
    public void initCameraDeviceOpensTheCameraAndAnswersTheChosenResolution() throws Exception {
        addBackAndFront();
        grantCameraAndMicrophone();
        jobs = new Jobs();
        // Without a preset, the 16:9 size nearest to 1280x720 is taken.
        JSONObject answer = startCamera("cam1", null);
        // Chosen from BACK_SIZES, where 1280x720 is offered.
        JSONObject resolution = answer.getJSONObject("resolution");
        assertEquals(1280, resolution.getInt("width"));
        assertEquals(720, resolution.getInt("height"));
        CameraPlayer camera = camera("cam1");
        assertEquals(CameraPlayer.CameraState.Run, camera.getM_cameraState());
        assertEquals("0", camera.getM_startCameraID());
        // The view is shown once the camera runs.
        assertEquals(View.VISIBLE, camera.getM_textureView().getVisibility());

        // A given preset of the front camera.
        answer = startCamera("cam2", "{\"position\":\"front\",\"preset\":\"640x480\"}");
        // The front camera offers 640x480, so the preset is taken as given.
        assertEquals(640, answer.getJSONObject("resolution").getInt("width"));
        assertEquals("1", camera("cam2").getM_startCameraID());

        // Started again on the same target: the running camera is closed and the new one opened.
        Object device = camera.getM_cameraDevice$videoplayer();
        answer = startCamera("cam1", "{\"preset\":\"1920x1080\"}");
        assertEquals(1920, answer.getJSONObject("resolution").getInt("width"));
        // The same player object serves the target; only its device is replaced.
        assertSame(camera, camera("cam1"));
        assertNotSame(device, camera.getM_cameraDevice$videoplayer());
        assertEquals(CameraPlayer.CameraState.Run, camera.getM_cameraState());
    }

    /**
     * Refusals at init: a preset the camera lacks, both inputs off, and a camera permission that
     * the user refuses.
     */
    @Test
    public void initCameraDeviceFailsOnAnUnknownPresetNoDeviceOrARefusedPermission() throws Exception {
        addBackAndFront();
        // No permissions are granted in this test, so cam3 must ask for one.
        jobs = new Jobs();
        // A preset the camera does not offer: no camera is opened.
        assertEquals("vp_061_001", jobs.callCode("initCameraDevice", initArgs("cam1", "{\"preset\":\"1000x1000\"}")));
        // Neither camera nor microphone.
        assertEquals("vp_061_001", jobs.callCode("initCameraDevice",
                initArgs("cam2", "{\"useCamera\":false,\"useMicrophone\":false}")));

        // The camera permission is asked for, and refused.
        String id = initCamera("cam3", null);
        // Gives the plugin time to make the permission request; meanwhile the camera stays in
        // StartUp.
        jobs.idle(200);
        assertEquals(CameraPlayer.CameraState.StartUp, camera("cam3").getM_cameraState());
        jobs.refusePermission(Manifest.permission.CAMERA);
        // The refusal comes back as the answer to the init call sent earlier.
        assertEquals("vp_061_008", jobs.nextCode(id, 5000));
        assertEquals(CameraPlayer.CameraState.Error, camera("cam3").getM_cameraState());
    }

    /**
     * Option changes: zoom, hiding and turning the camera off apply to the running device;
     * switching cameras reopens; invalid options are refused.
     */
    @Test
    public void changeOptionCameraDeviceRestartsTheCameraOnlyWhenItMust() throws Exception {
        CameraPlayer camera = startBackCamera();
        // Compared below to tell a restart from an in-place change.
        Object device = camera.getM_cameraDevice$videoplayer();

        // Zoom only: applied to the running camera.
        JSONObject answer = jobs.next(jobs.call("changeOptionCameraDevice", targetArgs("cam1", "\"options\":{\"zoom\":2.0}")), 5000);
        assertEquals(answer.toString(), "vp_062_none", answer.getString("errorCode"));
        // The requested zoom is stored as sent.
        assertEquals(2.0f, camera.getM_nowZoom(), 0f);
        assertSame(device, camera.getM_cameraDevice$videoplayer());
        // At zoom 2 the crop is the centered half of the 4000x3000 active array: width 2000 and
        // height 1500, so left (4000 - 2000) / 2 = 1000 and top (3000 - 1500) / 2 = 750.
        assertEquals(new Rect(1000, 750, 3000, 2250), camera.getCropRegion());
        // Hidden and shown again without a restart.
        assertEquals("vp_062_none", jobs.callCode("changeOptionCameraDevice", targetArgs("cam1", "\"options\":{\"isHide\":true}")));
        // Hiding sets INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, camera.getM_textureView().getVisibility());
        assertEquals("vp_062_none", jobs.callCode("changeOptionCameraDevice", targetArgs("cam1", "\"options\":{\"isHide\":false}")));
        assertEquals(View.VISIBLE, camera.getM_textureView().getVisibility());
        assertSame(device, camera.getM_cameraDevice$videoplayer());

        // Another camera: closed and opened again, answered once the new session runs.
        answer = jobs.next(jobs.call("changeOptionCameraDevice", targetArgs("cam1", "\"options\":{\"position\":\"front\"}")), 5000);
        assertEquals(answer.toString(), "vp_062_none", answer.getString("errorCode"));
        // Switching to the front camera opens camera "1" on a new device.
        assertEquals("1", camera.getM_startCameraID());
        assertNotSame(device, camera.getM_cameraDevice$videoplayer());
        assertEquals(CameraPlayer.CameraState.Run, camera.getM_cameraState());

        // Camera off: the view is hidden; on again: shown once the camera runs.
        assertEquals("vp_062_none", jobs.callCode("changeOptionCameraDevice", targetArgs("cam1", "\"options\":{\"useCamera\":false}")));
        // With the camera off the view is hidden.
        assertEquals(View.INVISIBLE, camera.getM_textureView().getVisibility());
        assertEquals("vp_062_none", jobs.callCode("changeOptionCameraDevice", targetArgs("cam1", "\"options\":{\"useCamera\":true}")));
        assertEquals(View.VISIBLE, camera.getM_textureView().getVisibility());

        // Neither camera nor microphone: refused, and the settings stay as they were.
        assertEquals("vp_062_001", jobs.callCode("changeOptionCameraDevice",
                targetArgs("cam1", "\"options\":{\"useCamera\":false,\"useMicrophone\":false}")));
        // The refused change leaves useCamera true and the front position set earlier.
        assertTrue(camera.getM_useCamera());
        assertEquals(CameraPlayer.PositionInfo.Front, camera.getM_position());

        // A preset the camera does not offer.
        assertEquals("vp_062_001", jobs.callCode("changeOptionCameraDevice", targetArgs("cam1", "\"options\":{\"preset\":\"1000x1000\"}")));
        // An unknown preset also leaves the camera in the Error state.
        assertEquals(CameraPlayer.CameraState.Error, camera.getM_cameraState());
    }

    /**
     * Recording into the app folder: the start answer gives the file path, stopping moves the
     * temporary file there, and the file can be listed and removed only inside the camera folder.
     */
    @Test
    public void recordingIsSavedInTheAppFolderListedAndRemoved() throws Exception {
        CameraPlayer camera = startBackCamera();

        // fileName clip1 with saveAppFolder leads to clip1.mp4 in the camera folder, checked
        // below.
        String start = jobs.call("startRecording", targetArgs("cam1", "\"options\":{\"saveAppFolder\":true,\"fileName\":\"clip1\"}"));
        JSONObject answer = jobs.next(start, 5000);
        assertNotNull("startRecording did not answer", answer);
        assertEquals(answer.toString(), "vp_063_none", answer.getString("errorCode"));
        String filePath = answer.getString("filePath");
        assertEquals(new File(cameraFolder(), "clip1.mp4").getPath(), filePath);
        // The player reports recording right after the start answer.
        assertTrue(camera.getM_isRecording());
        // Robolectric's MediaRecorder writes nothing: the bytes of the recording stand in here.
        byte[] recorded = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        // Written to the temporary path the player records into; after stop these bytes must
        // appear at filePath.
        Files.write(new File(camera.getM_recordingTempFilePath()).toPath(), recorded);

        // Streaming cannot start while recording.
        assertEquals("vp_073_001", jobs.callCode("startRTMPStreaming",
                targetArgs("cam1", "\"url\":\"rtmp://127.0.0.1:1/live\",\"key\":\"k\"")));

        assertEquals("vp_064_none", jobs.callCode("stopRecording", targetArgs("cam1", null)));
        // The status arrives on the startRecording callback id, marked statusListener in its
        // detail; other answers on that id are skipped.
        JSONObject status = jobs.nextWhere(start, 5000, b -> "statusListener".equals(detailOf(b)));
        assertNotNull("no status after stop", status);
        assertEquals("success", status.getString("status"));
        // timeOver is false because the call stopped the recording, not an end time.
        assertEquals("false", status.getString("timeOver"));
        assertArrayEquals(recorded, Files.readAllBytes(new File(filePath).toPath()));
        // The temporary file is moved or removed once the recording is saved.
        assertFalse(new File(camera.getM_recordingTempFilePath()).exists());
        // Nothing left to stop.
        assertEquals("vp_064_001", jobs.callCode("stopRecording", targetArgs("cam1", null)));

        JSONObject info = jobs.next(jobs.call("getRecordingInfo", "[{\"processId\":\"p1\"}]"), 5000);
        // getRecordingInfo lists the one saved file with its path, name and size in bytes.
        assertEquals("vp_065_none", info.getString("errorCode"));
        JSONArray list = info.getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals(filePath, list.getJSONObject(0).getString("filePath"));
        assertEquals("clip1.mp4", list.getJSONObject(0).getString("fileName"));
        assertEquals(recorded.length, list.getJSONObject(0).getLong("size"));

        // Only files inside the camera folder may be removed.
        File outside = new File(cameraFolder(), "../outside.mp4");
        // "../outside.mp4" resolves to the camera folder's parent; removal there is refused and
        // the file stays.
        Files.write(outside.toPath(), recorded);
        assertEquals("vp_066_002", jobs.callCode("removeRecordingData", "[{\"processId\":\"p1\",\"filePath\":\"" + outside.getPath() + "\"}]"));
        assertTrue(outside.exists());
        String remove = "[{\"processId\":\"p1\",\"filePath\":\"" + filePath + "\"}]";
        // The same path removed twice: first success, then a different error since the file no
        // longer exists.
        assertEquals("vp_066_none", jobs.callCode("removeRecordingData", remove));
        assertFalse(new File(filePath).exists());
        assertEquals("vp_066_013", jobs.callCode("removeRecordingData", remove));
    }

    /**
     * A recording with endTime 0.6 s reports its current time and then stops by itself with
     * timeOver true.
     */
    @Test
    public void recordingStopsItselfAtEndTimeAndReportsItsTime() throws Exception {
        startBackCamera();
        String start = jobs.call("startRecording", targetArgs("cam1",
                "\"options\":{\"saveAppFolder\":true,\"endTime\":0.6,\"listenerFrameRate\":10.0}"));
        assertEquals("vp_063_none", jobs.nextCode(start, 5000));
        // Gives the stop something to move to the final file path.
        Files.write(new File(camera("cam1").getM_recordingTempFilePath()).toPath(), new byte[] {1, 2, 3});

        // At least one currentTimeListener answer must arrive; the status search after it skips
        // any further time answers.
        JSONObject time = jobs.nextWhere(start, 3000, b -> "currentTimeListener".equals(detailOf(b)));
        assertNotNull("no currentTime", time);
        assertTrue(time.toString(), Double.parseDouble(time.getString("currentTime")) > 0);
        JSONObject status = jobs.nextWhere(start, 3000, b -> "statusListener".equals(detailOf(b)));
        assertNotNull("not stopped at endTime", status);
        assertEquals("true", status.getString("timeOver"));
        assertEquals("success", status.getString("status"));
        assertFalse(camera("cam1").getM_isRecording());
        // The final file exists after the stop at end time.
        assertTrue(new File(camera("cam1").getM_recordingFilePath()).exists());
    }

    /**
     * startRecording refuses options with no destination, a name reaching outside the folder, and
     * a name whose file already exists.
     */
    @Test
    public void startRecordingRefusesNoDestinationABadNameAndATakenName() throws Exception {
        startBackCamera();
        // Empty options: neither saveAppFolder nor savePhoto is set.
        assertEquals("vp_063_002", jobs.callCode("startRecording", targetArgs("cam1", "\"options\":{}")));
        assertEquals("vp_063_002", jobs.callCode("startRecording",
                targetArgs("cam1", "\"options\":{\"saveAppFolder\":true,\"fileName\":\"../escape\"}")));
        // The folder is made here so the taken file can be written before the plugin creates it.
        new File(cameraFolder()).mkdirs();
        Files.write(new File(cameraFolder(), "taken.mp4").toPath(), new byte[] {1});
        assertEquals("vp_063_001", jobs.callCode("startRecording",
                targetArgs("cam1", "\"options\":{\"saveAppFolder\":true,\"fileName\":\"taken\"}")));
        // None of the refused starts leaves the player recording.
        assertFalse(camera("cam1").getM_isRecording());
    }

    /**
     * Streaming to a local listening socket: the start answer, the saved copy, the closed
     * connection after stop, and a stream that ends by its end time.
     */
    @Test
    public void rtmpStreamingConnectsToTheServerAndStops() throws Exception {
        startBackCamera();
        // Port 0 picks a free port; binding to loopback keeps the server local to the test.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // accept times out after five seconds, so a missing connection fails the test instead
            // of hanging it.
            server.setSoTimeout(5000);
            String start = jobs.call("startRTMPStreaming", targetArgs("cam1",
                    "\"url\":\"rtmp://127.0.0.1:" + server.getLocalPort() + "/live\",\"key\":\"stream1\","
                    + "\"options\":{\"saveAppFolder\":true,\"fileName\":\"live1\"}"));
            // Lets the plugin begin connecting before accept blocks the test thread.
            jobs.idle(100);
            try (Socket client = server.accept()) {
                client.setSoTimeout(5000);
                JSONObject answer = jobs.next(start, 5000);
                assertNotNull("startRTMPStreaming did not answer", answer);
                assertEquals(answer.toString(), "vp_073_none", answer.getString("errorCode"));
                assertTrue(camera("cam1").getM_isRTMPStreaming());
                String filePath = answer.getString("filePath");
                assertEquals(new File(cameraFolder(), "live1.mp4").getPath(), filePath);
                // No frame comes from Robolectric's camera: these bytes stand in for the recorded stream.
                byte[] recorded = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
                // Written to the recording's temporary path, as the copy saved with the stream.
                Files.write(new File(camera("cam1").getM_recordingTempFilePath()).toPath(), recorded);

                assertEquals("vp_074_none", jobs.callCode("stopRTMPStreaming", targetArgs("cam1", null)));
                JSONObject status = jobs.nextWhere(start, 3000, b -> "statusListener".equals(detailOf(b)));
                assertNotNull("no status after stop", status);
                assertEquals("success", status.getString("status"));
                // isContinue is false because the stream ended by the stop call.
                assertEquals("false", status.getString("isContinue"));
                assertArrayEquals(recorded, Files.readAllBytes(new File(filePath).toPath()));
                // The connection to the server is closed.
                InputStream in = client.getInputStream();
                try {
                    assertEquals(-1, in.read());
                } catch (SocketTimeoutException e) {
                    throw new AssertionError("connection left open");
                }
            }
            // With an end time the stream stops by itself.
            String timed = jobs.call("startRTMPStreaming", targetArgs("cam1",
                    "\"url\":\"rtmp://127.0.0.1:" + server.getLocalPort() + "/live\",\"key\":\"k\",\"options\":{\"endTime\":0.5}"));
            // A second connection to the same server, this time with endTime 0.5 s.
            jobs.idle(100);
            try (Socket client = server.accept()) {
                assertEquals("vp_073_none", jobs.nextCode(timed, 5000));
                // The answer after the start's success is the status sent when the end time is
                // reached.
                JSONObject status = jobs.next(timed, 5000);
                assertNotNull("not stopped at endTime", status);
                assertEquals("true", status.getString("timeOver"));
                assertEquals("success", status.getString("status"));
            }
        }
        // After both streams ended the player is no longer streaming, so stopping again is
        // refused.
        assertFalse(camera("cam1").getM_isRTMPStreaming());
        assertEquals("vp_074_001", jobs.callCode("stopRTMPStreaming", targetArgs("cam1", null)));
    }

    /**
     * Streaming failures: a port where nothing listens, a refused storage permission for the
     * gallery copy, and a target with only the microphone on.
     */
    @Test
    public void rtmpStreamingFailsOnARefusedServerAndWithoutCamera() throws Exception {
        startBackCamera();
        int closedPort;
        // The port is taken from a socket that is closed right away, so nothing listens on it.
        try (ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        // Ten reconnects 300 ms apart, then the error.
        String start = jobs.call("startRTMPStreaming", targetArgs("cam1",
                "\"url\":\"rtmp://127.0.0.1:" + closedPort + "/live\",\"key\":\"k\""));
        // Fifteen seconds leaves room for the reconnect attempts before the error answer.
        assertEquals("vp_073_001", jobs.nextCode(start, 15000));
        assertFalse(camera("cam1").getM_isRTMPStreaming());

        // Storage for the gallery copy refused.
        start = jobs.call("startRTMPStreaming", targetArgs("cam1",
                "\"url\":\"rtmp://127.0.0.1:" + closedPort + "/live\",\"key\":\"k\",\"options\":{\"savePhoto\":true}"));
        // savePhoto makes the plugin ask for READ_MEDIA_VIDEO, which is refused below.
        jobs.idle(200);
        jobs.refusePermission(Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals("vp_073_008", jobs.nextCode(start, 5000));

        // Microphone only: sound alone is not streamed.
        startCamera("cam2", "{\"useCamera\":false}");
        // Streaming is refused on cam2, which runs with the camera off.
        assertEquals("vp_073_001", jobs.callCode("startRTMPStreaming",
                targetArgs("cam2", "\"url\":\"rtmp://127.0.0.1:" + closedPort + "/live\",\"key\":\"k\"")));
    }

    /**
     * playRecordingData answers an error for a missing file and passes an existing file's path to
     * the target's video player.
     */
    @Test
    public void playRecordingDataHandsTheFileToThePlayer() throws Exception {
        jobs = new Jobs();
        // Only the folder path is needed; no camera is set up in this test.
        File dir = new File(cameraFolder());
        dir.mkdirs();
        File file = new File(dir, "rec.mp4");
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The fragment ends with an opening quote, so each call appends a path and the closing
        // quote.
        String args = "\"origin\":{\"x\":0,\"y\":0},\"size\":{\"width\":320,\"height\":240},\"filePath\":\"";
        // none.mp4 was never written.
        assertEquals("vp_067_013", jobs.callCode("playRecordingData", targetArgs("play1", args + new File(dir, "none.mp4").getPath() + "\"")));

        jobs.call("playRecordingData", targetArgs("play2", args + file.getPath() + "\""));
        long end = System.currentTimeMillis() + 5000;
        com.norrelix.plugin.fileservice.UrlInfo urlInfo = null;
        // The player gets its URL asynchronously, so this idles until it is set or five seconds
        // pass.
        while (System.currentTimeMillis() < end) {
            jobs.idle(50);
            TargetController tc = Common_Utils.Companion.getTargetController("play2");
            urlInfo = tc == null ? null : tc.getM_videoPlayer().getM_targetUrlInfo();
            if (urlInfo != null) break;
        }
        assertNotNull("the player got no movie", urlInfo);
        // The path part of the player's URL must equal the file's path.
        assertEquals(file.getPath(), android.net.Uri.parse(urlInfo.getM_url()).getPath());
    }

    /**
     * A dropped stream: with the default retry time a retry notice and, on reconnect, a recovery
     * notice; with retryTime 0 the drop ends the stream as a suspension.
     */
    @Test
    public void rtmpStreamingReportsADropThenRetriesAndRecoversOrSuspends() throws Exception {
        startBackCamera();
        // Backlog 2 leaves room for the reconnect while the first connection is handled.
        try (ServerSocket server = new ServerSocket(0, 2, java.net.InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            String url = "\"url\":\"rtmp://127.0.0.1:" + server.getLocalPort() + "/live\",\"key\":\"k\"";
            String start = jobs.call("startRTMPStreaming", targetArgs("cam1", url));
            jobs.idle(100);
            // Accepting and closing at once is the server dropping the stream.
            server.accept().close();  // the server drops the stream
            assertEquals("vp_073_none", jobs.nextCode(start, 5000));
            JSONObject retry = jobs.next(start, 5000);
            assertNotNull("no retry notice", retry);
            assertEquals(retry.toString(), "vp_073_011", retry.getString("errorCode"));
            // The retry notice carries isContinue true: the stream is still going.
            assertEquals("true", retry.getString("isContinue"));
            // Reconnected within the retry time.
            jobs.idle(100);
            try (Socket again = server.accept()) {
                JSONObject recovery = jobs.next(start, 5000);
                assertNotNull("no recovery notice", recovery);
                assertEquals(recovery.toString(), "vp_073_012", recovery.getString("errorCode"));
                assertEquals("vp_074_none", jobs.callCode("stopRTMPStreaming", targetArgs("cam1", null)));
            }

            // Without retry time, a drop ends the stream as a suspension.
            start = jobs.call("startRTMPStreaming", targetArgs("cam1", url + ",\"options\":{\"retryTime\":0.0}"));
            jobs.idle(100);
            Socket client = server.accept();
            assertEquals("vp_073_none", jobs.nextCode(start, 5000));
            // Closed only after the start answer, so the drop happens on a running stream.
            client.close();
            JSONObject status = jobs.next(start, 5000);
            assertNotNull("no status after the drop", status);
            assertEquals(status.toString(), "vp_073_none", status.getString("errorCode"));
            // The suspension comes as a success answer with suspension true and the
            // ConnectionError code.
            assertEquals("true", status.getString("suspension"));
            assertEquals(CameraPlayer.SuspensionStateCode.ConnectionError.getCode(), status.getString("suspensionStateCode"));
            assertEquals("false", status.getString("isContinue"));
        }
        // Neither stream is still running once the server is closed.
        assertFalse(camera("cam1").getM_isRTMPStreaming());
    }

    /**
     * Saving to the gallery: a refused storage permission, a name already in the gallery, and a
     * saved video with its MIME type and bytes that is not kept in the app folder.
     */
    @Test
    public void recordingToTheGalleryAsksForStorageRefusesATakenNameAndSavesTheVideo() throws Exception {
        // Registered before the host starts, so the plugin's MediaStore calls reach the test
        // provider.
        MediaStoreStandIn gallery = MediaStoreStandIn.register();
        startBackCamera();

        // Storage refused.
        String start = jobs.call("startRecording", targetArgs("cam1", "\"options\":{\"savePhoto\":true}"));
        // Gives the plugin time to make the storage permission request that is refused next.
        jobs.idle(200);
        jobs.refusePermission(Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals("vp_063_008", jobs.nextCode(start, 5000));

        // Granted on the application now so no further request is made.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        android.content.ContentValues taken = new android.content.ContentValues();
        taken.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "taken.mp4");
        // Inserted through the resolver, which reaches the test provider under authority "media",
        // so the next start finds taken.mp4.
        app.getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, taken);
        assertEquals("vp_063_001", jobs.callCode("startRecording",
                targetArgs("cam1", "\"options\":{\"savePhoto\":true,\"fileName\":\"taken\"}")));

        // Robolectric's ParcelFileDescriptor needs java.io opened to it (surefire argLine
        // --add-opens java.base/java.io=ALL-UNNAMED) for the gallery copy to be written.
        start = jobs.call("startRecording", targetArgs("cam1", "\"options\":{\"savePhoto\":true,\"fileName\":\"gallery1\"}"));
        assertEquals("vp_063_none", jobs.nextCode(start, 5000));
        byte[] recorded = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        File temp = new File(camera("cam1").getM_recordingTempFilePath());
        // Written to the temporary recording file; after stop these bytes must land in the gallery
        // row's backing file.
        Files.write(temp.toPath(), recorded);
        assertEquals("vp_064_none", jobs.callCode("stopRecording", targetArgs("cam1", null)));
        JSONObject status = jobs.nextWhere(start, 5000, b -> "statusListener".equals(detailOf(b)));
        assertNotNull("no status after stop", status);
        assertEquals(status.toString(), "success", status.getString("status"));
        // The saved row carries the MIME type video/mp4.
        assertEquals("video/mp4", gallery.row("gallery1.mp4").getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(recorded, gallery.bytes("gallery1.mp4"));
        // Not kept in the app folder, and the temporary file is gone.
        assertFalse(new File(cameraFolder(), "gallery1.mp4").exists());
        // Both the app-folder copy and the temporary file are absent after a gallery save.
        assertFalse(temp.exists());
    }

    /**
     * A disconnected camera suspends the running recording and is then opened again on a new
     * device.
     */
    @Test
    public void aLostCameraSuspendsTheRecordingAndIsOpenedAgain() throws Exception {
        CameraPlayer camera = startBackCamera();
        // Kept to tell the reopened device from the lost one.
        Object device = camera.getM_cameraDevice$videoplayer();
        String start = jobs.call("startRecording", targetArgs("cam1", "\"options\":{\"saveAppFolder\":true,\"listenerFrameRate\":0.0}"));
        assertEquals("vp_063_none", jobs.nextCode(start, 5000));

        // The shadow reports a disconnect for the cameras, as when another app takes the camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        JSONObject status = jobs.nextWhere(start, 5000, b -> "statusListener".equals(detailOf(b)));
        assertNotNull("recording not suspended", status);
        assertEquals("true", status.getString("suspension"));
        // The suspension status also ends the recording.
        assertFalse(camera.getM_isRecording());
        // (The state can still read Run from before the loss, with the lost device.)
        jobs.idleWhile(() -> camera.getM_cameraState() != CameraPlayer.CameraState.Run || camera.getM_cameraDevice$videoplayer() == device
                || camera.getM_cameraDevice$videoplayer() == null, 5000);
        assertEquals(CameraPlayer.CameraState.Run, camera.getM_cameraState());
        assertNotNull(camera.getM_cameraDevice$videoplayer());
        // A new device object shows the camera was opened again.
        assertNotSame(device, camera.getM_cameraDevice$videoplayer());
    }

    /**
     * A camera lost while the activity is in the background is not reopened until the activity
     * returns to the foreground.
     */
    @Test
    public void aCameraLostInTheBackgroundIsOpenedAgainInTheForeground() throws Exception {
        CameraPlayer camera = startBackCamera();
        // Pausing and stopping the activity puts the player in the background.
        jobs.host.controller.pause().stop();
        assertTrue(camera.getM_isBackground());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        jobs.idle(300);
        // The player waits with no device instead of reopening while in the background.
        assertTrue("no restart waiting", camera.getM_isRestartWait());
        assertEquals(null, camera.getM_cameraDevice$videoplayer());

        // Back in the foreground the waiting restart opens the camera again.
        jobs.host.controller.start().resume();
        jobs.idleWhile(() -> camera.getM_cameraState() != CameraPlayer.CameraState.Run, 5000);
        assertEquals(CameraPlayer.CameraState.Run, camera.getM_cameraState());
        assertFalse(camera.getM_isBackground());
        assertNotNull(camera.getM_cameraDevice$videoplayer());
    }

    static String detailOf(JSONObject body) {
        // optString yields an empty string when there is no detail, which then gives "".
        String detail = body.optString("detail");
        int open = detail.indexOf('[');
        // The text between the first '[' and the last character, which is taken to be ']'.
        // Example: "Argument Error [from/y is null]" gives "from/y is null"; a detail without '['
        // gives "".
        return open < 0 ? "" : detail.substring(open + 1, detail.length() - 1);
    }
}
