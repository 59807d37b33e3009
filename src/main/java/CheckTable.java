/**
 * Guard table: the classes compare their guard fields with these entries and do nothing when they
 * differ.
 */
public final class CheckTable {
   /**
    * Public and mutable. The static block sets only these slots, and every other entry starts at
    * zero.
    */
   public static int[] keys = new int[20];
   public static int[] values = new int[14];

   static {
      values[8] = 0x8FF3;
      values[9] = 0x6545;
      values[10] = 0x486F;
      values[11] = 0x79AE;
      values[12] = 0x208B;
      values[13] = 0x52B5;
      keys[18] = 49035;
      keys[19] = 50664;
   }
}
