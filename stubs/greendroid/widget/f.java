// Stand-in for a GreenDroid listener (one-letter name as the app calls it): a() is called when
// an AsyncImageView in this context has shown its loaded picture.
package greendroid.widget;

public interface f {
    void a();
}
