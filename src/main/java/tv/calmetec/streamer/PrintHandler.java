/*
 * Declares an empty public class with no fields or methods.
 */
package tv.calmetec.streamer;

public class PrintHandler {
}
