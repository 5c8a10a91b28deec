// Stand-in for GreenDroid's QuickActionWidget: own code.
// show(anchor) pops up the actions' icons and labels in a grid at the anchor view; a click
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

public class QuickActionWidget {
    /** Called with the position of the clicked action. */
    public interface OnQuickActionClickListener {
        /**
         * GreenDroid's listener also gets the widget; this one gets only the position.
         */
        void onQuickActionClicked(int position);
    }

    private final Context context;
    private final ArrayList<QuickAction> actions = new ArrayList<>();
    private OnQuickActionClickListener listener;

    public QuickActionWidget(Context context) {
        this.context = context;
    }

    public void addQuickAction(QuickAction action) {
        actions.add(action);
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener onClick) {
        listener = onClick;
    }

    public void show(View anchor) {
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        grid.setBackgroundColor(0xF0202020);
        grid.setAdapter(new ArrayAdapter<QuickAction>(context, 0, actions) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                TextView cell = new TextView(context);
                QuickAction action = getItem(position);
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
            // Always closes on a click; GreenDroid's widget can be set to stay open.
            popup.dismiss();
            if (listener != null) listener.onQuickActionClicked(position);
        });
        popup.showAsDropDown(anchor);
    }
}
