package net.caldetra.mea.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import net.caldetra.mea.view.fragments.ParticipantsDetailsFragment;
import net.caldetra.mea.view.fragments.ScannerFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: a camera frame with a badge's QR code (member id) is decoded and finds that member. */
public class ScannerTest extends SystemJobs {

    /** An NV21 preview frame showing the QR code of the text. */
    private static byte[] frameWithQrCode(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    @Test
    public void scannedBadgeOpensTheParticipant() throws Exception {
        startApp();
        logIn("david@example.org", "david-pass");
        activity.showMenu();
        tap("Scan leads");
        waitFor(() -> visibleFragment() instanceof ScannerFragment && visibleFragment().isResumed());
        Camera camera = ReflectionHelpers.getField(visibleFragment(), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameWithQrCode("102", size.width, size.height));
        waitFor(() -> visibleFragment() instanceof ParticipantsDetailsFragment && text("Carter") != null);
    }
}
