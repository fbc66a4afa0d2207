package com.dorritro.payments.adyen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ParsersTest {

  private static void assertAddress(String input, String street, String number) {
    AddressParser.AddressComponents parsed = AddressParser.parseAddress(input);
    assertEquals(street, parsed.streetName, input);
    assertEquals(number, parsed.houseNumber, input);
  }

  @Test
  void addressIsSplitIntoStreetAndHouseNumber() {
    assertAddress("Lauwersteeg 9", "Lauwersteeg", "9");
    assertAddress("62 Lyonsstreet", "Lyonsstreet", "62");
    assertAddress("Ridgewood Court, 1", "Ridgewood Court", "1");
    assertAddress("Appelsteeg 16a", "Appelsteeg", "16a");
    assertAddress("10B Main Street", "Main Street", "10B");
  }

  @Test
  void unparseableAddressIsAllStreet() {
    assertAddress("  Postbus  ", "Postbus", "");
    assertAddress(null, "", "");
  }

  @Test
  void keyValuesKeepEqualsSignsInValuesAndSkipBlanks() {
    Map<String, String> kv = KeyValueParser.parseKeyValueString(" a = 1 ;returnUrl=https://shop.example/r?x=y;broken;");
    assertEquals(Map.of("a", "1", "returnUrl", "https://shop.example/r?x=y"), kv);
    assertTrue(KeyValueParser.parseKeyValueString("  ").isEmpty());
    assertTrue(KeyValueParser.parseKeyValueString(null).isEmpty());
  }

  @Test
  void logLinesCannotBeSplitOrForged() {
    String sanitized = LogSanitizer.sanitizeForLog("ref\r\nINFO forged\u0000\u2028end");
    assertFalse(sanitized.chars().anyMatch(c -> c == '\r' || c == '\n' || c == 0 || c == '\u2028'), sanitized);
    assertTrue(sanitized.startsWith("ref") && sanitized.contains("INFO forged") && sanitized.endsWith("end"));
    assertEquals("null", LogSanitizer.sanitizeForLog(null));
  }
}
