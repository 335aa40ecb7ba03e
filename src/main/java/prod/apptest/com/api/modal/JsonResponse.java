package prod.apptest.com.api.modal;

/**
 * The server's answer envelope; the payload is under "value".
 */
public class JsonResponse<T> {
    private T value;

    /**
     * null when the answer carries no "value"; callers check before use.
     */
    public T getValue() {
        return value;
    }
}
