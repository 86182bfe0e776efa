/*
 * Holds one table row's columns in static fields, so every instance shares the same values.
 */
package com.torlato.database;

public class Bean {
    public static int id;
    public static String company_name;
    public static String state;
    public static String name;
    public static String phone;
    public static String email;
    public static String image1;
    public static String image2;
}
