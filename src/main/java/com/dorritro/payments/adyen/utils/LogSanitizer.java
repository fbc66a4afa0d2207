package com.dorritro.payments.adyen.utils;

public class LogSanitizer {

  /**
   * Makes a value safe for one log line: line breaks and other control characters are written
   * as escapes, so a value can not forge or split log lines. Null is returned as "null".
   *
   * @param value the value to log
   * @return the value with every control character escaped
   */
  public static String sanitizeForLog(String value) {
    if (value == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if (c == '\r') {
        sb.append("\\r");
      } else if (c == '\n') {
        sb.append("\\n");
      } else if (Character.isISOControl(c) || c == '\u2028' || c == '\u2029') {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

}
