package device;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.jalnolia.codescan.CaptureActivity;

import java.util.Arrays;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's camera, a device these machines lack: it puts a picture in front of
 * the camera that the scanning screen has opened, as one preview frame in NV21 (the picture's
 * luminance centred on a white frame of the camera's preview size, then neutral chroma), which
 * Robolectric's camera shadow hands to the screen's preview callback.
 */
public final class QrCamera {

	private QrCamera() {
	}

	public static void show(CaptureActivity activity, Bitmap picture) {
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 0xFF);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		int left = (size.width - picture.getWidth()) / 2;
		int top = (size.height - picture.getHeight()) / 2;
		for (int y = 0; y < picture.getHeight(); y++) {
			for (int x = 0; x < picture.getWidth(); x++) {
				int pixel = picture.getPixel(x, y);
				int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				frame[(top + y) * size.width + left + x] = (byte) luminance;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
