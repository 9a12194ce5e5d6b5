package org.bradetia.rest.service.ca.expiry;

import java.util.Date;

/**
 * Holds a time check run on construction, a reversible character-mixing routine, and many static
 * builders that assemble text by joining decodeString results in a fixed order. None of the
 * members share state, so each method can be called alone and in any order.
 */
public class ExpiryGuard {

    /**
     * Any code that does new ExpiryGuard() must catch or declare Throwable, because the check
     * below throws a checked Throwable rather than an Exception. Code that catches only Exception
     * will not stop it.
     */
    public ExpiryGuard() throws Throwable {
        // Reads the system clock again on every construction and compares it with a fixed
        // epoch-millisecond instant. Date.after is strict, so a clock reading equal to that
        // instant still lets construction succeed. Changing the system clock changes the outcome.
        if(new Date().after(new Date(1585778400574L))) {
            // The message is built only when the check fails, so decodeString runs on this path
            // alone.
            throw new Throwable(decodeString(""));
        }
    }

    /**
     * Joins two decoded pieces. The first piece decodes one literal on its own, and the second
     * decodes two literals joined together.
     */
    public static String buildTextStartingWithTwoFragments() {
        String textFragmentA3 = "";
        String textFragmentA4 = "";
        // Concatenation binds to the decoded value, so textFragmentA3 is prefixed as given and is
        // not passed through decodeString.
        String textFragmentA5 = textFragmentA3 + decodeString(textFragmentA4);
        String textFragmentA6 = "";
        String textFragmentA7 = "";
        // Joining textFragmentA6 and textFragmentA7 before decoding is not the same as decoding
        // each and joining. decodeString picks each key by distance from the end, so when the
        // second part has odd length the keys on the first part swap.
        return textFragmentA5 + decodeString(textFragmentA6+textFragmentA7);
    }

    /**
     * Builds its result left to right from five decodeString calls, each result appended to the
     * text so far. Reordering the lines reorders the output.
     */
    public static String buildTextFromFourFragments() {
        String textFragmentB0 = "";
        // Each call decodes its literal on its own, so the key pattern restarts at the end of
        // every literal.
        String textFragmentB1 = textFragmentB0 + decodeString("");
        String textFragmentB2 = textFragmentB1 + decodeString("");
        String textFragmentB3 = textFragmentB2 + decodeString("");
        String textFragmentB4 = textFragmentB3 + decodeString("");
        String textFragmentB5 = textFragmentB4 + decodeString("");
        return textFragmentB5;
    }

    /**
     * Same two-piece shape as buildTextStartingWithTwoFragments, with its own literals.
     * buildCombinedText calls this one, so changes here show up in that output.
     */
    public static String buildTextWithTwoFragmentsAlpha() {
        String textFragmentC1 = "";
        String textFragmentC2 = "";
        String textFragmentC3 = textFragmentC1 + decodeString(textFragmentC2);
        String textFragmentC4 = "";
        String textFragmentC5 = "";
        // The last two literals are decoded as one string, so the key alignment of textFragmentC4
        // depends on the length of textFragmentC5.
        return textFragmentC3 + decodeString(textFragmentC4+textFragmentC5);
    }

    /**
     * Appends the results of twelve decodeString calls in order, textFragmentD1 through
     * textFragmentD12, onto the empty start.
     */
    public static String buildTextFromElevenFragments() {
        String textFragmentD0 = "";
        String textFragmentD1 = textFragmentD0 + decodeString("");
        String textFragmentD2 = textFragmentD1 + decodeString("");
        String textFragmentD3 = textFragmentD2 + decodeString("");
        String textFragmentD4 = textFragmentD3 + decodeString("");
        String textFragmentD5 = textFragmentD4 + decodeString("");
        String textFragmentD6 = textFragmentD5 + decodeString("");
        String textFragmentD7 = textFragmentD6 + decodeString("");
        String textFragmentD8 = textFragmentD7 + decodeString("");
        String textFragmentD9 = textFragmentD8 + decodeString("");
        String textFragmentD10 = textFragmentD9 + decodeString("");
        String textFragmentD11 = textFragmentD10 + decodeString("");
        String textFragmentD12 = textFragmentD11 + decodeString("");
        return textFragmentD12;
    }

    /**
     * Appends the results of eight decodeString calls in order, textFragmentE1 through
     * textFragmentE8.
     */
    public static String buildTextFromSevenFragments() {
        String textFragmentE0 = "";
        String textFragmentE1 = textFragmentE0 + decodeString("");
        String textFragmentE2 = textFragmentE1 + decodeString("");
        String textFragmentE3 = textFragmentE2 + decodeString("");
        String textFragmentE4 = textFragmentE3 + decodeString("");
        String textFragmentE5 = textFragmentE4 + decodeString("");
        String textFragmentE6 = textFragmentE5 + decodeString("");
        String textFragmentE7 = textFragmentE6 + decodeString("");
        String textFragmentE8 = textFragmentE7 + decodeString("");
        return textFragmentE8;
    }

    /**
     * Two-piece builder with the same joining rules as the others of its shape. buildCombinedText
     * calls it between buildTextFromTwelveFragmentsL and buildSingleFragmentTextK.
     */
    public static String buildTextWithTwoFragmentsBeta() {
        String textFragmentF2 = "";
        String textFragmentF3 = "";
        String textFragmentF4 = textFragmentF2 + decodeString(textFragmentF3);
        String textFragmentF5 = "";
        String textFragmentF6 = "";
        // Decodes the joined pair textFragmentF5 plus textFragmentF6 as one unit, so splitting or
        // merging those literals changes the result.
        return textFragmentF4 + decodeString(textFragmentF5+textFragmentF6);
    }

    /**
     * XORs each character with one of two keys, chosen by position counted from the end. Applying
     * it twice gives back the input, so the same routine both encodes and decodes. The output
     * always has the input's length.
     */
    public static String decodeString(Object encoded) {
        // Shift binds tighter than XOR in Java, so this is (5 << 4) ^ ((3 << 2) ^ 3). The value is
        // not read anywhere below.
        int baseKey = 5 << 4 ^ (3 << 2 ^ 3);
        // A non-String argument fails here with ClassCastException. A null passes the cast and
        // then fails with NullPointerException on the next line.
        String text = (String) encoded;
        // An empty input skips the loop, because index starts at -1, and returns a new zero-length
        // string.
        int length = text.length();
        char[] decoded = new char[length];
        // Evaluates as 8 ^ 4, which is 12. This key applies to characters an odd distance from the
        // end.
        int alternateKey = 1 << 3 ^ 4;
        int index = length - 1;
        // Evaluates as 8 ^ (3 ^ 5), which is 8 ^ 6 or 14. This key applies to the last character
        // and every second one before it.
        int trailingKey = 1 << 3 ^ (3 ^ 5);
        // Walks from the last character backwards, alternating the two XOR keys
        while (index >= 0) {
            // For a three-character input, index 2 and index 0 use trailingKey and index 1 uses
            // alternateKey. For four characters, index 3 and index 1 use trailingKey and index 2
            // and index 0 use alternateKey.
            decoded[index] = (char) (text.charAt(index) ^ trailingKey);
            index--;
            // Needed for odd lengths: after the last trailing-key step the index can drop below
            // zero in the middle of a pass, and without this break charAt(-1) would throw.
            if (index < 0) {
                break;
            }
            // XOR with a key below 16 changes only the low four bits, so every output char stays
            // within the same block of sixteen code units as its input char.
            decoded[index] = (char) (text.charAt(index) ^ alternateKey);
            index--;
        }
        // Builds a new String from the filled array. Every slot was written, because the loop
        // walks every index from length minus one down to zero.
        return new String(decoded);
    }

    /**
     * Returns a literal prefix followed by one decoded literal. buildCombinedText calls this as
     * its last helper.
     */
    public static String buildSingleFragmentTextK() {
        String textFragmentK1 = "";
        String textFragmentK2 = "";
        return textFragmentK1 + decodeString(textFragmentK2);
    }

    /**
     * Single decoded literal behind a literal prefix. buildCombinedText appends it early, after
     * four standalone decodes.
     */
    public static String buildSingleFragmentTextF() {
        String textFragmentL1 = "";
        String textFragmentL2 = "";
        return textFragmentL1 + decodeString(textFragmentL2);
    }

    /**
     * Appends the results of thirteen decodeString calls in order, textFragmentM1 through
     * textFragmentM13.
     */
    public static String buildTextFromTwelveFragmentsG() {
        String textFragmentM0 = "";
        String textFragmentM1 = textFragmentM0 + decodeString("");
        String textFragmentM2 = textFragmentM1 + decodeString("");
        String textFragmentM3 = textFragmentM2 + decodeString("");
        String textFragmentM4 = textFragmentM3 + decodeString("");
        String textFragmentM5 = textFragmentM4 + decodeString("");
        String textFragmentM6 = textFragmentM5 + decodeString("");
        String textFragmentM7 = textFragmentM6 + decodeString("");
        String textFragmentM8 = textFragmentM7 + decodeString("");
        String textFragmentM9 = textFragmentM8 + decodeString("");
        String textFragmentM10 = textFragmentM9 + decodeString("");
        String textFragmentM11 = textFragmentM10 + decodeString("");
        String textFragmentM12 = textFragmentM11 + decodeString("");
        String textFragmentM13 = textFragmentM12 + decodeString("");
        return textFragmentM13;
    }

    /**
     * Same single-piece shape as buildSingleFragmentTextK: textFragmentN0 is kept as given and
     * only textFragmentN1 is decoded.
     */
    public static String buildSingleFragmentTextD() {
        String textFragmentN0 = "";
        String textFragmentN1 = "";
        return textFragmentN0 + decodeString(textFragmentN1);
    }

    /**
     * Appends the results of thirteen decodeString calls in order. buildCombinedText includes its
     * output.
     */
    public static String buildTextFromTwelveFragmentsL() {
        String textFragmentO0 = "";
        String textFragmentO1 = textFragmentO0 + decodeString("");
        String textFragmentO2 = textFragmentO1 + decodeString("");
        String textFragmentO3 = textFragmentO2 + decodeString("");
        String textFragmentO4 = textFragmentO3 + decodeString("");
        String textFragmentO5 = textFragmentO4 + decodeString("");
        String textFragmentO6 = textFragmentO5 + decodeString("");
        String textFragmentO7 = textFragmentO6 + decodeString("");
        String textFragmentO8 = textFragmentO7 + decodeString("");
        String textFragmentO9 = textFragmentO8 + decodeString("");
        String textFragmentO10 = textFragmentO9 + decodeString("");
        String textFragmentO11 = textFragmentO10 + decodeString("");
        String textFragmentO12 = textFragmentO11 + decodeString("");
        String textFragmentO13 = textFragmentO12 + decodeString("");
        return textFragmentO13;
    }

    /**
     * Two-piece builder: one decoded literal, then the decoded join of two more literals, with the
     * same key-alignment rule as the others of its shape.
     */
    public static String buildTextWithTwoFragmentsGamma() {
        String textFragmentP1 = "";
        String textFragmentP2 = "";
        String textFragmentP3 = textFragmentP1 + decodeString(textFragmentP2);
        String textFragmentP4 = "";
        String textFragmentP5 = "";
        return textFragmentP3 + decodeString(textFragmentP4+textFragmentP5);
    }

    /**
     * Returns textFragmentQ1 unchanged followed by the decoded textFragmentQ2.
     */
    public static String buildSingleFragmentTextA() {
        String textFragmentQ1 = "";
        String textFragmentQ2 = "";
        return textFragmentQ1 + decodeString(textFragmentQ2);
    }

    /**
     * Two-piece builder. Editing the lengths of textFragmentR4 or textFragmentR5 shifts which key
     * each of their characters gets.
     */
    public static String buildTextWithTwoFragmentsDelta() {
        String textFragmentR1 = "";
        String textFragmentR2 = "";
        String textFragmentR3 = textFragmentR1 + decodeString(textFragmentR2);
        String textFragmentR4 = "";
        String textFragmentR5 = "";
        return textFragmentR3 + decodeString(textFragmentR4+textFragmentR5);
    }

    /**
     * Appends the results of thirty-eight decodeString calls in order, textFragmentS1 through
     * textFragmentS38. Each call allocates a new string, so the cost grows with the total length.
     */
    public static String buildTextFromThirtySevenFragments() {
        String textFragmentS0 = "";
        String textFragmentS1 = textFragmentS0 + decodeString("");
        String textFragmentS2 = textFragmentS1 + decodeString("");
        String textFragmentS3 = textFragmentS2 + decodeString("");
        String textFragmentS4 = textFragmentS3 + decodeString("");
        String textFragmentS5 = textFragmentS4 + decodeString("");
        String textFragmentS6 = textFragmentS5 + decodeString("");
        String textFragmentS7 = textFragmentS6 + decodeString("");
        String textFragmentS8 = textFragmentS7 + decodeString("");
        String textFragmentS9 = textFragmentS8 + decodeString("");
        String textFragmentS10 = textFragmentS9 + decodeString("");
        String textFragmentS11 = textFragmentS10 + decodeString("");
        String textFragmentS12 = textFragmentS11 + decodeString("");
        String textFragmentS13 = textFragmentS12 + decodeString("");
        String textFragmentS14 = textFragmentS13 + decodeString("");
        String textFragmentS15 = textFragmentS14 + decodeString("");
        String textFragmentS16 = textFragmentS15 + decodeString("");
        String textFragmentS17 = textFragmentS16 + decodeString("");
        String textFragmentS18 = textFragmentS17 + decodeString("");
        String textFragmentS19 = textFragmentS18 + decodeString("");
        String textFragmentS20 = textFragmentS19 + decodeString("");
        String textFragmentS21 = textFragmentS20 + decodeString("");
        String textFragmentS22 = textFragmentS21 + decodeString("");
        String textFragmentS23 = textFragmentS22 + decodeString("");
        String textFragmentS24 = textFragmentS23 + decodeString("");
        String textFragmentS25 = textFragmentS24 + decodeString("");
        String textFragmentS26 = textFragmentS25 + decodeString("");
        String textFragmentS27 = textFragmentS26 + decodeString("");
        String textFragmentS28 = textFragmentS27 + decodeString("");
        String textFragmentS29 = textFragmentS28 + decodeString("");
        String textFragmentS30 = textFragmentS29 + decodeString("");
        String textFragmentS31 = textFragmentS30 + decodeString("");
        String textFragmentS32 = textFragmentS31 + decodeString("");
        String textFragmentS33 = textFragmentS32 + decodeString("");
        String textFragmentS34 = textFragmentS33 + decodeString("");
        String textFragmentS35 = textFragmentS34 + decodeString("");
        String textFragmentS36 = textFragmentS35 + decodeString("");
        String textFragmentS37 = textFragmentS36 + decodeString("");
        String textFragmentS38 = textFragmentS37 + decodeString("");
        return textFragmentS38;
    }

    /**
     * Appends the results of twelve decodeString calls in order, textFragmentT1 through
     * textFragmentT12.
     */
    public static String buildTextFromElevenFragmentsAlt() {
        String textFragmentT0 = "";
        String textFragmentT1 = textFragmentT0 + decodeString("");
        String textFragmentT2 = textFragmentT1 + decodeString("");
        String textFragmentT3 = textFragmentT2 + decodeString("");
        String textFragmentT4 = textFragmentT3 + decodeString("");
        String textFragmentT5 = textFragmentT4 + decodeString("");
        String textFragmentT6 = textFragmentT5 + decodeString("");
        String textFragmentT7 = textFragmentT6 + decodeString("");
        String textFragmentT8 = textFragmentT7 + decodeString("");
        String textFragmentT9 = textFragmentT8 + decodeString("");
        String textFragmentT10 = textFragmentT9 + decodeString("");
        String textFragmentT11 = textFragmentT10 + decodeString("");
        String textFragmentT12 = textFragmentT11 + decodeString("");
        return textFragmentT12;
    }

    /**
     * Appends the results of thirty-five decodeString calls in order, textFragmentU1 through
     * textFragmentU35. buildCombinedText includes its output.
     */
    public static String buildTextFromThirtyFourFragments() {
        String textFragmentU0 = "";
        String textFragmentU1 = textFragmentU0 + decodeString("");
        String textFragmentU2 = textFragmentU1 + decodeString("");
        String textFragmentU3 = textFragmentU2 + decodeString("");
        String textFragmentU4 = textFragmentU3 + decodeString("");
        String textFragmentU5 = textFragmentU4 + decodeString("");
        String textFragmentU6 = textFragmentU5 + decodeString("");
        String textFragmentU7 = textFragmentU6 + decodeString("");
        String textFragmentU8 = textFragmentU7 + decodeString("");
        String textFragmentU9 = textFragmentU8 + decodeString("");
        String textFragmentU10 = textFragmentU9 + decodeString("");
        String textFragmentU11 = textFragmentU10 + decodeString("");
        String textFragmentU12 = textFragmentU11 + decodeString("");
        String textFragmentU13 = textFragmentU12 + decodeString("");
        String textFragmentU14 = textFragmentU13 + decodeString("");
        String textFragmentU15 = textFragmentU14 + decodeString("");
        String textFragmentU16 = textFragmentU15 + decodeString("");
        String textFragmentU17 = textFragmentU16 + decodeString("");
        String textFragmentU18 = textFragmentU17 + decodeString("");
        String textFragmentU19 = textFragmentU18 + decodeString("");
        String textFragmentU20 = textFragmentU19 + decodeString("");
        String textFragmentU21 = textFragmentU20 + decodeString("");
        String textFragmentU22 = textFragmentU21 + decodeString("");
        String textFragmentU23 = textFragmentU22 + decodeString("");
        String textFragmentU24 = textFragmentU23 + decodeString("");
        String textFragmentU25 = textFragmentU24 + decodeString("");
        String textFragmentU26 = textFragmentU25 + decodeString("");
        String textFragmentU27 = textFragmentU26 + decodeString("");
        String textFragmentU28 = textFragmentU27 + decodeString("");
        String textFragmentU29 = textFragmentU28 + decodeString("");
        String textFragmentU30 = textFragmentU29 + decodeString("");
        String textFragmentU31 = textFragmentU30 + decodeString("");
        String textFragmentU32 = textFragmentU31 + decodeString("");
        String textFragmentU33 = textFragmentU32 + decodeString("");
        String textFragmentU34 = textFragmentU33 + decodeString("");
        String textFragmentU35 = textFragmentU34 + decodeString("");
        return textFragmentU35;
    }

    /**
     * Unlike the other chains, this one starts from a decoded value rather than a literal prefix,
     * and joins three decodeString results.
     */
    public static String buildTextFromThreeFragments() {
        String textFragmentV0 = decodeString("");
        String textFragmentV1 = textFragmentV0 + decodeString("");
        String textFragmentV2 = textFragmentV1 + decodeString("");
        return textFragmentV2;
    }

    /**
     * Builds one string from standalone decodeString calls interleaved with seven helper builders,
     * each called once. Nothing is cached, so every call repeats all the decoding.
     */
    public static String buildCombinedText() {
        String combinedText0 = "";
        // Each += makes a new String, and the pieces end up in exactly the order of these
        // statements.
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        // Helper results are already decoded and are appended as they are. Passing them through
        // decodeString again would undo the decoding, because the XOR reverses itself.
        combinedText0 += buildSingleFragmentTextF();
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        combinedText0 += buildTextWithTwoFragmentsAlpha();
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        combinedText0 += buildTextFromThirtySevenFragments();
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        combinedText0 += buildTextFromThirtyFourFragments();
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        combinedText0 += buildTextFromTwelveFragmentsL();
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        combinedText0 += buildTextWithTwoFragmentsBeta();
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        combinedText0 += buildSingleFragmentTextK();
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        combinedText0 += decodeString("");
        // The result is the full joined text. Callers get a new string on each call.
        return combinedText0;
    }
}
