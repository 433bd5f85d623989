/*
 * Shows the list's articles one per swipeable page, read from its own provider query built from
 * the selection, arguments and sort order in the intent, so page numbers match the list's row
 * positions. One cursor backs both the pager adapter and the read marking. Every use moves the
 * cursor first, because the pager builds pages beside the one shown. Each page that becomes
 * current is marked read through RssItemDb.
 */
package com.obvovia.rss.reader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.theme.ThemeUtils;

/**
 * Pages through the articles of the list's query, starting at the tapped position, and marks each
 * article it shows read.
 */
public class DetailActivity extends AppCompatActivity {

    /**
     * Owned by this activity from onCreate until onDestroy closes it; markRead, column and the
     * adapter all share its row position.
     */
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.onActivityCreateSetTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);

        Intent intent = getIntent();
        mCursor = getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_ITEM, null,
                intent.getStringExtra("selection"), intent.getStringArrayExtra("selectionArgs"), intent.getStringExtra("sort"));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ArticlePagerAdapter());
        int position = intent.getIntExtra("position", 0);
        pager.setCurrentItem(position, false);
        // The listener is added after the jump to the start page, so without this call that page
        // would not be marked read.
        markRead(position);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markRead(position);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCursor.close();
    }

    private void markRead(int position) {
        // For a position past the end, moveToPosition returns false and nothing is updated.
        if (mCursor.moveToPosition(position)) {
            RssItemDb.updateRead(this, mCursor.getLong(mCursor.getColumnIndex("_id")), true);
        }
    }

    /**
     * Reads a column of the cursor's current row, so callers must move the cursor first.
     */
    private String column(String name) {
        return mCursor.getString(mCursor.getColumnIndex(name));
    }

    private class ArticlePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mCursor.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a view matches only
            // itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = getLayoutInflater().inflate(R.layout.detail_page, container, false);
            // The cursor may sit on another page's row, since the pager creates the pages next to
            // the current one too.
            mCursor.moveToPosition(position);
            ((TextView) page.findViewById(R.id.detail_title)).setText(column("title"));
            ((TextView) page.findViewById(R.id.detail_feed)).setText(column("feed_name"));
            ((TextView) page.findViewById(R.id.detail_date)).setText(column("pub_date"));
            String content = column("content");
            // Falls back on the description when content is null or empty, and on an empty text
            // when both are null, so the page never gets a null.
            if (TextUtils.isEmpty(content)) {
                content = column("description");
            }
            ((TextView) page.findViewById(R.id.detail_content)).setText(Html.fromHtml(content != null ? content : ""));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
