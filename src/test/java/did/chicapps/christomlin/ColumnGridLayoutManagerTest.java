/*
 * Lays out a RecyclerView of twelve text items with a ColumnGridLayoutManager created with 2
 * columns, inside a real activity, and reads back the span count after layout. Each test runs this
 * under different screen qualifiers and expects a different column count.
 */
package did.chicapps.christomlin;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    int spanCountAfterLayout() {
        // setup takes the activity through creation to resumed, so its content view can be laid
        // out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Item " + position);
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        activity.setContentView(view);
        // Running the main looper lets the pending layout pass run before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xhdpi")
    public void tabletGetsColumnsFromItsWidth() {
        // With 1280dp of width at xhdpi, four columns are expected.
        assertEquals(4, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-mdpi")
    public void narrowTabletViewGetsFewerColumns() {
        // The same smallest width turned to 800dp wide is expected to leave one column.
        assertEquals(1, spanCountAfterLayout());
    }

    @Test
    public void phoneKeepsItsColumns() {
        // Under the default qualifiers, the 2 given to the constructor is expected to stay.
        assertEquals(2, spanCountAfterLayout());
    }
}
