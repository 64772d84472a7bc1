/*
 * Tests MMSocialLib.share and Mp4Encoder.encode. For share, it reads the image back the way a
 * receiving app would: from the ACTION_SEND intent's stream URI, through the content resolver. For
 * encode, it parses the written MP4 with jcodec's demuxer and checks the track's codec, frame
 * count, size and timescale.
 */
package com.ixvira.mmsociallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import jp.fenrinia.makapiku.UnityTestBase;

import org.jcodec.common.NIOUtils;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MMSocialLibTest extends UnityTestBase {
    private static String png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Makes a blank ARGB PNG. Base64.DEFAULT breaks lines, so share must accept wrapped
        // Base64.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** Shares an image and returns the size of the image that the app chosen reads through the ACTION_SEND intent. */
    private String shareAndOpen(String image, String expectedUri) throws Exception {
        MMSocialLib.share(image, "text");
        // The started activity's intent wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(expectedUri, uri.toString());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening through the content resolver proves the URI resolves to the file share wrote.
        Bitmap saved = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
        return saved.getWidth() + "x" + saved.getHeight();
    }

    @Test
    public void sharesALargeImageDownsampledAndASmallOneAsItIs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With external storage mounted, the image goes under share/ss.png and a 2000x1400 image
        // comes back as 500x350, a quarter on each side.
        assertEquals("500x350", shareAndOpen(png(2000, 1400), "content://jp.fenrinia.makapiku.fileprovider/share/ss.png"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, share falls back to share_fallback/tmp.png, and a 200x100 image
        // keeps its size.
        assertEquals("200x100", shareAndOpen(png(200, 100), "content://jp.fenrinia.makapiku.fileprovider/share_fallback/tmp.png"));
    }

    @Test
    public void encodesFramesToAnH264Track() throws Exception {
        ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            // Frames are 65 wide and 48 high. The encoded track reports 64x48, so the odd width
            // comes back one pixel narrower.
            Bitmap frame = Bitmap.createBitmap(65, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            frames.add(frame);
        }
        File out = new File(activity.getCacheDir(), "out.mp4");
        // The third argument, 10, comes back as the track's timescale.
        Mp4Encoder.encode(out, frames, 10);

        MP4Demuxer demuxer = new MP4Demuxer(NIOUtils.readableFileChannel(out));
        assertEquals(1, demuxer.getTracks().length);
        AbstractMP4DemuxerTrack track = demuxer.getVideoTrack();
        VideoSampleEntry entry = (VideoSampleEntry) track.getSampleEntries()[0];
        // Expects one avc1 video track holding all three frames, at 64x48, with timescale 10.
        assertEquals(Arrays.asList("avc1", 3L, 64, 48, 10L),
                Arrays.<Object>asList(entry.getFourcc(), track.getFrameCount(), entry.getWidth(), entry.getHeight(), track.getTimescale()));
    }
}
