/*
 * Offers one static, argument-free throwException entry point that returns nothing.
 */
package jp.co.cytenex.traxcore.db.exceptions;

public class ExceptionExcecutor {

    public static void throwException() {
    }
}
