/*
 * Checks small library pieces case by case: the PDF417 writer bit for bit against ZXing's own
 * writer, inclusive stepping in IntRangeIterator, the random source choice and the bit masking in
 * RandomAdapter.nextBits, and serializer defaults plus fixed resource ids. The tests share no
 * state, and each builds its own objects.
 */
package app;

import static org.junit.Assert.*;

import app.barcode.Pdf417Writer;
import app.random.RandomAdapter;
import app.random.callback.CallbackRandom;
import app.range.IntRangeIterator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import random.sdk.SdkAwareRandom;
import randomsource.SecureRandomSource;
import resources.ids.LayoutIds;
import resources.ids.StyleIds;
import serialization.base.EmptyArrays;
import serialization.base.GenericSerializer;

// Robolectric, since SdkAwareRandom reads android.os.Build: read outside it, that class stays broken for
// the Robolectric tests run later in the same JVM.
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /**
     * BitMatrix equality compares size and every bit, so any difference from PDF417Writer's
     * rendering fails here.
     */
    @Test
    public void pdf417MatchesZxingWriterAndRejectsDimensionsAndOtherFormats() throws Exception {
        Pdf417Writer writer = new Pdf417Writer();
        BarcodeFormat pdf = BarcodeFormat.PDF_417;
        // Landscape box, defaults (margin 30, level 2), scaled up.
        assertEquals(new PDF417Writer().encode("Hello", pdf, 400, 200), writer.encode("Hello", pdf, 400, 200));
        // Portrait box: rotated and scaled, with every hint the writer reads, given as strings.
        Map<EncodeHintType, Object> hints = Map.of(EncodeHintType.MARGIN, "5", EncodeHintType.ERROR_CORRECTION, "4",
                EncodeHintType.PDF417_COMPACT, "true", EncodeHintType.PDF417_COMPACTION, "BYTE",
                EncodeHintType.CHARACTER_SET, "UTF-8");
        // Mixes non-ASCII letters with a digit run, so the UTF-8 and byte-compaction hints have an
        // effect.
        String text = "Gr\u00fc\u00dfe 1234567890123456";
        BitMatrix portrait = writer.encode(text, pdf, 100, 400, hints);
        assertEquals(new PDF417Writer().encode(text, pdf, 100, 400, hints), portrait);
        // Asked for 100 by 400, the result must be taller than wide and no taller than the 400
        // requested.
        assertTrue(portrait.getHeight() > portrait.getWidth() && portrait.getHeight() <= 400);
        // An explicit 1x1 dimensions hint must be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> writer.encode("Hello", pdf, 400, 200,
                Map.of(EncodeHintType.PDF417_DIMENSIONS, "1x1")));
        // A format other than PDF_417, here QR_CODE, must also be refused.
        assertThrows(IllegalArgumentException.class, () -> writer.encode("Hello", BarcodeFormat.QR_CODE, 400, 200));
    }

    /**
     * Collects every value, then demands that one more nextInt throws NoSuchElementException, so
     * each range case also checks the past-end rule.
     */
    private static List<Integer> drain(IntRangeIterator it) {
        List<Integer> values = new ArrayList<>();
        while (it.hasNext()) values.add(it.nextInt());
        assertThrows(NoSuchElementException.class, it::nextInt);
        return values;
    }

    @Test
    public void intRangeIsInclusiveBothWaysAndThrowsPastEnd() {
        // 1, 4, 7: the end value is included when a step lands exactly on it.
        assertEquals(List.of(1, 4, 7), drain(new IntRangeIterator(1, 7, 3)));
        // End 8 is never reached, because after 7 comes 10, so the result matches the end-7 case.
        assertEquals(List.of(1, 4, 7), drain(new IntRangeIterator(1, 8, 3)));
        // A negative step counts down, with the end value 3 included.
        assertEquals(List.of(7, 5, 3), drain(new IntRangeIterator(7, 3, -2)));
        // Start above end with a positive step yields nothing, and nextInt still throws.
        assertEquals(List.of(), drain(new IntRangeIterator(5, 1, 1)));
    }

    @Test
    public void randomSources() {
        // SDK 35 here (robolectric.properties).
        assertTrue(new SdkAwareRandom().createRandom() instanceof SecureRandomSource);
        // The underlying Random returns -1 from every nextInt, so all 32 bits are set and nextBits
        // shows only its masking.
        RandomAdapter allOnes = new RandomAdapter() {
            public java.util.Random javaRandom() {
                return new java.util.Random() {
                    public int nextInt() { return -1; }
                };
            }
        };
        // The low five bits of -1 are 0b11111, which is 31.
        assertEquals(31, allOnes.nextBits(5));
        // Zero bits must give 0, not the full value.
        assertEquals(0, allOnes.nextBits(0));
        assertEquals(-1, allOnes.nextBits(32));
        // A one-element array lets the lambda count its runs.
        int[] runs = {0};
        assertEquals(-1L, new CallbackRandom("SHA1PRNG", true, () -> runs[0]++).nextLong());
        // The callback ran exactly once for the single nextLong draw.
        assertEquals(1, runs[0]);
    }

    @Test
    public void serializerDefaultsAndResourceIds() {
        // A null argument gets the shared EmptyArrays.EMPTY instance, which has length zero, and
        // the layout and style ids must keep these exact values.
        assertSame(EmptyArrays.EMPTY, GenericSerializer.SerializerDefaults.emptySerializers(null));
        assertEquals(0, EmptyArrays.EMPTY.length);
        assertEquals(2130968749, LayoutIds.layoutId);
        assertEquals(2132017454, StyleIds.styleId);
    }
}
