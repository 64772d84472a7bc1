/*
 * Encodes a sequence of Android bitmaps as H.264 video in an MP4 file using jcodec. Each bitmap is
 * copied by fromBitmap into an RGB Picture, converted to YUV420, encoded as one frame and appended
 * to a single video track. After the loop, the parameter sets from the last frame become the
 * track's sample entry, and then the header is written. The output channel is closed even when
 * encoding throws.
 */
package com.ixvira.mmsociallib;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.RgbToYuv420;

public class Mp4Encoder {

    /**
     * Copies the list into an array and delegates to the array overload.
     */
    public static void encode(File out, ArrayList<Bitmap> bitmapList, int fps) throws IOException {
        Bitmap[] bmps = bitmapList.toArray(new Bitmap[0]);
        encode(out, bmps, fps);
    }

    public static void encode(File out, Bitmap[] bitmapList, int fps) throws IOException {
        SeekableByteChannel ch = NIOUtils.writableFileChannel(out);

        try {
            // Muxer that will store the encoded frames
            MP4Muxer muxer = new MP4Muxer(ch, Brand.MP4);

            // Add video track to muxer
            FramesMP4MuxerTrack outTrack = muxer.addTrackForCompressed(TrackType.VIDEO, fps);

            long frameIndex = 0;
            RgbToYuv420 transform = new RgbToYuv420(0, 0);

            H264Encoder encoder = new H264Encoder();
            ArrayList<ByteBuffer> spsList = new ArrayList<ByteBuffer>();
            ArrayList<ByteBuffer> ppsList = new ArrayList<ByteBuffer>();

            Picture toEncode = null;
            Size inSize = null;

            for (Bitmap bitmap : bitmapList) {
                // Frame size is taken from the first bitmap, with the width rounded down to an even value
                if (inSize == null) {
                    inSize = bitmap.getWidth() % 2 != 0
                            ? new Size(bitmap.getWidth() - 1, bitmap.getHeight())
                            : new Size(bitmap.getWidth(), bitmap.getHeight());
                }
                ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
                Picture pic = fromBitmap(bitmap, inSize);
                toEncode = Picture.create(inSize.getWidth(), inSize.getHeight(), ColorSpace.YUV420); // Allocate YUV output frame
                transform.transform(pic, toEncode);
                // Clearing on every frame leaves only the last frame's parameter sets in the lists
                // when they are used after the loop.
                spsList.clear();
                ppsList.clear();
                ByteBuffer result = encoder.encodeFrame(byteBuffer, toEncode);
                ((Buffer) byteBuffer).clear();
                // Fills spsList and ppsList from the encoded frame, which is why they are emptied
                // just before.
                H264Utils.encodeMOVPacket(result, spsList, ppsList);
                // Presentation time is frameIndex on a timescale of fps with duration 1, so each
                // frame lasts 1/fps seconds; at fps 25, frame 50 starts at 2 s. Every packet is
                // flagged as a key frame.
                outTrack.addFrame(new MP4Packet(
                        result, frameIndex,
                        fps, 1, frameIndex, true, null, frameIndex, 0
                ));
                frameIndex++;
            }
            outTrack.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList));

            Log.v("ImageSize5", outTrack.getDisplayDimensions().getWidth() + ":" + outTrack.getDisplayDimensions().getHeight() + "");
            // The header is written only after all frames are added, because it is built from the
            // sample tables the frames produce.
            muxer.writeHeader();
        } finally {
            // Closed on failure too, so a partial output file is not left open.
            NIOUtils.closeQuietly(ch);
        }
    }

    public static Picture fromBitmap(Bitmap src, Size s) {
        Picture dst = Picture.create(s.getWidth(), s.getHeight(), ColorSpace.RGB);
        fromBitmap(src, dst,s);
        return dst;
    }

    /**
     * Copies the top-left region of size s, which must fit inside the bitmap, into three ints per
     * pixel in R, G, B order and drops alpha; 0xFF336699 becomes 0x33, 0x66, 0x99.
     */
    public static void fromBitmap(Bitmap src, Picture dst, Size s) {
        int[] dstData = dst.getPlaneData(0);
        int[] srcData = new int[s.getWidth() * s.getHeight()];
        // The stride equals the region width, so rows are contiguous and srcOff advances one per
        // pixel while dstOff advances three.
        src.getPixels(srcData, 0, s.getWidth(), 0, 0, s.getWidth(), s.getHeight());

        for (int i = 0, srcOff = 0, dstOff = 0; i < s.getHeight(); i++) {
            for (int j = 0; j < s.getWidth(); j++, srcOff++, dstOff += 3) {
                int rgb = srcData[srcOff];
                dstData[dstOff]     = (rgb >> 16) & 0xff;
                dstData[dstOff + 1] = (rgb >>  8) & 0xff;
                dstData[dstOff + 2] =  rgb        & 0xff;
            }
        }
    }
}
