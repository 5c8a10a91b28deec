// Stand-in for GreenDroid's quick action widget (one-letter name as the app calls it): own code.
// a(anchor) pops up the actions' icons and labels in a grid at the anchor view; a click
// closes it and calls the listener with the action's position.
package greendroid.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class n {
    private final Context context;
    private final ArrayList<j> actions = new ArrayList<>();
    private o listener;

    public n(Context context) {
        this.context = context;
    }

    public void a(j action) {
        actions.add(action);
    }

    public void a(o onClick) {
        listener = onClick;
    }

    public void a(View anchor) {
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        grid.setBackgroundColor(0xF0202020);
        grid.setAdapter(new ArrayAdapter<j>(context, 0, actions) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                TextView cell = new TextView(context);
                j action = getItem(position);
                cell.setText(action.label);
                cell.setTextColor(0xFFFFFFFF);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(8, 12, 8, 12);
                cell.setCompoundDrawablesWithIntrinsicBounds(null, action.icon, null, null);
                return cell;
            }
        });
        PopupWindow popup = new PopupWindow(grid, -1, -2, true);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            if (listener != null) listener.a(position);
        });
        popup.showAsDropDown(anchor);
    }
}
