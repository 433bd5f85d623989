/*
 * Shows the RSS items of one feed (positive id), of all feeds (0) or of starred items (-1) as a
 * list fed by a CursorLoader over the content provider, and lets the user search, sync, mark items
 * read and delete or star them. onCreateLoader builds the query from mFeedId, the show-read
 * preference, mReadDate and the search text, and each change to those restarts the loader. Long
 * clicks, swipes, menu entries and the footer lead to direct provider calls or to the two
 * AsyncTasks. Those tasks update the same fields the query uses and restart the loader. A
 * broadcast receiver, registered only between onResume and onPause, tracks the sync service and
 * drives the refresh spinner.
 */
package com.obvovia.rss.reader;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.Loader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.obvovia.rss.reader.common.view.DrawerSwipeRefreshLayout;
import com.obvovia.rss.reader.cursor.SwipeToDeleteCursorWrapper;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.RssSyncService;
import com.obvovia.rss.reader.swipedismiss.SwipeDismissListViewTouchListener;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.obvovia.rss.reader.util.HtmlUtils;
import com.news.mma.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, SearchView.OnQueryTextListener {

    /**
     * Loader id used both in initLoader and every restartLoader call; onCreateLoader builds a
     * loader only for this id.
     */
    private static final int URL_LOADER = 0;
    private SimpleCursorAdapter mAdapter;
    /**
     * Feed selector read by onCreateLoader and the delete and mark-read paths: -1 means starred
     * items, 0 means all feeds, any other value is one feed's id. It stays 0 when no "_id"
     * argument is given.
     */
    private long mFeedId;
    /**
     * Selection and its arguments are rebuilt on each onCreateLoader call and also sent to
     * DetailActivity, so the detail screen gets the same filter the list used.
     */
    private String mSelection;
    private String[] mSelectionArgs;
    /**
     * Newest first, with _id as tie-breaker, and a LIMIT clause appended to the ordering to cap
     * the list at 500 rows.
     */
    private String mSort = "pub_date DESC, _id ASC LIMIT 500";
    /**
     * Current search text, or null when the search box is empty; it adds the LIKE clause in
     * onCreateLoader and is also passed to RssItemDb.updateFeedRead.
     */
    private String mCursorFilter;
    private DrawerSwipeRefreshLayout mSwipeLayout;
    private SearchView mSearchView;
    private TextView mEmptyListView;
    private DisplayImageOptions mOptions;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * Cut-off for the unread-only filter: items whose read_updated_date is later than this stay
     * listed even though read, so rows marked read while viewing do not vanish at once. It is
     * reset after each mark-read task.
     */
    private Date mReadDate;
    private boolean mShowImages;
    private boolean mShowTitleOnly;
    private View mFooter;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Position of the checked row, kept across configuration changes through onSaveInstanceState
     * and onViewCreated.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private SwipeDismissListViewTouchListener mTouchListener;

    /**
     * Stores the feed id under "_id" in the arguments, which onCreate reads back, so the id
     * survives fragment re-creation.
     */
    static MainFragment newInstance(long feedId) {
        MainFragment f = new MainFragment();
        Bundle args = new Bundle();
        args.putLong("_id", feedId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here; without the "_id" key mFeedId keeps its default 0
        // and all feeds are shown.
        if (getArguments().containsKey("_id")) {
            // Load the rss items of the feed with provided id
            mFeedId = getArguments().getLong("_id");
        }

        setHasOptionsMenu(true);
        mReadDate = new Date();

        // Both list display preferences are read once here, so a change only takes effect when the
        // fragment is created again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mShowImages = PreferenceHandler.isShowImagesInListSet(prefs, getActivity());
        mShowTitleOnly = PreferenceHandler.showTitleOnly(prefs, getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // We only handle long clicks, because ListFragment handles the short ones
        setLongclickListener();

        // The footer is added before the adapter is set, since older platform ListViews only
        // accept footers added before setAdapter.
        setupFooter();

        // For the cursor adapter, specify which columns go into which views
        String[] fromColumns = {"title", "pub_date", "feed_name", "starred", "image"};
        int[] toViews = {R.id.rss_item_title, R.id.rss_item_date, R.id.rss_item_feed, R.id.rss_item_starred, R.id.rss_item_image};

        // Create an empty adapter we will use to display the loaded data.
        // We pass null for the cursor, then update it in onLoadFinished()
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.main_fragment_item_list, null,
                fromColumns, toViews, 0);
        // CustomViewBinder formats title, date, image and star columns; feed_name falls through to
        // the adapter's default text binding.
        mAdapter.setViewBinder(new CustomViewBinder());
        getListView().setAdapter(mAdapter);

        // Swipe to remove the item
        setSwipeToDismiss();

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(URL_LOADER, null, this);

        // Add scroll listener
        getListView().setOnScrollListener(this);
    }

    /**
     * Long click opens a menu whose entries depend on the view: the until-here entries appear only
     * when mFeedId is not -1, so a choice is matched by looking up its label with indexOf rather
     * than by a fixed position.
     */
    private void setLongclickListener() {
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int pos, final long idFinal) {

                Cursor cursor = (Cursor) mAdapter.getItem(pos);
                // The read flag picks which of mark read or mark unread is offered; the pub_date
                // is kept for the until-here actions.
                int readInt = cursor.getInt(cursor.getColumnIndex("read"));
                final String pubDateFinal = cursor.getString(cursor.getColumnIndex("pub_date"));

                List<String> itemList = new ArrayList<>();
                itemList.add(readInt == 1 ? getString(R.string.mark_unread) : getString(R.string.mark_read));
                if (mFeedId != -1) itemList.add(getString(R.string.mark_read_until_here));
                itemList.add(getString(R.string.delete));
                if (mFeedId != -1) itemList.add(getString(R.string.delete_until_here));
                itemList.add(getString(R.string.delete_all_articles));
                final String[] items = itemList.toArray(new String[itemList.size()]);

                final List<String> itemListFinal = itemList;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // indexOf returns -1 for labels not in this menu, which never equals a
                        // valid "which", so absent entries cannot match. For example, in the
                        // starred view the list is [mark read, delete, delete all], so which 1
                        // resolves to delete.
                        if (which == itemListFinal.indexOf(getString(R.string.mark_read)) || which == itemListFinal.indexOf(getString(R.string.mark_unread))) {
                            // The chosen label decides the new state: choosing mark read sets read
                            // true, choosing mark unread sets it false.
                            boolean read = which == itemListFinal.indexOf(getString(R.string.mark_read)) ? true : false;
                            RssItemDb.updateRead(getActivity(), idFinal, read);
                        } else if (which == itemListFinal.indexOf(getString(R.string.mark_read_until_here))) {
                            // Marks read on a worker thread, with this row's pub_date as the limit
                            // and "false" so the task never jumps to another feed.
                            new DbUpdateFeedReadTask().execute(new String[]{"true", pubDateFinal, Boolean.toString(false)});
                        } else if (which == itemListFinal.indexOf(getString(R.string.delete))) {
                            // A single item is deleted by appending its row id to the item URI.
                            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM,
                                    String.valueOf(idFinal));
                            getActivity().getContentResolver().delete(uri, null, null);
                        } else if (which == itemListFinal.indexOf(getString(R.string.delete_until_here))) {
                            // Builds the delete-until-here selection. For feed 7 it becomes
                            // "feed_id = ? and pub_date <= ?" with args 7 and this row's pub_date;
                            // for all feeds (0) the feed clause is left out.
                            List<String> selectionArgList = new ArrayList<>();
                            String selection = "";
                            if (mFeedId != 0) {
                                selectionArgList.add(String.valueOf(mFeedId));
                                selection = "feed_id = ? and ";
                            }
                            if (pubDateFinal != null) {
                                selection += "pub_date <= ?";
                                selectionArgList.add(pubDateFinal);
                            } else {
                                // When the row has no pub_date, the selection matches only undated
                                // rows, since a comparison against null would match nothing.
                                selection += "pub_date is null";
                            }
                            String[] selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
                            new DbDeleteTask().execute(MyContentProvider.CONTENT_URI_RSS_ITEM, selection, selectionArgs);
                        } else if (which == itemListFinal.indexOf(getString(R.string.delete_all_articles))) {
                            deleteDialog();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

                // Consume the long click
                return true;
            }

        });
    }

    /**
     * Dismissed rows are either deleted or marked read, depending on the swipe preference;
     * onResume decides whether the listener is attached at all.
     */
    private void setSwipeToDismiss() {
        mTouchListener = new SwipeDismissListViewTouchListener(
                getListView(),
                false,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    public boolean canDismiss(int position) {
                        return true;
                    }

                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions arrive highest first, so handling one row does not shift the
                        // positions of rows still to be handled.
                        for (int position : reverseSortedPositions) {
                            // The id is read before any cursor swap below, while the position
                            // still refers to the original row.
                            long id = mAdapter.getItemId(position);

                            int swipeAction = PreferenceHandler.getSwipeActionFromPref(null, getActivity());

                            // Swipe to delete
                            if (swipeAction == 1) {
                                // Before the provider delete, the adapter gets a wrapper built
                                // from the current cursor and the dismissed position; the loader's
                                // next cursor replaces it after the provider reports the change.
                                SwipeToDeleteCursorWrapper wrapper = new SwipeToDeleteCursorWrapper(
                                        mAdapter.getCursor(),
                                        position);
                                mAdapter.swapCursor(wrapper);
                                Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM,
                                        String.valueOf(id));
                                getActivity().getContentResolver().delete(uri, null, null);
                            }
                            // Swipe to mark read
                            else if (swipeAction == 2) {
                                RssItemDb.updateRead(getActivity(), id, true);
                            }
                        }
                    }
                });
    }

    /**
     * Request code 1 comes from onListItemClick. Notifying both the item URI and the
     * feed-with-unread URI makes observing loaders requery, so read changes made in DetailActivity
     * show here and in the feed counts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the read status has been changed in DetailActivity, refresh feedlist/itemlist
        if (requestCode == 1) {
            getActivity().getContentResolver().notifyChange(MyContentProvider.CONTENT_URI_RSS_ITEM, null);
            getActivity().getContentResolver().notifyChange(MyContentProvider.CONTENT_URI_RSS_FEED_WITH_UNREAD, null);
        }
    }

    /**
     * Query building, traced for feed 7 with unread-only and search "x": "feed_id = ? and (read =
     * 0 or (read = 1 and read_updated_date > ?)) AND (description like ? OR title like ?)" with
     * args 7, formatted mReadDate, %x%, %x%.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Create a new CursorLoader with the following query parameters
        if (id == URL_LOADER) {
            // Read on every loader start, so restarting the loader after toggling the menu option
            // applies the new value.
            boolean showAll = PreferenceHandler.isShowReadSet(null, getActivity());
            mSelection = null;
            mSelectionArgs = null;
            List<String> selectionArgList = new ArrayList<>();

            // Select a specific rss feed
            if (mFeedId == -1) {
                mSelection = "starred = ?";
                selectionArgList.add(String.valueOf(1));
            } else if (mFeedId == 0) {
                // Select all rss feeds
                mSelection = "1 = 1";
            } else {
                mSelection = "feed_id = ?";
                selectionArgList.add(String.valueOf(mFeedId));
            }

            // Select only unread items
            if (!showAll && mFeedId != -1) {
                mSelection = (mSelection == null ? "" : mSelection + " and ");
                mSelection += "(read = 0";
                mSelection += " or (read = 1";
                mSelection += " and read_updated_date > ?))";
                selectionArgList.add(RssItemDb.sdf.format(mReadDate));
            }

            // Search request
            if (mCursorFilter != null && mCursorFilter.length() > 0) {
                // Appended without a null check, which relies on the branches above always setting
                // mSelection to a non-null value.
                mSelection += " AND (description like ? OR title like ?)";
                selectionArgList.add("%" + mCursorFilter + "%");
                selectionArgList.add("%" + mCursorFilter + "%");
            }
            // Only the all-feeds case with show-all and no search ends with no args; there the "1
            // = 1" placeholder is dropped and a null selection returns every item.
            if (selectionArgList.size() > 0) {
                mSelectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
            } else {
                mSelection = null;
                mSelectionArgs = null;
            }

            return new CursorLoader(
                    getActivity(),          // Parent activity context
                    MyContentProvider.CONTENT_URI_RSS_ITEM,     // Table to query
                    null,       // Projection (all columns)
                    mSelection,          // Selection clause
                    mSelectionArgs,           // Selection arguments
                    mSort            // Sort order
            );
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);
        // The empty-state text is shown only when the new cursor has no rows; a null cursor also
        // counts as empty.
        mEmptyListView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    /**
     * Assumes the menu already holds action_search, menu_show_read and menu_mark_all_read; nothing
     * is inflated here, and a missing item would fail on the findItem results.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        if (!isAdded()) {
            return;
        }
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setQueryHint(getResources().getString(R.string.search));
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        // Without a max width the expanded search view would keep its default narrow width in the
        // action bar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        // Hide some menu items while the search view is expanded
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                menu.findItem(R.id.menu_show_read).setVisible(true);
                menu.findItem(R.id.menu_mark_all_read).setVisible(true);
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                menu.findItem(R.id.menu_show_read).setVisible(false);
                menu.findItem(R.id.menu_mark_all_read).setVisible(false);
                return true;  // Return true to expand action view
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.main_fragment, container, false);

        mEmptyListView = (TextView) view.findViewById(R.id.empty_list);

        // Images are cached in memory and on disk, decoded as RGB_565 (2 bytes per pixel instead
        // of 4) and down-sampled, and each view is cleared before loading so a recycled row does
        // not show the previous item's picture.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .resetViewBeforeLoading(true).build();

        // Setup refresh listener which triggers new data loading
        mSwipeLayout = (DrawerSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // Configure the refreshing colors
        mSwipeLayout.setColorSchemeResources(R.color.primaryColor);
        // So it is at the top of the page
        mSwipeLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The id is taken from the cursor's _id column. DetailActivity gets the list's selection,
        // sort and position, and the result comes back to onActivityResult through request code 1.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtra("_id", cursor.getLong(cursor.getColumnIndex("_id")));
        intent.putExtra("selection", mSelection);
        intent.putExtra("selectionArgs", mSelectionArgs);
        intent.putExtra("sort", mSort);
        intent.putExtra("position", position);
        startActivityForResult(intent, 1);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionbar_refresh) {
            syncRss();
        } else if (item.getItemId() == R.id.menu_show_read) {

            // Flips the stored show-read flag, mirrors it in the icon, title and a toast, then
            // restarts the loader, which reads the new flag in onCreateLoader.
            boolean showAll = !PreferenceHandler.isShowReadSet(null, getActivity());

            PreferenceHandler.setShowReadInPref(null, getActivity(), showAll);

            int resource;
            if (showAll) {
                item.setIcon(R.drawable.ic_radio_button_on_white_24dp);
                resource = R.string.show_all_articles;
            } else {
                item.setIcon(R.drawable.ic_radio_button_off_white_24dp);
                resource = R.string.unread_articles_only;
            }

            item.setTitle(resource);
            Toast.makeText(getActivity(), resource, Toast.LENGTH_SHORT).show();

            getLoaderManager().restartLoader(URL_LOADER, null, this);
        } else if (item.getItemId() == R.id.menu_mark_all_read) {
            markAllRead();
        } else if (item.getItemId() == R.id.menu_clear_cache) {
            clearCacheDialog();
        }
        // Every branch falls through to the superclass, so the method returns its result even for
        // handled items.
        return super.onOptionsItemSelected(item);
    }

    private void clearCacheDialog() {
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setMessage(getString(R.string.clear_cache) + "?");
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Both the in-memory and on-disk image caches of the shared loader instance are
                // cleared.
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        alert.show();
    }

    /**
     * Turns on the spinner and stores the refresh flag so onResume can restore the spinner after
     * the fragment comes back; the receiver turns it off when the service reports RESULT_OK.
     */
    private void syncRss() {
        if (!mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(true);
        }

        PreferenceHandler.setRefreshInPref(null, getActivity(), true);
        Intent intent = new Intent(getActivity(), RssSyncService.class);
        getActivity().startService(intent);
    }

    private void markAllRead() {
        // The confirmation dialog is shown only if the preference asks for it; both paths end in
        // markAllReadAndGotoNextFeed.
        if (PreferenceHandler.isMarkAllReadConfirmDialogEnabled(null, getActivity())) {
            AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
            alert.setMessage(getString(R.string.mark_all_read) + "?");
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    markAllReadAndGotoNextFeed();
                }
            });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }

            });
            alert.show();
        } else {
            markAllReadAndGotoNextFeed();
        }
    }

    private void markAllReadAndGotoNextFeed() {
        boolean showNextFeed = PreferenceHandler.showNextFeed(null, getActivity());
        // Unlike mark-read-until-here, no pub_date is passed, and the show-next-feed preference
        // decides whether the task may switch feeds afterwards.
        new DbUpdateFeedReadTask().execute(new String[]{"true", null, Boolean.toString(showNextFeed)});
    }

    /**
     * The delete scope follows mFeedId: every item for 0, only starred items for -1, otherwise
     * only that feed's items. The work runs in DbDeleteTask.
     */
    private void deleteDialog() {
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setMessage(getString(R.string.delete_all_articles) + "?");
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // All rss items
                if (mFeedId == 0) {
                    new DbDeleteTask().execute(MyContentProvider.CONTENT_URI_RSS_ITEM, null, null);
                }
                // Starred rss items
                else if (mFeedId == -1) {
                    new DbDeleteTask().execute(MyContentProvider.CONTENT_URI_RSS_ITEM, "starred = ?", new String[]{String.valueOf(1)});
                } else {
                    new DbDeleteTask().execute(MyContentProvider.CONTENT_URI_RSS_ITEM, "feed_id = ?", new String[]{String.valueOf(mFeedId)});
                }
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        alert.show();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text becomes null so onCreateLoader skips the LIKE clause; each keystroke restarts
        // the query.
        mCursorFilter = TextUtils.isEmpty(newText) ? null : newText;
        restartLoader();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hide soft keys
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
        // Only the keyboard is hidden; returning false leaves the default submit handling to the
        // SearchView.
        return false;
    }

    /**
     * Scrolls to the first row before the restart so new results are seen from the top.
     */
    private void restartLoader() {
        if (getListView() != null) {
            // If the filter changes, show the top of the list
            getListView().setSelection(0);
        }
        getLoaderManager().restartLoader(URL_LOADER, null, this);
    }

    @Override
    public void onRefresh() {
        syncRss();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here and removed in onPause, so sync broadcasts are handled only while the
        // fragment is resumed.
        getActivity().registerReceiver(receiver, new IntentFilter(RssSync.NOTIFICATION));
        if (mSwipeLayout != null) {
            // The stored refresh flag drives the spinner, so a sync that started or ended while
            // paused shows correctly on return.
            if (PreferenceHandler.isRefreshSet(prefs, getActivity())) {
                if (!mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(true);
                }
            } else {
                if (mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
            }
        }

        // Configure swipe listener to dismiss list item
        int swipeAction = PreferenceHandler.getSwipeActionFromPref(prefs, getActivity());
        // -1 turns swipe gestures off; 1 makes the listener remove the dismissed row view
        // (delete); 2 keeps it (mark read).
        if (swipeAction == -1) {
            getListView().setOnTouchListener(null);
        } else {
            getListView().setOnTouchListener(mTouchListener);
            if (PreferenceHandler.getSwipeActionFromPref(prefs, getActivity()) == 1) {
                mTouchListener.mRemoveView = true;
            } else if (PreferenceHandler.getSwipeActionFromPref(prefs, getActivity()) == 2) {
                mTouchListener.mRemoveView = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Result code 11 means the sync is still running and keeps the spinner on. RESULT_OK stops it
     * and shows a toast if new articles were added. Any other code, or an intent without extras,
     * is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int resultCode = bundle.getInt("result");
                switch (resultCode) {
                    // Sync still running
                    case 11:
                        if (mSwipeLayout != null) {
                            mSwipeLayout.setRefreshing(true);
                        }
                        break;
                    case Activity.RESULT_OK:
                        boolean newArticles = bundle.getBoolean("new_articles");
                        if (newArticles) {
                            Toast.makeText(getActivity(), getString(R.string.new_articles_added), Toast.LENGTH_SHORT).show();
                        }
                        if ( mSwipeLayout != null) {
                            mSwipeLayout.setRefreshing(false);
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * INVALID_POSITION unchecks the previously stored row; any other value checks the given row.
     * The field is updated last so the unchecking still sees the old position.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }

    /**
     * Runs a provider delete off the UI thread. Params must be, in order, a Uri, a selection
     * String or null, and a String[] or null; any exception, including a wrong type, yields
     * "ERROR" and a toast.
     */
    private class DbDeleteTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected String doInBackground(Object... params) {
            try {
                Uri uri = (Uri) params[0];
                String selection = (String) params[1];
                String[] selectionArgs = (String[]) params[2];
                getActivity().getContentResolver().delete(uri, selection, selectionArgs);
                return "OK";
            } catch (Exception e) {
                return "ERROR";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("ERROR")) {
                Toast.makeText(getActivity(), R.string.failed_delete, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Params are three strings: "true"/"false" for mark read, a pub_date limit or null, and
     * "true"/"false" for jumping to the next feed. The result is [success, nextFeedFound]. The
     * found feed is left in rssFeed for onPostExecute.
     */
    private class DbUpdateFeedReadTask extends AsyncTask<String, Integer, Boolean[]> {
        RssFeed rssFeed = null;

        @Override
        protected Boolean[] doInBackground(String... params) {
            try {
                boolean nextFeedFound = false;
                boolean markRead = params[0].equalsIgnoreCase("true") ? true : false;
                String pubDate = params[1];
                // A null third param counts as false, so only an explicit "true" can switch feeds.
                boolean showNext = (params[2] != null && params[2].equalsIgnoreCase("true") ? true : false);

                // Mark items as read
                RssItemDb.updateFeedRead(getActivity(), markRead, mFeedId, pubDate, mCursorFilter);

                // Find next feed
                if (showNext && mFeedId > 0) {
                    // Get current feed title
                    Uri feedUri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED,
                            String.valueOf(mFeedId));
                    Cursor feedCursor = getActivity().getContentResolver().query(feedUri, null, null, null,
                            null);
                    String currentFeedName = null;
                    if (feedCursor != null) {
                        if (feedCursor.moveToFirst()) {
                            currentFeedName = feedCursor.getString(feedCursor.getColumnIndex("name"));
                        }
                        feedCursor.close();
                    }

                    // Get next feed alphabetically
                    if (currentFeedName != null) {
                        // The unread count is a subquery alias so the selection can keep only
                        // feeds that still have unread items.
                        String[] projection = new String[]{
                                "_id",
                                "url",
                                "name",
                                "latest_pubdate",
                                "(select count(*) from rssitem i where i.feed_id = rssfeed._id and i.read = 0) as unread"};

                        // Picks the first feed, by name then _id, whose name sorts after the
                        // current one and that has unread items. With feeds A (3 unread), B
                        // (current), C (0) and D (2), it picks D; nothing wraps around to A.
                        String selection = "name > ? AND unread > 0";
                        String[] selectionArgs = new String[]{currentFeedName};
                        String sort = "name, _id LIMIT 1";
                        rssFeed = null;
                        Cursor c = getActivity().getContentResolver().query(
                                MyContentProvider.CONTENT_URI_RSS_FEED, projection, selection,
                                selectionArgs, sort);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                rssFeed = RssFeedDb.cursorToRssFeed(c);
                            }
                            c.close();
                        }
                    }
                }
                // The Boolean result carries the found flag, but the feed itself travels to
                // onPostExecute through the rssFeed field.
                if (rssFeed != null) {
                    nextFeedFound = true;
                }
                return new Boolean[]{true, nextFeedFound};
            } catch (Exception e) {
                return new Boolean[]{false, false};
            }
        }


        @Override
        protected void onPostExecute(Boolean[] result) {
            super.onPostExecute(result);

            // Resets the unread-filter cut-off, so items just marked read drop out of the
            // unread-only list on the reload below.
            mReadDate = new Date();

            // On a switch the title, mFeedId and the start-feed preference all follow the new
            // feed, and the list scrolls to top; otherwise the current query is simply reloaded.
            if (result[1]) {
                getActivity().setTitle(rssFeed.getName());
                mFeedId = rssFeed.getId();
                PreferenceHandler.setStartWithFeedPref(null, getActivity(), mFeedId);
                restartLoader();
            } else {
                getLoaderManager().restartLoader(URL_LOADER, null, MainFragment.this);
            }

            // The failure toast is shown after the reload, which runs even when the update threw.
            if (!result[0]) {
                Toast.makeText(getActivity(), R.string.failed_mark_read, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The footer is added with isSelectable false, so it gets no list click and no divider; only
     * its own click listener, which runs mark all read, reacts.
     */
    private void setupFooter() {
        mFooter = getActivity().getLayoutInflater().inflate(R.layout.main_fragment_listview_footer, null);
        getListView().addFooterView(mFooter, null, false);
        getListView().setFooterDividersEnabled(false);
        mFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAllRead();
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mFooter == null) {
            return;
        }
        // Shown only when more than one row is visible; an empty list shows just the footer (one
        // item), so it stays hidden then.
        mFooter.setVisibility(visibleItemCount > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Disable left/right swipe when user is pressing down
        mTouchListener.setEnabled(scrollState != SCROLL_STATE_TOUCH_SCROLL);
    }

    private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * Parses the stored pub_date format and turns it into a short display form; both patterns
         * use the English locale so month names and parsing do not depend on the device language.
         */
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        DateFormat dateTimeShortFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH);

        /**
         * Returns true for the four custom views it fully binds; false leaves other views, such as
         * the feed name, to the adapter's default binding.
         */
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            // Title
            if (view.getId() == R.id.rss_item_title) {
                TextView tv = (TextView) view;
                // A missing title becomes empty text, and an empty description falls back to the
                // content column.
                String title = cursor.getString(cursor.getColumnIndex("title"));
                if (title == null) title = "";
                int titleSize = title.length();
                String description = cursor.getString(cursor.getColumnIndex("description"));
                if (description == null || description.isEmpty()) {
                    description = cursor.getString(cursor.getColumnIndex("content"));
                }

                SpannableString stringBuilder;
                if (mShowTitleOnly) {
                    stringBuilder = new SpannableString(title);
                } else {
                    String descAsText = "";
                    if (description != null) {
                        // Tags are stripped and the text cut to at most 500 characters before HTML
                        // decoding, which caps the work per row; a 2000-character description is
                        // decoded from its first 500.
                        description = HtmlUtils.stripTags(description);
                        description = HtmlUtils.stripUnhandledTags(description);
                        int endIndex = description.length() > 500 ? 500 : description.length();
                        descAsText = Html.fromHtml(description.substring(0, endIndex)).toString();
                    }
                    stringBuilder = new SpannableString(title + " - " + descAsText);
                }

                // Title in bold
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, titleSize, 0);
                // No text color for title if read
                int textColor = ThemeUtils.getThemeColor(getActivity(), R.attr.textTitleColor);
                int readInt = cursor.getInt(cursor.getColumnIndex("read"));
                stringBuilder.setSpan(new ForegroundColorSpan(readInt > 0 ? Color.GRAY : textColor), 0, titleSize, 0);
                // Gray text for description
                stringBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), titleSize, stringBuilder.length(), 0);

                tv.setText(stringBuilder);
                return true;
            }
            // Date
            else if (view.getId() == R.id.rss_item_date) {
                TextView tv = (TextView) view;
                String dateString = cursor.getString(cursor.getColumnIndex("pub_date"));
                Date date;
                // If parsing fails the raw stored string is shown instead of the short form; a
                // null pub_date leaves the view's text unchanged.
                if (dateString != null) {
                    try {
                        date = df.parse(dateString);
                        dateString = dateTimeShortFormat.format(date);
                    } catch (ParseException e) {
                        Log.e("DATE PARSING", "Error parsing date..");
                    }
                    tv.setText(dateString);
                }

                return true;
            }
            // Image
            else if (view.getId() == R.id.rss_item_image) {
                final ImageView iv = (ImageView) view;
                if (!mShowImages) {
                    iv.setVisibility(View.GONE);
                    return true;
                }
                try {
                    String url = cursor.getString(cursor.getColumnIndex("image"));

                    // The image stays hidden until the loader reports a good result, so rows
                    // without images take no space.
                    iv.setVisibility(View.GONE);
                    if (url != null && !url.isEmpty()) {
                        // Create the required protocol + host if it's missing
                        if (!url.startsWith("http")) {
                            String link = cursor.getString(cursor.getColumnIndex("link"));
                            URL u = new URL(link);
                            url = u.getProtocol() + "://" + u.getHost() + url;
                        }

                        mImageLoader.displayImage(url, iv, mOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Hide images that are too small to be useful
                                if (loadedImage.getHeight() < 21) {
                                    iv.setVisibility(View.GONE);
                                    return;
                                }
                                iv.setVisibility(View.VISIBLE);

                                super.onLoadingComplete(imageUri, view, loadedImage);

                            }

                            @Override
                            public void onLoadingFailed(String string, View view, FailReason failType) {
                                iv.setVisibility(View.GONE);
                                super.onLoadingFailed(string, view, failType);
                            }
                        });
                    }
                } catch (Exception e) {
                    iv.setVisibility(View.GONE);
                }
                return true;
            }
            // Favorite star
            else if (view.getId() == R.id.rss_item_starred) {
                ImageView iv = (ImageView) view;

                boolean starred = cursor.getInt(cursor.getColumnIndex("starred")) > 0 ? true : false;
                iv.setImageDrawable(ContextCompat.getDrawable(getActivity(), starred ? R.drawable.starred : R.drawable.unstarred));
                // The row id is stored in the view tag so the click handler reads the id of
                // whichever row the view is bound to now, not of the row it was first created for.
                iv.setTag(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggle star
                        String id = (String) v.getTag();
                        Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, id);
                        // The click re-reads the current starred flag from the provider and writes
                        // its opposite, so toggling follows the stored value rather than the
                        // drawable shown.
                        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                boolean starred = cursor.getInt(cursor.getColumnIndex("starred")) > 0 ? true : false;
                                ContentValues initialValues = new ContentValues();
                                initialValues.put("starred", starred ? 0 : 1);
                                getActivity().getContentResolver().update(uri, initialValues, null, null);
                            }
                            cursor.close();
                        }
                    }
                });
                return true;
            }

            return false;
        }
    }
}
