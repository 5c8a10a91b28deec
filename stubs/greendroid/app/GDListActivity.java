// Stand-in for GreenDroid's GDListActivity: own code written from the app's calls. A list
// screen under the action bar; the list is the content's android:id/list ListView, made when
// the content has none.
package greendroid.app;

import android.widget.ListAdapter;
import android.widget.ListView;

public class GDListActivity extends GDActivity {
    public ListView getListView() {
        getGDActionBar();
        ListView list = (ListView) findViewById(android.R.id.list);
        if (list == null) {
            list = new ListView(this);
            list.setId(android.R.id.list);
            setContentView(list);
        }
        return list;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }
}
