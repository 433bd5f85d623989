/*
 * Hosts the article list in a fragment and a drawer whose rows come from a loader over the feeds
 * with their unread counts, after two fixed rows. A drawer tap passes the row's _id to showFeed,
 * which swaps in a MainFragment for that id, sets the title and stores the id as the list to start
 * with. The drawer stays current because the provider notifies the loader's cursor on every
 * change. The activity also records in the preferences whether it is in the foreground, and
 * restarts when the theme setting differs from the one it was created with.
 */
package com.obvovia.rss.reader;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.news.mma.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.opml.handler.ExportDataHandler;
import com.obvovia.rss.reader.theme.ThemeUtils;

/**
 * The launcher: the article list of one feed, with a drawer that lists all articles, the starred
 * ones and every feed with its unread count.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private SimpleCursorAdapter mDrawerAdapter;
    /**
     * Whether the dark theme was set when this instance was created; onResume compares it with the
     * current setting.
     */
    private boolean mDarkTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.onActivityCreateSetTheme(this, false);
        mDarkTheme = ThemeUtils.isDarkTheme();
        super.onCreate(savedInstanceState);
        // Only the first call takes effect
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        setContentView(R.layout.main_activity);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_drawer, R.string.close_drawer);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows the drawer icon in the action bar to match the drawer's current open or closed
        // state.
        mDrawerToggle.syncState();

        // SimpleCursorAdapter needs an _id column, which both the feed rows and the fixed rows
        // supply, and text2 shows the unread count. It starts with no cursor and gets one in
        // onLoadFinished.
        mDrawerAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"name", "unread"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(mDrawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the row's _id: 0 and -1 for the fixed rows, otherwise a feed id, which the
                // autoincrement key keeps at 1 or more.
                showFeed(id);
                mDrawerLayout.closeDrawers();
            }
        });
        // The loader delivers a new cursor to onLoadFinished whenever the provider notifies its
        // URI, so the unread counts stay current.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // On a recreation the fragment manager restores the shown fragment, so the start feed is
        // shown only on a fresh start.
        if (savedInstanceState == null) {
            showFeed(PreferenceHandler.getStartWithFeedPref(null, this));
        }
    }

    /**
     * 0 shows all articles, -1 the starred ones, else the feed with that id. It becomes the start
     * feed.
     */
    private void showFeed(long feedId) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, MainFragment.newInstance(feedId)).commit();
        String title = getString(feedId == -1 ? R.string.starred : R.string.all_articles);
        if (feedId > 0) {
            // The path with the id makes the provider return only that feed's row.
            Cursor cursor = getContentResolver().query(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED,
                    String.valueOf(feedId)), null, null, null, null);
            // If the feed no longer exists, the app name becomes the title.
            title = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("name")) : getString(R.string.app_name);
            cursor.close();
        }
        setTitle(title);
        // So the next fresh start opens this same list.
        PreferenceHandler.setStartWithFeedPref(null, this, feedId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorted by name. The provider sets the columns for this URI itself, so the null
        // projection is ignored.
        return new CursorLoader(this, MyContentProvider.CONTENT_URI_RSS_FEED_WITH_UNREAD, null, null, null, "name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter reads columns by the indexes of the first cursor: give both the same columns
        MatrixCursor fixed = new MatrixCursor(data.getColumnNames());
        // RowBuilder.add fills only _id and name, and the unread column stays null, so the fixed
        // rows show no count.
        fixed.newRow().add("_id", 0).add("name", getString(R.string.all_articles));
        fixed.newRow().add("_id", -1).add("name", getString(R.string.starred));
        // The merged cursor lists the fixed rows first, so they are always the top two drawer
        // rows.
        mDrawerAdapter.swapCursor(new MergeCursor(new Cursor[]{fixed, data}));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the loader's cursor before the loader closes it.
        mDrawerAdapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The icon and title show the current show-read setting.
        boolean showAll = PreferenceHandler.isShowReadSet(null, this);
        menu.findItem(R.id.menu_show_read)
                .setIcon(showAll ? R.drawable.ic_radio_button_on_white_24dp : R.drawable.ic_radio_button_off_white_24dp)
                .setTitle(showAll ? R.string.show_all_articles : R.string.unread_articles_only);
        return true;
    }

    /**
     * The list's own items go on to MainFragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the home button first, so it opens and closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_export) {
            new ExportDataHandler(this).exportData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set while the activity is in the foreground and cleared again in onPause.
        PreferenceHandler.setAppVisible(null, this, true);
        // The settings screen has set the theme anew: restart in it
        if (mDarkTheme != ThemeUtils.isDarkTheme()) {
            ThemeUtils.changeToTheme(this, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceHandler.setAppVisible(null, this, false);
    }
}
