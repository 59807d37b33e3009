/**
 * Holds layout offsets; offsetX is 160 minus 180, so -20.
 */
public final class Config {
   public static final int baseOffset = 0;
   private static int baseWidth = 160;
   public static int offsetX = baseWidth - 180;
}
