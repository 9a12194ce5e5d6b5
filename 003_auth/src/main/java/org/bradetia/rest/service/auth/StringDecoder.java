/*
 * Turns stored strings into the text the service uses, through the static decode method that every
 * class in the service calls. The constructor only repeats the fixed-instant time check seen
 * elsewhere.
 */
package org.bradetia.rest.service.auth;

import java.net.URI;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

public class StringDecoder {

    String name;
    String value;
    URI uri;
    Set entries;

    public StringDecoder() throws Throwable{
        Date expiryDate = new Date(1585778400305L);
        if (new Date().after(expiryDate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    private static final Logger logger = Logger.getLogger(StringDecoder.class);

    // Walks the string from its end, XOR-ing the characters alternately with two keys
    public static String decode(Object works) {
        // Non-String input throws ClassCastException, and null fails at length(); an empty string
        // yields an empty result.
        String strings = (String) works;
        int len = strings.length();
        char[] output = new char[len];
        int i = len - 1;
        int el0 = (2 ^ 5) << 3 ^ 5;
        int el2 = 5 << 3 ^ 5;

        // Keys alternate from the last character backwards: for length 3, index 2 uses el0, index
        // 1 uses el2 and index 0 uses el0. The mid-loop break ends odd lengths. XOR undoes itself,
        // so decoding a result again restores the input.
        while (i >= 0) {
            output[i] = (char) (strings.charAt(i) ^ el0);
            i--;
            if (i < 0) {
                break;
            }
            output[i] = (char) (strings.charAt(i) ^ el2);
            i--;
        }

        return new String(output);
    }
}
