package g.e.a.b.e;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Stand-in kept under its obfuscated name: the finished result of a sign-in step (a value or a
 * failure), with the members the code calls on it; listeners run at once.
 */
public class h_2<T> extends Task<T> {
    private final T result;
    private final Exception failure;

    private h_2(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> h_2<T> done(T result, Exception failure) {
        return new h_2<>(result, failure);
    }

    public interface Listener<T> {
        void onComplete(h_2<T> task);
    }

    /** The result, or the failure when it is of the given type. */
    public <X extends Throwable> T a(Class<X> type) throws X {
        return getResult(type);
    }

    public h_2<T> a(Activity activity, Listener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean e() {
        return isSuccessful();
    }

    public Exception a() {
        return failure;
    }

    @Override public boolean isComplete() { return true; }
    @Override public boolean isSuccessful() { return failure == null; }
    @Override public boolean isCanceled() { return false; }
    @Override public Exception getException() { return failure; }

    @Override
    public T getResult() {
        // A failed result throws IllegalStateException here, where the library's Task throws
        // RuntimeExecutionException.
        if (failure != null) throw new IllegalStateException(failure);
        return result;
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(failure)) throw type.cast(failure);
        return getResult();
    }

    @Override
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        // Runs at once on the calling thread, and the activity is ignored; the library posts
        // listeners to the main thread.
        listener.onComplete(this);
        return this;
    }

    @Override
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (failure == null) listener.onSuccess(result);
        return this;
    }

    @Override
    public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        // The executor is ignored, and the listener runs at once on the calling thread.
        return addOnSuccessListener(listener);
    }

    @Override
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(listener);
    }

    @Override
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) listener.onFailure(failure);
        return this;
    }

    @Override
    public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    @Override
    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
