/**
 * Per-seat layout constants, with all four seats packed into one int.
 */
public final class SeatLayout {
   // Portrait y offsets from 160 of the claim image, one signed byte per seat (seat 0 in the low
   // byte): 21, 80, 21 and -4.
   public static final int claimY = 0xFC155015;
}
