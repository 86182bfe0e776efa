/*
 * Holds the server address and the login and submit endpoints built from it.
 */
package com.torlato;

public class Util {

    // The server's address; here it points at the stand-in server of stubs/ on this machine.
    public static final String base_url = "http://localhost:8765/";
    public static final String login_url = base_url + "login";
    public static final String submit_url = base_url + "submit";
}
