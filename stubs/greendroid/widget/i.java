// Stand-in for GreenDroid's normal action bar button item (one-letter name as the app calls it).
package greendroid.widget;

public class i extends ActionBarItem {
}
