/*
 * Runs the floating search screen: a draggable search bar, a grid bar of user-configurable drawer
 * icons, and a suggestion list filled by a background task. Typing triggers LoadSuggestionsTask,
 * which mixes saved history, matching launcher apps and remote keywords into one list that the
 * adapter callback then acts on. Tapping a drawer icon either switches the current search provider
 * (mCurrentSearch), runs a clipboard or voice action, or launches an app or link. performSearch
 * records the query in history on a worker thread and opens it through a provider app, a URL, or a
 * generic web search. Icon edits go through dialogs whose results come back through listener
 * callbacks keyed by request codes, then are persisted and redrawn.
 */
package com.pririrex.csbw;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.xizzhu.simpletooltip.ToolTip;
import com.github.xizzhu.simpletooltip.ToolTipView;
import com.pririrex.csbw.adapters.DrawerBarAdapter;
import com.pririrex.csbw.adapters.SuggestionListAdapter;
import com.pririrex.csbw.classes.BackOutDrawerIcon;
import com.pririrex.csbw.classes.BackOutShadIconsBarStyle;
import com.pririrex.csbw.classes.BackOutShadIconsMainBgText;
import com.pririrex.csbw.classes.BarPainter;
import com.pririrex.csbw.classes.Defaults;
import com.pririrex.csbw.classes.DrawerIcon;
import com.pririrex.csbw.classes.DrawerIconType;
import com.pririrex.csbw.classes.IconAndTitle;
import com.pririrex.csbw.classes.IconTheme;
import com.pririrex.csbw.classes.IconType;
import com.pririrex.csbw.classes.Placement;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.StartMode;
import com.pririrex.csbw.classes.Suggestion;
import com.pririrex.csbw.classes.SuggestionType;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.Versions;
import com.pririrex.csbw.classes.VoiceSearchType;
import com.pririrex.csbw.dialogs.IconDialog;
import com.pririrex.csbw.dialogs.IconSettingsDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchActivity extends CsbwActivity implements IconDialog.IconDialogListener, DrawerBarAdapter.DrawerBarAdapterListener, SuggestionListAdapter.SuggestionsAdapterListener, IconSettingsDialog.IconSettingsDialogListener {
    /**
     * Request code for the speech recognizer; it shares the value 0 with ADD_MENU, but the two
     * travel through different callbacks (onActivityResult versus the icon dialog listener), so
     * they never meet.
     */
    private static final int VOICE_SEARCH = 0;
    /**
     * Request codes for the icon dialog and icon settings dialog; each callback switches on these
     * to decide what the user's choice means.
     */
    private static final int ADD_MENU = 0;
    private static final int ADD_MENU_SEARCH = 1;
    private static final int ADD_MENU_APP = 2;
    private static final int ADD_MENU_ACTION = 3;
    private static final int ADD_CUSTOM_SEARCH = 4;
    private static final int ADD_CUSTOM_LINK = 5;
    private static final int EDIT_ICON = 6;
    private static final int UPGRADE_TO_PRO = 7;

    /**
     * Intent extra key holding a StartMode name; onCreate turns it back with StartMode.valueOf, so
     * the value must be an exact enum constant name.
     */
    public static final String START_MODE = "startMode";
    /**
     * Intent extra key for the index into the widget's drawer icon list, read only when the start
     * mode is DRAWER_ICON.
     */
    public static final String ICON_INDEX = "iconIndex";

    /**
     * Search provider picked from the drawer bar; null means the generic web search URL is used
     * when searching.
     */
    private DrawerIcon mCurrentSearch;

    private BackOutDrawerIcon mDrawerIconStyle;

    private View mContent;
    private View mBars;
    private View mSearchBar;
    private View mDrawerBar;
    private EditText mSearch;
    private View mRight;
    private RecyclerView mDrawerBarList;
    private GridLayoutManager mDrawerBarLayoutManager;
    private DrawerBarAdapter mDrawerBarAdapter;
    private BackOutShadIconsMainBgText mSearchBarStyle;
    private BackOutShadIconsBarStyle mWidgetStyle;
    private BackOutDrawerIcon mWidgetIconStyle;
    private List<DrawerIcon> mDrawerIcons;
    private RecyclerView mSuggestionList;
    private SuggestionListAdapter mSuggestionsAdapter;
    private ViewGroup mAdPlaceholder;

    /**
     * Set by a long press on the search field and cleared on finger release; while true the touch
     * listener moves the bars instead of letting the field handle drags.
     */
    private boolean mBarsIsDragging;
    /**
     * Raw screen Y where the drag began, or -1 until the first move event after the long press
     * records it.
     */
    private float mBarDraggingStartY;
    /**
     * Persisted vertical translation of the bars; a drag adds its delta to it, and the clamped sum
     * is saved back through PrefManager.
     */
    private float mBarPosition;
    /**
     * The single in-flight suggestion task; loadSuggestions cancels the old one before replacing
     * it, so results of a stale query are not shown.
     */
    private LoadSuggestionsTask mLoadSuggestionsTask;

    /**
     * Background job that builds the suggestion list for one query: fetches remote keywords, then
     * fills three ordered slots from history, apps and keywords, checking for cancellation between
     * each stage.
     */
    private class LoadSuggestionsTask extends AsyncTask<String, Void, List<Suggestion>> {
        private String mQuery;
        private Exception mException;

        /**
         * Network and parsing run here on the worker thread; a null result means cancelled or
         * failed, and onPostExecute tells those apart by mException.
         */
        @Override
        protected List<Suggestion> doInBackground(String... query) {
            List<String> keywords;

            // Cancellation is polled at every stage, because each later step (history scan,
            // package query) can be slow and its output would be thrown away anyway.
            if (isCancelled())
                return null;

            try {
                HttpURLConnection connection;
                InputStream inputStream = null;

                // Saved in a field because the history and app filters below compare against it;
                // it is set before any network work so it is always present once keywords exist.
                mQuery = query[0];

                // The query is URL-encoded so spaces and symbols survive in the query string; for
                // example "a b" becomes "a+b".
                URL url = new URL(String.format("https://suggestqueries.google.com/complete/search?output=toolbar&q=%s", URLEncoder.encode(mQuery, "UTF-8")));
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 leaves the stream null, so keywords stays null and
                // only history and app suggestions can appear.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    inputStream = connection.getInputStream();

                keywords = inputStream != null ? parse(inputStream) : null;
                connection.disconnect();
            }
            catch (Exception e) {
                // Don't save an interrupted exception to show an error
                if (!(e instanceof InterruptedIOException)) {
                    mException = e;
                    e.printStackTrace();
                }
                return null;
            }

            if (isCancelled())
                return null;

            // Three slots are filled in order 0, 1, 2; each slot is given to whichever source has
            // that order in the preferences, so the user's ordering decides which source appears
            // first.
            List<Suggestion> suggestions = new ArrayList<>();
            addSuggestions(0, suggestions, keywords);

            if (isCancelled())
                return null;

            addSuggestions(1, suggestions, keywords);

            if (isCancelled())
                return null;

            addSuggestions(2, suggestions, keywords);

            if (isCancelled())
                return null;

            return suggestions;
        }

        /**
         * Runs on the main thread only for a task that was not cancelled, since a cancelled task
         * gets onCancelled instead; a null list hides the suggestions.
         */
        @Override
        protected void onPostExecute(List<Suggestion> suggestions) {
            if (suggestions == null) {
                mSuggestionList.setVisibility(View.GONE);

                if (mException != null) {
                    String exceptionMessage;

                    // The cause's message is preferred because wrapped network exceptions often
                    // carry the useful text there; with no message at all, no toast is shown.
                    if (mException.getCause() != null && mException.getCause().getMessage() != null)
                        exceptionMessage = mException.getCause().getMessage();
                    else
                        exceptionMessage = mException.getMessage();

                    if (exceptionMessage != null)
                        Toast.makeText(SearchActivity.this, getString(R.string.couldnt_show_suggestions, exceptionMessage), Toast.LENGTH_SHORT).show();
                }
            }
            else
                showSuggestions(suggestions);
        }

        /**
         * Parses the XML response into a flat list of keyword strings; the stream is closed in the
         * finally block whether parsing succeeds or throws.
         */
        private List<String> parse(InputStream inputStream) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // The response bytes are decoded as ISO-8859-1, which sets how non-ASCII
                // characters in the keywords are read.
                parser.setInput(inputStream, "ISO-8859-1");
                parser.nextTag();
                return readSuggestions(parser);
            } finally {
                inputStream.close();
            }
        }

        /**
         * Expects a root element named toplevel and walks its children; only CompleteSuggestion
         * elements are entered, and within them only suggestion elements yield entries, while all
         * else is skipped whole.
         */
        private List<String> readSuggestions(XmlPullParser parser) throws XmlPullParserException, IOException {
            List<String> entries = new ArrayList<>();
            parser.require(XmlPullParser.START_TAG, null, "toplevel");
            // The loop ends on the END_TAG that closes the current element, so nested elements
            // must be consumed fully (by readSuggestion or skip) to keep depth in step.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                // Starts by looking for the CompleteSuggestion tag
                if (name.equals("CompleteSuggestion")) {
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;

                        name = parser.getName();
                        // Starts by looking for the suggestion tag
                        if (name.equals("suggestion"))
                            entries.add(readSuggestion(parser));
                        else
                            skip(parser);
                    }
                } else
                    skip(parser);
            }
            return entries;
        }

        /**
         * Reads the data attribute of one suggestion element and then demands that the very next
         * tag closes it, so a suggestion element with children would make require throw.
         */
        private String readSuggestion(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "suggestion");
            String result = parser.getAttributeValue(null, "data");
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, "suggestion");
            return result;
        }

        /**
         * Consumes the current element and all its children by counting depth; for <a><b/></a>
         * starting at <a>, depth goes 1, 2 at <b>, 1 at </b>, 0 at </a>, stopping right after
         * </a>.
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        /**
         * Picks the source for one slot: history wins if its order matches, then apps; every other
         * case falls to keywords, so a slot whose order matches no preference still yields
         * keywords.
         */
        private void addSuggestions(int order, List<Suggestion> suggestions, List<String> keywords) {
            if (PrefManager.getInstance().getSuggestionsHistoryOrder() == order)
                addHistory(suggestions);
            else if (PrefManager.getInstance().getSuggestionsAppsOrder() == order)
                addApps(suggestions);
            else
                addKeywords(suggestions, keywords);
        }

        /**
         * Walks saved searches from the newest index down, taking those that start with the query
         * ignoring case, up to the user's history count; with history disabled the count is 0 and
         * nothing is added.
         */
        private void addHistory(List<Suggestion> suggestions) {
            int addedHistory = 0;

            int maxCount = PrefManager.getInstance().getSuggestionsHistoryUse() ? PrefManager.getInstance().getSuggestionsHistoryCount() : 0;
            if (maxCount > 0) {
                // Saved searches are stored with the newest at the highest index, so counting down
                // lists recent queries first.
                for (int i = PrefManager.getInstance().getSavedSearchesCount() - 1; i >= 0; i--) {
                    String item = PrefManager.getInstance().getSavedSearch(i);

                    if (item.toLowerCase().startsWith(mQuery.toLowerCase())) {
                        suggestions.add(newSuggestion(SuggestionType.HISTORY, item));

                        addedHistory++;

                        if (addedHistory == maxCount)
                            break;
                    }

                    if (isCancelled())
                        return;
                }
            }
        }

        /**
         * Lists every launcher activity and keeps those whose label contains the query ignoring
         * case, up to the app count; an app whose icon cannot be loaded still counts toward the
         * limit but is not added.
         */
        private void addApps(List<Suggestion> suggestions) {
            int addedApps = 0;

            int maxCount = PrefManager.getInstance().getSuggestionsAppsUse() ? PrefManager.getInstance().getSuggestionsAppsCount() : 0;
            if (maxCount > 0) {
                PackageManager packageManager = getPackageManager();
                // An ACTION_MAIN intent with the launcher category matches the apps that appear in
                // the home screen app list.
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mainIntent, 0);
                for (ResolveInfo info : resolveInfoList) {
                    String label = info.loadLabel(packageManager).toString();
                    if (label != null && label.toLowerCase().contains(mQuery.toLowerCase())) {
                        Suggestion suggestion = getAppSuggestion(info, packageManager);
                        if (suggestion != null)
                            suggestions.add(suggestion);

                        addedApps++;

                        if (addedApps == maxCount)
                            break;
                    }

                    if (isCancelled())
                        return;
                }
            }
        }

        /**
         * Adds remote keywords not already present as a suggestion title (ignoring case), up to
         * the keyword count; the keyword list is consumed from the front as it goes, so each
         * keyword is looked at once.
         */
        private void addKeywords(List<Suggestion> suggestions, List<String> keywords) {
            int addedKeywords = 0;

            int maxCount = PrefManager.getInstance().getSuggestionsKeywordsUse() ? PrefManager.getInstance().getSuggestionsKeywordsCount() : 0;
            if (maxCount > 0 && keywords != null) {
                while (keywords.size() > 0) {
                    String keyword = keywords.remove(0);

                    // Look for the keyword
                    boolean found = false;
                    // Duplicates are checked against everything already added, including history
                    // and app titles from earlier slots, so a keyword equal to a saved search is
                    // not shown twice.
                    for (int i = 0; suggestions.size() > i; i++) {
                        if (suggestions.get(i).title.toLowerCase().equalsIgnoreCase(keyword)) {
                            found = true;
                            break;
                        }
                    }

                    // If the keyword has not been found on the list, add it.
                    if (!found) {
                        suggestions.add(newSuggestion(SuggestionType.KEYWORD, keyword));
                        addedKeywords++;

                        if (addedKeywords == maxCount)
                            break;
                    }

                    if (isCancelled())
                        return;
                }
            }
        }
    }

    /**
     * Entries of the add-icon menus; their names are used as IconAndTitle ids and turned back with
     * valueOf in onIconDialogOk, so renaming a constant changes that round trip.
     */
    private enum AddMenuItem {
        SEARCH_ITEM,
        APP,
        CUSTOM_LINK,
        ACTION,
        CUT,
        COPY,
        PASTE,
        VOICE_SEARCH,
        SEARCH_CUSTOM,
        SEARCH_AMAZON,
        SEARCH_BING,
        SEARCH_DROPBOX,
        SEARCH_DUCK_DUCK_GO,
        SEARCH_EBAY,
        SEARCH_FACEBOOK,
        SEARCH_GMAIL,
        SEARCH_GOOGLE,
        SEARCH_GOOGLE_DRIVE,
        SEARCH_GOOGLE_MAPS,
        SEARCH_GOOGLE_NOW,
        SEARCH_GOOGLE_PHOTOS,
        SEARCH_GOOGLE_PLAY,
        SEARCH_GOOGLE_PLAY_MUSIC,
        SEARCH_GOOGLE_PLUS,
        SEARCH_GOOGLE_TRANSLATE,
        SEARCH_IMDB,
        SEARCH_INSTAGRAM,
        SEARCH_SPOTIFY,
        SEARCH_TWITTER,
        SEARCH_WIKIPEDIA,
        SEARCH_YOUTUBE,
    }

    /**
     * App icons keyed by package name, shared by the add-app dialog on the main thread and the
     * suggestion task on its worker thread, hence the synchronized wrapper.
     */
    private Map<String, Bitmap> mAppIconsCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Builds the screen, wires listeners, then applies the start mode; drawing of the bar
     * backgrounds is deferred to the first layout because it needs measured sizes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When launched to create a home screen shortcut, only the shortcut result is returned and
        // the activity closes without showing any UI.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_CREATE_SHORTCUT)) {
            setupShortcut();
            finish();
            return;
        }

        setContentView(R.layout.activity_search);
        mContent = findViewById(R.id.content);
        mBars = findViewById(R.id.bars);
        mSearchBar = findViewById(R.id.searchBar);
        mSearch = (EditText) findViewById(R.id.etSearch);
        mRight = findViewById(R.id.right);
        View drawerIconsAboveBar = findViewById(R.id.aboveDrawerBar);
        View drawerIconsBelowBar = findViewById(R.id.belowDrawerBar);
        mSuggestionList = (RecyclerView) findViewById(R.id.rvSuggestionList);
        mAdPlaceholder = (ViewGroup) findViewById(R.id.adPlaceholder);

        PrefManager pref = PrefManager.getInstance();
        mSearchBarStyle = pref.getSearchStyle();
        mDrawerIconStyle = pref.getDrawerIconStyle();
        mWidgetStyle = pref.getWidgetStyle();
        mWidgetIconStyle = pref.getWidgetIconStyle();
        // The two flags decide whether the add and settings icons are included in the list, which
        // is why positions in mDrawerIcons depend on these preferences.
        mDrawerIcons = pref.getDrawerIcons(pref.getDrawerIconAddIconUse(), pref.getDrawerIconSettingsIconUse());

        // Choose where to place the drawer icons
        if (mDrawerIconStyle.placement == Placement.ABOVE) {
            mDrawerBar = drawerIconsAboveBar;
            drawerIconsAboveBar.setVisibility(View.VISIBLE);
        }
        else {
            mDrawerBar = drawerIconsBelowBar;
            drawerIconsBelowBar.setVisibility(View.VISIBLE);
        }
        mDrawerBarList = (RecyclerView) mDrawerBar.findViewById(R.id.rvDrawerBar);

        // Icons are tinted when the theme is not COLOR or when a nonzero icon color is set; only a
        // COLOR theme with color 0 keeps the original colored icons.
        boolean drawerIconsIsTinted = mDrawerIconStyle.iconTheme != IconTheme.COLOR || mDrawerIconStyle.iconColor != 0;

        Utils.prepareDrawerIcons(this, mDrawerIcons, drawerIconsIsTinted);

        if (mSearchBarStyle.mainBackgroundUse)
            mContent.setBackgroundColor(mSearchBarStyle.mainBackgroundColor);

        mBarPosition = pref.getBarsPosition();

        mSearch.setTextColor(mSearchBarStyle.textColor);
        setEditTextCursorColor(mSearch, R.drawable.edit_cursor, mSearchBarStyle.textColor);
        // The saved position is applied at once so the bars appear where the user last dropped
        // them.
        mBars.setTranslationY(mBarPosition);

        // Create the drawer icon bar
        mDrawerBarLayoutManager = new GridLayoutManager(this, mDrawerIconStyle.columns);
        mDrawerBarList.setLayoutManager(mDrawerBarLayoutManager);
        mDrawerBarList.setHasFixedSize(true);

        // Create the suggestions list
        mSuggestionList.setLayoutManager(new LinearLayoutManager(this));
        mSuggestionList.setHasFixedSize(true);
        mSuggestionsAdapter = new SuggestionListAdapter(this, this);
        mSuggestionList.setAdapter(mSuggestionsAdapter);

        // Close the activity when the user taps outside the search bar
        mContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Perform the search when the user taps on the enter key
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The IME search action is checked first; the key event is only inspected when the
                // action is something else, such as a hardware Enter key press.
                if (i == EditorInfo.IME_ACTION_SEARCH ||
                    (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        // Load suggestions when the content is changed
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Suggestions stop here when turned off, or when all three source counts are zero,
                // since such a task could never add anything.
                if (!PrefManager.getInstance().getShowSuggestions())
                    return;

                if (PrefManager.getInstance().getSuggestionsHistoryCount() == 0
                        && PrefManager.getInstance().getSuggestionsAppsCount() == 0
                        && PrefManager.getInstance().getSuggestionsKeywordsCount() == 0)
                    return;

                // Clearing the field cancels any pending load and hides the list instead of
                // querying with an empty string.
                if (charSequence == null || charSequence.length() == 0) {
                    cancelSuggestions();
                    mSuggestionList.setVisibility(View.GONE);
                }
                else {
                    loadSuggestions(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // A long press switches the field into drag mode; the -1 start marks that no move has been
        // seen yet, and the keyboard is hidden so it does not cover the drag.
        mSearch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false while already dragging lets the view run its own long-press
                // handling; the touch listener relies on this when it calls performLongClick.
                if (mBarsIsDragging)
                    return false;

                mBarsIsDragging = true;
                mBarDraggingStartY = -1;
                hideKeyboard();

                return true;
            }
        });

        // Allow the user to change the bars position when dragging the search bar
        mSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false in every case lets the field keep processing touches normally;
                // the listener only moves the bars alongside.
                if (!mBarsIsDragging)
                    return false;

                int action = motionEvent.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        // The first move after the long press only records the starting Y; later
                        // moves translate the bars by the distance from it, clamped by
                        // correctPosition.
                        if (mBarDraggingStartY == -1)
                            mBarDraggingStartY = motionEvent.getRawY();
                        else
                            mBars.setTranslationY(correctPosition(mBarPosition + motionEvent.getRawY() - mBarDraggingStartY));
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release with no recorded start or a movement under 10 pixels counts as
                        // a plain long press and is passed back to the field; a longer drag saves
                        // the new clamped position.
                        float diff = motionEvent.getRawY() - mBarDraggingStartY;
                        if (Float.compare(mBarDraggingStartY, -1) == 0 || Float.compare(Math.abs(diff), 10) < 0)
                            mSearch.performLongClick();
                        else {
                            mBarPosition = correctPosition(mBarPosition + diff);
                            pref.setBarsPosition(mBarPosition);
                        }
                        mBarsIsDragging = false;
                        break;
                }
                return false;
            }

            // Clamps a Y translation between the minimum top padding and the screen height minus
            // twice that padding; with a 1920 px screen and 48 px padding, 2000 becomes 1824 and
            // 10 becomes 48.
            private float correctPosition(float y) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int minValue = getResources().getDimensionPixelOffset(R.dimen.search_bar_min_padding_top);
                int maxValue = (int) (size.y - minValue * 2);
                return Math.max(minValue, Math.min(maxValue, y));
            }
        });

        // Open the voice search when the user taps on the right icon
        mRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The voice-assist type is used only when the current provider is
                // SEARCH_GOOGLE_NOW and the platform is at least Jelly Bean; otherwise the
                // standard speech recognizer is used.
                startVoiceSearch(Versions.isJellyBean() && isCurrentSearchGoogleNow() ? VoiceSearchType.GOOGLE_NOW : VoiceSearchType.GOOGLE_WEB_SEARCH);
            }
        });

        // Create the search bar icon and drawer icon bar
        final ViewTreeObserver viewTreeObserver = mSearchBar.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so the populate calls run once, not on
                    // every later layout pass; older platforms need the deprecated removal method.
                    if (Versions.isJellyBean())
                        mSearchBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        //noinspection deprecation
                        mSearchBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    populateSearchBar(true);
                    populateDrawerBar(true, false);
                }
            });
        }

        // Show the keyboard to type a search
        showKeyboard();

        // Fades the screen in; onPause passes 0, 0 so leaving has no animation.
        overridePendingTransition(android.R.anim.fade_in, 0);

        // Check the last used search to display it
        if (PrefManager.getInstance().getWidgetLeftIconDisplayLastUsedSearch()) {
            String lastSearchIconId = PrefManager.getInstance().getLastSearchIcon();
            if (lastSearchIconId != null) {
                for (DrawerIcon icon : mDrawerIcons) {
                    if (TextUtils.equals(icon.id, lastSearchIconId)) {
                        onDrawerIconClick(icon);
                        break;
                    }
                }
            }
        }

        StartMode startMode = StartMode.DEFAULT;
        // Without the START_MODE extra the mode stays DEFAULT and nothing extra is done; an
        // unknown name makes valueOf throw.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(START_MODE))
            startMode = StartMode.valueOf(getIntent().getExtras().getString(START_MODE));

        switch (startMode) {
            case VOICE_SEARCH:
                // A voice start uses the widget's chosen voice type on Jelly Bean and later, and
                // the plain recognizer before that.
                startVoiceSearch(Versions.isJellyBean() ? mWidgetStyle.voiceSearchType: VoiceSearchType.GOOGLE_WEB_SEARCH);
                break;
            case DRAWER_ICON:
                // The index refers to the widget's icon list, built with the widget's add and
                // settings flags, which may differ from mDrawerIcons; only the chosen icon is
                // prepared before acting on it.
                int index = getIntent().getExtras().getInt(ICON_INDEX);
                boolean showAddIcon = pref.getWidgetIconAddIconUse();
                boolean showSettingsIcon = pref.getWidgetIconSettingsIconUse();
                List<DrawerIcon> drawerIcons = PrefManager.getInstance().getDrawerIcons(showAddIcon, showSettingsIcon);
                Utils.prepareDrawerIcon(this, drawerIcons.get(index), drawerIconsIsTinted);
                onDrawerIconClick(drawerIcons.get(index));
                break;
        }

        init();

        // Run only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null)
            checkRate();

        // The drag hint is shown once ever; the flag is set right away, before the delayed tooltip
        // actually appears.
        if (!PrefManager.getInstance().getDragTooltipShowed()) {
            showDragTooltip();
            PrefManager.getInstance().setDragTooltipShowed(true);
        }
    }

    /**
     * Builds the result for a launcher asking to create a shortcut: the shortcut opens this
     * activity with ACTION_VIEW and uses the app icon and a fixed label.
     */
    private void setupShortcut() {
        Intent target = new Intent(this, SearchActivity.class);

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);

        target.setAction(Intent.ACTION_VIEW);

        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.search_shortcut_label))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        setResult(RESULT_OK, shortcut);
    }

    @Override
    protected void onPause() {
        super.onPause();

        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Cancelling on destroy keeps the suggestion task from delivering into a finished
        // activity.
        super.onDestroy();

        cancelSuggestions();
    }

    /**
     * Back steps out of one layer at a time: first arrange mode, then a visible suggestion list,
     * and only then the activity itself.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerBarAdapter.isArrangeMode()) {
            mDrawerBarAdapter.setArrangeMode(false);
            Toast.makeText(this, R.string.arrange_mode_off, Toast.LENGTH_SHORT).show();
        }
        else if (mSuggestionList.getVisibility() == View.VISIBLE) {
            cancelSuggestions();
            mSuggestionList.setVisibility(View.GONE);
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful voice result is handled; the first recognized phrase is put in the
        // field and searched right away, and an empty list does nothing.
        if (requestCode == VOICE_SEARCH && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches.size() >0) {
                mSearch.setText(matches.get(0));
                performSearch();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches a choice from the icon dialog; for ADD_MENU_APP the selected id holds the package
     * name, while for the other codes it is an AddMenuItem name.
     */
    @Override
    public void onIconDialogOk(int requestCode, IconAndTitle selected) {
        switch (requestCode) {
            // The top-level add menu only opens the next menu or dialog; no icon is created at
            // this step.
            case ADD_MENU:
                switch (AddMenuItem.valueOf(selected.id)) {
                    case SEARCH_ITEM:
                        showAddSearchMenu();
                        break;
                    case APP:
                        showAddAppMenu();
                        break;
                    case CUSTOM_LINK:
                        showAddCustomLinkDialog();
                        break;
                    case ACTION:
                        showAddActionMenu();
                        break;
                }
                break;
            case ADD_MENU_SEARCH:
                // Each built-in provider maps to the DrawerIconType of the same name; the custom
                // entry instead opens a settings dialog where the user supplies a URL.
                switch (AddMenuItem.valueOf(selected.id)) {
                    case SEARCH_CUSTOM:
                        showAddCustomSearchDialog();
                        break;
                    case SEARCH_AMAZON:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_AMAZON));
                        break;
                    case SEARCH_BING:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_BING));
                        break;
                    case SEARCH_DROPBOX:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_DROPBOX));
                        break;
                    case SEARCH_DUCK_DUCK_GO:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_DUCK_DUCK_GO));
                        break;
                    case SEARCH_EBAY:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_EBAY));
                        break;
                    case SEARCH_FACEBOOK:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_FACEBOOK));
                        break;
                    case SEARCH_GMAIL:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_GMAIL));
                        break;
                    case SEARCH_GOOGLE:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_GOOGLE));
                        break;
                    case SEARCH_GOOGLE_DRIVE:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_GOOGLE_DRIVE));
                        break;
                    case SEARCH_GOOGLE_MAPS:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_GOOGLE_MAPS));
                        break;
                    case SEARCH_GOOGLE_NOW:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_GOOGLE_NOW));
                        break;
                    case SEARCH_GOOGLE_PHOTOS:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_GOOGLE_PHOTOS));
                        break;
                    case SEARCH_GOOGLE_PLAY:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_GOOGLE_PLAY));
                        break;
                    case SEARCH_GOOGLE_PLAY_MUSIC:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_GOOGLE_PLAY_MUSIC));
                        break;
                    case SEARCH_GOOGLE_PLUS:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_GOOGLE_PLUS));
                        break;
                    case SEARCH_GOOGLE_TRANSLATE:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_GOOGLE_TRANSLATE));
                        break;
                    case SEARCH_IMDB:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_IMDB));
                        break;
                    case SEARCH_INSTAGRAM:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_INSTAGRAM));
                        break;
                    case SEARCH_SPOTIFY:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_SPOTIFY));
                        break;
                    case SEARCH_TWITTER:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_TWITTER));
                        break;
                    case SEARCH_WIKIPEDIA:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_WIKIPEDIA));
                        break;
                    case SEARCH_YOUTUBE:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.SEARCH_YOUTUBE));
                        break;
                }
                break;
            case ADD_MENU_APP:
                insertDrawerIcon(newDrawerIcon(DrawerIconType.APP, selected.id, selected.title));
                break;
            case ADD_MENU_ACTION:
                switch (AddMenuItem.valueOf(selected.id)) {
                    case CUT:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.CUT));
                        break;
                    case COPY:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.COPY));
                        break;
                    case PASTE:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.PASTE));
                        break;
                    case VOICE_SEARCH:
                        insertDrawerIcon(newDrawerIcon(DrawerIconType.VOICE_SEARCH));
                        break;
                }
                break;
        }
    }

    /**
     * Acts on a tapped drawer icon by its type; APP, SETTINGS and a successfully opened link also
     * close this screen.
     */
    @Override
    public void onDrawerIconClick(DrawerIcon item) {
        switch (item.type) {
            case ADD:
                // Free users can add icons only while the list is below the free limit, and the
                // count includes the add and settings icons when they are present.
                if (!PrefManager.getInstance().isPro() && mDrawerIcons.size() >= Defaults.MAX_DRAWER_ICONS_FREE)
                    showConfirmationDialog(UPGRADE_TO_PRO, getString(R.string.upgrade_to_pro_for_unlock_slots), getString(R.string.upgrade));
                else
                    showAddMenu();
                break;
            case SETTINGS:
                showMain();
                break;
            case APP:
                launchApp(item.data);
                finish();
                break;
            case CUT:
            case COPY:
                // CUT and COPY both copy the field's text, including an empty string, to the
                // clipboard; CUT then clears the field, while COPY only hides the keyboard.
                String text = mSearch.getText() != null ? mSearch.getText().toString() : null;
                if (text != null) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("search", text);
                    clipboard.setPrimaryClip(clip);
                }
                if (item.type == DrawerIconType.CUT)
                    mSearch.setText("");
                else
                    hideKeyboard();
                break;
            case PASTE:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Only a plain-text clip is pasted; its first item is converted to text, replaces
                // the field and puts the cursor at the end.
                if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    if (clipboard.getPrimaryClip().getItemCount() > 0) {
                        CharSequence content = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
                        String value = content.toString();
                        mSearch.setText(value);
                        mSearch.setSelection(value.length());
                        showKeyboard();
                    }
                }
                break;
            case VOICE_SEARCH:
                startVoiceSearch(Versions.isJellyBean() && isCurrentSearchGoogleNow() ? VoiceSearchType.GOOGLE_NOW : VoiceSearchType.GOOGLE_WEB_SEARCH);
                break;
            case SEARCH_CUSTOM:
            case SEARCH_AMAZON:
            case SEARCH_BING:
            case SEARCH_DROPBOX:
            case SEARCH_DUCK_DUCK_GO:
            case SEARCH_EBAY:
            case SEARCH_FACEBOOK:
            case SEARCH_GMAIL:
            case SEARCH_GOOGLE:
            case SEARCH_GOOGLE_DRIVE:
            case SEARCH_GOOGLE_MAPS:
            case SEARCH_GOOGLE_NOW:
            case SEARCH_GOOGLE_PHOTOS:
            case SEARCH_GOOGLE_PLAY:
            case SEARCH_GOOGLE_PLAY_MUSIC:
            case SEARCH_GOOGLE_PLUS:
            case SEARCH_GOOGLE_TRANSLATE:
            case SEARCH_IMDB:
            case SEARCH_INSTAGRAM:
            case SEARCH_SPOTIFY:
            case SEARCH_TWITTER:
            case SEARCH_WIKIPEDIA:
            case SEARCH_YOUTUBE:
                // Search providers do not search at once; they become the current provider, the
                // saved id lets the next start restore it, and only the left icon is redrawn since
                // the background is unchanged.
                PrefManager.getInstance().setLastSearchIcon(item.id);
                mCurrentSearch = item;
                populateSearchBar(false);
                showKeyboard();
                // Widgets are refreshed only when they display the last used search, since only
                // then does the new choice change their look.
                if (PrefManager.getInstance().getWidgetLeftIconDisplayLastUsedSearch())
                    Utils.updateAllWidgets(this);
                break;
            case CUSTOM_LINK:
                if (openUrl(item.data, null))
                    finish();
                else
                    Toast.makeText(this, R.string.couldnt_open_link, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Shows the per-icon menu: an empty slot gets no actions, the add and settings icons can be
     * edited or arranged but not removed, and the rest get all three.
     */
    @Override
    public boolean onDrawerIconLongClick(View v, final DrawerIcon item) {
        boolean isFixed = item.type == DrawerIconType.EMPTY || item.type == DrawerIconType.ADD || item.type == DrawerIconType.SETTINGS;
        boolean isEmpty = item.type == DrawerIconType.EMPTY;
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.popup_menu_drawer_icon, popup.getMenu());
        popup.getMenu().findItem(R.id.edit).setVisible(!isEmpty);
        popup.getMenu().findItem(R.id.arrange).setVisible(!isEmpty);
        popup.getMenu().findItem(R.id.remove).setVisible(!isFixed);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.edit:
                        showIconSettingsDialog(item);
                        break;
                    case R.id.arrange:
                        mDrawerBarAdapter.setArrangeMode(true);
                        Toast.makeText(SearchActivity.this, R.string.arrange_mode_on, Toast.LENGTH_LONG).show();
                        break;
                    case R.id.remove:
                        removeDrawerIcon(item);
                        break;
                }
                return true;
            }
        });
        Utils.setShowPopupMenuIcon(popup, true);
        popup.show();
        return true;
    }

    /**
     * The adapter hands back its new order; the shared list is refilled in place and persisted so
     * the next start keeps it.
     */
    @Override
    public void onDrawerIconsRearranged(List<DrawerIcon> rearranged) {
        mDrawerIcons.clear();
        mDrawerIcons.addAll(rearranged);
        saveDrawerIcons();
    }

    /**
     * Applies a confirmed settings dialog: the two add codes create a new icon at the front with a
     * completed URL, while EDIT_ICON updates the icon whose id matches.
     */
    @Override
    public void onIconSettingsDialogOk(int requestCode, String id, String title, int scale, String drawerUrl, String iconPath, Bitmap iconBitmap) {
        switch (requestCode) {
            case ADD_CUSTOM_SEARCH:
                insertDrawerIcon(new DrawerIcon(DrawerIconType.SEARCH_CUSTOM, improveUrl(drawerUrl), id, title, scale, iconPath, iconBitmap));
                break;
            case ADD_CUSTOM_LINK:
                insertDrawerIcon(new DrawerIcon(DrawerIconType.CUSTOM_LINK, improveUrl(drawerUrl), id, title, scale, iconPath, iconBitmap));
                break;
            case EDIT_ICON:
                // Find the index of the icon
                for (int i = 0; mDrawerIcons.size() > i; i++) {
                    DrawerIcon item = mDrawerIcons.get(i);
                    if (item.id.equals(id)) {
                        // Only custom searches and links carry a URL, and the title is taken only
                        // when labels are shown, matching which fields the dialog offered.
                        if (item.type == DrawerIconType.SEARCH_CUSTOM || item.type == DrawerIconType.CUSTOM_LINK)
                            item.data = improveUrl(drawerUrl);
                        if (showDrawerIconLabels())
                            item.title = title;
                        item.scale = scale;
                        item.iconPath = iconPath;
                        item.icon = iconBitmap;
                        saveDrawerIcons();
                        // Repopulating with keepDrawerIcons true and then notifying just that
                        // position refreshes the edited cell without rebuilding the others.
                        populateDrawerBar(false, true);
                        mDrawerBarAdapter.doNotifyItemChanged(i);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * History and keyword picks fill the field and search at once; an app pick launches the
     * package name that getAppSuggestion stored in the suggestion's id.
     */
    @Override
    public void onSuggestionSelect(Suggestion item) {
        mSuggestionList.setVisibility(View.GONE);
        hideKeyboard();

        switch (item.type) {
            case HISTORY:
            case KEYWORD:
                String title = item.title;
                mSearch.setText(title);
                mSearch.setSelection(title.length());
                performSearch();
                break;
            case APP:
                SearchActivity.this.launchApp(item.id);
                SearchActivity.this.finish();
                break;
        }
    }

    @Override
    public void onConfirmationDialogOk(int requestCode, Object data) {
        switch (requestCode) {
            case UPGRADE_TO_PRO:
                upgradeToPro();
                break;
            default:
                super.onConfirmationDialogOk(requestCode, data);
                break;
        }
    }

    @Override
    protected ViewGroup getAdPlaceholder() {
        return mAdPlaceholder;
    }

    @Override
    protected void onUpgradedToPro() {
        super.onUpgradedToPro();

        // After an upgrade the add menu reopens by itself after a short delay, continuing the
        // action that asked for the upgrade.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAddMenu();
            }
        }, Defaults.AUTO_SHOW_DELAY);
    }

    /**
     * Draws the search bar's left icon, optional background and mic icon; the left icon comes from
     * the current provider when one is set, otherwise from the style.
     */
    private void populateSearchBar(boolean recreateBackgroundBitmap) {
        ImageView background = (ImageView) mSearchBar.findViewById(R.id.ivSearchBar);
        ImageView left = (ImageView) mSearchBar.findViewById(R.id.ivLeft);
        ImageView leftWide = (ImageView) mSearchBar.findViewById(R.id.ivLeftWide);
        ImageView leftBig = (ImageView) mSearchBar.findViewById(R.id.ivLeftBig);
        ImageView right = (ImageView) mSearchBar.findViewById(R.id.ivRight);
        ImageView rightBig = (ImageView) mSearchBar.findViewById(R.id.ivRightBig);
        // With a current provider, a custom icon path means its own bitmap is shown, otherwise the
        // provider's built-in icon tinted with the left icon color; with the left icon off the
        // result is null.
        Bitmap leftIcon = mSearchBarStyle.leftIconUse ? (mCurrentSearch != null ?
                (!TextUtils.isEmpty(mCurrentSearch.iconPath) ? mCurrentSearch.icon : getColoredBitmapByItem(mCurrentSearch, mSearchBarStyle.leftIconColor)) :
                Utils.getColoredBitmapByIcon(this, mSearchBarStyle.leftIcon, mSearchBarStyle.leftIconCustomFile, mSearchBarStyle.leftIconColor)) : null;

        if (leftIcon != null)
            leftIcon = Utils.applyIconType(leftIcon, mSearchBarStyle.leftIcon, true);

        // The background is only repainted when asked, since it depends on measured size and
        // style, not on the current provider.
        if (recreateBackgroundBitmap)
            background.setImageBitmap(BarPainter.drawRect(background.getMeasuredWidth(), background.getMeasuredHeight(), mSearchBarStyle));

        // Exactly one of the three left image views is shown: the wide one for wide icon types,
        // the big one for a custom icon with a file, and the normal one otherwise.
        boolean wide = Utils.iconIsWide(mSearchBarStyle.leftIcon);
        boolean big = mSearchBarStyle.leftIcon == IconType.CUSTOM && !TextUtils.isEmpty(mSearchBarStyle.leftIconCustomFile);

        if (wide) {
            left.setVisibility(View.GONE);
            leftWide.setVisibility(mSearchBarStyle.leftIconUse ? View.VISIBLE : View.GONE);
            leftBig.setVisibility(View.GONE);
            if (leftIcon != null)
                leftWide.setImageBitmap(leftIcon);
        }
        else if (big) {
            left.setVisibility(View.GONE);
            leftWide.setVisibility(View.GONE);
            leftBig.setVisibility(mSearchBarStyle.leftIconUse ? View.VISIBLE : View.GONE);
            if (leftIcon != null)
                leftBig.setImageBitmap(leftIcon);
        }
        else {
            left.setVisibility(mSearchBarStyle.leftIconUse ? View.VISIBLE : View.GONE);
            leftWide.setVisibility(View.GONE);
            leftBig.setVisibility(View.GONE);
            if (leftIcon != null)
                left.setImageBitmap(leftIcon);
        }

        right.setVisibility(mSearchBarStyle.micIconUse ? View.VISIBLE : View.GONE);
        if (mSearchBarStyle.micIconUse) {
            // A custom mic icon with a file goes in the big view; any other mic icon goes in the
            // normal right view.
            big = mSearchBarStyle.micIcon == IconType.CUSTOM && !TextUtils.isEmpty(mSearchBarStyle.micIconCustomFile);
            if (big) {
                right.setVisibility(View.GONE);
                rightBig.setVisibility(View.VISIBLE);
                rightBig.setImageBitmap(Utils.getColoredBigBitmapByIcon(this, mSearchBarStyle.micIcon, mSearchBarStyle.micIconCustomFile, mSearchBarStyle.micIconColor));
            }
            else {
                right.setVisibility(View.VISIBLE);
                rightBig.setVisibility(View.GONE);
                right.setImageBitmap(Utils.getColoredBitmapByIcon(this, mSearchBarStyle.micIcon, mSearchBarStyle.micIconCustomFile, mSearchBarStyle.micIconColor));
            }
        }
        else {
            right.setVisibility(View.GONE);
            rightBig.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the drawer grid and sizes its container to the rows needed; keepDrawerIcons is passed
     * to the adapter, and a height change forces the background to be repainted.
     */
    private void populateDrawerBar(boolean recreateBackgroundBitmap, boolean keepDrawerIcons) {
        ImageView background = (ImageView) mDrawerBar.findViewById(R.id.ivDrawerBar);

        if (mDrawerBarAdapter == null) {
            mDrawerBarAdapter = new DrawerBarAdapter(mDrawerBarList, this, mDrawerIconStyle);
            mDrawerBarList.setAdapter(mDrawerBarAdapter);
        }

        mDrawerBarAdapter.replaceAll(mDrawerIcons, keepDrawerIcons);
        if (mDrawerIcons.size() > 0) {
            // Columns are capped by the icon count so a few icons spread over the width; with 3
            // icons and a style of 5 columns, 3 columns are used, never fewer than 1.
            int columns = Math.max(1, Math.min(mDrawerIconStyle.columns, mDrawerIcons.size()));
            if (mDrawerBarLayoutManager.getSpanCount() != columns)
                mDrawerBarLayoutManager.setSpanCount(columns);
            // Rows round up: 7 icons in 4 columns gives (7 - 1) / 4 + 1 = 2 rows, so the bar is
            // twice the item size tall.
            int lines = (mDrawerIcons.size() - 1) / columns + 1;
            int itemSize = getResources().getDimensionPixelSize(!showDrawerIconLabels() ? R.dimen.drawer_icon_size : R.dimen.drawer_icon_with_label_size);
            int height = lines * itemSize;

            ViewGroup.LayoutParams barLayoutParams = mDrawerBar.getLayoutParams();
            if (barLayoutParams.height != height) {
                barLayoutParams.height = height;
                mDrawerBar.setLayoutParams(barLayoutParams);
                recreateBackgroundBitmap = true;
            }

            if (recreateBackgroundBitmap)
                background.setImageBitmap(BarPainter.drawRect(mDrawerBar.getMeasuredWidth(), height, mDrawerIconStyle));
        }
        else
            background.setImageBitmap(null);
    }

    private void showMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Opens the top-level add menu; the keyboard is hidden so the dialog is not covered.
     */
    private void showAddMenu() {
        hideKeyboard();

        ArrayList<IconAndTitle> items = new ArrayList<>();
        items.add(getIconAndTitle(AddMenuItem.SEARCH_ITEM));
        items.add(getIconAndTitle(AddMenuItem.APP));
        items.add(getIconAndTitle(AddMenuItem.CUSTOM_LINK));
        items.add(getIconAndTitle(AddMenuItem.ACTION));

        showIconDialog(ADD_MENU, getString(R.string.add_drawer_item), items);
    }

    private void showAddSearchMenu() {
        ArrayList<IconAndTitle> items = new ArrayList<>();
        items.add(getIconAndTitle(AddMenuItem.SEARCH_CUSTOM));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_AMAZON));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_BING));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_DROPBOX));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_DUCK_DUCK_GO));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_EBAY));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_FACEBOOK));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_GMAIL));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_GOOGLE_DRIVE));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_GOOGLE_MAPS));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_GOOGLE_NOW));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_GOOGLE_PHOTOS));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_GOOGLE_PLAY));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_GOOGLE_PLAY_MUSIC));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_GOOGLE_PLUS));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_GOOGLE_TRANSLATE));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_GOOGLE));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_IMDB));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_INSTAGRAM));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_SPOTIFY));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_TWITTER));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_WIKIPEDIA));
        items.add(getIconAndTitle(AddMenuItem.SEARCH_YOUTUBE));

        showIconDialog(ADD_MENU_SEARCH, getString(R.string.add_search_item), items);
    }

    /**
     * Lists every launcher activity with a loadable icon, sorted by label ignoring case; icons
     * come from and go into the shared cache.
     */
    private void showAddAppMenu() {
        ArrayList<IconAndTitle> items = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo info : resolveInfoList) {
            IconAndTitle item = getIconAndTitle(info, packageManager);
            if (item != null)
                items.add(item);
        }

        Collections.sort(items, new Comparator<IconAndTitle>() {
            @Override
            public int compare(IconAndTitle o1, IconAndTitle o2) {
                return o1.title.compareToIgnoreCase(o2.title);
            }
        });

        showIconDialog(ADD_MENU_APP, getString(R.string.add_app), items);
    }

    private void showAddActionMenu() {
        ArrayList<IconAndTitle> items = new ArrayList<>();
        items.add(getIconAndTitle(AddMenuItem.CUT));
        items.add(getIconAndTitle(AddMenuItem.COPY));
        items.add(getIconAndTitle(AddMenuItem.PASTE));
        items.add(getIconAndTitle(AddMenuItem.VOICE_SEARCH));

        showIconDialog(ADD_MENU_ACTION, getString(R.string.add_action), items);
    }

    /**
     * The edit icon is used as is when drawer icons are tinted, and a whitened copy otherwise; the
     * new icon gets a random UUID as its id and a scale of 100.
     */
    private void showAddCustomSearchDialog() {
        boolean colorUse = mDrawerIconStyle.iconTheme != IconTheme.COLOR || mDrawerIconStyle.iconColor != 0;
        Bitmap editIcon = colorUse ? BitmapFactory.decodeResource(getResources(), R.drawable.edit) : Utils.getWhitedIcon(this, R.drawable.edit);

        showIconSettingsDialog(ADD_CUSTOM_SEARCH, getString(R.string.add_custom_search), UUID.randomUUID().toString(), showDrawerIconLabels(), "", 100, null, true, getString(R.string.custom_search_url_hint), null, editIcon);
    }

    private void showAddCustomLinkDialog() {
        boolean colorUse = mDrawerIconStyle.iconTheme != IconTheme.COLOR || mDrawerIconStyle.iconColor != 0;
        Bitmap urlIcon = colorUse ? BitmapFactory.decodeResource(getResources(), R.drawable.url) : Utils.getWhitedIcon(this, R.drawable.url);

        showIconSettingsDialog(ADD_CUSTOM_LINK, getString(R.string.add_custom_link), UUID.randomUUID().toString(), showDrawerIconLabels(), "", 100, null, true, null, null, urlIcon);
    }

    /**
     * Opens the settings dialog for an existing icon; only custom searches and links get a URL
     * field, and only custom searches get the URL hint.
     */
    private void showIconSettingsDialog(DrawerIcon item) {
        boolean colorUse = mDrawerIconStyle.iconTheme != IconTheme.COLOR || mDrawerIconStyle.iconColor != 0;
        Bitmap urlIcon = item.icon != null ?
                item.icon :
                (colorUse ? BitmapFactory.decodeResource(getResources(), R.drawable.url) :
                        Utils.getWhitedIcon(this, R.drawable.url));

        showIconSettingsDialog(EDIT_ICON,
                getString(R.string.edit_icon),
                item.id,
                showDrawerIconLabels(),
                item.title,
                item.scale,
                item.data,
                item.type == DrawerIconType.SEARCH_CUSTOM || item.type == DrawerIconType.CUSTOM_LINK,
                item.type == DrawerIconType.SEARCH_CUSTOM ? getString(R.string.custom_search_url_hint) : null,
                item.iconPath,
                urlIcon);
    }

    /**
     * The enum name becomes the item id so onIconDialogOk can turn it back with valueOf.
     */
    private IconAndTitle getIconAndTitle(AddMenuItem item) {
        return new IconAndTitle(item.toString(), getBitmapByItem(item), getTitleByItem(item));
    }

    /**
     * Returns null when no icon can be loaded, so such apps are left out of the dialog; the
     * package name is the id.
     */
    private IconAndTitle getIconAndTitle(ResolveInfo resolveInfo, PackageManager packageManager) {
        Bitmap icon;
        String packageName = resolveInfo.activityInfo.packageName;
        if ((icon = getCachedAppIcon(packageName)) == null) {
            icon = Utils.getResolveInfoIcon(resolveInfo, packageManager);
            if (icon != null)
                mAppIconsCache.put(packageName, icon);
        }

        return icon != null ?
                new IconAndTitle(resolveInfo.activityInfo.packageName, icon, resolveInfo.loadLabel(packageManager).toString()) :
                null;
    }

    private Suggestion newSuggestion(SuggestionType type, String title) {
        return new Suggestion(type, null, null, title);
    }

    /**
     * Builds an app suggestion with the package name in the id position; a missing icon or label
     * returns null and the caller skips it.
     */
    private Suggestion getAppSuggestion(ResolveInfo resolveInfo, PackageManager packageManager) {
        Bitmap icon;
        String packageName = resolveInfo.activityInfo.packageName;
        if ((icon = getCachedAppIcon(packageName)) == null) {
            icon = Utils.getResolveInfoIcon(resolveInfo, packageManager);
            if (icon != null)
                mAppIconsCache.put(packageName, icon);
        }

        if (icon == null)
            return null;

        CharSequence label = resolveInfo.loadLabel(packageManager);

        return label != null ? new Suggestion(SuggestionType.APP, resolveInfo.activityInfo.packageName, icon, label.toString()) : null;
    }

    /**
     * Maps each menu entry to its display string; an entry without a case throws, so new enum
     * constants need a case here.
     */
    private String getTitleByItem(AddMenuItem item) {
        int id;

        switch (item) {
            case SEARCH_ITEM:
                id = R.string.search_item;
                break;
            case APP:
                id = R.string.app;
                break;
            case ACTION:
                id = R.string.action;
                break;
            case CUT:
                id = R.string.cut;
                break;
            case COPY:
                id = R.string.copy;
                break;
            case PASTE:
                id = R.string.paste;
                break;
            case CUSTOM_LINK:
                id = R.string.custom_link;
                break;
            case VOICE_SEARCH:
                id = R.string.voice_search;
                break;
            case SEARCH_CUSTOM:
                id = R.string.custom;
                break;
            case SEARCH_AMAZON:
                id = R.string.amazon;
                break;
            case SEARCH_BING:
                id = R.string.bing;
                break;
            case SEARCH_DROPBOX:
                id = R.string.dropbox;
                break;
            case SEARCH_DUCK_DUCK_GO:
                id = R.string.duck_duck_go;
                break;
            case SEARCH_EBAY:
                id = R.string.ebay;
                break;
            case SEARCH_FACEBOOK:
                id = R.string.facebook;
                break;
            case SEARCH_GMAIL:
                id = R.string.gmail;
                break;
            case SEARCH_GOOGLE:
                id = R.string.google;
                break;
            case SEARCH_GOOGLE_DRIVE:
                id = R.string.google_drive;
                break;
            case SEARCH_GOOGLE_MAPS:
                id = R.string.google_maps;
                break;
            case SEARCH_GOOGLE_NOW:
                id = R.string.google_now;
                break;
            case SEARCH_GOOGLE_PHOTOS:
                id = R.string.google_photos;
                break;
            case SEARCH_GOOGLE_PLAY:
                id = R.string.google_play;
                break;
            case SEARCH_GOOGLE_PLAY_MUSIC:
                id = R.string.google_play_music;
                break;
            case SEARCH_GOOGLE_PLUS:
                id = R.string.google_plus;
                break;
            case SEARCH_GOOGLE_TRANSLATE:
                id = R.string.google_translate;
                break;
            case SEARCH_IMDB:
                id = R.string.imdb;
                break;
            case SEARCH_INSTAGRAM:
                id = R.string.instagram;
                break;
            case SEARCH_SPOTIFY:
                id = R.string.spotify;
                break;
            case SEARCH_TWITTER:
                id = R.string.twitter;
                break;
            case SEARCH_WIKIPEDIA:
                id = R.string.wikipedia;
                break;
            case SEARCH_YOUTUBE:
                id = R.string.youtube;
                break;
            default:
                throw new RuntimeException(String.format("Can't find title by menu item %s", item));
        }
        return getString(id);
    }

    /**
     * Maps a search icon type to its menu entry to reuse the drawable table; non-search types
     * throw, which is why this is only called for a current search provider.
     */
    private Bitmap getBitmapByItem(DrawerIconType type, boolean dark) {
        AddMenuItem item;
        switch (type) {
            case SEARCH_CUSTOM:
                item = AddMenuItem.SEARCH_CUSTOM;
                break;
            case SEARCH_AMAZON:
                item = AddMenuItem.SEARCH_AMAZON;
                break;
            case SEARCH_BING:
                item = AddMenuItem.SEARCH_BING;
                break;
            case SEARCH_DROPBOX:
                item = AddMenuItem.SEARCH_DROPBOX;
                break;
            case SEARCH_DUCK_DUCK_GO:
                item = AddMenuItem.SEARCH_DUCK_DUCK_GO;
                break;
            case SEARCH_EBAY:
                item = AddMenuItem.SEARCH_EBAY;
                break;
            case SEARCH_FACEBOOK:
                item = AddMenuItem.SEARCH_FACEBOOK;
                break;
            case SEARCH_GMAIL:
                item = AddMenuItem.SEARCH_GMAIL;
                break;
            case SEARCH_GOOGLE:
                item = AddMenuItem.SEARCH_GOOGLE;
                break;
            case SEARCH_GOOGLE_DRIVE:
                item = AddMenuItem.SEARCH_GOOGLE_DRIVE;
                break;
            case SEARCH_GOOGLE_MAPS:
                item = AddMenuItem.SEARCH_GOOGLE_MAPS;
                break;
            case SEARCH_GOOGLE_NOW:
                item = AddMenuItem.SEARCH_GOOGLE_NOW;
                break;
            case SEARCH_GOOGLE_PHOTOS:
                item = AddMenuItem.SEARCH_GOOGLE_PHOTOS;
                break;
            case SEARCH_GOOGLE_PLAY:
                item = AddMenuItem.SEARCH_GOOGLE_PLAY;
                break;
            case SEARCH_GOOGLE_PLAY_MUSIC:
                item = AddMenuItem.SEARCH_GOOGLE_PLAY_MUSIC;
                break;
            case SEARCH_GOOGLE_PLUS:
                item = AddMenuItem.SEARCH_GOOGLE_PLUS;
                break;
            case SEARCH_GOOGLE_TRANSLATE:
                item = AddMenuItem.SEARCH_GOOGLE_TRANSLATE;
                break;
            case SEARCH_IMDB:
                item = AddMenuItem.SEARCH_IMDB;
                break;
            case SEARCH_INSTAGRAM:
                item = AddMenuItem.SEARCH_INSTAGRAM;
                break;
            case SEARCH_SPOTIFY:
                item = AddMenuItem.SEARCH_SPOTIFY;
                break;
            case SEARCH_TWITTER:
                item = AddMenuItem.SEARCH_TWITTER;
                break;
            case SEARCH_WIKIPEDIA:
                item = AddMenuItem.SEARCH_WIKIPEDIA;
                break;
            case SEARCH_YOUTUBE:
                item = AddMenuItem.SEARCH_YOUTUBE;
                break;
            default:
                throw new RuntimeException(String.format("Can't get bitmap by icon type %s", type));
        }
        return getBitmapByItem(item, dark);
    }

    private Bitmap getBitmapByItem(AddMenuItem item) {
        return getBitmapByItem(item, false);
    }

    /**
     * Picks the drawable for a menu entry; dark selects the black variant for providers that have
     * one, while the generic entries use the same image either way.
     */
    private Bitmap getBitmapByItem(AddMenuItem item, boolean dark) {
        int id;
        switch (item) {
            case SEARCH_ITEM:
                id = R.drawable.search;
                break;
            case APP:
                id = R.drawable.apps;
                break;
            case ACTION:
                id = R.drawable.paste;
                break;
            case CUT:
                id = R.drawable.cut;
                break;
            case COPY:
                id = R.drawable.copy;
                break;
            case PASTE:
                id = R.drawable.paste;
                break;
            case CUSTOM_LINK:
                id = R.drawable.url;
                break;
            case VOICE_SEARCH:
                id = R.drawable.microphone;
                break;
            case SEARCH_CUSTOM:
                id = R.drawable.edit;
                break;
            case SEARCH_AMAZON:
                id = !dark ? R.drawable.amazon : R.drawable.amazon_black;
                break;
            case SEARCH_BING:
                id = !dark ? R.drawable.bing : R.drawable.bing_black;
                break;
            case SEARCH_DROPBOX:
                id = !dark ? R.drawable.dropbox : R.drawable.dropbox_black;
                break;
            case SEARCH_DUCK_DUCK_GO:
                id = !dark ? R.drawable.duckduckgo : R.drawable.duckduckgo_black;
                break;
            case SEARCH_EBAY:
                id = !dark ? R.drawable.ebay : R.drawable.ebay_black;
                break;
            case SEARCH_FACEBOOK:
                id = !dark ? R.drawable.facebook : R.drawable.facebook_black;
                break;
            case SEARCH_GMAIL:
                id = !dark ? R.drawable.gmail : R.drawable.gmail_black;
                break;
            case SEARCH_GOOGLE:
                id = !dark ? R.drawable.google_g_color : R.drawable.google_g_black;
                break;
            case SEARCH_GOOGLE_DRIVE:
                id = !dark ? R.drawable.google_drive : R.drawable.google_drive_black;
                break;
            case SEARCH_GOOGLE_MAPS:
                id = !dark ? R.drawable.google_maps : R.drawable.google_maps_black;
                break;
            case SEARCH_GOOGLE_NOW:
                id = !dark ? R.drawable.google_now : R.drawable.google_now_black;
                break;
            case SEARCH_GOOGLE_PHOTOS:
                id = !dark ? R.drawable.google_photos : R.drawable.google_photos_black;
                break;
            case SEARCH_GOOGLE_PLAY:
                id = !dark ? R.drawable.google_play : R.drawable.google_play_black;
                break;
            case SEARCH_GOOGLE_PLAY_MUSIC:
                id = !dark ? R.drawable.google_play_music : R.drawable.google_play_music_black;
                break;
            case SEARCH_GOOGLE_PLUS:
                id = !dark ? R.drawable.google_plus : R.drawable.google_plus_black;
                break;
            case SEARCH_GOOGLE_TRANSLATE:
                id = !dark ? R.drawable.google_translate : R.drawable.google_translate_black;
                break;
            case SEARCH_IMDB:
                id = !dark ? R.drawable.imdb : R.drawable.imdb_black;
                break;
            case SEARCH_INSTAGRAM:
                id = !dark ? R.drawable.instagram : R.drawable.instagram_black;
                break;
            case SEARCH_SPOTIFY:
                id = !dark ? R.drawable.spotify : R.drawable.spotify_black;
                break;
            case SEARCH_TWITTER:
                id = !dark ? R.drawable.twitter : R.drawable.twitter_black;
                break;
            case SEARCH_WIKIPEDIA:
                id = !dark ? R.drawable.wikipedia : R.drawable.wikipedia_black;
                break;
            case SEARCH_YOUTUBE:
                id = !dark ? R.drawable.youtube : R.drawable.youtube_black;
                break;
            default:
                throw new RuntimeException(String.format("Can't find bitmap by menu item %s", item));
        }
        return BitmapFactory.decodeResource(getResources(), id);
    }

    /**
     * A color of 0 keeps the provider's colored drawable; any other color loads the black variant
     * and tints it with that color.
     */
    private Bitmap getColoredBitmapByItem(DrawerIcon item, int color) {
        boolean dark = color != 0;
        Bitmap icon = getBitmapByItem(item.type, dark);
        if (dark)
            icon = Utils.applyColorToIcon(icon, color, true); //Apply search bar icon color
        return icon;
    }

    /**
     * Returns a URL template where each "%s" is later replaced by the encoded query; null gives
     * the generic web search, and SEARCH_CUSTOM has no case because its template comes from the
     * icon's own data.
     */
    private String getSearchUrl(DrawerIconType item) {
        if (item == null)
            return "https://www.google.com/search?q=%s";

        switch (item) {
            case SEARCH_AMAZON:
                return "https://www.amazon.com/s?field-keywords=%s";
            case SEARCH_BING:
                return "https://www.bing.com/search?q=%s";
            case SEARCH_DROPBOX:
                return "https://www.dropbox.com/search/personal?query=%s";
            case SEARCH_DUCK_DUCK_GO:
                return "https://duckduckgo.com/?q=%s";
            case SEARCH_EBAY:
                return "https://www.ebay.com/sch/i.html?_nkw=%s";
            case SEARCH_FACEBOOK:
                return "https://facebook.com/search/?query=%s";
            case SEARCH_GMAIL:
                return "https://mail.google.com/#search/%s";
            case SEARCH_GOOGLE:
                return "https://www.google.com/search?q=%s";
            case SEARCH_GOOGLE_NOW:
                return "https://www.google.com/search?q=%s";
            case SEARCH_GOOGLE_DRIVE:
                return "https://drive.google.com/drive/search?q=%s";
            case SEARCH_GOOGLE_MAPS:
                return "https://www.google.com/maps/search/%s";
            case SEARCH_GOOGLE_PHOTOS:
                return "https://photos.google.com/search/%s";
            case SEARCH_GOOGLE_PLAY:
                return "https://play.google.com/store/search?q=%s";
            case SEARCH_GOOGLE_PLAY_MUSIC:
                return "https://play.google.com/store/search?q=%s&c=music";
            case SEARCH_GOOGLE_PLUS:
                return "https://plus.google.com/s/%s";
            case SEARCH_GOOGLE_TRANSLATE:
                return "https://translate.google.com/m/translate?q=%s";
            case SEARCH_IMDB:
                return "https://www.imdb.com/find?q=%s";
            case SEARCH_INSTAGRAM:
                return "https://www.instagram.com/explore/tags/%s/";
            case SEARCH_SPOTIFY:
                return "https://play.spotify.com/search/%s";
            case SEARCH_TWITTER:
                return "https://twitter.com/search?q=%s";
            case SEARCH_WIKIPEDIA:
                return "https://en.wikipedia.org/wiki/Special:Search?search=%s";
            case SEARCH_YOUTUBE:
                return "https://www.youtube.com/results?search_query=%s";
            default:
                throw new RuntimeException(String.format("Can't get search url by menu item %s", item));
        }
    }

    /**
     * Names the app used for a provider's own search, or null when the provider is only opened as
     * a URL; this decides whether performSearch tries an app first.
     */
    private String getSearchPackageName(DrawerIconType item) {
        switch (item) {
            case SEARCH_CUSTOM:
                return null;
            case SEARCH_AMAZON:
                return "com.amazon.mShop.android.shopping";
            case SEARCH_BING:
                return null;
            case SEARCH_DROPBOX:
                return "com.dropbox.android";
            case SEARCH_DUCK_DUCK_GO:
                return "com.duckduckgo.mobile.android";
            case SEARCH_EBAY:
                return "com.ebay.mobile";
            case SEARCH_FACEBOOK:
                return null;
            case SEARCH_GMAIL:
                return null;
            case SEARCH_GOOGLE:
                return null;
            case SEARCH_GOOGLE_NOW:
                return "com.google.android.googlequicksearchbox";
            case SEARCH_GOOGLE_DRIVE:
                return "com.google.android.apps.docs";
            case SEARCH_GOOGLE_MAPS:
                return null;
            case SEARCH_GOOGLE_PHOTOS:
                return "com.google.android.apps.photos";
            case SEARCH_GOOGLE_PLAY:
                return null;
            case SEARCH_GOOGLE_PLAY_MUSIC:
                return "com.google.android.music";
            case SEARCH_GOOGLE_PLUS:
                return "com.google.android.apps.plus";
            case SEARCH_GOOGLE_TRANSLATE:
                return "com.google.android.apps.translate";
            case SEARCH_IMDB:
                return "com.imdb.mobile";
            case SEARCH_INSTAGRAM:
                return null;
            case SEARCH_SPOTIFY:
                return "com.spotify.music";
            case SEARCH_TWITTER:
                return "com.twitter.android";
            case SEARCH_WIKIPEDIA:
                return "org.wikipedia";
            case SEARCH_YOUTUBE:
                return "com.google.android.youtube";
            default:
                throw new RuntimeException(String.format("Can't get search url by icon type %s", item));
        }
    }

    /**
     * Returns the cached icon or null when the package has not been cached yet.
     */
    private Bitmap getCachedAppIcon(String packageName) {
        return mAppIconsCache.containsKey(packageName) ? mAppIconsCache.get(packageName) : null;
    }

    /**
     * Passes arguments through a Bundle so the dialog fragment can be recreated; the choice
     * returns through onIconDialogOk with the same request code.
     */
    private void showIconDialog(int requestCode, String title, ArrayList<IconAndTitle> icons) {
        IconDialog dialog = new IconDialog();
        Bundle args = new Bundle();
        args.putInt(IconDialog.REQUEST_CODE, requestCode);
        args.putString(IconDialog.TITLE, title);
        args.putSerializable(IconDialog.ICONS, icons);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Packs all fields for the icon settings dialog into its arguments; the result comes back
     * through onIconSettingsDialogOk with this request code.
     */
    private void showIconSettingsDialog(int requestCode, String dialogTitle, String id, boolean hasTitle, String title, int scale, String drawerUrl, boolean hasDrawerUrl, String drawerUrlHint, String iconPath, Bitmap iconBitmap) {
        IconSettingsDialog dialog = new IconSettingsDialog();
        Bundle args = new Bundle();
        args.putInt(IconSettingsDialog.REQUEST_CODE, requestCode);
        args.putString(IconSettingsDialog.DIALOG_TITLE, dialogTitle);
        args.putString(IconSettingsDialog.ICON_PATH, iconPath);
        args.putString(IconSettingsDialog.ID, id);
        args.putBoolean(IconSettingsDialog.HAS_TITLE, hasTitle);
        args.putString(IconSettingsDialog.TITLE, title);
        args.putParcelable(IconSettingsDialog.ICON, iconBitmap);
        args.putInt(IconSettingsDialog.SCALE, scale);
        args.putString(IconSettingsDialog.URL, drawerUrl);
        args.putString(IconSettingsDialog.URL_HINT, drawerUrlHint);
        args.putBoolean(IconSettingsDialog.HAS_URL, hasDrawerUrl);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * The assist and command types open system activities and close this screen; any other type
     * uses the speech recognizer with a result, handled in onActivityResult.
     */
    private void startVoiceSearch(VoiceSearchType type) {
        try {
            switch (type) {
                case GOOGLE_NOW:
                    startActivity(new Intent(Intent.ACTION_VOICE_ASSIST).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                    break;
                case GOOGLE_ASSISTANT:
                    startActivity(new Intent(Intent.ACTION_VOICE_COMMAND).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                    break;
                default:
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                    startActivityForResult(intent, VOICE_SEARCH);
                    break;
            }
        }
        catch (ActivityNotFoundException ex) {
            if (type == VoiceSearchType.GOOGLE_WEB_SEARCH)
                Toast.makeText(this, R.string.couldnt_start_voice_search, Toast.LENGTH_LONG).show();
            else
                startVoiceSearch(VoiceSearchType.GOOGLE_WEB_SEARCH);
        }
    }

    /**
     * New icons go to the front of the list; the list is changed and saved before the adapter is
     * told about position 0 so its counts agree.
     */
    private void insertDrawerIcon(DrawerIcon item) {
        mDrawerIcons.add(0, item);
        saveDrawerIcons();
        populateDrawerBar(false, false);
        mDrawerBarAdapter.notifyItemInserted(0);
    }

    /**
     * Looks up the icon by equality; if it is not in the list nothing happens, otherwise it is
     * removed, saved and the adapter is told which position went.
     */
    private void removeDrawerIcon(DrawerIcon item) {
        int index = mDrawerIcons.indexOf(item);
        if (index == -1)
            return;
        mDrawerIcons.remove(index);
        saveDrawerIcons();
        populateDrawerBar(false, false);
        mDrawerBarAdapter.notifyItemRemoved(index);
    }

    /**
     * Persists the whole list; widgets are refreshed only when they show the drawer, since
     * otherwise their look does not change.
     */
    private void saveDrawerIcons() {
        PrefManager.getInstance().setDrawerIcons(mDrawerIcons);
        if (mWidgetIconStyle.showDrawer)
            Utils.updateAllWidgets(this);
    }

    private void showKeyboard() {
        Utils.hideShowKeyboardDelayed(mSearch, Defaults.SHOW_HIDE_KEYBOARD_DELAY, true);
    }

    private void hideKeyboard() {
        Utils.hideShowKeyboardDelayed(mSearch, Defaults.SHOW_HIDE_KEYBOARD_DELAY, false);
    }

    /**
     * Returns false for an empty query; otherwise it records the query in history, opens the
     * search and closes this screen even when opening failed.
     */
    private boolean performSearch() {
        final String query = mSearch.getText() != null ? mSearch.getText().toString() : null;

        if (query == null || query.isEmpty())
            return false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // History is kept oldest first, newest last; a repeat query is moved to the end
                // instead of stored twice. With [a,b,c,d] and query "b", the loop gathers [c,d],
                // adds b, and writes [a,c,d,b] starting at index 1.
                List<String> queries = new ArrayList<>();
                int count = PrefManager.getInstance().getSavedSearchesCount();
                int last = count - 1;

                // Look for the query on the saved ones so it is only saved again to make it the most recent one
                for (int i = count - 1; i >= 0; i--) {
                    String item = PrefManager.getInstance().getSavedSearch(i);
                    if (item.equalsIgnoreCase(query)) {
                        // When the match is already the newest entry nothing is rewritten;
                        // otherwise the entries after it shift down one slot and the query takes
                        // the last one, keeping the count.
                        if (i < last) {
                            queries.add(query);
                            for (int e = 0; queries.size() > e; e++) //Fill the array with the next values
                                PrefManager.getInstance().setSavedSearch(i + e, queries.get(e));
                        }
                        return;
                    }
                    else {
                        queries.add(0, item);
                    }
                }
                // A new query is appended; below the shrink threshold only the count and the new
                // last slot are written, otherwise the list is cut to its 25 newest entries and
                // fully rewritten.
                queries.add(query);
                if (queries.size() < Defaults.SAVED_SEARCHES_COUNT_TO_SHRINK) {
                    PrefManager.getInstance().setSavedSearchesCount(queries.size());
                    PrefManager.getInstance().setSavedSearch(queries.size() - 1, query);
                }
                else {
                    while (queries.size() > 25)
                        queries.remove(0); //Keep only 25 saved items
                    PrefManager.getInstance().setSavedSearchesCount(queries.size());
                    for (int i = 0; queries.size() > i; i++)
                        PrefManager.getInstance().setSavedSearch(i, queries.get(i));
                }
            }
        }).start();

        String value = query;
        try {
            // The encoded text is used in URLs; if UTF-8 were unsupported, the raw query would be
            // inserted instead.
            value = URLEncoder.encode(query, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {}

        if (mCurrentSearch != null) {
            String packageName = getSearchPackageName(mCurrentSearch.type);

            // Try the app's own search first
            if (packageName != null && openSearch(query, packageName, mCurrentSearch.type == DrawerIconType.SEARCH_GOOGLE_NOW)) {
                finish();
                return true;
            }

            // Open the search
            if (mCurrentSearch.type == DrawerIconType.SEARCH_CUSTOM) {
                if (!openUrl(mCurrentSearch.data.replace("%s", value), null))
                    Toast.makeText(this, R.string.couldnt_start_search, Toast.LENGTH_LONG).show();
            }
            else {
                String url = getSearchUrl(mCurrentSearch.type).replace("%s", value);
                // The URL is first sent to the provider's app if it has one, then to any handler;
                // a toast appears only when every attempt fails.
                if (!openUrl(url, packageName)) {
                    if (packageName != null) {  //Try again without the package
                        if (!openUrl(url, null))
                            Toast.makeText(this, R.string.couldnt_start_search, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.couldnt_start_search, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            if (!openUrl(getSearchUrl(null).replace("%s", value), null)) //Generic Search
                Toast.makeText(this, R.string.couldnt_start_search, Toast.LENGTH_LONG).show();
        }

        finish();
        return true;
    }

    /**
     * Returns false instead of throwing when no activity can handle the view intent; with a
     * package name, only that package may handle it.
     */
    private boolean openUrl(String url, String packageName) throws ActivityNotFoundException {
        boolean success = true;

        try {
            Uri uri = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
            if (packageName != null)
                launchBrowser.setPackage(packageName);
            startActivity(launchBrowser);
        }
        catch (ActivityNotFoundException ex) {
            success = false;
        }

        return success;
    }

    /**
     * Sends the query with a web-search action for the voice-assist provider and a plain search
     * action otherwise, limited to the given package; false means no such activity.
     */
    private boolean openSearch(String query, String packageName, boolean googleNow) {
        boolean success = true;
        String action = googleNow ? Intent.ACTION_WEB_SEARCH : Intent.ACTION_SEARCH;

        try {
            Intent intent = new Intent(action);
            intent.putExtra(SearchManager.QUERY, query);
            intent.setPackage(packageName);
            SearchActivity.this.startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            success = false;
        }

        return success;
    }

    /**
     * A package with no launch intent is treated like a failed start, so both cases show the same
     * toast.
     */
    private void launchApp(String packageName) {
        boolean success = true;
        try {
            PackageManager packageManager = SearchActivity.this.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent != null)
                startActivity(launchIntent);
            else
                success = false;
        }
        catch (ActivityNotFoundException ex) {
            success = false;
        }

        if (!success)
            Toast.makeText(SearchActivity.this, R.string.couldnt_launch_app, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the list's height to one row per suggestion, for example 5 rows of 56 px give 280 px;
     * an empty result hides the list.
     */
    private void showSuggestions(List<Suggestion> suggestions) {
        mSuggestionsAdapter.replaceAll(suggestions);
        mSuggestionsAdapter.notifyDataSetChanged();
        if (suggestions.size() > 0) {
            mSuggestionList.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = mSuggestionList.getLayoutParams();
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.suggestion_height) * suggestions.size();
            mSuggestionList.setLayoutParams(layoutParams);
        }
        else
            mSuggestionList.setVisibility(View.GONE);
    }

    /**
     * cancel(true) lets the running network read be interrupted; clearing the field means a later
     * call never cancels the same task twice.
     */
    private void cancelSuggestions() {
        if (mLoadSuggestionsTask != null)
            mLoadSuggestionsTask.cancel(true);
        mLoadSuggestionsTask = null;
    }

    private void loadSuggestions(String query) {
        cancelSuggestions();
        mLoadSuggestionsTask = new LoadSuggestionsTask();
        mLoadSuggestionsTask.execute(query);
    }

    /**
     * The tooltip waits for a delay so the bar is laid out, and it is skipped if the activity is
     * finishing or already gone by then.
     */
    private void showDragTooltip() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || (Versions.isJellyBeanMR1() && isDestroyed())) //isDestroyed added in API 17
                    return;

                int margin = getResources().getDimensionPixelSize(R.dimen.drag_tooltip_margin);

                ToolTip toolTip = new ToolTip.Builder()
                        .withText(R.string.drag_tooltip)
                        .withBackgroundColor(ContextCompat.getColor(SearchActivity.this, R.color.tooltipBackground))
                        .withTextColor(Color.WHITE)
                        .withTextSize(getResources().getDimension(R.dimen.drag_tooltip_text_size))
                        .withPadding(margin, margin, margin, margin)
                        .withCornerRadius(getResources().getDimension(R.dimen.drag_tooltip_corder_radius))
                        .build();

                ToolTipView view = new ToolTipView.Builder(SearchActivity.this)
                        .withAnchor(mSearchBar)
                        .withToolTip(toolTip)
                        .withGravity(Gravity.BOTTOM)
                        .build();

                view.show();

                // Adjust the tooltip's top padding
                improveToolTipPaddingTop(view);
            }
        }, Defaults.SHOW_DRAG_TOOLTIP_DELAY);
    }

    /**
     * Adjusts the tooltip's top padding once before its first draw; if the private field cannot be
     * reached, the exception is dropped and the tooltip keeps its default look.
     */
    private void improveToolTipPaddingTop(ToolTipView toolTipView) {
        // The container is a private field of the tooltip view, so reach it by reflection
        try {
            Field field = ToolTipView.class.getDeclaredField("container");
            field.setAccessible(true);
            final View container = (View) field.get(toolTipView);

            // Change the top padding once, right before the container is drawn
            if (container.getViewTreeObserver().isAlive()) {
                container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (container.getViewTreeObserver().isAlive()) {
                            container.getViewTreeObserver().removeOnPreDrawListener(this);
                            // From Nougat on, the top padding becomes the existing padding minus
                            // half the search bar height; on older platforms it becomes 0.
                            int arrowHeight = !Versions.isNougat() ? 0 : container.getPaddingTop() - mSearchBar.getMeasuredHeight() / 2;
                            container.setPadding(container.getPaddingLeft(), arrowHeight, container.getPaddingRight(), container.getPaddingBottom());
                        }
                        // Returning false cancels this draw pass so the frame is drawn again with
                        // the new padding.
                        return false;
                    }
                });
            }
        }
        catch (Exception e) {}
    }

    /**
     * Colors the cursor shape with the text color and sets it as both of the editor's cursor
     * drawables through a hidden field; if that field cannot be reached, the default cursor stays.
     */
    private void setEditTextCursorColor(EditText editText, int cursorDrawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(this, cursorDrawableRes);
        if (drawable instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) drawable;
            shape.setColor(color);
        }

        // Set the cursor drawables through the hidden editor field
        try {
            Drawable[] drawables = {drawable, drawable};

            Field field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);

            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        }
        catch (Exception e) {}
    }

    private String improveUrl(String url) {
        if (TextUtils.isEmpty(url))
            return url;
        return !url.contains("://") ? String.format("https://%s", url) : url;
    }

    private boolean isCurrentSearchGoogleNow() {
        return mCurrentSearch != null && mCurrentSearch.type == DrawerIconType.SEARCH_GOOGLE_NOW;
    }

    /**
     * Labels are offered when either the drawer or the widget shows them, since both draw from the
     * same icon list.
     */
    private boolean showDrawerIconLabels() {
        return mDrawerIconStyle.iconLabelUse || mWidgetIconStyle.iconLabelUse;
    }

    /**
     * Icons built from a type alone get a null id and the type's default title.
     */
    private DrawerIcon newDrawerIcon(DrawerIconType type) {
        return newDrawerIcon(type, null, Utils.getDrawerIconDefaultTitle(SearchActivity.this, type));
    }

    /**
     * Builds an icon and prepares its bitmap with the same tint rule used in onCreate; app icons
     * pass the chosen package name as the second argument.
     */
    private DrawerIcon newDrawerIcon(DrawerIconType type, String id, String title) {
        DrawerIcon drawerIcon = new DrawerIcon(type, id, title);

        boolean drawerIconsIsTinted = mDrawerIconStyle.iconTheme != IconTheme.COLOR || mDrawerIconStyle.iconColor != 0;

        Utils.prepareDrawerIcon(SearchActivity.this, drawerIcon, drawerIconsIsTinted);

        return drawerIcon;
    }
}
