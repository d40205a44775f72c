/*
 * Stand-in for the net.gotev speech library (not served by any registry): no recogniser to listen with.
 */
package net.gotev.speech;

public class SpeechRecognitionNotAvailable extends Exception {
}
