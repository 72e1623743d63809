/*
 * Takes the playing track's file path from PlaybackHelper and pulls the lyrics text from its ID3v2
 * tag. readLyrics walks the tag's frames to the first USLT frame, and decodeLyrics turns its body
 * into a string. Any read or parse failure, or a file without a tag, yields null.
 */
package us.syvitro.marine.loaders;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import us.syvitro.loaders.BaseLoader;
import us.syvitro.marine.helpers.PlaybackHelper;

/**
 * The lyrics embedded in the playing file: the USLT frame of an MP3's ID3v2 tag. Null when there
 * are none.
 */
public class LyricsLoader extends BaseLoader<String> {

    public LyricsLoader(Context context) {
        super(context);
    }

    @Override
    public String loadInBackground() {
        String path = PlaybackHelper.getPath();
        if (path == null) {
            return null;
        }
        try {
            return readLyrics(path);
        } catch (IOException | RuntimeException e) {
            // unreadable, or a broken tag
            return null;
        }
    }

    /** Reads the first USLT frame of an ID3v2.3 or v2.4 tag. */
    static String readLyrics(String path) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        try {
            byte[] header = new byte[10];
            in.readFully(header);
            // The 10-byte header holds "ID3", the major version, the revision, flags at byte 5 and
            // a sync-safe tag size at bytes 6 to 9.
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return null;
            }
            int version = header[3];
            int tagSize = syncSafe(header, 6);
            byte[] tag = new byte[tagSize];
            in.readFully(tag);
            // Flag 0x80 marks a v2.3 tag as unsynchronised, so that is undone before frames are
            // parsed.
            if (version == 3 && (header[5] & 0x80) != 0) {
                tag = resync(tag);
            }
            // An extended header comes first when flag 0x40 is set: v2.3 gives its size without
            // the size field, v2.4 with it.
            int pos = (header[5] & 0x40) == 0 ? 0 : version >= 4 ? syncSafe(tag, 0)
                    : 4 + ((tag[0] & 0xFF) << 24 | (tag[1] & 0xFF) << 16 | (tag[2] & 0xFF) << 8
                            | (tag[3] & 0xFF));
            // Stops when fewer than a frame header's 10 bytes remain, or at a zero byte, where
            // padding begins.
            while (pos + 10 <= tag.length && tag[pos] != 0) {
                String id = new String(tag, pos, 4, "ISO-8859-1");
                // Frame header: a 4-byte id, a 4-byte size (sync-safe in v2.4, plain big-endian in
                // v2.3) and 2 flag bytes.
                int size = version >= 4 ? syncSafe(tag, pos + 4)
                        : (tag[pos + 4] & 0xFF) << 24 | (tag[pos + 5] & 0xFF) << 16
                                | (tag[pos + 6] & 0xFF) << 8 | (tag[pos + 7] & 0xFF);
                int start = pos + 10;
                // A zero or overlong frame size ends the search with null rather than reading past
                // the tag.
                if (size <= 0 || start + size > tag.length) {
                    return null;
                }
                if ("USLT".equals(id)) {
                    return decodeLyrics(tag, start, size);
                }
                pos = start + size;
            }
            return null;
        } finally {
            in.close();
        }
    }

    /** USLT: encoding, language (3 bytes), a descriptor ending in a terminator, then the text. */
    private static String decodeLyrics(byte[] frame, int start, int size) throws IOException {
        int encoding = frame[start];
        boolean wide = encoding == 1 || encoding == 2;
        String charset = encoding == 1 ? "UTF-16" : encoding == 2 ? "UTF-16BE"
                : encoding == 3 ? "UTF-8" : "ISO-8859-1";
        int end = start + size;
        // Skips the encoding byte and the 3 language bytes, landing on the descriptor.
        int p = start + 4;
        while (p < end) {
            // UTF-16 descriptors end in two zero bytes, the others in one; for encoding 0, "eng",
            // 0, "Hi", the scan stops at that zero and the text is "Hi".
            if (wide ? p + 1 < end && frame[p] == 0 && frame[p + 1] == 0 : frame[p] == 0) {
                break;
            }
            p += wide ? 2 : 1;
        }
        p += wide ? 2 : 1;
        if (p >= end) {
            return null;
        }
        String text = new String(frame, p, end - p, Charset.forName(charset));
        int nul = text.indexOf('\0');
        // The text is cut at any NUL, such as a trailing terminator, then trimmed.
        return (nul >= 0 ? text.substring(0, nul) : text).trim();
    }

    /** Undoes the tag's unsynchronisation: each 0xFF 0x00 was 0xFF. */
    private static byte[] resync(byte[] tag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(tag.length);
        for (int i = 0; i < tag.length; i++) {
            out.write(tag[i]);
            if ((tag[i] & 0xFF) == 0xFF && i + 1 < tag.length && tag[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    private static int syncSafe(byte[] b, int off) {
        // Seven bits per byte, top bit ignored: bytes 00 00 02 01 give 2 x 128 + 1 = 257.
        return (b[off] & 0x7F) << 21 | (b[off + 1] & 0x7F) << 14 | (b[off + 2] & 0x7F) << 7
                | (b[off + 3] & 0x7F);
    }
}
