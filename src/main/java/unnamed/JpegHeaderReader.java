/*
 * Parses JPEG marker segments held in ImageCodec.data. It advances ImageCodec.pos and fills the
 * codec's Huffman tables, quantization tables, component descriptors, frame size and flags. Each
 * segment reader first reads a big-endian two-byte length that counts the length bytes themselves.
 * readMarker scans to the next marker and leaves its code in out.marker, which readApp then
 * consults. readSof must succeed before readSos, and only one baseline frame with three 8-bit
 * components is accepted. Malformed input raises IllegalArgumentException, and reading past the
 * array raises ArrayIndexOutOfBoundsException.
 */
package unnamed;

final class JpegHeaderReader
{
    /**
     * Non-marker bytes skipped by readMarker since the last marker was found.
     */
    int fillBytes = 0;
    /**
     * Set by readSof; a second SOF is rejected, and readSos refuses to run before it is set.
     */
    boolean sofSeen = false;
    boolean restartSeen = false;
    int currentScan;

    static boolean readDht(final ImageCodec out)
    {
        int length;
        final byte[] data = out.data;
        int pos = out.pos;
        // The segment length counts its own two bytes, hence the -2 below.
        length = (int)(data[pos++] & 0xFF);
        length = (length << 8) + (int)(data[pos++] & 0xFF);
        length -= 2;
        final HuffmanTable[] acTables = out.acTables;
        final HuffmanTable[] dcTables = out.dcTables;
        // Each table needs at least 17 bytes: one class/index byte and sixteen counts. A remainder
        // of 16 or less ends the loop and must then be exactly zero.
        while (length > 16)
        {
            HuffmanTable table;
            final int thCode = (int)(data[pos++] & 0xFF);
            int index;
            // Bit 0x10 clear selects a DC table indexed by the byte itself; set selects an AC
            // table indexed by byte - 16. So 0x00 to 0x03 are DC and 0x10 to 0x13 are AC, and
            // anything else fails the range check (for example, 0x25 gives index 37).
            if ((thCode & 0x10) == 0)
            {
                index = thCode;
                if (index < 0 || index >= 4)
                {
                    throw new IllegalArgumentException("dht index");
                }
                // Tables are created on first use and then overwritten in place by later DHT
                // segments with the same class and index.
                if (dcTables[index] == null)
                {
                    dcTables[index] = new HuffmanTable();
                }
                table = dcTables[index];
            }
            else
            {
                index = thCode - 16;
                if (index < 0 || index >= 4)
                {
                    throw new IllegalArgumentException("dht index");
                }
                if (acTables[index] == null)
                {
                    acTables[index] = new HuffmanTable();
                }
                table = acTables[index];
            }
            final short[] bits = table.counts;
            final short[] huffValues = table.symbols;
            bits[0] = 0;
            int count = 0;
            // counts[i] is the number of codes of length i; counts[0] is always zero.
            for (int i = 1; i <= 16; ++i)
            {
                bits[i] = (short)  (data[pos++] & 0xFF);
                count += bits[i];
            }
            length -= 17;
            // The symbol total must fit both the 256-entry symbols array and the bytes left in the
            // segment. For example, counts summing to 12 with only 10 bytes left fail here.
            if (count > 256 || count > length)
            {
                throw new IllegalArgumentException("Bad Huffman table");
            }
            int i = 0;
            while (i < count)
            {
                huffValues[i] = (short)  (data[pos++] & 0xFF);
                ++i;
            }
            // Unused symbol slots are zeroed, so a reused table keeps nothing from an earlier
            // definition.
            while (i < 256)
            {
                huffValues[i] = 0;
                ++i;
            }
            length -= count;
        }
        if (length != 0)
        {
            throw new IllegalArgumentException("Bad length");
        }
        // pos is written back only on success; after an exception out.pos still points at this
        // segment's length bytes.
        out.pos = pos;
        return true;
    }

    static boolean readDqt(final ImageCodec out)
    {
        int length;
        // Unlike readDht, this advances out.pos directly, so a failure leaves it in the middle of
        // the segment.
        length = (int)(out.data[out.pos++] & 0xFF);
        length = (length << 8) + (int)(out.data[out.pos++] & 0xFF);
        length -= 2;
        while (length > 0)
        {
            final short pqTqCode = (short)  (out.data[out.pos++] & 0xFF);
            // The high nibble is the precision (0 for 8-bit entries, anything else for 16-bit),
            // and the low nibble is the table index 0 to 3.
            final int pq = pqTqCode >> 4;
            final int tq = pqTqCode & 0xF;
            if (tq >= 4)
            {
                throw new IllegalArgumentException(new StringBuffer().append("DQT index=").append(tq).toString());
            }
            // quantTables[tq] must already exist. Entries arrive in zigzag order and are stored at
            // their natural position through ZigZagOrder.order.
            final int[] qTable = out.quantTables[tq];
            for (int i = 0; i < 64; ++i)
            {
                int value;
                if (pq == 0)
                {
                    value = (short)  (out.data[out.pos++] & 0xFF);
                }
                else
                {
                    value = (int)(out.data[out.pos++] & 0xFF);
                    value = (value << 8) + (int)(out.data[out.pos++] & 0xFF);
                }
                qTable[ZigZagOrder.order[i]] = value;
            }
            // Example: a length of 67 holds one 8-bit table, since 67 - 2 = 65 and subtracting 65
            // leaves 0.
            length -= 65;
            // 16-bit tables carry 64 extra bytes
            if (pq != 0)
            {
                length -= 64;
            }
        }
        if (length != 0)
        {
            throw new IllegalArgumentException("Bad length");
        }
        return true;
    }

    static boolean readApp(final ImageCodec out)
    {
        int length;
        length = (int)(out.data[out.pos++] & 0xFF);
        length = (length << 8) + (int)(out.data[out.pos++] & 0xFF);
        length -= 2;
        final short[] b = new short[14];
        int n;
        // At most the first 14 payload bytes are copied into b for the signature checks; a zero or
        // negative length copies nothing.
        if (length >= 14)
        {
            n = 14;
        }
        else if (length > 0)
        {
            n = length;
        }
        else
        {
            n = 0;
        }
        int i = 0;
        while (i < n)
        {
            b[i++] = (short)  (out.data[out.pos++] & 0xFF);
        }
        // Bytes past those 14 are skipped, not parsed.
        final int remains = length - n;
        switch (out.marker)
        {
            case 238:
            {
                // Marker 238 needs at least 12 bytes and a five-byte signature at the start; byte
                // 11 is kept as the transform code.
                if (n >= 12 && b[0] == 65 && b[1] == 100 && b[2] == 111 && b[3] == 98 && b[4] == 101)
                {
                    final short transformCode = b[11];
                    out.adobe = true;
                    out.transform = transformCode;
                    break;
                }
                break;
            }
            case 224:
            {
                // Marker 224 needs all 14 bytes and a five-byte signature ending in a zero byte
                // before jfif is set.
                if (n >= 14 && b[0] == 74 && b[1] == 70 && b[2] == 73 && b[3] == 70 && b[4] == 0)
                {
                    out.jfif = true;
                    break;
                }
                break;
            }
            default:
            {
                // Any other marker is an error, raised only after its header bytes have been
                // consumed.
                throw new IllegalArgumentException(new StringBuffer().append("Unknown marker: ").append(out.marker).toString());
            }
        }
        if (remains > 0)
        {
            out.pos += remains;
            // Landing exactly on the array end also fails, so a skipped segment cannot end the
            // buffer.
            if (out.pos >= out.data.length)
            {
                throw new IllegalArgumentException("skipped beyong the end of the input buffer");
            }
        }
        return true;
    }

    final boolean readSof(final ImageCodec out, final boolean progressive, final boolean arith)
    {
        // Only baseline Huffman-coded frames are accepted.
        if (progressive)
        {
            throw new IllegalArgumentException("Progressive mode not supported");
        }
        if (arith)
        {
            throw new IllegalArgumentException("Arith code not supported");
        }
        int length;
        length = (int)(out.data[out.pos++] & 0xFF);
        length = (length << 8) + (int)(out.data[out.pos++] & 0xFF);
        final short precision = (short)  (out.data[out.pos++] & 0xFF);
        if (precision != 8)
        {
            throw new IllegalArgumentException("Bad precision");
        }
        // Height comes before width, each a big-endian 16-bit value.
        out.height = (int)(out.data[out.pos++] & 0xFF);
        out.height <<= 8;
        out.height += (int)(out.data[out.pos++] & 0xFF);
        out.width = (int)(out.data[out.pos++] & 0xFF);
        out.width <<= 8;
        out.width += (int)(out.data[out.pos++] & 0xFF);
        final short numComponents = (short)  (out.data[out.pos++] & 0xFF);
        if (numComponents != 3)
        {
            throw new IllegalArgumentException("Unsupported number of color components in input");
        }
        // Length, precision, size and count take 8 bytes. Three components leave 3 x 3 = 9 bytes,
        // so the only valid total length is 17.
        length -= 8;
        // This check runs after the header has been read, so out.height, out.width and out.pos
        // have already changed when it throws.
        if (this.sofSeen)
        {
            throw new IllegalArgumentException("Duplicate SOF");
        }
        if (out.height <= 0 || out.width <= 0)
        {
            throw new IllegalArgumentException("Invalid dimensions");
        }
        if (length != 9)
        {
            throw new IllegalArgumentException("Bad length");
        }
        final ComponentInfo[] comps = out.components;
        for (int i = 0; i < 3; ++i)
        {
            if (comps[i] == null)
            {
                comps[i] = new ComponentInfo();
            }
            // Each component takes three bytes: id, sampling factors (horizontal in the high
            // nibble, vertical in the low) and quantization table index. For example, sampling
            // byte 0x21 gives hSamp 2 and vSamp 1.
            comps[i].index = i;
            comps[i].id = (short)  (out.data[out.pos++] & 0xFF);
            final short sampCode = (short)  (out.data[out.pos++] & 0xFF);
            comps[i].hSamp = (sampCode >> 4 & 0xF);
            comps[i].vSamp = (sampCode & 0xF);
            comps[i].quantIndex = (short)  (out.data[out.pos++] & 0xFF);
        }
        this.sofSeen = true;
        return true;
    }

    final boolean readSos(final ImageCodec out)
    {
        boolean ok = false;
        if (!this.sofSeen)
        {
            throw new IllegalArgumentException("SOS before SOF");
        }
        int length;
        length = (int)(out.data[out.pos++] & 0xFF);
        length = (length << 8) + (int)(out.data[out.pos++] & 0xFF);
        final short n = (short)  (out.data[out.pos++] & 0xFF);
        // The length must be 6 plus two bytes per scan component, with 1 to 4 components; three
        // components need exactly 12.
        if (length != (n << 1) + 6 || n <= 0 || n > 4)
        {
            throw new IllegalArgumentException("Bad length");
        }
        out.scanComponentCount = n;
        for (int i = 0; i < n; ++i)
        {
            final short cs = (short)  (out.data[out.pos++] & 0xFF);
            final short tdTaCode = (short)  (out.data[out.pos++] & 0xFF);
            ok = false;
            int ci;
            // Scan component ids are matched against the three frame ids from readSof; an
            // unmatched id throws.
            for (ci = 0; ci < 3; ++ci)
            {
                if (cs == out.components[ci].id)
                {
                    ok = true;
                    break;
                }
            }
            if (!ok)
            {
                throw new IllegalArgumentException("Bad component ID");
            }
            out.scanComponents[i] = out.components[ci];
            // The selector byte gives the DC table in its high nibble and the AC table in its low
            // nibble. Both are stored on the shared frame component.
            out.components[ci].dcTable = tdTaCode >> 4 & 0xF;
            out.components[ci].acTable = tdTaCode & 0xF;
        }
        final short ss = (short)  (out.data[out.pos++] & 0xFF);
        final short se = (short)  (out.data[out.pos++] & 0xFF);
        final short ahAl = (short)  (out.data[out.pos++] & 0xFF);
        // A spectral range other than 0 to 63, or nonzero approximation bits, only logs a message,
        // and parsing continues.
        if (ss != 0 || se != 63 || (ahAl >> 4 & 0xF) != 0 || (ahAl & 0xF) != 0)
        {
            out.logger.logMessage((short)  3, (short)  90, "not sequential");
        }
        // Resets the per-scan counter and counts this scan in out.scansSeen.
        this.currentScan = 0;
        ++out.scansSeen;
        return true;
    }

    final boolean readMarker(final ImageCodec out)
    {
        while (true)
        {
            // Bytes other than 0xFF are counted in fillBytes and skipped. If no marker remains,
            // the reads run past the array and throw.
            short marker = (short)  (out.data[out.pos++] & 0xFF);
            if (marker != 255)
            {
                ++this.fillBytes;
                continue;
            }
            // Runs of 0xFF are fill bytes before the marker code.
            while ((marker = (short)  (out.data[out.pos++] & 0xFF)) == 255)
            {
            }
            // 0xFF followed by 0 is a stuffed data byte, not a marker, so both bytes count as
            // skipped and the search goes on.
            if (marker != 0)
            {
                if (this.fillBytes != 0)
                {
                    this.fillBytes = 0;
                }
                out.marker = marker;
                return true;
            }
            this.fillBytes += 2;
        }
    }

    static boolean skipSegment(final ImageCodec out)
    {
        int length;
        length = (int)(out.data[out.pos++] & 0xFF);
        length = (length << 8) + (int)(out.data[out.pos++] & 0xFF);
        length -= 2;
        // A length of 2 or less skips nothing; otherwise pos moves past the payload and must still
        // lie inside the array.
        if (length > 0)
        {
            out.pos += length;
            if (out.pos >= out.data.length)
            {
                throw new IllegalArgumentException("skipped beyong the end of the input buffer");
            }
        }
        return true;
    }

    JpegHeaderReader() {
        super();
    }
}
