package app.schedule;

import android.content.Context;
import android.util.Base64;

import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.TVListingsApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.crypto.Cipher;

public abstract class TimeUtils {
    /**
     * Ini-encrypt ang teksto gamit ang RSA public key ng app.
     *
     * @param textToEncrypt Tekstong ie-encrypt.
     * @param context       Context ng app.
     * @return Ang na-encrypt na teksto bilang Base64, o "none" kapag nagka-error.
     */
    public static String encryptWithPublicKey(String textToEncrypt, Context context) {
        String encrypted = "none";
        try {
            RSAPublicKey publicKey = ((TVListingsApplication) context.getApplicationContext()).getPublicKey();

            // "BC" names the Bouncy Castle provider. Any failure, including text too long for one
            // RSA block, returns "none". With PKCS#1 padding a 2048-bit key takes at most 245
            // bytes.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] encryptedBytes = cipher.doFinal(textToEncrypt.getBytes());
            // Base64.DEFAULT wraps lines and ends with a newline, so the result contains line
            // breaks.
            encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Ang oras na 23:59:59 makalipas ang dalawang araw mula ngayon (lokal na oras).
     *
     * @return Millisecond mula sa 1970-01-01.
     */
    public static long getEpochEndOfDayInTwoDays() {
        final Calendar calendar = new GregorianCalendar();
        // Milliseconds are not cleared, so the result keeps the current millisecond part.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Adding to DAY_OF_YEAR rolls over month and year ends and keeps the wall-clock time
        // across a daylight-saving change.
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        return calendar.getTimeInMillis();
    }

    /**
     * Ginagawang Calendar ang epoch time na nasa segundo.
     *
     * @param timeInEpochSeconds epoch time sa segundo.
     * @return Calendar ng oras na iyon.
     */
    public static Calendar epochToCalendar(long timeInEpochSeconds) {
        Calendar calendar = new GregorianCalendar();
        // Calendar works in milliseconds, so the seconds are multiplied by 1000.
        calendar.setTimeInMillis(timeInEpochSeconds * 1000L);
        return calendar;
    }

    /**
     * Simula (00:00:00) at 23:59:00 ng araw na ito (lokal na oras).
     *
     * @return Mga segundo mula sa 1970-01-01 ng simula at ng 23:59:00 ng araw na ito.
     */
    public static long[] getTodayRange() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis() / 1000;
        // The end is 23:59:00, not 23:59:59, so the last minute of the day lies outside the range.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new long[]{start, calendar.getTimeInMillis() / 1000};
    }

    /**
     * Ang itong pamamaraan ay gumagawa ng 2d Array ng bawat kalahating oras sa araw ng calendar.
     *
     * @param calendar  kasalukuyang calendar.
     * @param is24Hours kung 24 na oras o 12 na oras ang format.
     * @return 2D Array ng format na oras at epoch second nito.
     */
    public static String[][] getTimeSlots(Calendar calendar, boolean is24Hours) {
        SimpleDateFormat timeFormat12 = new SimpleDateFormat("h:mm a", Locale.US);
        SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat dateFormat = is24Hours ? timeFormat24 : timeFormat12;

        // 24 hours with two half-hour slots each gives 48 rows. Index 2h is hh:00 and 2h+1 is
        // hh:30.
        String[][] hours = new String[48][2];

        int i = 0;

        for (int hour = 0; hour <= 23; hour++) {
            // The caller's calendar is changed in place and left at 23:30 of its day. Its seconds
            // and milliseconds are kept and flow into the epoch values.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0); // Simula ng oras.
            // The 12-hour format gives "12:00 AM" at index 0 and "11:30 PM" at index 47. The
            // 24-hour format gives "00:00" and "23:30".
            hours[i][0] = dateFormat.format(calendar.getTime());
            hours[i++][1] = Long.toString(calendar.getTimeInMillis() / 1000); // Epoch second.

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 30);
            hours[i][0] = dateFormat.format(calendar.getTime());
            hours[i++][1] = Long.toString(calendar.getTimeInMillis() / 1000); // Epoch second.
        }

        return hours;
    }

    /**
     * Simula (00:00:00) at 23:59:00 ng bukas (lokal na oras).
     *
     * @return Mga segundo mula sa 1970-01-01 ng simula at ng 23:59:00 ng bukas.
     */
    public static long[] getTomorrowRange() {
        Calendar calendar = new GregorianCalendar();
        // The day is added before the clock fields are set, so start is midnight of tomorrow.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis() / 1000;

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new long[]{start, calendar.getTimeInMillis() / 1000};
    }

    /**
     * Simula ng bukas (lokal na oras).
     *
     * @return Millisecond mula sa 1970-01-01.
     */
    public static long getStartOfTomorrow() {
        Calendar calendar = new GregorianCalendar();
        // Milliseconds stay as they are, so the value can lie up to 999 ms after midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Ang kasalukuyang oras.
     *
     * @return Mga segundo mula sa 1970-01-01.
     */
    public static long getCurrentEpochSeconds() {
        // Integer division drops the milliseconds.
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    /**
     * Ang oras at minuto ng araw na dayOffset na araw mula ngayon (lokal na oras).
     *
     * @return Mga segundo mula sa 1970-01-01.
     */
    public static long getEpochAtDayOffset(int dayOffset, int hour, int minute) {
        Calendar calendar = new GregorianCalendar();
        // Hour and minute are set on today before the offset is added. A negative offset moves
        // back.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Ang oras at minuto ng araw na dayOffset na araw mula sa fromEpoch (lokal na oras).
     *
     * @return Mga segundo mula sa 1970-01-01.
     */
    public static long getEpochAtDayOffsetFrom(long fromEpoch, int dayOffset, int hour, int minute) {
        Calendar calendar = new GregorianCalendar();
        // fromEpoch is in seconds, so the milliseconds start at 0 and the result falls exactly on
        // the minute.
        calendar.setTimeInMillis(fromEpoch * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Ang itong pamamaraan ay gumagawa ng 2d Array ng 7 araw simula ngayon.
     *
     * @return 2D Array ng pangalan ng araw at ng day offset nito.
     */
    public static String[][] getDayOptions() {
        String[][] dayOptions = new String[7][2];

        SimpleDateFormat longDateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.US);
        SimpleDateFormat longDateFormatWithToday = new SimpleDateFormat("EEEE, MMM dd", Locale.US);
        SimpleDateFormat longDayNameFormat = new SimpleDateFormat("EEE", Locale.US);

        // Rows 0 and 1 pair "Today" and "Tomorrow" with the short day name. Rows 2 to 6 use the
        // full day name, short month and two-digit day. The second column is the offset as text,
        // matching dayOffset of getEpochAtDayOffset.
        String day = longDayNameFormat.format(new Date(getEpochAtDayOffset(0, 0, 0) * 1000));
        dayOptions[0][0] = "Today (" + day + ")";
        dayOptions[0][1] = "0";
        day = longDayNameFormat.format(new Date(getEpochAtDayOffset(1, 0, 0) * 1000));
        dayOptions[1][0] = "Tomorrow (" + day + ")";
        dayOptions[1][1] = "1";
        day = longDateFormatWithToday.format(new Date(getEpochAtDayOffset(2, 0, 0) * 1000));
        dayOptions[2][0] = day;
        dayOptions[2][1] = "2";
        day = longDateFormatWithToday.format(new Date(getEpochAtDayOffset(3, 0, 0) * 1000));
        dayOptions[3][0] = day;
        dayOptions[3][1] = "3";
        day = longDateFormatWithToday.format(new Date(getEpochAtDayOffset(4, 0, 0) * 1000));
        dayOptions[4][0] = day;
        dayOptions[4][1] = "4";
        day = longDateFormatWithToday.format(new Date(getEpochAtDayOffset(5, 0, 0) * 1000));
        dayOptions[5][0] = day;
        dayOptions[5][1] = "5";
        day = longDateFormatWithToday.format(new Date(getEpochAtDayOffset(6, 0, 0) * 1000));
        dayOptions[6][0] = day;
        dayOptions[6][1] = "6";

        return dayOptions;
    }

    /**
     * Simula ng kahapon (lokal na oras).
     *
     * @return Millisecond mula sa 1970-01-01.
     */
    public static long getStartOfYesterday() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        return calendar.getTimeInMillis();
    }

    /**
     * Binabasa ang RSA public key mula sa raw resource ng app.
     *
     * @return Ang public key, o null kapag nagka-error.
     */
    public static RSAPublicKey loadPublicKey(Context context) {
        try {
            // The raw resource must hold the X.509 encoding that X509EncodedKeySpec expects. Any
            // failure returns null.
            InputStream inputStream = context.getResources().openRawResource(R.raw.rsakeydata);
            byte[] keyBytes = readStream(inputStream);
            X509EncodedKeySpec spec =
                    new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) kf.generatePublic(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Binabasa ang buong stream at isinasara ito.
     *
     * @return Ang mga nabasang byte, o null kapag nagka-error.
     */
    public static byte[] readStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i;
            byte[] b = new byte[256];
            // read returns -1 at the end of the stream, and each chunk writes only the i bytes
            // actually read.
            while ((i = inputStream.read(b, 0, b.length)) != -1)
                bo.write(b, 0, i);
            bo.flush();
            inputStream.close();
            return bo.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
