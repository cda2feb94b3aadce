package net.galnelia.util.rest.client;

/**
 * Thrown for an answer whose status is not 2xx. Carries the status code, the status message and
 * the body text of that answer.
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;
    private int code;
    private String body;

    public HttpException(int code, String message, String body) {
        super(message);
        this.code = code;
        this.body = body;
    }

    /**
     * Makes the exception for an answer with the given status code, status message and body text.
     */
    public static HttpException byStatus(int code, String message, String body) {
        return new HttpException(code, message, body);
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
