/*
 * Checks ImageCodec's JPEG decoding against javax.imageio. The jpeg helper encodes a small
 * gradient with the JDK's writer in one of three component layouts, optionally progressive;
 * decodesLikeImageIO decodes each layout with decodeInts, decodeFrame and CacheEntry.readHeader
 * and compares the results with ImageIO.read. refusesWhatItCannotDecode alters encoded bytes in
 * place, finding segments with find, and checks each exception message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import org.junit.Test;

public class ImageCodecTest {
    /**
     * The native metadata format of ImageIO's JPEG plugin; getAsTree and setFromTree must use the
     * same name for the edited tree to be applied.
     */
    private static final String FORMAT = "javax_imageio_jpeg_image_1.0";

    /**
     * A gentle colour gradient (nearest and smooth chroma upsampling stay close): kind 0 is 4:2:0
     * as ImageIO writes it, 1 4:4:4 with a restart interval, 2 the same stored as RGB (Adobe transform 0).
     */
    private static byte[] jpeg(int w, int h, int kind, boolean progressive) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each channel is computed before it is shifted, because + and / bind tighter than
                // << and |. For w=45, x=44: red = 60 + 44*60/45 = 118. Every channel stays below
                // 256, so none spills into its neighbour.
                image.setRGB(x, y, 60 + x * 60 / w << 16 | 80 + y * 60 / h << 8 | 160 - (x + y) * 40 / (w + h));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (progressive) {
            // MODE_DEFAULT lets the writer pick its own progressive scan script.
            param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        }
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
        if (kind > 0) {
            IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(FORMAT);
            // The first componentSpec is luma; setting it to 1x1, like the chroma components,
            // stores every component at full resolution.
            IIOMetadataNode luma = (IIOMetadataNode) tree.getElementsByTagName("componentSpec").item(0);
            luma.setAttribute("HsamplingFactor", "1");
            luma.setAttribute("VsamplingFactor", "1");
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            // A restart interval of 2 MCUs, so the decoder must handle restart markers mid-scan.
            dri.setAttribute("interval", "2");
            IIOMetadataNode markers = (IIOMetadataNode) tree.getElementsByTagName("markerSequence").item(0);
            markers.insertBefore(dri, markers.getFirstChild());
            if (kind == 2) {
                IIOMetadataNode adobe = new IIOMetadataNode("app14Adobe");
                adobe.setAttribute("transform", "0");
                markers.insertBefore(adobe, dri);
                // JFIF implies YCbCr, so its marker is removed to leave Adobe transform 0
                // (components stored untransformed) as the only colour signal.
                tree.getElementsByTagName("JPEGvariety").item(0).removeChild(tree.getElementsByTagName("app0JFIF").item(0));
            }
            meta.setFromTree(FORMAT, tree);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.setOutput(ImageIO.createImageOutputStream(out));
        writer.write(null, new IIOImage(image, null, meta), param);
        writer.dispose();
        return out.toByteArray();
    }

    /**
     * Returns the index of the first 0xFF byte followed by the marker code; the tests look only
     * for SOF0 (0xC0), DHT (0xC4) and SOS (0xDA).
     */
    private static int find(byte[] data, int marker) {
        int i = 0;
        while ((data[i] & 0xFF) != 0xFF || (data[i + 1] & 0xFF) != marker) {
            i++;
        }
        return i;
    }

    @Test
    public void decodesLikeImageIO() throws Exception {
        for (int kind = 0; kind < 3; kind++) {
            // 45x29 is not a multiple of the 16x16 MCU of 4:2:0 (45 = 2*16 + 13), so partial
            // blocks at the right and bottom edges are decoded too.
            byte[] data = jpeg(45, 29, kind, false);
            int[] pixels = new ImageCodec(null).decodeInts(data);
            BufferedImage expected = ImageIO.read(new ByteArrayInputStream(data));
            assertEquals(45 * 29, pixels.length);
            int worst = 0;
            for (int i = 0; i < pixels.length; i++) {
                int want = expected.getRGB(i % 45, i / 45);
                // Shifts 0, 8 and 16 compare blue, green and red; alpha is checked on its own
                // below.
                for (int shift = 0; shift < 24; shift += 8) {
                    worst = Math.max(worst, Math.abs((pixels[i] >> shift & 0xFF) - (want >> shift & 0xFF)));
                }
                assertEquals(0xFF, pixels[i] >>> 24);
            }
            // The two decoders may round differently in the inverse DCT and chroma upsampling, so
            // up to 6 per channel is accepted.
            assertTrue("worst difference " + worst, worst <= 6);
            Canvas canvas = new Canvas(40, 30, 0, 0);
            new ImageCodec(null).decodeFrame(data, 0, 0, 0, 0, 0, 0, false, 0, canvas, 1000);
            // The canvas holds RGB without alpha, hence the mask. Pixel (36,20) lies inside both
            // the 45x29 image and the 40x30 canvas, so the frame is expected unshifted at the
            // origin.
            assertEquals(pixels[20 * 45 + 36] & 0xFFFFFF, canvas.pixels[20 * 40 + 36]);
            CacheEntry entry = CacheEntry.create(0, data);
            CacheEntry.readHeader(entry);
            // getEnd is the index of the stream's last byte, not the length.
            assertEquals(data.length - 1, entry.getEnd());
            assertEquals(45, entry.getWidth());
            assertEquals(29, entry.getHeight());
        }
    }

    @Test
    public void refusesWhatItCannotDecode() throws Exception {
        ImageCodec codec = new ImageCodec(null);
        byte[] progressive = jpeg(16, 16, 0, true);
        assertEquals("Progressive mode not supported", assertThrows(IllegalArgumentException.class, () -> codec.decodeInts(progressive)).getMessage());

        byte[] arith = jpeg(16, 16, 0, false);
        // The byte after 0xFF is the marker code; C9 turns the baseline frame header into SOF9,
        // sequential arithmetic coding.
        arith[find(arith, 0xC0) + 1] = (byte) 0xC9;
        assertEquals("Arith code not supported", assertThrows(IllegalArgumentException.class, () -> codec.decodeInts(arith)).getMessage());

        for (int marker : new int[] {0xC4, 0xDA}) {
            byte[] bad = jpeg(16, 16, 0, false);
            // Offset +3 is the low byte of the big-endian segment length that follows the two
            // marker bytes, so the declared length becomes one byte too long.
            bad[find(bad, marker) + 3]++;
            assertEquals("Bad length", assertThrows(IllegalArgumentException.class, () -> codec.decodeInts(bad)).getMessage());
        }

        byte[] data = jpeg(16, 16, 0, false);
        int sof = find(data, 0xC0);
        // The length counts its own two bytes but not the marker, so the segment spans 2 + length
        // bytes from sof.
        int length = (data[sof + 2] & 0xFF) << 8 | data[sof + 3] & 0xFF;
        byte[] noSof = new byte[data.length - 2 - length];
        System.arraycopy(data, 0, noSof, 0, sof);
        System.arraycopy(data, sof + 2 + length, noSof, sof, noSof.length - sof);
        // With the frame header cut out, the first scan arrives before any frame is defined.
        assertEquals("SOS before SOF", assertThrows(IllegalArgumentException.class, () -> codec.decodeInts(noSof)).getMessage());
    }
}
