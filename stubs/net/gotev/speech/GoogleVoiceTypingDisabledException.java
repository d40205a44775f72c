/*
 * Stand-in for the net.gotev speech library (not served by any registry): declared by
 * Speech.startListening for the app's handling; Android's recogniser never raises it here.
 */
package net.gotev.speech;

public class GoogleVoiceTypingDisabledException extends Exception {
}
