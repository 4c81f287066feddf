package pdf417;

import com.google.zxing.WriterException;
import com.google.zxing.pdf417.encoder.BarcodeMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;

/** Hands on to ZXing's PDF417 encoder; its checked exception becomes IllegalArgumentException. */
public final class Pdf417Encoder {
    private final PDF417 pdf417 = new PDF417();

    public void setCompact(boolean compact) {
        pdf417.setCompact(compact);
    }

    public void setCompaction(Compaction compaction) {
        pdf417.setCompaction(compaction);
    }

    public void setEncoding(Charset encoding) {
        pdf417.setEncoding(encoding);
    }

    public void encode(String contents, int errorCorrection) {
        try {
            pdf417.generateBarcodeLogic(contents, errorCorrection);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public BarcodeMatrix getMatrix() {
        return pdf417.getBarcodeMatrix();
    }
}
