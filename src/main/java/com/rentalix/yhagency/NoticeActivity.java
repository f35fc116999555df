/*
 * Lists notices in an expandable list. Each group is one notice's title and date, and its single
 * child shows the contents with an optional attachment link. Pages are fetched by offset, and the
 * next page loads when scrolling stops at the last row. `lastItemVisibleFlag` and `loading`
 * together keep more than one request from going out at a time. A position passed in by the caller
 * is scrolled to and expanded once, after the first answer arrives.
 */
package com.rentalix.yhagency;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.rentalix.yhagency.api.Api;
import com.rentalix.yhagency.api.MyResponse;
import com.rentalix.yhagency.model.AgentAuth;
import com.rentalix.yhagency.model.NoticeList;
import com.rentalix.yhagency.pref.AgentInfoPref;
import com.rentalix.yhagency.tool.FontCache;
import com.rentalix.yhagency.tool.L;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends AppCompatActivity {
    private final String TAG = "NoticeActivity";

    /**
     * Reads `mNoticeList` directly, so any change to the list must be followed by
     * `notifyDataSetChanged`.
     */
    private NoticeListAdapter mNoticeListAdapter = new NoticeListAdapter();
    /**
     * Grows page by page; it is never cleared on a non-empty answer, so each page appends to the
     * ones before it.
     */
    private ArrayList<NoticeList> mNoticeList = new ArrayList<>();
    /**
     * Group position to open on arrival, or -1 for none; reset to -1 once used, so later pages do
     * not scroll or expand again.
     */
    private int noticeIdx;
    /**
     * The offset sent as the page parameter, advanced by each answer's `count` rather than by one
     * per page.
     */
    private int pageNum = 0;
    /**
     * Set once the last row is on screen, and cleared when an answer arrives.
     */
    boolean lastItemVisibleFlag = false;
    /** Set while a page request is out, so further idle events send no second one. */
    private boolean loading = false;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notice);

        ((TextView) findViewById(R.id.textView)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
        ((TextView) findViewById(R.id.tvNoItem)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));

        ExpandableListView noticeListView = findViewById(R.id.noticeList);
        // The list itself shows the "no items" view whenever the adapter has no groups.
        noticeListView.setEmptyView( findViewById(R.id.tvNoItem) );
        noticeListView.setAdapter(mNoticeListAdapter);
        noticeListView.setGroupIndicator(null);
        noticeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
                // 스크롤이 끝에 도달했는지 체크
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !lastItemVisibleFlag) {
                    // True when the visible rows reach the end, for example rows 10–19 of 20 (10 +
                    // 10 == 20); an empty list never sets it.
                    lastItemVisibleFlag = true;
                }
            }
            @Override
            public void onScrollStateChanged( AbsListView view, int scrollState ) {
                // OnScrollListener.SCROLL_STATE_IDLE은 스크롤이 이동하다가 멈추었을때 발생되는 스크롤 상태입니다.
                // 스크롤이 멈추었을때만 마지막 셀 도달 여부를 변수로 체크해서 다음 목록을 불러옵니다.
                if( ( scrollState == SCROLL_STATE_IDLE ) && lastItemVisibleFlag && !loading ) {
                    // Fires only when scrolling comes to rest at the end with no request out, so a
                    // fling past the bottom sends a single request.
                    getNoticeList();
                }
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // -1 when started without an extra, for example from the "more" button.
        noticeIdx = getIntent().getIntExtra("idx", -1);

        getNoticeList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        L.d(TAG, "onResume()");
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Each notice is a group with exactly one child; the group and its child both return the same
     * `NoticeList` object.
     */
    private class NoticeListAdapter extends BaseExpandableListAdapter {

        @Override
        public NoticeList getGroup(int groupPosition) {
            // Returns null past the end instead of throwing.
            if (groupPosition < mNoticeList.size()) {
                return mNoticeList.get(groupPosition);
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            return mNoticeList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.noticelist_item, parent, false);
                ((TextView) convertView.findViewById(R.id.tvTitle)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
                ((TextView) convertView.findViewById(R.id.tvDate)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
            }

            NoticeList notice = getGroup(groupPosition);
            ((TextView) convertView.findViewById(R.id.tvTitle)).setText(notice.getTitle());
            ((TextView) convertView.findViewById(R.id.tvDate)).setText(notice.getRegdate());
            // The arrow's selected state follows expansion, so its drawable can show open or
            // closed.
            if (isExpanded) {
                convertView.findViewById(R.id.ivArrow).setSelected(true);
            } else {
                convertView.findViewById(R.id.ivArrow).setSelected(false);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public NoticeList getChild(int groupPosition, int childPosition) {
            // `childPosition` is ignored, since there is only one child per group.
            return mNoticeList.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            NoticeList item = getChild(groupPosition, childPosition);
            if (item != null) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.noticelist_sub_item, null);
                    ((TextView) convertView.findViewById(R.id.tvContents)).setTypeface(FontCache.getTypeface(FontCache.FontName.NanumBarunGothicBold));
                }

                // Contents are treated as HTML; the leading break separates them from the group
                // row.
                String html = "<br/>" + item.getContents();

                // 첨부 파일 있을때 추가
                if (!TextUtils.isEmpty(item.getFile()) && (TextUtils.equals(item.getFile(), "null") == false)) {
                    html += "<br/>" + "<br/>" + "<a href=\"" + item.getFile() + "\">첨부 파일</a>" + "<br/>";
                }

                // 하이퍼링크 전용 텍스트 뷰
                ((TextView) convertView.findViewById(R.id.tvContents)).setText(Html.fromHtml(html));
                ((TextView) convertView.findViewById(R.id.tvContents)).setMovementMethod(LinkMovementMethod.getInstance());

            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Requests the page at `pageNum`, appends any notices it returns, and then, in `finally`,
     * opens the group the caller asked for.
     */
    void getNoticeList() {
        AgentAuth agentAuth = AgentInfoPref.getAgentInfo(this);
        // Set before sending, so a scroll that stops while the request is out does not start
        // another one.
        loading = true;
        Api.getNoticeList(pageNum + "", agentAuth.getUser_type(), new MyResponse() {
            @Override
            public void onResponse(int requestCode, JSONObject response) {
                try {
                    // Both guards are released first thing, before parsing, so a bad answer does
                    // not block later scroll loads.
                    lastItemVisibleFlag = false;
                    loading = false;

                    // For example, answers with counts 10 then 10 move the offset 0 → 10 → 20. A
                    // count of 0 leaves it unchanged, so the next scroll to the end asks for the
                    // same offset again.
                    if (response.getInt("count") != 0) pageNum += response.getInt("count");

                    JSONArray jsonArray = response.getJSONArray("notices");
                    TextView tvNoItem = findViewById(R.id.tvNoItem);
                    if (jsonArray.length() > 0) {
                        tvNoItem.setVisibility(View.INVISIBLE);
                        for (int idx = 0; idx < jsonArray.length(); idx++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(idx);
                            // The `opt` getters substitute 0 or an empty string for missing keys,
                            // so one incomplete notice does not stop the page.
                            int no = jsonObject.optInt("idx");
                            String title = jsonObject.optString("title");
                            String contents = jsonObject.optString("contents");
                            String regdate = jsonObject.optString("regdate");
                            String imageurl = jsonObject.optString("imageurl");
                            String important = jsonObject.optString("important");
                            String file = jsonObject.optString("filepath");

                            mNoticeList.add(new NoticeList(no, title, contents, regdate, imageurl, important, file));
                        }
                        mNoticeListAdapter.notifyDataSetChanged();
                    } else {
                        // An empty page shows the "no items" label only when nothing has been
                        // loaded yet; at the end of a non-empty list it changes nothing.
                        if (mNoticeList.size() == 0) {
                            mNoticeList.clear();
                            mNoticeListAdapter.notifyDataSetChanged();
                            tvNoItem.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after a JSON error, so the requested notice is still scrolled to
                    // and expanded if that many groups exist.
                    if (noticeIdx != -1) {
                        ExpandableListView noticeListView = findViewById(R.id.noticeList);
                        noticeListView.smoothScrollToPosition(noticeIdx);
                        noticeListView.expandGroup(noticeIdx);
                        noticeIdx = -1;
                    }
                }
            }
        });
    }

}
