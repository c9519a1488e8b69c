package standin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the device's speaker: Robolectric's MediaPlayer plays only a source it knows the
 * length of, so each sound in assets/audio/ (constant-bitrate MPEG audio layer III) is given its
 * length, worked out from its size and the bitrate of its first frame, and then plays and
 * completes in the looper's time.
 */
public final class Speaker {
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private Speaker() {
    }

    public static void install(Context context) throws IOException {
        // An asset's descriptor is opened anew for each player: its offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String name : context.getAssets().list("audio")) {
            byte[] mp3;
            try (InputStream in = context.getAssets().open("audio/" + name)) {
                mp3 = in.readAllBytes();
            }
            try (AssetFileDescriptor fd = context.getAssets().openFd("audio/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(lengthMillis(mp3), 0));
            }
        }
    }

    static int lengthMillis(byte[] mp3) {
        boolean mpeg1 = ((mp3[1] >> 3) & 3) == 3;
        int kbps = (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[(mp3[2] >> 4) & 15];
        return mp3.length * 8 / kbps;
    }
}
