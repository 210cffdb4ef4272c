package com.norvevia.media;

/**
 * Thrown by an IAudioStream that can't start, or that is written to while stopped.
 */
public class AudioStreamException extends Exception {

    public AudioStreamException(String message) {
        super(message);
    }
}
