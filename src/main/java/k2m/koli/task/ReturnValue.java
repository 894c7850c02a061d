package k2m.koli.task;

/**
 * The result of a background task: a result, or the exception that stopped it.
 */
public class ReturnValue<T> {

    private T result;
    private Exception exception;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean hasException() {
        return exception != null;
    }
}
