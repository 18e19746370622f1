package backend;

/** Stand-in backend: an error answer (HTTP status plus the server's error text, sent as {ok:false, error}). */
final class ApiError extends RuntimeException {
    final int code;

    ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
