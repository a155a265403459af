package com.norrelix.plugin.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import com.norrelix.plugin.fileservice.FileService;
import com.norrelix.plugin.fileservice.MediaServer;
import com.norrelix.plugin.stubs.s3.S3StandIn;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.adts;
import static com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.cat;
import static com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.nal;
import static com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.pes;
import static com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.picTimingSei;
import static com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.slice;
import static com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.sps;
import static com.norrelix.plugin.pictiming.AnalysisMpeg2tsTest.stream;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The media jobs (upload, image picker, image save, movie export, timecode, log) through the
 * example host, as the JavaScript side calls them. Nothing here reaches a host other than this
 * machine: uploads go to the S3 stand-in (stubs/) that the S3Endpoint preference points at.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    private Application app;
    private CameraJobsTest.Jobs jobs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CameraJobsTest.Jobs.freshProcess();
        jobs = new CameraJobsTest.Jobs();
    }

    @After
    public void tearDown() {
        jobs.close();
    }

    static String s3Args(String filePath, String region, String objectKey) {
        // Values are pasted in unescaped, so they must not hold quotes or backslashes.
        return "[{\"processId\":\"p1\",\"filePath\":\"" + filePath + "\",\"s3Token\":{\"s3AccessKey\":\"AK\","
                + "\"s3SecretAccessKey\":\"SK\",\"s3SessionToken\":\"ST\",\"s3Region\":\"" + region + "\","
                + "\"s3Bucket\":\"bucket\",\"s3ObjectKey\":\"" + objectKey + "\"}}]";
    }

    static String cancelArgs(String region, String objectKey) {
        return "[{\"s3Token\":{\"s3Region\":\"" + region + "\",\"s3Bucket\":\"bucket\",\"s3ObjectKey\":\"" + objectKey + "\"}}]";
    }

    File recording(String name, int size) throws Exception {
        FileService fs = Common_Utils.Companion.getFileService();
        File file = new File(fs.getCameraFolder(), name);
        file.getParentFile().mkdirs();
        byte[] content = new byte[size];
        // The seed is the size, so content repeats for a given size and same-size files are
        // identical.
        new Random(size).nextBytes(content);
        Files.write(file.toPath(), content);
        return file;
    }

    // A region the SDK does not know: its S3 client refuses it before any request is made.
    static final String NO_REGION = "xx-none-1";

    @Test
    public void postRecordingDataRefusesMissingOrUnsuitableFilesAndUnknownRegions() throws Exception {
        File mp4 = recording("up.mp4", 8);
        File text = recording("notes.txt", 8);
        // No s3Token at all.
        assertEquals("vp_095_002", jobs.callCode("postRecordingData", "[{\"processId\":\"p1\",\"filePath\":\"" + mp4 + "\"}]"));
        // A missing file is refused at once. A present but unsuitable file (next) is refused in
        // the answer, with UPLOAD in the detail.
        assertEquals("vp_095_013", jobs.callCode("postRecordingData", s3Args(mp4.getParent() + "/none.mp4", "ap-northeast-1", "a")));
        JSONObject answer = jobs.next(jobs.call("postRecordingData", s3Args(text.getPath(), "ap-northeast-1", "b")), 5000);
        assertEquals("vp_095_013", answer.getString("errorCode"));
        assertTrue(answer.getString("detail"), answer.getString("detail").contains("UPLOAD"));
        answer = jobs.next(jobs.call("postRecordingData", s3Args(mp4.getPath(), NO_REGION, "c")), 5000);
        assertEquals(answer.toString(), "vp_095_006", answer.getString("errorCode"));
        assertTrue(answer.getString("detail"), answer.getString("detail").contains("Region"));
    }

    @Test
    public void cancelPostRecordingDataCancelsAWaitingUpload() throws Exception {
        // Nothing to cancel yet.
        assertEquals("vp_096_013", jobs.callCode("cancelPostRecordingData", cancelArgs(NO_REGION, "a")));

        File mp4 = recording("up.mp4", 8);
        // Uploads run one at a time: the second waits for the first, and is cancelled meanwhile.
        String first = jobs.call("postRecordingData", s3Args(mp4.getPath(), NO_REGION, "first"));
        // Same object key as an upload already queued: answered vp_095_001 while the first is
        // still waiting.
        String same = jobs.call("postRecordingData", s3Args(mp4.getPath(), NO_REGION, "first"));
        String second = jobs.call("postRecordingData", s3Args(mp4.getPath(), NO_REGION, "second"));
        String cancel = jobs.call("cancelPostRecordingData", cancelArgs(NO_REGION, "second"));
        assertEquals("vp_095_001", jobs.nextCode(same, 5000));
        JSONObject canceled = jobs.next(cancel, 5000);
        assertNotNull("cancel not answered", canceled);
        assertEquals(canceled.toString(), "vp_096_none", canceled.getString("errorCode"));
        assertEquals("vp_095_005", jobs.nextCode(second, 5000));
        // The first upload ends with the region error, since NO_REGION fails in the S3 client.
        assertEquals("vp_095_006", jobs.nextCode(first, 5000));
    }

    @Test
    public void postRecordingDataUploadsInOrderAndCancelsARunningUpload() throws Exception {
        File folder = new File(app.getCacheDir(), "s3");
        S3StandIn s3 = new S3StandIn(folder, 0);
        // Each PUT (an object or a part) waits at the stand-in for a permit of gate.
        Semaphore arrived = new Semaphore(0);
        Semaphore gate = new Semaphore(0);
        s3.context.getFilters().add(new Filter() {
            @Override public void doFilter(HttpExchange exchange, Chain chain) throws java.io.IOException {
                if (exchange.getRequestMethod().equals("PUT")) {
                    arrived.release();
                    gate.acquireUninterruptibly();
                }
                chain.doFilter(exchange);
            }
            @Override public String description() {
                return "holds each PUT";
            }
        });
        jobs.host.controller.get().getAppView().getPreferences().set("S3Endpoint", s3.endpoint());
        try {
            File big = recording("big.mp4", 6000000);  // over 5 MB: sent in parts
            File small = recording("small.mp4", 1000);
            // Without a session token the call is refused at once, before any upload starts.
            String noSession = s3Args(big.getPath(), "ap-northeast-1", "x").replace("\"s3SessionToken\":\"ST\",", "");
            assertEquals("vp_095_002", jobs.callCode("postRecordingData", noSession));

            String first = jobs.call("postRecordingData", s3Args(big.getPath(), "ap-northeast-1", "rec/big.mp4"));
            String second = jobs.call("postRecordingData", s3Args(small.getPath(), "ap-northeast-1", "rec/small.mp4"));
            awaitRequest(arrived);
            // While that PUT is held, the second upload must not have answered, which shows
            // uploads run one at a time.
            assertNull("the second upload began before the first ended", jobs.next(second, 1000));
            // 100 permits are more than all the PUTs of both uploads.
            gate.release(100);
            for (String id : new String[] {first, second}) {
                // Progress answers are evaluated on the UI thread, so they may be read after the last one.
                List<JSONObject> progress = new ArrayList<>();
                // The predicate ends the wait at the first answer without sendData. add always
                // returns true, so each progress answer is kept and the wait goes on.
                JSONObject end = jobs.nextWhere(id, 10000, answer -> !answer.has("sendData") || !progress.add(answer));
                assertEquals(String.valueOf(end), "vp_095_none", end.getString("errorCode"));
                jobs.idle(300);
                // A timeout of 0 only drains answers already queued. The predicate never accepts
                // one, so every answer goes into progress.
                jobs.nextWhere(id, 0, answer -> !progress.add(answer));
                JSONObject last = progress.get(progress.size() - 1);
                long size = (id.equals(first) ? big : small).length();
                // The last progress answer must report the whole file as sent.
                assertEquals(progress.toString(), size + "/" + size, last.getString("sendData") + "/" + last.getString("totalSize"));
            }
            assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(folder, "bucket/rec/big.mp4").toPath()));
            assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(new File(folder, "bucket/rec/small.mp4").toPath()));

            // Cancelled while its parts wait at the stand-in.
            gate.drainPermits();
            arrived.drainPermits();
            String third = jobs.call("postRecordingData", s3Args(big.getPath(), "ap-northeast-1", "rec/third.mp4"));
            awaitRequest(arrived);
            JSONObject canceled = jobs.next(jobs.call("cancelPostRecordingData", cancelArgs("ap-northeast-1", "rec/third.mp4")), 5000);
            assertEquals(String.valueOf(canceled), "Success [Success]", canceled.getString("detail"));
            assertEquals("vp_095_005", jobs.nextWhere(third, 5000, answer -> !answer.has("sendData")).getString("errorCode"));
            // The held part is released only after the cancel, and the object must still not
            // appear.
            gate.release(100);
            jobs.idle(500);
            assertFalse(new File(folder, "bucket/rec/third.mp4").exists());
        } finally {
            gate.release(100);
            s3.stop();
        }
    }

    void awaitRequest(Semaphore arrived) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Each wait step runs the main looper, so queued work can send the request.
        while (!arrived.tryAcquire()) {
            assertTrue("no upload request came", System.currentTimeMillis() < end);
            jobs.idle(50);
        }
    }

    @Test
    public void runImagePickerStartsThePickerAndAnswersWithThePickedFile() throws Exception {
        // Media access refused.
        String id = jobs.call("runImagePicker", "[{\"options\":{\"mediaType\":\"image\"}}]");
        // Idle first, so the permission request exists before it is refused.
        jobs.idle(300);
        jobs.refusePermission(Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals("vp_093_008", jobs.nextCode(id, 5000));

        // Granted ahead, so no permission request comes before the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        id = jobs.call("runImagePicker", "[{\"options\":{\"mediaType\":\"movie,image\"}}]");
        ShadowActivity.IntentForResult started = startedPicker();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("*/*", started.intent.getType());
        assertArrayEquals(new String[]{"video/*", "image/*"}, started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));
        File picked = new File(app.getCacheDir(), "picked.mp4");
        shadowOf(jobs.activity()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONObject answer = jobs.next(id, 5000);
        assertEquals(answer.toString(), "vp_093_none", answer.getString("errorCode"));
        assertEquals(picked.getPath(), answer.getString("filePath"));

        // Cancelled by the user; without options, only movies are offered.
        id = jobs.call("runImagePicker", "[{}]");
        started = startedPicker();
        assertEquals("video/*", started.intent.getType());
        shadowOf(jobs.activity()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("vp_093_005", jobs.nextCode(id, 5000));

        // A picked item whose path cannot be found.
        id = jobs.call("runImagePicker", "[{}]");
        started = startedPicker();
        shadowOf(jobs.activity()).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nobody.knows/item/1")));
        assertEquals("vp_093_001", jobs.nextCode(id, 5000));
    }

    ShadowActivity.IntentForResult startedPicker() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowActivity.IntentForResult started = shadowOf(jobs.activity()).getNextStartedActivityForResult();
            // Permission requests are skipped. The loop goes on without idling, so the next queued
            // start is checked straight away.
            if (started != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) return started;
            if (started != null) continue;
            jobs.idle(50);
        }
        throw new AssertionError("picker not started");
    }

    // A 1x1 PNG.
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the real image decoder, which tells the image type
    public void saveImageWritesTheDecodedImageIntoTheGallery() throws Exception {
        CameraJobsTest.MediaStoreStandIn gallery = CameraJobsTest.MediaStoreStandIn.register();
        assertEquals("vp_110_none", jobs.callCode("saveImage", "[{\"processId\":\"p1\",\"imgPath\":\"data:image/png;base64," + PNG + "\"}]"));
        assertEquals(1, gallery.rows.size());
        String name = gallery.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        assertTrue(name, name.startsWith(app.getPackageName() + "_") && name.endsWith(".png"));
        assertEquals("image/png", gallery.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), gallery.bytes(name));

        // Not an image.
        String notImage = Base64.encodeToString("plain text".getBytes(), Base64.NO_WRAP);
        // The data URI still says image/png. Only the decoded bytes reveal it is not an image.
        assertEquals("vp_110_002", jobs.callCode("saveImage", "[{\"processId\":\"p1\",\"imgPath\":\"data:image/png;base64," + notImage + "\"}]"));
        // The refused image adds no gallery row.
        assertEquals(1, gallery.rows.size());
    }

    static String exportArgs(String target, String start, String end) {
        return "[{\"targetPlayer\":\"" + target + "\",\"targetExport\":\"out.mp4\",\"startTimecode\":\"" + start
                + "\",\"endTimecode\":\"" + end + "\",\"currentNo\":\"1\",\"maxCount\":\"1\"}]";
    }

    @Test
    public void movieExportRefusesABadRangeOrNoPlayerAndIsCancelled() throws Exception {
        // No export is running.
        assertEquals("vp_501_001", jobs.callCode("cancelMovieExport", "[{}]"));

        // Storage refused.
        String id = jobs.call("movieExport", exportArgs("p0", "0", "5"));
        // Idle so the permission request is made before it is refused.
        jobs.idle(200);
        jobs.refusePermission(Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals("vp_097_008", jobs.nextCode(id, 5000));

        // Cancelled while it waits for the storage permission; it ends Canceled once granted.
        id = jobs.call("movieExport", exportArgs("p1", "0", "5"));
        jobs.idle(200);
        // Cancelled before the permission is answered. The export only reports Canceled once the
        // grant arrives.
        assertEquals("vp_501_none", jobs.callCode("cancelMovieExport", "[{}]"));
        jobs.answerPermission(Manifest.permission.READ_MEDIA_VIDEO, PackageManager.PERMISSION_GRANTED);
        assertEquals("vp_097_005", jobs.nextCode(id, 5000));

        // A range whose start equals its end is refused, as is a negative start (next).
        assertEquals("vp_097_002", jobs.callCode("movieExport", exportArgs("p2", "5", "5")));
        assertEquals("vp_097_002", jobs.callCode("movieExport", exportArgs("p3", "-1", "5")));
        assertEquals("vp_097_001", jobs.callCode("movieExport", exportArgs("noPlayer", "0", "5")));
    }

    //#region movie export through the device's media parts
    /*
     * The device's media parts are Robolectric's shadows, set up as a device would have them:
     * ShadowMediaExtractor holds each segment's video and audio track (the elementary streams the
     * TS segment carries), ShadowMediaCodec the AAC decoder and encoder, ShadowMediaMuxer writes
     * each sample's bytes to the output file in the order they are written. The shadow extractor
     * has no sample times, sync flags or seeking (getSampleTime is 0 for every sample, seekTo does
     * nothing) and hands out a track's data in pieces of the reading buffer's size, written at
     * the buffer's position, which it does not set back as a device's extractor does: a segment's
     * video and its audio each come as one sample at the segment's start.
     */
    static final int SEGMENTS = 4;

    /** A PPS: ids 0, CAVLC, one slice group, one reference each way, QP 26, deblocking control. */
    static final byte[] PPS = {(byte) 0xCE, 0x3C, (byte) 0x80};

    /** One IDR picture a segment, after an access unit delimiter whose primary_pic_type tells the segment. */
    static byte[] videoOf(int segment) {
        // The access unit delimiter's one byte is primary_pic_type in its top 3 bits, then the
        // stop bit (0x10). Segment 2 gives 0x50. The segment must stay below 8 to fit, and this
        // byte keeps each segment's video bytes distinct, so indexOf can find each one in the
        // output.
        return cat(nal(0x09, new byte[] {(byte) (segment << 5 | 0x10)}), nal(0x67, sps()), nal(0x68, PPS), nal(0x65, slice(300)));
    }

    /**
     * 43 ADTS frames whose payload size tells the segment: about 1 s at 1024 samples a frame, as
     * the track's format (44.1 kHz stereo, the export's own, so nothing is resampled) gives it.
     */
    static byte[] audioOf(int segment) {
        byte[][] frames = new byte[43][];
        // All 43 frames share the length 10 + segment: 43 × 1024 = 44032 samples, about 0.9985 s
        // at 44.1 kHz.
        java.util.Arrays.fill(frames, adts(10 + segment));
        return cat(frames);
    }

    /**
     * The stand-in AAC decoder: each ADTS frame of the input becomes 1024 stereo samples whose
     * value is the frame's length (the header's aac_frame_length field).
     */
    static void decodeAdts(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
        while (in.remaining() >= 7) {
            int p = in.position();
            // aac_frame_length is 13 bits spread over bytes 3 to 5 of the ADTS header and counts
            // the header too. The loop relies on it being at least 7, or the position would not
            // move forward.
            int length = (in.get(p + 3) & 3) << 11 | (in.get(p + 4) & 0xFF) << 3 | (in.get(p + 5) & 0xFF) >> 5;
            // Times 2 because the samples are stereo and interleaved: 2048 shorts per frame.
            for (int i = 0; i < AAC_FRAME * 2; i++) out.putShort((short) length);
            in.position(p + length);
        }
    }

    static final int AAC_FRAME = 1024;

    /** Once set, the stand-in decoder counts down decoding and waits for decodeRelease before each buffer. */
    static volatile java.util.concurrent.CountDownLatch decoding, decodeRelease;

    static void decodeHeld(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
        // The latch is checked before decoding is used, so a test must set decoding before
        // decodeRelease.
        if (decodeRelease != null) {
            decoding.countDown();
            try {
                // Bounded, so a test that never releases still ends. After the timeout the buffer
                // is decoded anyway.
                decodeRelease.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        decodeAdts(in, out);
    }

    /**
     * A VOD of SEGMENTS 1 s TS segments (H.264 and ADTS AAC) under /x on server, each segment's
     * tracks put into the shadow extractor for the file the file service stores it in, and the
     * AAC codecs: the decoder above, an encoder that passes the PCM through.
     */
    void exportableVod(MediaServer server) throws Exception {
        StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
        FileService fs = Common_Utils.Companion.getFileService();
        for (int k = 0; k < SEGMENTS; k++) {
            // These are 90 kHz PTS values: 900000 is 10 s and each segment adds 1 s, so segment 2
            // starts at 1080000.
            long pts = 900000L + 90000L * k;
            server.getFiles().put("/x/low/s" + k + ".ts", stream(pes(0xE0, pts, null, videoOf(k)), pes(0xC0, pts, null, audioOf(k))));
            media.append("#EXTINF:1.0,\ns").append(k).append(".ts\n");
            // The shadow extractor is keyed by this exact path. It must match the cache file the
            // file service opens for the segment's URL, or the extractor finds no tracks.
            String path = new File(fs.getM_cacheDir(), Common_Utils.Companion.urlEncode(server.getBase() + "/x/low/s" + k + ".ts")).getPath();
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), videoOf(k));
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), audioOf(k));
        }
        server.getFiles().put("/x/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n".getBytes("UTF-8"));
        server.getFiles().put("/x/low/index.m3u8", (media + "#EXT-X-ENDLIST\n").getBytes("UTF-8"));
        // The decoder's output buffer holds 64 decoded frames of 4096 bytes each (1024 stereo
        // 16-bit samples).
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 64 * AAC_FRAME * 4, MediaJobsTest::decodeHeld));
        // One frame of PCM in and the same bytes out, so the muxed audio equals the decoder's
        // output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(AAC_FRAME * 4, AAC_FRAME * 4, (in, out) -> out.put(in)));
    }

    /** startPlayer of the VOD as the app starts one (through the local server, whose address init answers); waits for its answer. */
    void startVod(MediaServer server, String target) throws Exception {
        // The app plays through the local server (init answers its address), while play_listURL
        // names the origin.
        String local = jobs.next(jobs.call("init", "[{\"processId\":\"p1\",\"viewName\":\"main\"}]"), 5000).getString("localhostUrl");
        JSONObject answer = jobs.next(jobs.call("startPlayer", "[{\"processId\":\"p1\",\"targetPlayer\":\"" + target
                + "\",\"origin\":{\"x\":0,\"y\":0},\"size\":{\"width\":320,\"height\":180},\"play_list\":\""
                + local + "master.m3u8\",\"play_listURL\":\"" + server.getBase()
                + "/x/\",\"movieType\":\"VOD\"}]"), 20000);
        assertNotNull("startPlayer not answered", answer);
        assertEquals(answer.toString(), "vp_001_none", answer.getString("errorCode"));
    }

    /** The export's next progress answer above zero (skipping those at zero). */
    JSONObject progressed(String id) throws Exception {
        // Answers with a progress of 0 are passed over. Any answer without progress also ends the
        // wait, which the asserts below reject.
        JSONObject answer = jobs.nextWhere(id, 20000, body -> !body.has("progress") || Double.parseDouble(body.optString("progress")) > 0);
        assertNotNull("no progress", answer);
        assertTrue(answer.toString(), answer.has("progress"));
        return answer;
    }

    static int indexOf(byte[] in, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= in.length; i++) {
            // The first match wins. An empty part matches at 0, and -1 means it is absent.
            for (int j = 0; j < part.length; j++) if (in[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    @Test
    public void movieExportWritesTheRangesSegmentsWithTheirAudioAndIsCancelledMidway() throws Exception {
        try (MediaServer server = new MediaServer()) {
            exportableVod(server);
            // The last segment is held at the origin (half its body sent) until released.
            java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
            ThreadLocal<String> current = new ThreadLocal<>();
            // This records the path on the serving thread, so the pause below, which runs on that
            // same thread, knows which file it is sending.
            server.setCheck(request -> { current.set(request.getPath()); return true; });
            server.setPause(() -> {
                try {
                    // Only segment 3 is held, and for at most 20 s.
                    if (current.get().endsWith("/s3.ts")) release.await(20, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return kotlin.Unit.INSTANCE;
            });
            startVod(server, "p1");
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
            File target = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES), "out.mp4");

            // 1.5 s to 3.5 s: segments 1 to 3. Cancelled while it waits for segment 3: the partial file goes.
            String id = jobs.call("movieExport", exportArgs("p1", "1.5", "3.5"));
            progressed(id);
            assertTrue(target.exists());
            assertEquals("vp_501_none", jobs.callCode("cancelMovieExport", "[{}]"));
            // The cancel is answered before the partial file is deleted, hence the wait after it.
            assertEquals("vp_097_005", jobs.nextWhere(id, 5000, body -> !body.has("progress")).getString("errorCode"));
            // The file goes once the export has stopped its codecs, after the answer.
            jobs.idleWhile(target::exists, 5000);
            assertFalse(target.exists());

            // Again, segment 3 released once the progress has risen from 0: segment 2's video
            // sample is written at 1 s of the 2.5 s export (counted from segment 1's start).
            id = jobs.call("movieExport", exportArgs("p1", "1.5", "3.5"));
            double risen = Double.parseDouble(progressed(id).getString("progress"));
            // 0.98 × 1.0 / 2.5 = 0.392.
            assertEquals(0.98 * 1.0 / 2.5, risen, 1e-9);
            release.countDown();
            JSONObject end;
            // Progress answers are read until the first other answer, and none may fall below the
            // first risen value.
            while ((end = jobs.next(id, 20000)) != null && end.has("progress")) {
                assertTrue(end.toString(), Double.parseDouble(end.getString("progress")) >= risen);
            }
            assertNotNull("export not ended", end);
            assertEquals(end.toString(), "vp_097_none", end.getString("errorCode"));
            assertEquals(target.getPath(), end.getString("filePath"));

            // The muxer wrote each sample's bytes: the video of segments 1 to 3 in order, none of
            // segment 0, and between them the encoder's PCM (passed through).
            byte[] out = Files.readAllBytes(target.toPath());
            assertEquals(-1, indexOf(out, videoOf(0)));
            java.io.ByteArrayOutputStream audio = new java.io.ByteArrayOutputStream();
            int from = 0;
            for (int k = 1; k < SEGMENTS; k++) {
                int at = indexOf(out, videoOf(k));
                assertTrue("video " + k + " at " + at + " after " + from, at >= from);
                audio.write(out, from, at - from);
                from = at + videoOf(k).length;
            }
            audio.write(out, from, out.length - from);
            // The audio spans the 2.5 s at 44.1 kHz: each segment's decoded frames end to end (a
            // block starting within 10 ms of the previous block's end is joined to it), cut at 3.5 s.
            short[] expected = new short[110250 * 2];
            for (int i = 0; i < expected.length; i++) {
                // i / 2 is the sample frame. Each segment adds 44032 of them, so sample frame
                // 44032 already belongs to segment 2. Three segments give 132096, more than
                // 110250, so the cut falls inside segment 3.
                int segment = 1 + i / 2 / (43 * AAC_FRAME);
                expected[i] = (short) adts(10 + segment).length;
            }
            short[] pcm = new short[audio.size() / 2];
            // The PCM is read back little-endian, so the values only match if the codec buffers
            // wrote them in that order.
            java.nio.ByteBuffer.wrap(audio.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            assertArrayEquals(expected, pcm);

            // Cancelled while segment 0's audio is being decoded (the decoder held until the
            // answer has come): Canceled, the file goes, nothing is left running, and the next
            // export of another range runs to its file.
            decoding = new java.util.concurrent.CountDownLatch(1);
            decodeRelease = new java.util.concurrent.CountDownLatch(1);
            id = jobs.call("movieExport", exportArgs("p1", "0", "1.5"));
            jobs.idleWhile(() -> decoding.getCount() > 0, 20000);
            assertEquals("no decode", 0, decoding.getCount());
            assertEquals("vp_501_none", jobs.callCode("cancelMovieExport", "[{}]"));
            JSONObject cancelled = jobs.nextWhere(id, 3000, body -> !body.has("progress"));
            // Released only after the cancel answer has been read, so the answer came while the
            // decode was still held. Later decodes pass straight through, since the latch stays at
            // zero.
            decodeRelease.countDown();
            assertNotNull("cancel not answered", cancelled);
            assertEquals("vp_097_005", cancelled.getString("errorCode"));
            jobs.idleWhile(target::exists, 5000);
            assertFalse(target.exists());
            // With no export left running, cancel answers the same code as at the start of
            // movieExportRefusesABadRangeOrNoPlayerAndIsCancelled.
            assertEquals("vp_501_001", jobs.callCode("cancelMovieExport", "[{}]"));
            id = jobs.call("movieExport", exportArgs("p1", "0.5", "2.5"));
            end = jobs.nextWhere(id, 20000, body -> !body.has("progress"));
            assertNotNull("export not ended", end);
            assertEquals(end.toString(), "vp_097_none", end.getString("errorCode"));
            assertEquals(target.getPath(), end.getString("filePath"));
        }
    }
    //#endregion

    static String timecodeArgs(String movieInfo) {
        return "[{\"processId\":\"p1\",\"movieInfo\":" + movieInfo + ",\"timecode\":1700000000000}]";
    }

    @Test
    public void getPlaybackTimeFromTimecodeRefusesWhatIsNoPlaylistAndReportsADownloadError() throws Exception {
        // Port 0 takes a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals("vp_504_002", jobs.callCode("getPlaybackTimeFromTimecode", timecodeArgs("{\"url\":\"" + base + "a.m3u8\"}")));
            String signature = ",\"signature\":[\"CloudFront-Policy=x\"]";
            assertEquals("vp_504_002", jobs.callCode("getPlaybackTimeFromTimecode", timecodeArgs("{\"url\":\"" + base + "a.mp4\"" + signature + "}")));
            // With a signature and a playlist URL, the request is made and the 404 comes back as a
            // download error.
            assertEquals("vp_504_004", jobs.callCode("getPlaybackTimeFromTimecode", timecodeArgs("{\"url\":\"" + base + "a.m3u8\"" + signature + "}")));
            // A player that does not exist.
            assertEquals("vp_504_001", jobs.callCode("getPlaybackTimeFromTimecode",
                    "[{\"processId\":\"p1\",\"targetPlayer\":\"none\",\"movieInfo\":{\"url\":\"" + base + "a.m3u8\"},\"timecode\":1}]"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void getPlaybackTimeFromTimecodeFindsTheFrameOfTheTimecode() throws Exception {
        // One 0.1 s segment of three 29.97 fps frames whose pic_timing says 12:34:56 +0, +1, +2
        // frames, that is 12:34:56.000, .033 and .066; the playlist dates it 2024-01-01 12:34:56.
        byte[] ts = stream(
                pes(0xE0, 900000L, null, cat(nal(0x67, sps()), nal(0x06, picTimingSei(true, 0)), nal(0x65, slice(300)))),
                pes(0xE0, 903003L, 900000L, cat(nal(0x06, picTimingSei(false, 1)), nal(0x41, slice(40)))),
                pes(0xE0, 906006L, 903003L, cat(nal(0x06, picTimingSei(false, 2)), nal(0x41, slice(40)))));
        String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-PROGRAM-DATE-TIME:2024-01-01T12:34:56.000Z\n#EXTINF:0.1,\nseg0.ts\n#EXT-X-ENDLIST\n";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Anything other than the playlist and the segment gets 404.
            byte[] body = path.endsWith("index.m3u8") ? playlist.getBytes("UTF-8") : path.endsWith("seg0.ts") ? ts : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = 0;
                int to = body.length - 1;
                if (range != null && range.startsWith("bytes=")) {
                    // The limit of -1 keeps an empty last field, so an open-ended range splits
                    // into the start and an empty end.
                    String[] fromTo = range.substring(6).split("-", -1);
                    from = Integer.parseInt(fromTo[0]);
                    // The end is clamped to the body, and an open end means the rest of it.
                    if (!fromTo[1].isEmpty()) to = Math.min(to, Integer.parseInt(fromTo[1]));
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                }
                // The length is inclusive of both ends: from 0 to 99 sends 100 bytes.
                exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
                exchange.getResponseBody().write(body, from, to - from + 1);
            }
            exchange.close();
        });
        server.start();
        try {
            long date = java.time.Instant.parse("2024-01-01T12:34:56.000Z").toEpochMilli();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/index.m3u8";
            // 40 ms after the playlist's date falls inside the second frame, which pic_timing
            // starts at .033.
            JSONObject answer = jobs.next(jobs.call("getPlaybackTimeFromTimecode", "[{\"processId\":\"p1\",\"movieInfo\":{\"url\":\""
                    + url + "\",\"signature\":[]},\"timecode\":" + (date + 40) + "}]"), 20000);
            assertNotNull("not answered", answer);
            assertEquals(answer.toString(), "vp_504_none", answer.getString("errorCode"));
            // Inside the second frame: its position plus the 7 ms past its start.
            assertEquals("false", answer.getString("useApproximateValue"));
            assertEquals(String.valueOf(date + 40), answer.getString("timecode"));
            // 0.1 / 3 ≈ 0.0333 s is the second frame's place in the 0.1 s segment. Adding 0.007
            // gives ≈ 0.0403.
            assertEquals(0.1 / 3 + 0.007, Double.parseDouble(answer.getString("playbackTime")), 1e-6);

            // Past the movie's end: the nearest frame (the last, .066) is approximate, and refused
            // when further off than timeDeltaThreshold.
            String late = "[{\"processId\":\"p1\",\"movieInfo\":{\"url\":\"" + url + "\",\"signature\":[]},\"timecode\":" + (date + 500);
            answer = jobs.next(jobs.call("getPlaybackTimeFromTimecode", late + "}]"), 20000);
            assertEquals(answer.toString(), "vp_504_none", answer.getString("errorCode"));
            assertEquals("true", answer.getString("useApproximateValue"));
            assertEquals(String.valueOf(date + 66), answer.getString("timecode"));
            // 0.2 / 3 + 0.001 ≈ 0.0677 s.
            assertEquals(0.2 / 3 + 0.001, Double.parseDouble(answer.getString("playbackTime")), 1e-6);
            // The nearest frame is 500 − 66 = 434 ms off, more than the threshold of 100 ms, so it
            // is refused.
            assertEquals("vp_504_017", jobs.callCode("getPlaybackTimeFromTimecode", late + ",\"options\":{\"timeDeltaThreshold\":100}}]"));
        } finally {
            server.stop(0);
        }
    }


    @Test
    public void getLogAnswersAndShowLogUrlInfoLogsTheKnownUrls() throws Exception {
        // No targetPlayer.
        assertEquals("vp_201_002", jobs.callCode("getLog", "[{\"processId\":\"p1\"}]"));
        // The log is read with the logcat command, which the test machine may not have: either
        // the log or a failure comes back.
        JSONObject log = jobs.next(jobs.call("getLog", "[{\"processId\":\"p1\",\"targetPlayer\":\"p1\"}]"), 10000);
        assertNotNull("getLog not answered", log);
        assertTrue(log.toString(), log.getString("errorCode").equals("vp_201_001") || log.has("log"));

        FileService fs = Common_Utils.Companion.getFileService();
        fs.addUrlInfo("http://127.0.0.1:9/known/index.m3u8", null, false);
        // Cleared so that only this call's log lines are searched.
        ShadowLog.clear();
        assertEquals("vp_1002_none", jobs.callCode("showLogUrlInfo", "[{}]"));
        boolean logged = ShadowLog.getLogsForTag("urlInfoLogWrite").stream()
                .anyMatch(item -> item.msg.contains("http://127.0.0.1:9/known/index.m3u8"));
        assertTrue("url not logged", logged);
    }
}
