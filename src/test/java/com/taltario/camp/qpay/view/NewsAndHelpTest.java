/*
 * Robolectric tests that log in as one user and drive the announcement, notice, FAQ and about
 * screens. They check both what the views show and what the app stored in its Announcements and
 * Notices tables. The announcement tests edit the live "articles" array under Host.server().data
 * and put the seeded entries back in a finally block, so later readers of that array see its
 * original content. Helpers build article objects, pull the swipe-refresh layout down with
 * synthetic touches and then fire its listener, and find the answer WebView among the FAQ rows.
 */
package com.taltario.camp.qpay.view;

import static com.taltario.camp.qpay.view.MainScreenTest.home;
import static com.taltario.camp.qpay.view.MainScreenTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltario.camp.qpay.Host;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.myDB.Announcements;
import com.taltario.camp.qpay.myDB.Notices;
import com.taltario.camp.qpay.view.about.AboutFragment;
import com.taltario.camp.qpay.view.notice.NoticeContentActivity;
import com.taltario.camp.qpay.view.qpay_announcement_page.AnnouncementDetailActivity;
import com.taltario.camp.qpay.view.qpay_my_page.AgreementActivity;
import com.taltario.camp.qpay.view.qpay_setting_passcode_page.CommonProblemActivity;
import com.taltario.camp.qpay.view.qpay_setting_passcode_page.CommonProblemDetailActivity;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.TransactionLogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** Announcements, notices, the FAQ and the about pages, each run from the app after a login. */
@RunWith(RobolectricTestRunner.class)
public class NewsAndHelpTest {

    @Test
    public void announcementsLoadRefreshForNewerScrollForOlderAndOpenAPicture() throws Exception {
        // Gson hands back the array held inside the server data, not a copy, so every add or clear
        // below changes the data Host.server() holds.
        JsonArray articles = articles();
        // A deep snapshot taken before any change; the finally block refills the array from it.
        JsonArray seeded = articles.deepCopy();
        // Twenty-one extra articles with ids 401 to 421, one per December day. Day 5, for example,
        // gives id 405 dated "2024/12/05 08:00:00". These alone already exceed one page of 20.
        for (int day = 1; day <= 21; day++)
            articles.add(article(400 + day, String.format("2024/12/%02d 08:00:00", day), "Canteen menu of December " + day, new JsonArray()));
        try {
            MainActivity main = home("dave", "Dave#2024");
            tab(main, R.id.navigation_qa);
            RecyclerView list = main.findViewById(R.id.list);
            // The first load is expected to stop at 20 items, in both the local table and the
            // adapter, while the array holds more.
            Host.waitUntil(() -> new Announcements(main).getAll().size() == 20 && list.getAdapter().getItemCount() == 20);
            // This text is not one of the added canteen menus, so it comes from a seeded article
            // that has to be within the first 20 shown.
            assertTrue(Host.texts(main).contains("Year-end event: every staff member gets 300 event points."));

            JsonArray picture = new JsonArray();
            JsonObject file = new JsonObject();
            file.addProperty("title", "logo.png");
            file.addProperty("description", "logo.png");
            // The address points at CompanyLogo/ under the core API URL, which CmpApi.logo answers
            // with a one-colour PNG for a known company code.
            file.addProperty("imageUrl", Host.server().settings.get("cmplibrary_api_url_1_core") + "CompanyLogo/TALTARIO.png");
            picture.add(file);
            // Dated 2030, later than the December articles added above. The click further down
            // expects it at adapter position 0 once the refresh has run.
            articles.add(article(500, "2030/01/01 09:00:00", "Our new logo", picture));
            pullToRefresh(main.findViewById(R.id.swiperefresh));
            Host.waitUntil(() -> Host.texts(main).contains("Our new logo"));
            // 21 is the first page of 20 plus the one new article; older pages have not been
            // fetched yet.
            assertEquals(21, new Announcements(main).getAll().size());

            // The picture view, not the whole row, is tapped, and the next started activity must
            // be the announcement detail.
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_content).performClick();
            Activity detail = Host.next(main);
            assertEquals(AnnouncementDetailActivity.class, detail.getClass());
            // "QPay Team" is the createUserName that article() puts into every built article.
            assertTrue(Host.texts(detail).containsAll(List.of("QPay Team", "2030/01/01 09:00:00", "Our new logo")));

            // A scroll far past the end makes the list ask for older items. The wait then needs
            // every entry of the array, seeded and added, in the adapter, which can take more than
            // one further page.
            list.scrollBy(0, 100000);
            Host.waitUntil(() -> list.getAdapter().getItemCount() == articles.size());
            assertEquals(articles.size(), new Announcements(main).getAll().size());
        } finally {
            // asList() is a live view of the array, so clearing it empties the array itself before
            // the snapshot goes back in.
            articles.asList().clear();
            articles.addAll(seeded);
        }
    }

    @Test
    public void noAnnouncementsShowTheEmptyText() throws Exception {
        JsonArray articles = articles();
        JsonArray seeded = articles.deepCopy();
        // Emptied through the live list view; the finally block adds the snapshot back to the
        // emptied array.
        articles.asList().clear();
        try {
            MainActivity main = home("dave", "Dave#2024");
            tab(main, R.id.navigation_qa);
            // The wait ends once the view with id android.R.id.empty becomes visible; only then is
            // the empty text checked.
            Host.waitUntil(() -> main.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
            assertTrue(Host.texts(main).contains(main.getString(R.string.txt_list_empty)));
        } finally {
            articles.addAll(seeded);
        }
    }

    @Test
    public void noticesOfTheLast30DaysOpenTheTransactionLog() throws Exception {
        MainActivity main = home("dave", "Dave#2024");
        tab(main, R.id.navigation_notifications);
        // A row's text joins the other party and a signed amount, here "Bob Lee" and +200. Seeing
        // it means the notices have loaded.
        Host.waitUntil(() -> Host.texts(main).contains("Bob Lee+200"));
        // Three notices are expected in the local table, matching the rows checked next.
        assertEquals(3, new Notices(main).getAll().size());
        List<String> texts = Host.texts(main);
        assertTrue(texts.contains("Staff Canteen-120"));
        // This searches the joined text of the whole list, so no row may contain "Corner Shop",
        // even as part of a longer string.
        assertFalse(texts.toString().contains("Corner Shop"));

        RecyclerView list = main.findViewById(R.id.list);
        // Tapping the first notice row is expected to open the transaction log.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(TransactionLogActivity.class, Host.next(main).getClass());
    }

    @Test
    public void faqListsTheQuestionsByTypeAndOpensAnAnswer() throws Exception {
        MainActivity main = home("dave", "Dave#2024");
        tab(main, R.id.navigation_myaccount);
        // The FAQ entry sits on the account tab.
        main.findViewById(R.id.view_common_problem).performClick();
        Activity faq = Host.next(main);
        assertEquals(CommonProblemActivity.class, faq.getClass());
        Host.waitUntil(() -> Host.texts(faq).contains("How do I pay?"));
        assertTrue(Host.texts(faq).containsAll(List.of("Paying", "How do I cancel a payment?")));

        // The first clickable child of this layout is taken as the first question row. The loop
        // breaks after one tap, so only one activity starts.
        ViewGroup rows = faq.findViewById(R.id.constraintLayout_common_problem_classification);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).isClickable()) {
                rows.getChildAt(i).performClick();
                break;
            }
        }
        Activity answer = Host.next(faq);
        assertEquals(CommonProblemDetailActivity.class, answer.getClass());
        // The detail repeats the type "Paying" and shows the question in its stored Chinese text
        // rather than the English one the list showed.
        assertTrue(Host.texts(answer).containsAll(List.of("Paying", "如何付款？")));
        // The answer WebView shows up in the same layout id only later, so the test polls until
        // webViewIn finds one.
        Host.waitUntil(() -> webViewIn(answer) != null);
        // Robolectric's WebView shadow keeps the data of the last loadDataWithBaseURL call, and
        // the answer HTML has to contain the given term.
        assertTrue(shadowOf(webViewIn(answer)).getLastLoadDataWithBaseURL().data.contains("掃碼"));
    }

    @Test
    public void aboutShowsTheTermsWithTheVersion() throws Exception {
        MainActivity main = home("dave", "Dave#2024");
        tab(main, R.id.navigation_myaccount);
        main.findViewById(R.id.view_abount).performClick();
        // Waits until the next started intent targets AgreementActivity, so the activity taken
        // just below is that screen and not one started earlier.
        Host.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null
                && new ComponentName(main, AgreementActivity.class).equals(shadowOf(main).peekNextStartedActivity().getComponent()));
        Activity about = Host.next(main);
        assertEquals(AgreementActivity.class, about.getClass());
        // Expected title: the about title, then in parentheses the version label, a full-width
        // colon and version 1.029.
        assertTrue(Host.texts(about).contains(main.getString(R.string.title_my_setting_about) + "(" + main.getString(R.string.title_version) + "：1.029)"));
        WebView terms = about.findViewById(R.id.txt_my_about);
        // The terms are loaded as data rather than a URL, so the check reads the last
        // loadDataWithBaseURL.
        assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("QPay member terms"));
    }

    @Test
    public void noticeContentAndTheAboutPagesOpenAsAHostWouldOpenThem() throws Exception {
        // Starts the notice screen straight from an intent carrying its three extras, as another
        // app would, before any login in this test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeContentActivity.class)
                .putExtra(NoticeContentActivity.ARG_TITLE, "Payment made")
                .putExtra(NoticeContentActivity.ARG_CONTENT, "You paid 120 points to Staff Canteen")
                .putExtra(NoticeContentActivity.ARG_DATE, "2025/01/10 12:00:00");
        Activity notice = Host.start(NoticeContentActivity.class, intent);
        assertTrue(Host.texts(notice).containsAll(List.of("Payment made", "You paid 120 points to Staff Canteen", "2025/01/10 12:00:00")));

        MainActivity main = home("dave", "Dave#2024");
        // commitNow swaps the fragment in synchronously, and Host.idle then lets queued work run
        // before the texts are read.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content, new AboutFragment()).commitNow();
        Host.idle();
        assertTrue(Host.texts(main).containsAll(List.of(main.getString(R.string.title_mycar),
                main.getString(R.string.title_activity_notice_parkingspace), main.getString(R.string.title_activity_notice_carpool))));
        // getLastLoadedUrl records loadUrl calls, so this checks the manual address the fragment
        // opened.
        assertEquals("https://manual.example/Manual/Android-MyCar.html", shadowOf((WebView) main.findViewById(R.id.saas_webpage)).getLastLoadedUrl());
    }

    /** Logs in and waits for the home tab to show the user's name. */
    /** The company's announcements on the stand-in. */
    private static JsonArray articles() throws Exception {
        return Host.server().data.getAsJsonObject("qpay").getAsJsonArray("articles");
    }

    /**
     * Builds one object for the articles array. communityId, communityName and the creator are
     * fixed, so every built article carries "QPay Team" as its author.
     */
    private static JsonObject article(int id, String date, String content, JsonArray imageFiles) {
        JsonObject article = new JsonObject();
        article.addProperty("articleId", id);
        article.addProperty("communityId", "QPAY");
        article.addProperty("communityName", "QPay news");
        article.addProperty("createUserId", "U0001");
        article.addProperty("createUserName", "QPay Team");
        article.addProperty("content", content);
        article.addProperty("replyDateTime", date);
        article.add("imageFiles", imageFiles);
        return article;
    }

    /**
     * A finger drags the list down from its top and lets go. The spinner's animation, which ends by
     * calling the layout's refresh listener, does not run under Robolectric: the host calls it.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // One base time serves all events. Each move is stamped now + y, so the move to y=120
        // happens at now + 120 ms and the times grow with the drag.
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // Ten moves from y=40 to y=400 in steps of 40 at x=100, a 380-pixel drag from the
        // touch-down at y=20.
        for (int y = 40; y <= 400; y += 40)
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 420, MotionEvent.ACTION_UP, 100, 400, 0));
        // Passes only if the drag went past the layout's trigger distance before release.
        assertTrue(layout.isRefreshing());
        // The listener is private and is reached by reflection on the field name mListener. If the
        // library renames that field, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static WebView webViewIn(Activity activity) {
        // Looks only at direct children of the classification layout and returns the first
        // WebView. It returns null while there is none yet, which keeps the caller's waitUntil
        // polling.
        ViewGroup rows = activity.findViewById(R.id.constraintLayout_common_problem_classification);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof WebView)
                return (WebView) rows.getChildAt(i);
        }
        return null;
    }
}
