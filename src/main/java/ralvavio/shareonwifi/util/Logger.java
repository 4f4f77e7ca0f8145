/*
 * Each of the three methods accepts a message and does nothing with it.
 */
package ralvavio.shareonwifi.util;

public class Logger {

   private static final String LOG_TAG = "POCKET_SHARE";

   public static void i(String err) {
   }

   public static void d(String debug) {
   }

   public static void e(String error) {
   }
}
