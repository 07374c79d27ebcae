/*
 * Stand-in for the relocated copy of Spring's ListenableFutureCallback inside the maker's outside
 * library.
 */
package kafka.producer.org.springframework.util.concurrent;

public interface ListenableFutureCallback<T> {

    void onSuccess(T result);

    void onFailure(Throwable ex);
}
