package k2m.koli.version_update;

/**
 * Outcome of a background job: either its result or the exception that stopped it.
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

	public boolean isSuccessful() {
		return exception == null;
	}
}
