/*
 * Robolectric test of the notice screen opened on a chosen notice, covering its attachment link
 * and page-by-page loading as the list reaches its end. `scrollToEnd` pulls the list's private
 * scroll listener out by reflection and feeds it the calls a real scroll would make.
 */
package com.rentalix.yhagency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends AppTestBase {

    @Test
    public void opensTappedNoticeWithAttachmentAndPagesOnScroll() throws Exception {
        signedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class).putExtra("idx", 3);
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, intent).setup().get();
        ExpandableListView list = notice.findViewById(R.id.noticeList);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);

        assertEquals(10, list.getExpandableListAdapter().getGroupCount());
        // The `idx` extra of 3 expands group 3, which holds notice 20 with its attachment shown as
        // a link.
        assertTrue(list.isGroupExpanded(3));
        TextView body = (TextView) list.getExpandableListAdapter().getChildView(3, 0, true, null, list).findViewById(R.id.tvContents);
        assertTrue(body.getText().toString().contains("공지 20 내용입니다."));
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals("http://127.0.0.1/files/notice20.pdf", links[0].getURL());

        // Two end-of-list scrolls arrive before the second page does, and the count must settle at
        // exactly 20, so the second scroll does not fetch the page again.
        scrollToEnd(list);
        scrollToEnd(list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() >= 20);
        settle();
        assertEquals(20, list.getExpandableListAdapter().getGroupCount());
        scrollToEnd(list);
        // The third page adds only three, 23 in all; a further scroll finds nothing more and the
        // last-item flag clears.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 23);
        scrollToEnd(list);
        waitFor(() -> !notice.lastItemVisibleFlag);
        assertEquals(23, list.getExpandableListAdapter().getGroupCount());
    }

    /** What the list tells its scroll listener when the user scrolls to the last row and stops. */
    private static void scrollToEnd(ExpandableListView list) throws Exception {
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) f.get(list);
        int count = list.getExpandableListAdapter().getGroupCount();
        // For 10 groups this reports first visible 5 with 5 visible of 10, so the last row is on
        // screen when the idle state follows.
        listener.onScroll(list, count - 5, 5, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
