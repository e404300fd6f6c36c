package unnamed;

public interface LayoutListener {
    void accept(Object obj);
}
