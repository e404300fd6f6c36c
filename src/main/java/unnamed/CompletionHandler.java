package unnamed;

/** Told when a job completes or, if registered so, when it starts cancelling. */
public interface CompletionHandler {
}
