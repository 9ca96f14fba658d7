/*
 * Encodes a recording's frame files into one GIF. Each frame is decoded, reusing one bitmap while
 * sizes match, and the last frame gets the overlay. Colours map onto either the palette from
 * GifSettings or a fixed 3-3-2 one. Pixels are compressed with variable-width LZW, whose codes
 * BitWriter packs into bytes. Frames that fail to decode are skipped and counted.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a recording as an animated GIF89a in plain Java. Always available, so a share has media
 * even where no MP4 encoder works.
 */
class FallbackEncoder extends MediaEncoder {

  @Override
  MediaType getMediaType() {
    return MediaType.GIF;
  }

  @Override
  Handler createHandler() {
    return Utils.createBackgroundHandler("GifEncoder");
  }

  @Override
  File encode(Context context, Recording recording, List<File> frames) throws EncodeException {
    File output = getMediaType().getOutputFile(context, recording.getRecordingId(), recording.getMediaId());
    GifColorTable table = GifSettings.colorTable;
    Palette palette = table == null ? new Palette() : new Palette(table.getColors());
    BitmapFactory.Options options = new BitmapFactory.Options();
    Frame frame = new Frame(0, 0);
    // Centiseconds; the last frame is held lastFrameDelay milliseconds longer.
    int delay = 100 / recording.getPlaybackFrameRate();
    FrameOverlay overlay = recording.getOverlay();
    int written = 0;

    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
      for (int i = 0; i < frames.size(); i++) {
        Bitmap bitmap = BitmapLoader.getInstance().getFrameDecoder()
            .decode(frames.get(i).getAbsolutePath(), options, frame);
        if (bitmap == null) {
          DiagnosticsManager.debug("Unable to decode frame to bitmap, skipping");
          continue;
        }
        boolean last = i == frames.size() - 1;
        if (last && overlay != null) {
          bitmap = overlay.apply(context, bitmap);
        }
        // The header is written only before the first decodable frame, so the logical screen takes
        // that frame's size.
        if (written == 0) {
          writeHeader(out, bitmap.getWidth(), bitmap.getHeight(), palette);
        }
        // Example: playbackFrameRate 4 gives delay 100 / 4 = 25; a lastFrameDelay of 1000 ms adds
        // 100, so the last frame shows for 125 centiseconds.
        writeFrame(out, bitmap, last ? delay + recording.getLastFrameDelay() / 10 : delay, palette);
        written++;
      }
      // The GIF trailer is written even when no frame was, and that file is then deleted below.
      out.write(0x3B);
    } catch (IOException e) {
      throw new EncodeException("Unable to write GIF", e);
    } finally {
      frame.recycle();
    }

    DiagnosticsManager.putAttribute("failedFrames", frames.size() - written);
    // Every frame failed or the list was empty: no file is left and null is returned.
    if (written == 0) {
      Utils.deleteIfExists(output);
      return null;
    }
    return output;
  }

  @Override
  boolean persist(Context context, String recordingId, String mediaId) {
    File media = getMediaType().getMediaFile(context, recordingId, mediaId);
    return media.exists() && media.length() > 0;
  }

  /** Header, logical screen with the global colour table, and the loop-forever extension. */
  private static void writeHeader(OutputStream out, int width, int height, Palette palette)
      throws IOException {
    out.write("GIF89a".getBytes(StandardCharsets.US_ASCII));
    writeShort(out, width);
    writeShort(out, height);
    // Packed field: global table present, with colour resolution and table size both bits - 1; for
    // the default 8-bit palette this is 0x80 | 0x70 | 0x07 = 0xF7.
    out.write(0x80 | (palette.bits - 1) << 4 | (palette.bits - 1));
    out.write(0); // background colour index
    out.write(0); // pixel aspect ratio
    // The table always has 2^bits entries; for a 5-colour palette bits is 3, so entries 5 to 7 are
    // padded with black.
    for (int i = 0; i < 1 << palette.bits; i++) {
      int color = i < palette.colors.length ? palette.colors[i] : 0;
      out.write(color >> 16 & 0xFF);
      out.write(color >> 8 & 0xFF);
      out.write(color & 0xFF);
    }
    out.write(new byte[] {0x21, (byte) 0xFF, 0x0B});
    out.write("NETSCAPE2.0".getBytes(StandardCharsets.US_ASCII));
    out.write(new byte[] {0x03, 0x01, 0x00, 0x00, 0x00});
  }

  /** Graphic control extension, image descriptor and LZW image data of one frame. */
  private static void writeFrame(OutputStream out, Bitmap bitmap, int delay, Palette palette)
      throws IOException {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // Graphic control extension with no transparency or disposal flags, followed by the delay and
    // a zero transparent index.
    out.write(new byte[] {0x21, (byte) 0xF9, 0x04, 0x00});
    writeShort(out, delay);
    out.write(new byte[] {0x00, 0x00});

    out.write(0x2C);
    writeShort(out, 0);
    writeShort(out, 0);
    writeShort(out, width);
    writeShort(out, height);
    out.write(0); // no local colour table, not interlaced

    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    // GIF needs a minimum code size of at least 2, so a 1-bit palette still codes with 2.
    writeLzw(out, pixels, palette, Math.max(2, palette.bits));
  }

  /** Variable-length LZW with clear and end codes, in sub-blocks of at most 255 bytes. */
  private static void writeLzw(OutputStream out, int[] pixels, Palette palette, int minCodeSize)
      throws IOException {
    // For minCodeSize 8: clear is 256, end is 257, the first free code is 258, and codes start 9
    // bits wide.
    int clear = 1 << minCodeSize;
    int end = clear + 1;
    // (prefix code << 8 | index) -> code, 0 = none; used keys are listed to clear them quickly
    short[] table = new short[4096 << 8];
    int[] used = new int[4096];
    int usedCount = 0;
    int codeSize = minCodeSize + 1;
    int next = end + 1;
    BitWriter bits = new BitWriter();

    bits.write(clear, codeSize);
    int prefix = palette.indexOf(pixels[0]);
    for (int i = 1; i < pixels.length; i++) {
      int index = palette.indexOf(pixels[i]);
      // Fits the table because prefix is below 4096 and index below 256.
      int key = prefix << 8 | index;
      // The string so far plus this pixel is already coded, so extend it and read on.
      if (table[key] != 0) {
        prefix = table[key];
        continue;
      }
      bits.write(prefix, codeSize);
      if (next < 4096) {
        table[key] = (short) next;
        used[usedCount++] = key;
        // Widens codes by one bit once the code just assigned reaches 1 << codeSize, e.g. to 10
        // bits when 512 is assigned.
        if (next == 1 << codeSize) {
          codeSize++;
        }
        next++;
      } else {
        // Table full: start over
        bits.write(clear, codeSize);
        while (usedCount > 0) {
          table[used[--usedCount]] = 0;
        }
        codeSize = minCodeSize + 1;
        next = end + 1;
      }
      prefix = index;
    }
    bits.write(prefix, codeSize);
    bits.write(end, codeSize);
    bits.flush();

    out.write(minCodeSize);
    byte[] data = bits.bytes.toByteArray();
    // Example: 600 bytes of codes go out as sub-blocks of 255, 255 and 90, then the zero-length
    // terminator.
    for (int offset = 0; offset < data.length; offset += 255) {
      int length = Math.min(255, data.length - offset);
      out.write(length);
      out.write(data, offset, length);
    }
    out.write(0);
  }

  private static void writeShort(OutputStream out, int value) throws IOException {
    out.write(value & 0xFF);
    out.write(value >> 8 & 0xFF);
  }

  /** Packs codes least significant bit first. */
  private static class BitWriter {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int buffer;
    private int count;

    void write(int code, int size) {
      // Codes are ORed in above the bits still pending; e.g. writing 256 in 9 bits to an empty
      // buffer emits 0x00 and leaves one bit.
      buffer |= code << count;
      count += size;
      while (count >= 8) {
        bytes.write(buffer & 0xFF);
        buffer >>>= 8;
        count -= 8;
      }
    }

    void flush() {
      if (count > 0) {
        bytes.write(buffer & 0xFF);
      }
      buffer = 0;
      count = 0;
    }
  }

  /** The GIF's colours and the mapping of pixels to them. */
  private static class Palette {
    final int[] colors;
    /** log2 of the table size, which is padded to a power of two. */
    final int bits;
    /** Nearest colour per pixel value, null for the 3-3-2 default. */
    private final Map<Integer, Integer> cache;

    /** The default: 8 red, 8 green and 4 blue levels. */
    Palette() {
      colors = new int[256];
      for (int i = 0; i < 256; i++) {
        // Red comes from bits 7-5, green from 4-2 and blue from 1-0, each level scaled to 0-255;
        // e.g. index 255 is 0xFFFFFF.
        colors[i] = ((i >> 5) * 255 / 7) << 16 | ((i >> 2 & 7) * 255 / 7) << 8 | (i & 3) * 255 / 3;
      }
      bits = 8;
      cache = null;
    }

    Palette(int[] colors) {
      this.colors = colors;
      int size = 1;
      // Smallest bits with 2^bits >= colour count, at least 1: 5 colours give 3, and 1 colour
      // gives 1.
      while (1 << size < colors.length) {
        size++;
      }
      bits = size;
      cache = new HashMap<>();
    }

    int indexOf(int pixel) {
      int r = pixel >> 16 & 0xFF;
      int g = pixel >> 8 & 0xFF;
      int b = pixel & 0xFF;
      if (cache == null) {
        // Rounds each channel to its nearest level, matching the default table's layout: r = 255
        // gives (255 * 7 + 127) / 255 = 7.
        return (r * 7 + 127) / 255 << 5 | (g * 7 + 127) / 255 << 2 | (b * 3 + 127) / 255;
      }
      Integer cached = cache.get(pixel & 0xFFFFFF);
      if (cached != null) {
        return cached;
      }
      int best = 0;
      int bestDistance = Integer.MAX_VALUE;
      // Nearest colour by squared RGB distance; on a tie the lower index wins, since only a
      // strictly smaller distance replaces it.
      for (int i = 0; i < colors.length; i++) {
        int dr = r - (colors[i] >> 16 & 0xFF);
        int dg = g - (colors[i] >> 8 & 0xFF);
        int db = b - (colors[i] & 0xFF);
        int distance = dr * dr + dg * dg + db * db;
        if (distance < bestDistance) {
          best = i;
          bestDistance = distance;
        }
      }
      cache.put(pixel & 0xFFFFFF, best);
      return best;
    }
  }
}
