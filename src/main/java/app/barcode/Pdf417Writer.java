/*
 * Turns text into a PDF417 symbol as a BitMatrix. encode reads the hints into a fresh PDF417
 * encoder, and encodeBarcode runs it and picks orientation and scale. rotate turns a grid a
 * quarter turn when needed, and toMatrix copies the final grid into a matrix with the margin. The
 * class has no fields, so calls share no state.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.common.BitMatrix;

/**
 * Encodes only PDF_417 into a BitMatrix. It picks one whole-number scale that fits the requested box
 * and adds a blank margin on every side.
 */
public final class Pdf417Writer implements Writer {

    private static BitMatrix toMatrix(byte[][] bytes, int marginSize) {
        int width = bytes[0].length;
        int height = bytes.length;
        int scaledWidth = width + (marginSize * 2);
        int scaledHeight = height + (marginSize * 2);
        BitMatrix output = new BitMatrix(scaledWidth, scaledHeight);
        output.clear();

        // Rows are written bottom-up. Example: a grid 3 wide and 2 tall with margin 30 gives a
        // 63x62 matrix, row 0 goes to y 31 and row 1 to y 30, and cells other than 1 stay clear.
        int yOutputOffset = output.getHeight() - marginSize - 1;
        for (int y = 0; y < height; ++y) {
            byte[] row = bytes[y];
            for (int x = 0; x < width; ++x) {
                if (row[x] == 1) {
                    output.set(x + marginSize, yOutputOffset);
                }
            }
            --yOutputOffset;
        }
        return output;
    }

    private static BitMatrix encodeBarcode(PDF417 encoder, String contents,
            int errorCorrection, int width, int height, int marginSize) throws WriterException {
        encoder.generateBarcodeLogic(contents, errorCorrection);
        // In this grid each module is one column wide and four rows tall; it fixes orientation and
        // scale before any larger grid is built.
        byte[][] originalscale = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = false;
        // Turns the grid when exactly one of box and grid is taller than wide; a square box counts
        // as not tall.
        if ((height > width) != (originalscale[0].length < originalscale.length)) {
            originalscale = rotate(originalscale);
            rotated = true;
        }
        int scaleX = width / originalscale[0].length;
        int scaleY = height / originalscale.length;
        // Example: box 400x200 and grid 100x40 give scaleX 4, scaleY 5 and scale 4, so the grid is
        // rebuilt at 4 by 16, giving 400x160, and with margin 30 the matrix is 460x220. Scale 0 or
        // 1 keeps the unit grid, so a small box yields a matrix larger than the box.
        int scale = scaleX < scaleY ? scaleX : scaleY;
        if (scale > 1) {
            byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale * 4);
            if (rotated) {
                scaledMatrix = rotate(scaledMatrix);
            }
            return toMatrix(scaledMatrix, marginSize);
        }
        return toMatrix(originalscale, marginSize);
    }

    /**
     * Quarter turn clockwise: input row y becomes output column rows-1-y, so the top row ends up
     * as the rightmost column. Needs a non-empty rectangular grid.
     */
    private static byte[][] rotate(byte[][] input) {
        byte[][] output = new byte[input[0].length][input.length];
        for (int y = 0; y < input.length; ++y) {
            int startX = input.length - y - 1;
            for (int x = 0; x < input[0].length; ++x) {
                output[x][startX] = input[y][x];
            }
        }
        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
        int errorCorrectionLevel = 2;
        int margin = 30;
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        } else {
            PDF417 pdf417 = new PDF417();
            // Values are read through toString. Compact is on only for "true" in any case.
            // Compaction must name a Compaction constant, margin and level must parse as int, and
            // the charset must be known, or the call throws.
            if (hints != null) {
                if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                    pdf417.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
                }


                if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                    pdf417.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
                }


                if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                    // the dimensions hint is rejected
                    throw new IllegalArgumentException("PDF417 dimensions hint is not supported: " + hints.get(EncodeHintType.PDF417_DIMENSIONS));
                }


                if (hints.containsKey(EncodeHintType.MARGIN)) {
                    margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
                }

                if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                    errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
                }

                if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                    String encoding = hints.get(EncodeHintType.CHARACTER_SET).toString();
                    pdf417.setEncoding(Charset.forName(encoding));
                }
            }

            return encodeBarcode(pdf417, contents, errorCorrectionLevel, width, height, margin);
        }
    }

}
