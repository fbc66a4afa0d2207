package com.dorritro.payments.adyen.utils;

import java.util.HashMap;

public class KeyValueParser {

  /**
   * Parses a string in format "key=value;key2=value2;" and returns a HashMap
   * 
   * @param input The input string to parse
   * @return HashMap containing the parsed key-value pairs
   */
  public static HashMap<String, String> parseKeyValueString(String input) {
    HashMap<String, String> map = new HashMap<>();

    if (input == null || input.trim().isEmpty()) {
      return map;
    }

    // Split by semicolon
    String[] pairs = input.split(";");

    for (String pair : pairs) {
      // Split by equals sign
      String[] keyValue = pair.split("=", 2); // Limit to 2 parts

      if (keyValue.length == 2) {
        String key = keyValue[0].trim();
        String value = keyValue[1].trim();
        map.put(key, value);
      }
    }

    return map;
  }

  // Example usage
  public static void main(String[] args) {
    String input = "name=John;age=30;city=Amsterdam";
    HashMap<String, String> result = parseKeyValueString(input);

    System.out.println("Name: " + result.get("name"));
    System.out.println("Age: " + result.get("age"));
    System.out.println("City: " + result.get("city"));
  }

}
