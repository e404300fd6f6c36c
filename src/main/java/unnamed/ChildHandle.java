package unnamed;

/** The link from a parent job to a child; disposing it detaches the child. */
public interface ChildHandle extends Disposable {
}
