// Stand-in for GreenDroid's NormalActionBarItem: a plain action bar button.
package greendroid.widget;

public class NormalActionBarItem extends ActionBarItem {
}
