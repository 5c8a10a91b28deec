// Stand-in for GreenDroid's quick action listener (one-letter name as the app calls it).
package greendroid.widget;

public interface o {
    /** Called with the position of the clicked action. */
    void a(int position);
}
