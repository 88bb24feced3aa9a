/*
 * Robolectric tests that drive the library's base screens and widgets through small subclasses
 * written the way a calling app would write them. Each widget test builds its views in code and
 * hands them to show(), which makes them the content of the plain AppCompatActivity held in screen
 * and lays them out. The helpers drag, touch, tap and twoFingers then feed them synthetic touch
 * events, and results are read back from lists that the callbacks fill. The four alert subclasses
 * share the static heard list, so its order shows both which screens were told about the network
 * and in what sequence. rows() reads the logging database through ErrorLogTable.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syriza.cmp.app.CMPMainActivity;
import com.syriza.cmp.app.CMPMainAppCompatActivity;
import com.syriza.cmp.app.CMPMainFragmentActivity;
import com.syriza.cmp.app.CMPMainListActivity;
import com.syriza.cmp.app.CMPNetworkAlertActivity;
import com.syriza.cmp.app.CMPNetworkAlertAppCompatActivity;
import com.syriza.cmp.app.CMPNetworkAlertFragmentActivity;
import com.syriza.cmp.app.CMPNetworkAlertListActivity;
import com.syriza.cmp.database.DataBaseAccess;
import com.syriza.cmp.database.DataBaseHelper;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.AutoLinkHandlerTextView;
import com.syriza.cmp.library.CheckableLinearLayout;
import com.syriza.cmp.library.CheckableRelativeLayout;
import com.syriza.cmp.library.DragSortListAdapter;
import com.syriza.cmp.library.DragSortListView;
import com.syriza.cmp.library.EditDialog;
import com.syriza.cmp.library.EditTextWatcher;
import com.syriza.cmp.library.IconContextMenu;
import com.syriza.cmp.library.QCursorLoader;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.library.QRecyclerViewAdapter;
import com.syriza.cmp.library.QSpinner;
import com.syriza.cmp.library.SwipeDetector;
import com.syriza.cmp.library.TouchImageView;
import com.syriza.cmp.library.ZoomInAnimation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.openlog.ErrorLogTable;

/** The library's base screens and its widgets, on screens of a caller. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    /** What the callers' screens heard from the network alert hooks. */
    static final List<String> heard = new ArrayList<>();
    private Application app;
    /**
     * Bare host activity, rebuilt in setUp, that every widget test shows its views on.
     */
    private AppCompatActivity screen;

    /**
     * Empty concrete subclasses like this one give Robolectric an activity it can build and run
     * through its full lifecycle with the base class's behaviour unchanged.
     */
    public static class Main extends CMPMainActivity {
    }

    public static class MainCompat extends CMPMainAppCompatActivity {
    }

    public static class MainFragment extends CMPMainFragmentActivity {
    }

    /**
     * The list gets two rows only after the base onCreate has run, so the base class's setup comes
     * first.
     */
    public static class MainList extends CMPMainListActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, List.of("Canteen", "Shop")));
        }
    }

    /**
     * Each hook writes the class name plus "lost" or "back", so one shared list can show every
     * screen's calls in order.
     */
    public static class Alert extends CMPNetworkAlertActivity {
        @Override
        protected void onDisconnected() {
            heard.add("Alert lost");
        }

        @Override
        protected void onConnected() {
            heard.add("Alert back");
        }
    }

    public static class AlertCompat extends CMPNetworkAlertAppCompatActivity {
        @Override
        protected void onDisconnected() {
            heard.add("AlertCompat lost");
        }

        @Override
        protected void onConnected() {
            heard.add("AlertCompat back");
        }
    }

    public static class AlertFragment extends CMPNetworkAlertFragmentActivity {
        @Override
        protected void onDisconnected() {
            heard.add("AlertFragment lost");
        }

        @Override
        protected void onConnected() {
            heard.add("AlertFragment back");
        }
    }

    /**
     * The list screen sets its adapter after super.onCreate, like MainList, and reports both hooks
     * like the other alert screens.
     */
    public static class AlertList extends CMPNetworkAlertListActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, List.of("Canteen", "Shop")));
        }

        @Override
        protected void onDisconnected() {
            heard.add("AlertList lost");
        }

        @Override
        protected void onConnected() {
            heard.add("AlertList back");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Host.server() and Host.installProviders() run before any activity is built here. heard
        // is cleared because a static list outlives each test instance.
        Host.server();
        heard.clear();
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void baseScreensTrackTheAppAndShowTheNetworkAlert() {
        new AppSharedSystemPreference(app).setCurrentUser("U1001");
        for (Class<? extends Activity> base : List.of(Main.class, MainCompat.class, MainFragment.class, MainList.class)) {
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(base).setup();
            opened.pause().stop().destroy();
        }
        // The four base screens each opened and closed once while user U1001 was current, so each
        // table should hold exactly four matching rows.
        assertEquals(4, rows("select campuserid from openapplog where campuserid = 'U1001'").size());
        assertEquals(4, rows("select event1 from historylog where event1 = 'OpenApp'").size());
        assertEquals(4, rows("select event1 from historylog where event1 = 'CloseApp'").size());

        List<Activity> screens = new ArrayList<>();
        // All four alert screens stay open together, so a single network broadcast reaches every
        // one of them.
        for (Class<? extends Activity> base : List.of(Alert.class, AlertCompat.class, AlertFragment.class, AlertList.class))
            screens.add(Robolectric.buildActivity(base).setup().get());
        for (Activity s : screens)
            assertFalse(Host.texts(s).contains(app.getString(R.string.error_message_no_network)));
        // With the network lost, every screen must show the no-network text. After it comes back,
        // none may show it.
        network(false);
        for (Activity s : screens)
            assertTrue(Host.texts(s).contains(app.getString(R.string.error_message_no_network)));
        network(true);
        for (Activity s : screens)
            assertFalse(Host.texts(s).contains(app.getString(R.string.error_message_no_network)));
        // The expected order is all four "lost" calls and then all four "back" calls, each group
        // in the order the screens were built.
        assertEquals(List.of("Alert lost", "AlertCompat lost", "AlertFragment lost", "AlertList lost",
                "Alert back", "AlertCompat back", "AlertFragment back", "AlertList back"), heard);
    }

    @Test
    public void listWidgetsCheckReorderLoadMoreAndReload() {
        // Rows that check with their box, in a list that lets several be picked.
        ListView choices = new ListView(screen);
        // Multiple-choice mode lets both rows stay checked at once. Row 0 is a
        // CheckableLinearLayout and row 1 a CheckableRelativeLayout, so both row types are tested.
        choices.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        choices.setAdapter(new BaseAdapter() {
            public int getCount() {
                return 2;
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return position == 0 ? new LinearRow(parent.getContext()) : new RelativeRow(parent.getContext());
            }
        });
        show(choices);
        for (int i = 0; i < 2; i++)
            choices.performItemClick(choices.getChildAt(i), i, i);
        Host.idle();
        // Each row must report itself as checked and pass that state on to its CheckBox, which is
        // found by R.id.checkbox.
        for (int i = 0; i < 2; i++) {
            assertTrue(((Checkable) choices.getChildAt(i)).isChecked());
            assertTrue(choices.getChildAt(i).findViewById(R.id.checkbox) instanceof CheckBox);
            assertTrue(((CheckBox) choices.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
        }

        // Rows dragged by their handle: the first dropped on the third, then one pulled away.
        List<String> stops = new ArrayList<>(Arrays.asList("Canteen", "Coffee bar", "Shop", "Gym"));
        DragSortListView sorted = new DragSortListView(screen);
        sorted.setAdapter(new DragSortListAdapter<>(screen, stops));
        show(sorted);
        View first = sorted.getChildAt(0), third = sorted.getChildAt(2);
        // The grab point is 10 px in from the list's right edge, where the drag handle is
        // expected.
        int handle = sorted.getWidth() - 10;
        // Dropping row 0 on row 2's centre turns [Canteen, Coffee bar, Shop, Gym] into [Coffee
        // bar, Shop, Canteen, Gym]. The check reads stops itself, so the adapter must reorder the
        // very list it was given.
        drag(sorted, handle, centre(first), handle, centre(third));
        assertEquals(List.of("Coffee bar", "Shop", "Canteen", "Gym"), stops);
        // This drag grabs row 3 by its handle and moves it sideways to x = 5 at the same height.
        // The assertion expects this to remove the row, leaving three entries.
        drag(sorted, handle, centre(sorted.getChildAt(3)), 5, centre(sorted.getChildAt(3)));
        assertEquals(List.of("Coffee bar", "Shop", "Canteen"), stops);
        assertEquals("Canteen", ((TextView) sorted.getChildAt(2).findViewById(R.id.text)).getText().toString());

        // A list that loads more when scrolled to its end, with a loading row meanwhile.
        List<String> items = new ArrayList<>();
        // Thirty rows of at least 120 px make the list about 3600 px tall, far taller than the
        // screen, so scrolling can reach its end.
        for (int i = 1; i <= 30; i++)
            items.add("Payment " + i);
        RecyclerView recycler = new RecyclerView(screen);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        Payments adapter = new Payments(recycler, items);
        List<String> loads = new ArrayList<>();
        // The listener adds a loading row, so item 30 becomes the progress row until
        // removeLoadingItem is called.
        adapter.setOnLoadMoreListener(() -> {
            loads.add("more");
            adapter.addLoadingItem();
        });
        recycler.setAdapter(adapter);
        show(recycler);
        recycler.scrollToPosition(29);
        // The large scrollBy pushes past the last row, which is what triggers a single load-more
        // call.
        recycler.scrollBy(0, 10000);
        Host.idle();
        assertEquals(List.of("more"), loads);
        // Row 30 is scrolled into view and laid out before its view holder is looked up. Otherwise
        // findViewHolderForAdapterPosition could return null.
        recycler.scrollToPosition(30);
        Host.idleFor(100);
        assertTrue(recycler.findViewHolderForAdapterPosition(30).itemView.findViewById(R.id.progressBar) instanceof ProgressBar);
        // After the loading row is removed and one payment appended, the count must be 31: all
        // data items and no loading row.
        adapter.removeLoadingItem();
        items.add("Payment 31");
        adapter.setLoaded();
        assertEquals(31, adapter.getItemCount());

        // A cursor loaded from a caller's database, loaded again when the table changes.
        new AppSharedSystemPreference(app).setCurrentUser("U1001");
        // The current user is set first, and the database is created through the Notes factory
        // before any loader queries it.
        DataBaseHelper.perCreateDB(screen, Notes::new);
        List<Integer> counts = new ArrayList<>();
        LoaderManager.getInstance(screen).initLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // The loader's query function builds its own DataBaseAccess on the notes table and
                // selects only the text column. args is null here because initLoader was given
                // null.
                return new QCursorLoader(screen, (context, a) -> new DataBaseAccess(context, "notes", Notes::new)
                        .query(new String[] {"text"}, null, null, null), args);
            }

            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                counts.add(cursor.getCount());
            }

            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
        // The first callback carries the initial count. The insert below must cause a second load
        // whose count is exactly one higher.
        Host.waitUntil(() -> counts.size() == 1);
        ContentValues row = new ContentValues();
        row.put("text", "lunch 120");
        new DataBaseAccess(screen, "notes", Notes::new).insert(row);
        Host.waitUntil(() -> counts.size() == 2);
        assertEquals(counts.get(0) + 1, (int) counts.get(1));
    }

    @Test
    public void inputWidgetsReportWhatTheUserDoes() {
        LinearLayout form = new LinearLayout(screen);
        form.setOrientation(LinearLayout.VERTICAL);
        AutoLinkHandlerTextView link = new AutoLinkHandlerTextView(screen);
        link.setAutoLinkMask(Linkify.WEB_URLS);
        List<String> opened = new ArrayList<>();
        link.setAutoLinkHandler((view, url) -> opened.add(url) && url.contains("manual"));
        link.setText("Read https://manual.example/qpay or https://www.example.com/help");
        EditText amount = new EditText(screen);
        EditTextWatcher watcher = new EditTextWatcher();
        List<String> typed = new ArrayList<>();
        // The watcher reports the field's whole text after each change, so setText("12") and then
        // append("0") give "12" and then "120".
        watcher.setCallBack(typed::add);
        amount.addTextChangedListener(watcher);
        QSpinner shops = new QSpinner(screen);
        shops.setAdapter(new ArrayAdapter<>(screen, android.R.layout.simple_spinner_item, List.of("Canteen", "Shop")));
        List<String> clicks = new ArrayList<>();
        // AdapterView's own setOnClickListener throws an exception, so this line only works
        // because QSpinner accepts a click listener.
        shops.setOnClickListener(v -> clicks.add("shops"));
        View pad = new View(screen);
        SwipeDetector swipe = new SwipeDetector();
        List<SwipeDetector.SwipeAction> swipes = new ArrayList<>();
        swipe.setCallBack(swipes::add);
        pad.setOnTouchListener(swipe);
        form.addView(link);
        form.addView(amount);
        form.addView(shops);
        form.addView(pad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        show(form);

        URLSpan[] spans = ((Spannable) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        spans[0].onClick(link);
        spans[1].onClick(link);
        assertEquals(List.of("https://manual.example/qpay", "https://www.example.com/help"), opened);
        assertEquals("https://www.example.com/help", shadowOf(screen).getNextStartedActivity().getDataString());

        amount.setText("12");
        amount.append("0");
        assertEquals(List.of("12", "120"), typed);
        assertTrue(shops.performClick());
        assertEquals(List.of("shops"), clicks);
        // The swipe from (300,100) to (120,110) moves -180 px in x and only 10 px in y, so it
        // reads as right-to-left (RL).
        touch(pad, MotionEvent.ACTION_DOWN, 300, 100);
        touch(pad, MotionEvent.ACTION_UP, 120, 110);
        assertEquals(SwipeDetector.SwipeAction.RL, swipe.getAction());
        // From (100,50) to (110,300), y grows by 250 px against 10 px in x, giving top-to-bottom
        // (TB). This check reads the callback's last value rather than getAction().
        touch(pad, MotionEvent.ACTION_DOWN, 100, 50);
        touch(pad, MotionEvent.ACTION_UP, 110, 300);
        assertEquals(SwipeDetector.SwipeAction.TB, swipes.get(swipes.size() - 1));

        // A one-field dialog hands back what was typed.
        List<String> saved = new ArrayList<>();
        // The dialog receives a title, a starting value and a callback. Submitting passes the
        // EditText itself to the callback and closes the dialog.
        new EditDialog(screen, "Invoice e-mail", "alice@taltario.example",
                v -> saved.add(((EditText) v).getText().toString())).show();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Invoice e-mail", ((TextView) edit.findViewById(R.id.personalinfo_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.personalinfo_value)).setText("alice.wang@taltario.example");
        edit.findViewById(R.id.personalinfo_submit).performClick();
        assertEquals(List.of("alice.wang@taltario.example"), saved);
        assertFalse(edit.isShowing());

        // A menu of icon rows reports the tag of the row picked.
        IconContextMenu menu = new IconContextMenu(screen);
        // Each row takes a label (as text or a string resource), an icon resource (or -1 for none)
        // and an integer tag. Clicking row 0 must report tag 11.
        menu.addItem(screen.getResources(), "Take a photo", R.mipmap.img_code_qpay, 11);
        menu.addItem(screen.getResources(), R.string.cancel, -1, 12);
        List<Integer> picked = new ArrayList<>();
        menu.setOnClickListener(picked::add);
        menu.showMenu("Picture");
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(choose.getListView().getChildAt(0), 0, 11);
        assertEquals(List.of(11), picked);

        // Progress dialogs show on a screen, and not without one.
        QProgressDialog waiting = QProgressDialog.show(screen, R.string.process_message_report);
        assertTrue(waiting.isShowing());
        QProgressDialog.dismiss(waiting);
        assertFalse(waiting.isShowing());
        // Given the Application instead of an activity, show returns null and no dialog is shown.
        assertNull(QProgressDialog.show(app, R.string.process_message_report));
    }

    @Test
    public void imageWidgetsZoomDragAndAnswerTaps() {
        LinearLayout gallery = new LinearLayout(screen);
        gallery.setOrientation(LinearLayout.VERTICAL);
        ImageView thumb = new ImageView(screen);
        thumb.setImageDrawable(new BitmapDrawable(screen.getResources(), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        // as a caller's screen lays it out: the large view over the whole screen, invisible until zoomed
        ImageView expanded = new ImageView(screen);
        expanded.setVisibility(View.INVISIBLE);
        TouchImageView photo = new TouchImageView(screen);
        photo.setImageDrawable(new BitmapDrawable(screen.getResources(), Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));
        photo.setCanHandleTouch(true);
        List<String> taps = new ArrayList<>();
        photo.setOnClickListener(v -> taps.add("click"));
        photo.setOnLongClickListener(v -> taps.add("long"));
        // The 80x60 thumbnail sits above a 300 px tall photo. The large view fills the whole
        // FrameLayout on top of them.
        gallery.addView(thumb, new LinearLayout.LayoutParams(80, 60));
        gallery.addView(photo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        FrameLayout container = new FrameLayout(screen);
        container.addView(gallery);
        container.addView(expanded, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        show(container);

        ZoomInAnimation zoom = new ZoomInAnimation(screen);
        // Starting the zoom shows the large view and hides the thumbnail at once. After a 1000 ms
        // wait, the large view must sit unscaled at (0,0) with the container's width.
        zoom.zoomImageFromThumb(thumb, expanded);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals(0f, thumb.getAlpha(), 0);
        Host.idleFor(1000);
        // the zoom ends with the picture at full size where the large view lies
        assertEquals(1f, expanded.getScaleX(), 0);
        assertEquals(1f, expanded.getScaleY(), 0);
        assertEquals(0f, expanded.getX(), 0);
        assertEquals(0f, expanded.getY(), 0);
        assertEquals(container.getWidth(), expanded.getWidth());
        // Closing hides the large view with GONE, not INVISIBLE, and fades the thumbnail back to
        // full opacity.
        zoom.closeZoomImageFromThumb();
        Host.idleFor(1000);
        assertEquals(View.GONE, expanded.getVisibility());
        assertEquals(1f, thumb.getAlpha(), 0);

        // A double tap zooms the photo in, a drag moves it, a second double tap restores it.
        Matrix fitted = new Matrix(photo.getImageMatrix());
        tap(photo, 100, 100);
        Host.idleFor(100);
        tap(photo, 100, 100);
        Matrix zoomed = new Matrix(photo.getImageMatrix());
        assertNotEquals(fitted, zoomed);
        long down = SystemClock.uptimeMillis();
        // A drag 40 px left and 10 px up while zoomed must move the image, changing the matrix.
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 60, 90, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 60, 90, 0));
        assertNotEquals(zoomed, photo.getImageMatrix());
        // Waiting 500 ms keeps the next taps apart from the drag. The second double tap must bring
        // back exactly the fitted matrix.
        Host.idleFor(500);
        tap(photo, 100, 100);
        Host.idleFor(100);
        tap(photo, 100, 100);
        Host.idleFor(500);
        assertEquals(fitted, photo.getImageMatrix());
        // A single tap is a click; a press held down is a long click.
        Host.idleFor(500);
        // After a lone tap, the 500 ms wait lets it be reported as a click rather than the first
        // half of a double tap. The press held for 1000 ms must then give exactly one long click.
        tap(photo, 50, 50);
        Host.idleFor(500);
        down = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        Host.idleFor(1000);
        photo.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(List.of("click", "long"), taps);
        // Two fingers put down 6 px apart and then spread are no pinch: the photo keeps its size.
        down = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The second finger goes down at index 1, encoded in the action's pointer-index bits. It
        // lands at y = 106, then moves to 280 and lifts before the first finger.
        photo.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 106));
        photo.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 280));
        photo.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 280));
        photo.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(fitted, photo.getImageMatrix());
    }

    /** A touch event of two fingers, the first at (100, 100) and the second at (100, y). */
    private static MotionEvent twoFingers(long down, int action, float y) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[0].y = 100;
        at[1].x = 100;
        at[1].y = y;
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A row that checks with its box, built as its inflation would. */
    private static class LinearRow extends CheckableLinearLayout {
        /**
         * The checkbox is added before onFinishInflate is called, so the child is already there
         * when it runs, as it would be after inflation.
         */
        LinearRow(Context context) {
            super(context, null);
            addView(box(context));
            onFinishInflate();
        }
    }

    private static class RelativeRow extends CheckableRelativeLayout {
        /**
         * The box sits one level down, inside a LinearLayout, so the row has to find it below its
         * direct children.
         */
        RelativeRow(Context context) {
            super(context, null, 0);
            LinearLayout line = new LinearLayout(context);
            line.addView(box(context));
            addView(line);
            onFinishInflate();
        }
    }

    /**
     * Every row's box carries R.id.checkbox, the id the test looks it up by.
     */
    private static CheckBox box(Context context) {
        CheckBox box = new CheckBox(context);
        box.setId(R.id.checkbox);
        return box;
    }

    /** A caller's list of payments on the library's adapter. */
    private static class Payments extends QRecyclerViewAdapter<RecyclerView.ViewHolder> {
        private final List<String> items;

        Payments(RecyclerView recycler, List<String> items) {
            super(recycler);
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            text.setMinHeight(120);
            return new RecyclerView.ViewHolder(text) {
            };
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }

        @Override
        public List<?> getData() {
            return items;
        }
    }

    /**
     * Version 1 schema with a notes table holding _id and text. onUpgrade stays empty because only
     * version 1 is ever used.
     */
    private static class Notes extends DataBaseHelper {
        Notes(Context context) {
            super(context, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, text TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Idling after setContentView lets layout run, so getChildAt, getWidth and row positions are
     * valid when the tests read them.
     */
    private void show(View view) {
        screen.setContentView(view);
        Host.idle();
    }

    /** The device loses its network, or gets it back, and says so. */
    private void network(boolean connected) {
        // The active network is set before the broadcast, so any screen that checks connectivity
        // on receiving it sees the new state. null means no network. The 3000 ms idle gives the
        // screens time to react.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        Host.idleFor(3000);
    }

    /**
     * The vertical midpoint of a row; for example, top 0 and bottom 48 give 24.
     */
    private static int centre(View row) {
        return (row.getTop() + row.getBottom()) / 2;
    }

    /**
     * Down, one move straight to the target, then up, 50 ms apart and sharing one down time. The
     * final idle lets the list apply the drop before it is checked.
     */
    private static void drag(ListView list, int fromX, int fromY, int toX, int toY) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        Host.idle();
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Down and up 20 ms apart at the same point, short enough to count as a tap and not a press.
     */
    private static void tap(View view, int x, int y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first column of a query on apptracker.db. */
    private List<String> rows(String sql) {
        List<String> values = new ArrayList<>();
        // Reads only column 0 of each row, and try-with-resources closes the cursor even if
        // reading fails.
        try (Cursor c = new ErrorLogTable(app).queryReadable(sql, null)) {
            while (c.moveToNext())
                values.add(c.getString(0));
        }
        return values;
    }
}
