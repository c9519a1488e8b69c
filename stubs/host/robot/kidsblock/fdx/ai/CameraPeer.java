package robot.kidsblock.fdx.ai;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

/**
 * Stand-in for the camera: shows an AI camera screen a frame of one colour (0xRRGGBB), as the
 * NV21 preview frame the real camera would deliver.
 */
public final class CameraPeer {
    private CameraPeer() {
    }

    public static void showColour(AICameraActivity activity, int rgb) {
        Camera camera = activity.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
        int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
        int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            frame[i] = (byte) y;
        }
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        // A frame arrives only when showColour is called; a real camera delivers preview frames by
        // itself.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
