/*
 * Reads a table of text lines from a stream and splits strings into lines that fit a pixel width.
 * The stream gives a count, one unsigned byte length per line, a byte size and a UTF-8 block, and
 * the lengths are summed into character offsets into the decoded text.
 */
import java.io.DataInputStream;

public final class TextWrapper {
   public int lineCount;
   private String[] lines;
   // Characters that stay on the line they follow instead of starting a new one.
   private static String punctuation = ".,;。，；？！?!、)]}>）\'`”";

   public TextWrapper(DataInputStream stream) throws Exception {
      this.lineCount = stream.readUnsignedShort();
      short[] offsets = new short[this.lineCount + 1];

      // offsets[0] stays 0, so line i spans offsets[i] to offsets[i+1].
      for(int line = 1; line <= this.lineCount; ++line) {
         offsets[line] = (short)(stream.readUnsignedByte() + offsets[line - 1]);
      }

      int size = stream.readInt();
      byte[] data = new byte[size];
      stream.readFully(data, 0, size);
      String text = new String(data, 0, size, "UTF-8");
      this.lines = new String[this.lineCount];

      for(int line = 0; line < this.lineCount; ++line) {
         this.lines[line] = text.substring(offsets[line], offsets[line + 1]);
      }

      System.gc();
   }

   public final String getLine(int index) {
      return index >= 0 && index < this.lineCount?this.lines[index]:"";
   }

   // Returns the line count at index 0 followed by the length of each line.
   public static byte[] wrapText(String text, int maxWidth, int minChars) {
      int length = text.length();
      int step = minChars;
      int start = 0;
      int count = 0;
      byte[] breaks = new byte[length / minChars + 2];

      while(true) {
         if(length <= start + step) {
            if(length - start != 0) {
               ++count;
               breaks[count] = (byte)(length - start);
            }

            breaks[0] = (byte)count;
            return breaks;
         }

         // A line grows one character at a time from minChars until step+1 characters no longer
         // fit, and a punctuation mark right after it joins it. Example: ten characters of 10
         // pixels, maxWidth 55 and minChars 4 give {2, 5, 5}.
         if(GameCanvas.smallFont.substringWidth(text, start, step + 1) > maxWidth) {
            if(start + step < length && punctuation.indexOf(text.charAt(start + step)) >= 0) {
               ++step;
            }

            ++count;
            breaks[count] = (byte)step;
            start += step;
            step = minChars;
         } else {
            ++step;
         }
      }
   }
}
