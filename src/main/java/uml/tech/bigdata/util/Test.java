/*
 * Parses a fixed decimal string with Long.parseLong and prints the result.
 */
package uml.tech.bigdata.util;

public class Test {
    public static void main(String[] args) {
        String num="9224779411738329088";
        long l= Long.parseLong(num);
        System.out.println(l);
    }
}
