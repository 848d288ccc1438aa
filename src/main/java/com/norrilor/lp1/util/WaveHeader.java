/*
 * Serialises the public header fields, as the caller set them, into the standard little-endian WAV
 * header.
 */
package com.norrilor.lp1.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The 44-byte RIFF/WAVE header of a PCM file; PcmToWav fills the fields.
 */
public class WaveHeader {
    public int fileLength;
    public int FmtHdrLeth;
    public short FormatTag;
    public short Channels;
    public int SamplesPerSec;
    public int AvgBytesPerSec;
    public short BlockAlign;
    public short BitsPerSample;
    public int DataHdrLeth;

    public byte[] getHeader() throws IOException {
        // Four tags and nine fields fill exactly 44 bytes: tags at 0, 8 and 36, sizes at 4, 16 and
        // 40, and format fields from 20 to 35, so the data length lands at offset 40.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(fileLength);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(FmtHdrLeth);
        header.putShort(FormatTag).putShort(Channels).putInt(SamplesPerSec).putInt(AvgBytesPerSec);
        header.putShort(BlockAlign).putShort(BitsPerSample);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(DataHdrLeth);
        return header.array();
    }
}
