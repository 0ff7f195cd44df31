/*
 * Formats a millisecond count as MM:SS, or as HH:MM:SS once it reaches an hour, with each field
 * zero-padded to two digits.
 */
package jp.co.cytenex.traxcore.player.utils;

public class PlayerUtils {

    public static String getTimeHoursMinutesSecondsString(long millis) {
        String output = "";
        int numDigits = 2;
        String format = String.format("%%0%dd", numDigits);

        // For example, 3725000 ms is 3725 s, which gives 1 hour, (3725 % 3600) / 60 = 2 minutes
        // and 5 seconds, so "01:02:05". Hours do not wrap at 24.
        long seconds = millis / 1000;
        String secondsString = String.format(format, seconds % 60);
        String minutesString = String.format(format, (seconds % 3600) / 60);

        long hours = seconds / 3600;

        if (hours > 0) {
            String hoursString = String.format(format, hours);
            output = hoursString + ":" + minutesString + ":" + secondsString;
        } else {
            output = minutesString + ":" + secondsString;
        }

        return output;
    }
}
