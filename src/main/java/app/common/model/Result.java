package app.common.model;

/**
 * The no-arg form starts as success with null data and message "Unknown error".
 */
public class Result {
    public boolean success = true;
    public Object data = null;
    public String message = "Unknown error";

    public Result(final boolean success, final Object data, final String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public Result() {}
}
