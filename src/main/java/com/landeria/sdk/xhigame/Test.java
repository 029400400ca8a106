/*
 * Splits a sample pipe-delimited trade number with String.split and prints its first element.
 */
package com.landeria.sdk.xhigame;

public class Test {
    public static void main(String[] args) {
        String cpTradeno="1|2000100|10068|2101";
        String[] s = cpTradeno.split("|");
        System.out.println("====="+s[0]);
    }
}
