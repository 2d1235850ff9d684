/*
 * Drives the home search screen end to end against the test server. openSearch starts the app,
 * passes the first-run screen and opens SearchActivity. type sets the query and waits out the
 * app's delayed send and the server round trip through pass. results reads a tab's drawn rows
 * through list, which finds the tab's fragment and its recycler view. Each test keeps one AppHost
 * and follows the order open, type, then read, and a tapped result brings a detail screen to the
 * front with the chosen item as JSON in its intent.
 */
package com.zalrotix.seoulbus.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import busline.BusLineSearchFragment;
import busstop.BusStopSearchFragment;
import api.ApiUrls;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.bus.BusDetailActivity;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** Searching lines and stops from home, on the server's data. */
public class SearchTest extends AppTest {

    /** ApiUrls reads the server's address once per JVM; this class has a server of its own (see report). */
    @BeforeClass
    public static void urlsOfThisServer() {
        // Being static and @BeforeClass, this runs once, before any test of the class launches an
        // AppHost.
        ApiUrls.init();
    }

    /** Home after the first start, then its search bar. */
    private static AppHost openSearch() throws Exception {
        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);
        // tap reports whether it could tap the view, so the assert stops the test here if home
        // lacks the search bar; the start button's result is left unchecked.
        assertTrue(host.tap(R.id.dummy_search));
        assertEquals(SearchActivity.class, host.front().getClass());
        return host;
    }

    /** Lets the app's clock run by that much, then the server's answers come back (real time). */
    private static void pass(long ms) throws Exception {
        // idleFor moves Robolectric's paused main-looper clock by ms and runs the delayed work
        // that falls due, such as a delayed query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Eight real 100 ms sleeps, about 800 ms in all, each followed by an idle. Server answers
        // come in on other threads and post back to the main looper, which only runs them when
        // idled.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void type(AppHost host, String query) throws Exception {
        ((EditText) host.front().findViewById(R.id.search_query)).setText(query);
        // A full second is far past the 200 ms delay the second test measures, so the query has
        // surely been sent before results are read.
        pass(1000);
        host.run(1);
    }

    private static RecyclerView list(Activity a, Class<? extends Fragment> tab) {
        // The tab is matched by fragment class among everything the support fragment manager
        // holds, not by pager position, so it works whichever tab is current.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) return f.getView().findViewById(R.id.recycler_view);
        }
        throw new AssertionError(tab + " is not shown");
    }

    /** The result titles of a tab as the user sees them; "(none)" when its empty state shows. */
    private static List<String> results(Activity a, Class<? extends Fragment> tab) {
        RecyclerView list = list(a, tab);
        List<String> out = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled out of the RecyclerView are not
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // The empty view is looked up beside the list, in its parent. An unmatched query gives
        // ["(none)"], while an empty query gives [] with no empty state, and the first test tells
        // these apart.
        if (((View) list.getParent()).findViewById(R.id.empty_wrap).isShown()) out.add("(none)");
        return out;
    }

    private static void tapResult(AppHost host, Class<? extends Fragment> tab, int row) throws Exception {
        // row indexes drawn children, not adapter positions, and pass(0) runs only work already
        // due plus the real-time wait.
        list(host.front(), tab).getChildAt(row).performClick();
        pass(0);
        host.run(1);
    }

    @Test
    public void linesAndStopsAreFoundAndOpen() throws Exception {
        AppHost host = openSearch();
        Activity search = host.front();

        type(host, "472");
        // Exactly one line matches 472.
        assertEquals(Arrays.asList("472"), results(search, BusLineSearchFragment.class));
        tapResult(host, BusLineSearchFragment.class, 0);
        assertEquals(BusDetailActivity.class, host.front().getClass());
        // The detail screen gets the line as JSON in the EB extra, identified here by its id
        // field.
        assertTrue(host.front().getIntent().getStringExtra("EB").contains("\"id\":\"1100001\""));
        // Finishing the detail screen puts the search activity held in search back in front, and
        // later reads keep using it.
        host.front().finish();
        host.run(1);

        host.tap(R.id.busstop_tab_indicator);
        type(host, "광화문");
        // Two stops share the name, so row 1 is picked by position and must be the one with id
        // 11010002.
        assertEquals(Arrays.asList("광화문", "광화문"), results(search, BusStopSearchFragment.class));
        tapResult(host, BusStopSearchFragment.class, 1);
        assertEquals(BusStopDetailActivity.class, host.front().getClass());
        assertTrue(host.front().getIntent().getStringExtra("EBS").contains("\"id\":\"11010002\""));
        host.front().finish();
        host.run(1);

        type(host, "없는정류장");
        // A query with no match shows the empty state, but the empty query that follows clears the
        // rows without it.
        assertEquals(Arrays.asList("(none)"), results(search, BusStopSearchFragment.class));
        type(host, "");
        assertEquals(Arrays.asList(), results(search, BusStopSearchFragment.class));
    }

    @Test
    public void aQueryIsSentOnly200msAfterTheLastKeyAndResetClearsIt() throws Exception {
        AppHost host = openSearch();
        Activity search = host.front();
        EditText query = search.findViewById(R.id.search_query);
        RecyclerView lines = list(search, BusLineSearchFragment.class);

        // The edits are 150 ms apart. After the second, only 150 ms have passed since the last
        // key, so nothing may have been sent even though pass also waited real time.
        query.setText("7");
        pass(150);
        query.setText("70");
        pass(150);
        // getItemCount counts adapter items, so this checks that no answer arrived at all, not
        // merely that nothing was drawn.
        assertEquals(0, lines.getAdapter().getItemCount());
        // 50 ms more reaches 200 ms after the last edit; only "70" is sent, and it finds 7016.
        pass(50);
        host.run(1);
        assertEquals(Arrays.asList("7016"), results(search, BusLineSearchFragment.class));

        assertTrue(search.findViewById(R.id.reset_query_button).isShown());
        host.tap(R.id.reset_query_button);
        assertEquals("", query.getText().toString());
        // The reset button shows only while there is text, and clearing the query also clears the
        // rows without an empty state.
        assertFalse(search.findViewById(R.id.reset_query_button).isShown());
        assertEquals(Arrays.asList(), results(search, BusLineSearchFragment.class));
    }

    @Test
    public void searchReopensOnTheLastTabAndTheEmptyStatePointsToTheOtherTab() throws Exception {
        AppHost host = openSearch();
        ViewPager pager = host.front().findViewById(R.id.view_pager);
        // A first opening lands on the line tab, pager item 0.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(host.front().findViewById(R.id.bus_tab_indicator).isSelected());

        // Switching to stops, backing out to home and reopening search must bring back the stop
        // tab, so the choice outlives the activity.
        host.tap(R.id.busstop_tab_indicator);
        host.front().onBackPressed();
        host.run(2);
        assertTrue(host.tap(R.id.dummy_search));
        // The reopened screen is a new activity, so search and pager are looked up again.
        Activity search = host.front();
        pager = search.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(search.findViewById(R.id.busstop_tab_indicator).isSelected());
        // The hint follows the tab, here the stop-search wording.
        assertEquals(search.getString(R.string.search_edittext_busstop_default_string),
                ((EditText) search.findViewById(R.id.search_query)).getHint().toString());

        type(host, "N26");
        // N26 is a night line and no stop, so the stop tab shows its empty state.
        assertEquals(Arrays.asList("(none)"), results(search, BusStopSearchFragment.class));
        ((View) list(search, BusStopSearchFragment.class).getParent()).findViewById(R.id.switch_tab).performClick();
        host.run(1);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Arrays.asList("N26"), results(search, BusLineSearchFragment.class));
    }
}
