/* Stand-in for the CameraX library, written for this module: frames come from a picture file. */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** A picture as a YUV_420_888 image: Y is its luminance, U and V a flat 128 at half size. */
final class YuvFrameImage extends Image {
	private final int width, height;
	private final long timestamp;
	private final Plane[] planes;

	YuvFrameImage(Bitmap picture, long timestamp) {
		width = picture.getWidth();
		height = picture.getHeight();
		this.timestamp = timestamp;
		int[] argb = new int[width * height];
		picture.getPixels(argb, 0, width, 0, 0, width, height);
		byte[] luma = new byte[argb.length];
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			luma[i] = (byte) ((299 * (c >> 16 & 255) + 587 * (c >> 8 & 255) + 114 * (c & 255)) / 1000);
		}
		byte[] chroma = new byte[(width + 1) / 2 * ((height + 1) / 2)];
		Arrays.fill(chroma, (byte) 128);
		Plane uv = plane(chroma, (width + 1) / 2);
		planes = new Plane[] {plane(luma, width), uv, uv};
		mIsImageValid = true;
	}

	private static Plane plane(byte[] data, int rowStride) {
		return new Plane() {
			@Override public int getRowStride() { return rowStride; }
			@Override public int getPixelStride() { return 1; }
			@Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
		};
	}

	@Override public Plane[] getPlanes() { throwISEIfImageIsInvalid(); return planes; }
	@Override public int getFormat() { return ImageFormat.YUV_420_888; }
	@Override public int getWidth() { return width; }
	@Override public int getHeight() { return height; }
	@Override public long getTimestamp() { return timestamp; }
	@Override public void close() { mIsImageValid = false; }
	// Abstract in android-all, though hidden from the SDK.
	public int getTransform() { return 0; }
	public int getScalingMode() { return 0; }
}
