package com.dorritro.payments.adyen.utils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressParser {

  public static class AddressComponents {
    public String streetName;
    public String houseNumber;

    public AddressComponents(String streetName, String houseNumber) {
      this.streetName = streetName;
      this.houseNumber = houseNumber;
    }

    @Override
    public String toString() {
      return "Street: " + streetName + ", House number: " + houseNumber;
    }
  }

  /**
   * Parses a full address string into street name and house number.
   * 
   * Patterns:
   * Pattern 1: ^(.*?)[,\s]+(\d+\w*)$ // any street name, comma or whitespace, then number with optional letter at end
   * Pattern 2: ^(\d+\w*)[,\s]+(.*)$ // number with optional letter at start, comma or whitespace, then rest
   * 
   * @param fullAddress The complete address string
   * @return AddressComponents object with streetName and houseNumber
   */
  public static AddressComponents parseAddress(String fullAddress) {
    if (fullAddress == null) {
      return new AddressComponents("", "");
    }

    // Trim whitespace
    fullAddress = fullAddress.trim();

    // Pattern 1: street name first, then comma or whitespace, then number
    // Groups: 1 = street name, 2 = number
    Pattern pattern1 = Pattern.compile("^(.*?)[,\\s]+(\\d+\\w*)$");

    // Pattern 2: number first, then comma or whitespace, then street name
    // Groups: 1 = number, 2 = street name
    Pattern pattern2 = Pattern.compile("^(\\d+\\w*)[,\\s]+(.*)$");

    // Try Pattern 1 first (e.g. "Ridgewood Court, 1")
    Matcher matcher = pattern1.matcher(fullAddress);
    if (matcher.matches()) {
      String streetName = matcher.group(1).trim();
      String houseNumber = matcher.group(2).trim();
      
      // Swap if the second group does not start with a digit (indicates it's actually the street name)
      if (!houseNumber.isEmpty() && Character.isDigit(houseNumber.charAt(0))) {
        return new AddressComponents(streetName, houseNumber);
      } else {
        return new AddressComponents(houseNumber, streetName);
      }
    }

    // Try Pattern 2 (e.g. "1A Main Street")
    matcher = pattern2.matcher(fullAddress);
    if (matcher.matches()) {
      String number = matcher.group(1).trim();
      String streetName = matcher.group(2).trim();
      // Same rule as above: keep the order only if the second group starts with a digit
      if (!streetName.isEmpty() && Character.isDigit(streetName.charAt(0))) {
        return new AddressComponents(number, streetName);
      }
      return new AddressComponents(streetName, number);
    }

    // Fallback: if we can't parse, return the full string as street name
    return new AddressComponents(fullAddress, "");
  }

  /**
   * Test method to demonstrate usage
   */
  public static void main(String[] args) {
    // Test cases
    List<String> testAddresses = Arrays.asList(
        "Ridgewood Court, 1",
        "Lauwersteeg 9",
        "62 Lyonsstreet",
        "Appelsteeg 16a",
        "10B Main Street",
        "Main Street 10B",
        "",
        null);

    for (String address : testAddresses) {
      AddressComponents result = parseAddress(address);
      System.out.println("Input: " + address);
      System.out.println(" -> " + result);
    }
  }

}
