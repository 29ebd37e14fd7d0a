// Stand-in for ZBar's ImageScanner: decodes QR codes in Y800 frames with ZXing (com.google.zxing:core).
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

public class ImageScanner {

    private final QRCodeReader mReader = new QRCodeReader();
    private SymbolSet mResults = new SymbolSet();

    /** Scan densities only tune ZBar's speed; ZXing reads the whole frame. */
    public void setConfig(int symbol, int config, int value) {
    }

    /** Returns the number of codes found (0 or 1). */
    public int scanImage(Image image) {
        mResults = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            mResults.symbols.add(new Symbol(mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            mReader.reset();
        }
        return mResults.symbols.size();
    }

    public SymbolSet getResults() {
        return mResults;
    }
}
