package bratania.android.geohash12;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A <a href="https://en.wikipedia.org/wiki/Geohash">Geohash</a> encoder and decoder
 * with accuracy power (<b>p</b>=<b>12</b>).
 * <p>
 * <p style="padding-left: 2em;"><b><em>Accuracy power (p)</em></b> is the number of chars from
 * geohash (<b><em>base 32</em></b>).</p>
 */
public final class Geohash12 {

    /**
     * This tag name can be used for Android logging.
     */
    public static final String TAG = "GH12_9DB4F976_4.1.0";

    public static final String LIB_NAME = "Geohash12";

    public static final String LIB_VERSION_NAME = "4.1.0";

    public static final String UUID = "bc9e0bb5-4d58-4543-98c9-bb3defd351e4";

    /**
     * Release date of the library, with {@link java.util.Calendar} format.
     */
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2017, Calendar.DECEMBER, 3);

    /**
     * Number of chars of a geohash.
     */
    public static final int GEOHASH_LEN = 12;

    /**
     * Number of bits of {@link #GEOHASH_LEN} chars.
     */
    public static final int GEOHASH_BITS = 5 * GEOHASH_LEN;

    /**
     * Index of high bit, as 0-based index.
     */
    public static final int GEOHASH_BITS_HI = GEOHASH_BITS - 1;

    /**
     * The size of a <em>geohash</em> chunk.
     */
    public static final int GEOBYTE_SIZE = 5;

    /**
     * Maximum value of a Geohash as an {@code integer} ({@code 64-bit}), with all {@link #GEOHASH_BITS} bits set.
     */
    public static final long MAX_INT_GEOHASH = ~(~0L << GEOHASH_BITS);

    /**
     * The index of a char in this alphabet is its 5-bit value.
     */
    public static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    public static final double MAX_LATITUDE = 90.0,
            MIN_LATITUDE = -MAX_LATITUDE,
            MAX_LONGITUDE = 2.0 * MAX_LATITUDE,
            MIN_LONGITUDE = -MAX_LONGITUDE;

    /**
     * The encoder, and returned an {@code integer} ({@code 64-bit}).
     *
     * @param latitude  latitude
     * @param longitude longitude
     * @param full_bits saving all bits from the latitude and longitude.
     * @return a <b>long</b> ({@code 64-bit}) value that represents the result of GeoHash12.
     */
    public static long encodeInt(double latitude, double longitude, byte[] full_bits) {
        /* @formatter:off */
        double[][] mm = new double[][]{
                new double[]{ MIN_LONGITUDE, MAX_LONGITUDE },
                new double[]{ MIN_LATITUDE,  MAX_LATITUDE }
        };
        /* @formatter:on */

        double[] ival = new double[]{ longitude, latitude };
        // Bits are written only into an array of exactly GEOHASH_BITS (60) slots. Any other array
        // is ignored.
        boolean append_full_bits = full_bits != null && full_bits.length == GEOHASH_BITS;

        long result = 0;
        int which = 0; // 0: longitude, 1: latitude; alternates on each bit
        // 6 rounds of 10 bits give the 60 bits. Bit 0 is a longitude bit, and the two axes
        // alternate after that.
        for (int i = 0; i < GEOHASH_LEN / 2; i++)
            for (int k = 0; k < GEOBYTE_SIZE * 2; k++) {
                int bit_idx = i * GEOBYTE_SIZE * 2 + k; // bit index of result
                double mid = (mm[which][0] + mm[which][1]) / 2;
                // A value equal to the midpoint goes to the lower half. For latitude 45, longitude
                // 90, the first bits are: longitude 90 > 0 gives 1, latitude 45 > 0 gives 1, then
                // longitude 90 <= 90 gives 0.
                if (ival[which] <= mid) // left
                {
                    mm[which][1] = mid;
                    if (append_full_bits)
                        full_bits[bit_idx] = 0;
                } else {
                    mm[which][0] = mid;
                    if (append_full_bits)
                        full_bits[bit_idx] = 1;

                    // bit_idx 0 maps to bit 59, so the first decided bit is the most significant
                    // and numeric order follows string order.
                    result |= 1L << (GEOHASH_BITS_HI - bit_idx);
                }

                which ^= 1;
            }

        return result;
    }

    /**
     * Encodes the {@code latitude} and {@code longitude} to {@code long int} (fixed {@code 64-bit}).
     *
     * @param latitude  latitude
     * @param longitude longitude
     * @return an integer of Geohash12.
     */
    public static long encodeInt(double latitude, double longitude) {
        return encodeInt(latitude, longitude, null);
    }

    /**
     * Encodes the {@code latitude} and {@code longitude} to a
     * <a href="https://en.wikipedia.org/wiki/Geohash">Geohash</a> (in {@link java.lang.String String}).
     *
     * @param latitude  latitude
     * @param longitude longitude
     * @return a {@link java.lang.String String} is encoded Geohash12.
     * @see #encodeInt(double, double, byte[])
     */
    public static String encode(double latitude, double longitude) {
        byte[] full_bits = new byte[GEOHASH_BITS];
        encodeInt(latitude, longitude, full_bits);

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < GEOHASH_LEN; i++) {
            // Five bits are read most significant first. For example, bits 1,0,1,1,0 give 22,
            // which is 'q' in BASE32.
            byte range = 0; // from 0-31
            /* @formatter:off */
            for (int j = 0; j < GEOBYTE_SIZE; range += full_bits[i * GEOBYTE_SIZE + j] == 0 ? 0 :
					(1 << (GEOBYTE_SIZE - j - 1)), j++);
			/* @formatter:on */
            result.append(BASE32.charAt(range));
        }

        return result.toString();
    }

    /**
     * Extracts {@code latitude} and {@code longitude} from a geohash.
     *
     * @param geohash a Geohash12 {@link java.lang.String String}.
     * @return {@code double[]{latitude, longitude}}.
     * @see #decodeBits
     */
    public static double[] decode(String geohash) {
        return decodeBits(decodeToBits(geohash));
    }

    /**
     * Extracts {@code latitude} and {@code longitude} from a <b>long int</b> ({@code 64-bit}) value of Geohash 12.
     *
     * @param geohash value of Geohash.
     * @return {@code double[]{latitude, longitude}}.
     * @see #decodeBits
     */
    public static double[] decode(final long geohash) {
        return decodeBits(decodeToBits(geohash));
    }

    /**
     * Extracts {@code latitude} and {@code longitude} from a geohash's bits.
     *
     * @param full_bits bits of a Geohash 12.
     * @return {@code double[]{latitude, longitude}}.
     * @see #decode(String)
     * @see #decodeToBits
     */
    public static double[] decodeBits(byte[] full_bits) {
        /* @formatter:off */
        double[][] mm = new double[][]{
                new double[]{ MIN_LATITUDE,  MAX_LATITUDE },
                new double[]{ MIN_LONGITUDE, MAX_LONGITUDE }
        };
			/* @formatter:on */

        double[] result = new double[2]; // { latitude, longitude };

        // Here row 0 is latitude and row 1 is longitude, so latitude reads the odd bits (k starts
        // at 1) and longitude the even bits (k starts at 0).
        for (int i = 0; i < 2 /* latitude and longitude */; i++)
            for (int k = (i + 1) & 1 /* first bit alternates */; k < full_bits.length; k += 2) {

                double mid = (mm[i][0] + mm[i][1]) / 2;
                if (full_bits[k] == 1) // right
                    mm[i][0] = mid;
                else
                    mm[i][1] = mid;
            }
        // result when the geohash's bits are used up.
        for (int i = 0; i < 2 /* latitude and longitude */; result[i] = (mm[i][0] + mm[i][1]) / 2, i++)
            ;

        // Each value is the centre of the final cell, so decoding an encoded point lands within
        // half a cell of it.
        return result;
    }

    /**
     * Converts this <a href="https://en.wikipedia.org/wiki/Geohash">Geohash</a> to an array of bits.
     *
     * @param geohash a Geohash12 {@link java.lang.String String}.
     * @return an array of bits (0 or 1).
     */
    public static byte[] decodeToBits(final String geohash) {
        // The array is sized from the string, 5 bits per char, so shorter hashes give fewer bits
        // and a coarser cell.
        byte[] full_bits = new byte[geohash.length() * 5];
        for (int i = 0, j = geohash.length(); i < j; i++) {
            int range = BASE32.indexOf(geohash.charAt(i));
            /* @formatter:off */
            for (int k = GEOBYTE_SIZE - 1; 0 <= k;
                 full_bits[i * GEOBYTE_SIZE + k] = (byte) (range % 2), range >>= 1, --k) ;
            /* @formatter:on */
        }

        return full_bits;
    }

    /**
     * Converts a {@code long int} value of geohash to an array of bits.
     *
     * @param geohash The {@code long int} value of geohash.
     * @return an array of bits (byte 0 or 1).
     */
    public static byte[] decodeToBits(final long geohash) {
        byte[] full_bits = new byte[GEOHASH_BITS];

        // Values wider than 60 bits give all-ones bits, which decode to the centre of the
        // north-east corner cell.
        if (geohash > MAX_INT_GEOHASH)
            // Unknown; could be any values.
            Arrays.fill(full_bits, (byte) 1);
        else {
            long hash = geohash;
            // Bits fill from index 59 backwards. Higher positions keep their initial 0 once the
            // value runs out.
            for (int i = GEOHASH_BITS - 1; 0 < hash; full_bits[i] = (byte) (hash % 2), hash = hash >> 1, --i) ;
        }

        return full_bits;
    }

    private Geohash12() {
        // uninstantiable
    }
}
