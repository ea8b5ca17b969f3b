package br.com.eltara.exceptions;

/**
 * A video codec failed; the export then tries the next codec.
 */
public class EncodingException extends Exception {

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
