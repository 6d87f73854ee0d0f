package app.common.model;

/**
 * The no-arg form starts as an error with null data and message "Unknown error".
 */
public class Result {
    public boolean error = true;
    public Object data = null;
    public String message = "Unknown error";

    public Result(final boolean error, final Object data, final String message) {
        this.error = error;
        this.data = data;
        this.message = message;
    }

    public Result() {}
}
