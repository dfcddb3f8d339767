/*
 * Keeps the main activity's content area in step with what the user is looking at. The screen
 * shows either the web view, inside its wrapper layout, or the view of a native Part, and
 * switching drives each Part through onCreate, onShow, onHide and onDestroy. The web page supplies
 * a JSON top-navigation config that builds the action bar menu, search, tabs, pager, switch menu,
 * popup actions, floating button and text input. setupTopNavigation stores that config and
 * invalidates the options menu; onPrepareOptionsMenu then reads it back. Shared state is
 * activePart, the parts list, topNavigationConfig and the overlay flag, and event bus callbacks
 * refresh the navigation badge.
 */
package de.jalvivik.monorail;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.http.HttpParams;
import de.jalvivik.json.JSONArray;
import de.jalvivik.json.JSONObject;
import de.jalvivik.json.JSONValue;
import de.jalvivik.monorail.chat.ChatService;
import de.jalvivik.widget.BadgeDrawable;
import de.jalvivik.widget.CustomViewSwitcher;
import de.jalvivik.widget.ExtendedArrayAdapter;
import de.jalvivik.widget.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * UiHelper is one tightly coupled with MainActivity,
 * it helps with all UI related thing, that may be split off into
 * different methods.
 */
public class UiHelper implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, CustomViewSwitcher.Listener, TextView.OnEditorActionListener, TabLayout.OnTabSelectedListener {
    /**
     * Bundle key for the text in the input field. onSaveInstanceState writes it,
     * onRestoreInstanceState reads it into savedEditText, and setupTopNavigation puts that text
     * back the next time a "textinput" config arrives.
     */
    private static final String BUNDLE_EDIT_TEXT = "uiEdit";
    private final MainActivity activity;
    private final Toolbar toolbar;
    private final CustomViewSwitcher container;
    private final LinearLayout webViewContainer;
    /**
     * Not final because onDestroy sets it to null. The lifecycle methods that may run afterwards,
     * such as onPause and onLowMemory, check for null first.
     */
    private MonoWebView webView;
    /**
     * Gets this helper, the web view and this refresh listener in the constructor. Its refreshing
     * state also blocks sendText while a reload is under way.
     */
    final SwipeToRefresh swipeToRefresh;
    private final FloatingActionButton fabButton;
    private final TabLayout tabLayout;
    /**
     * Toolbar navigation icon that carries a count badge. updateBadge sets the count whenever a
     * badge-related event arrives.
     */
    final BadgeDrawable navDrawable;
    private final JsApi jsApi;

    /**
     * All views are looked up through findViewById, so this must run after the activity has set
     * its content layout. The floating button starts invisible and disabled until a config with
     * "fab" enables it. The event bus registration here is undone in onDestroy.
     */
    UiHelper(MainActivity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;
        this.container = activity.findViewById(R.id.container);
        this.webViewContainer = container.findViewById(R.id.webViewContainer);
        this.webView = container.findViewById(R.id.webView);
        this.swipeToRefresh = activity.findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setUiHelper(this);
        swipeToRefresh.setWebView(webView);
        swipeToRefresh.setOnRefreshListener(this);
        this.fabButton = activity.findViewById(R.id.fab);
        fabButton.attachToWebView(webView);
        fabButton.setVisibility(View.INVISIBLE);
        fabButton.setEnabled(false);
        this.tabLayout = activity.findViewById(R.id.tabLayout);
        tabLayout.setOnTabSelectedListener(this);

        // Setup navigation drawable
        int adsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        // The icon size above is 32 dp in pixels, so at a display density of 2.0 the drawable is
        // 64 px square.
        this.navDrawable = new BadgeDrawable(activity, R.drawable.ab_menu, R.drawable.badge);
        navDrawable.setSize(adsize);
        navDrawable.setPadding(4);
        navDrawable.setZeroGravity(Gravity.CENTER);
        toolbar.setNavigationIcon(navDrawable);

        container.setListener(this);
        container.setFocusable(true);
        this.jsApi = new JsApi(activity);
        // Registers this object so that the onSpinEvent handlers at the end of the class can
        // receive events; onDestroy unregisters it.
        EventBus.instance.register(this);
    }

    /**
     * The container holds the web view's wrapper layout, not the web view itself, so comparisons
     * against this value use webViewContainer.
     */
    private View activeView() {
        return container.getCurrentView();
    }

    /**
     * Null while the web view is showing. Overlay mode keeps it set even though the web view is on
     * screen.
     */
    Part activePart() {
        return activePart;
    }

    /**
     * Parts whose views are currently children of the container. switchTo(Part) adds to it,
     * leaving a part's view in switchTo(View) removes from it, and onDestroy clears it. The
     * capacity of 5 only sizes the initial array.
     */
    private final List<Part> parts = new ArrayList<>(5);

    /**
     * Activate a new View after preparing the display.
     */
    final void switchTo(View newView) {
        // The container's child is the wrapper layout, so a request for the web view is mapped to
        // it. Every later comparison in this method then works against real container children.
        if (newView == webView) {
            newView = webViewContainer;
        }

        View currentView = this.activeView();

        // The early return applies only when nothing would change. While the web view is an
        // overlay, switching to the wrapper must still run, because it has to clear the overlay
        // flag and hide the part that sat underneath.
        if (currentView == newView && !isWebViewOverlay) {
            return;
        }

        isWebViewOverlay = false;

        // Local copy: the field is cleared just below, but the old part is still needed further
        // down to destroy it.
        Part activePart = this.activePart;

        if (activePart != null) {
            // The old part is hidden and the focus cleared before animating, so no view that is
            // about to be removed keeps input focus.
            activePart.onHide();

            View focusView = activity.getCurrentFocus();
            if (focusView != null) {
                focusView.clearFocus();
            }

            this.activePart = null;
        }

        if (newView != currentView) {
            container.animateTo(newView);
        }

        // Leaving a part's view destroys that part, removes its view and forgets it, so parts are
        // not kept alive across switches. Leaving the web wrapper keeps the web view. For example,
        // going from part A to part B calls A.onHide, animates to B, then calls A.onDestroy,
        // removes A's view and drops A from parts.
        if (currentView != webViewContainer && activePart != null) {
            activePart.onDestroy();

            if (currentView != null) {
                container.removeView(currentView);
            }

            parts.remove(activePart);
        }

        // The web wrapper gets focus on the web view. The floating button is re-enabled only if
        // the current config has a "fab" entry; disabling it when the entry is missing is left to
        // setupTopNavigation.
        if (newView == webViewContainer) {
            webView.requestFocus(View.FOCUS_DOWN);
            if (topNavigationConfig != null && topNavigationConfig.has("fab")) {
                fabButton.setEnabled(true);
            }
        } else {
            fabButton.setEnabled(false);
            // Finds the Part that owns the new view. If none is found, activePart stays null;
            // switchTo(Part) sets it explicitly afterwards anyway.
            Part newPart = this.partOfView(newView);

            if (newPart != null) {
                this.activePart = newPart;
            }
        }

        // Triggers onPrepareOptionsMenu, so the menu always matches the view that was just
        // activated.
        activity.invalidateOptionsMenu();
    }

    /**
     * Reports whether a pull-to-refresh may start. It is never allowed in overlay mode. The web
     * view allows it only when scrolled to the very top (scrollY 0), and a part decides for
     * itself. With nothing active the answer is false.
     */
    boolean currentViewCanRefresh() {
        View view = activeView();
        if (isWebViewOverlay) {
            return false;
        }
        if (view == webViewContainer) {
            return webView.getScrollY() == 0;
        }
        Part current = activePart;
        if (current != null) {
            return current.canRefresh();
        }
        return false;
    }

    @Override
    public void onRefresh() {
        // For the web view, prepareNavigation(RELOAD) runs before the reload. It saves the page
        // state and the typed input, and keeps that input in savedEditText so it survives the
        // reload. A part is refreshed only if it says it is refreshable.
        if (activeView() == webViewContainer) {
            prepareNavigation(NavigationType.RELOAD);
            activity.reloadHistoryTop();
        } else {
            Part current = activePart;
            if (current != null && current.isRefreshable()) {
                activePart.onRefresh();
            }
        }
    }

    /**
     * Parts that do not stand in for a web page count as forward navigation, so the web page's
     * state and input are saved first. A view not yet in the container is added and onCreate is
     * called once; a part already present skips onCreate. activePart is set after switchTo(view),
     * because that call clears it, and onShow runs last.
     */
    void switchTo(Part part) {
        debug("switchTo Part " + part);
        if (!part.isWebReplacement()) {
            prepareNavigation(NavigationType.FORWARD);
        }
        View view = part.getView();
        if (container.indexOfChild(view) == -1) {
            container.addView(view);
            parts.add(part);
            part.onCreate();
        }
        switchTo(view);
        this.activePart = part;
        part.onShow();
    }

    /**
     * Matches a view to its Part by identity in the parts list; returns null for null or unknown
     * views.
     */
    private Part partOfView(View view) {
        if (view == null) {
            return null;
        }
        for (Part part : parts) {
            if (part.getView() == view) {
                return part;
            }
        }
        return null;
    }

    /**
     * Called when a part swaps its root view. The new view is shown without animation through
     * container.switchTo. Lookups such as partOfView use part.getView(), so the part must already
     * return the new view.
     */
    void partViewChanged(Part part, View before, View after) {
        if (container.indexOfChild(after) == -1) {
            container.addView(after);
            container.switchTo(after);
        }

        if (before != after) {
            try {
                container.removeView(before);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops focus from whatever is showing, web wrapper or part view.
     */
    void clearFocus() {
        View view = activeView();
        if (view != null) {
            view.clearFocus();
        }
    }

    /**
     * Return true if the back press was handled here.
     */
    public boolean onBackPressed() {
        // Order matters: an overlay web view closes first, and only then may the active part
        // consume the press. Returning false leaves the press to the caller.
        if (isWebViewOverlay) {
            hideOverlayWebView();
            return true;
        }

        Part part = activePart;
        if (part != null && part.onBackPressed()) {
            return true;
        }

        return false;
    }

    /**
     * Configures the single web view and starts loading the logged-in start page. JavaScript must
     * be on, because callJs, the search, the form submits and the popup actions all run page
     * scripts. Zoom is off and text zoom is fixed at 100, so the system font scale is applied only
     * through the default font size computed below.
     */
    MonoWebView setupWebView() {
        webView.setId(R.id.webView);

        webView.setScrollBarStyle(MonoWebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollContainer(true);
        webView.setInitialScale(100);

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocusFromTouch();

        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        settings.setSupportZoom(false); // Rendering zoom buttons
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setTextZoom(100);
        settings.setAllowUniversalAccessFromFileURLs(false);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        String ua = settings.getUserAgentString();
        // The app marker is appended only if it is missing, so running this again on the same
        // settings does not stack suffixes.
        if (!ua.contains("Android-App/")) {
            settings.setUserAgentString(ua + " Android-App/" + MonoApplication.instance.getVersionCode());
        }

        // Third-party cookies are accepted for this web view specifically; the manager's per-view
        // setting takes the web view as its argument.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new MonoWebViewClient(activity));
        webView.setWebChromeClient(new MonoWebChromeClient(activity, jsApi));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The ratio of scaledDensity to density is the user's font scale. For example, with
        // density 2.0 and scaledDensity 2.3 the scale is 1.15, and 16 × 1.15 = 18.4 rounds to 18.
        final int defaultFontSize = Math.round(16 * (metrics.scaledDensity / metrics.density));

        settings.setDefaultFontSize(defaultFontSize);
        settings.setDefaultFixedFontSize(defaultFontSize);

        webView.loadUrl(MonoApplication.BASE_URL + "/loggedin/android");

        return webView;
    }

    private EditText webEditText;
    private ImageButton webEditSend;
    private View webEditWrapper;
    /**
     * The "textinput" object currently in effect, or null when the field is hidden. sendText and
     * prepareSubmit read the form name, parameters and target field name from it.
     */
    private JSONObject textInputConfig;
    /**
     * Text waiting to be put back into the input field: it comes from a reload or from restored
     * instance state. setupTopNavigation consumes it and then resets it to null.
     */
    private String savedEditText = null;
    /**
     * The most recent config given to setupTopNavigation. The menu, tabs, pager, floating button
     * and prepareNavigation all read it later.
     */
    private JSONObject topNavigationConfig;
    /**
     * Inflated lazily by setupSimplePager the first time a config contains "pager", then reused.
     */
    private View simplePager;

    /**
     * Runs before the app leaves the current web entry. Except when going back, it asks the page
     * to save its state under the entry id. If the config names store_area and store_id, the typed
     * text is posted to the "form-storage" API. The check also passes when the text is empty but
     * the config supplied a "text", so clearing a prefilled value is stored as well.
     */
    void prepareNavigation(final NavigationType navigationType) {
        HistoryManager.Entry entry = activity.historyManager().current();

        // Save page state
        if (entry instanceof HistoryManager.WebEntry) {
            HistoryManager.WebEntry webEntry = (HistoryManager.WebEntry) entry;
            if (navigationType != NavigationType.BACK) {
                activity.callJs("AppInterface.savePageState('" + webEntry.id + "');");
            }

            // Save user input in edit field
            if (topNavigationConfig != null && webEditText != null && webEditText.getVisibility() == View.VISIBLE) {
                if (topNavigationConfig.has("textinput")) {
                    JSONObject textInput = topNavigationConfig.getJSONObject("textinput");
                    String text = webEditText.getText().toString();

                    if (text.length() > 0 || textInput.has("text")) {
                        if (textInput.has("store_area") && textInput.has("store_id")) {
                            // Only a reload keeps the text locally as well, because it returns to
                            // the same page, and setupTopNavigation then restores it.
                            if (navigationType == NavigationType.RELOAD) {
                                savedEditText = text;
                            }

                            int area = textInput.getInt("store_area");
                            int id = textInput.getInt("store_id");

                            activity.postApi("form-storage", new HttpParams(
                                "action", "put", "belongsto", id,
                                "area", area, "data", text), null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set while setupTopNavigation runs. Adding tabs with select=true fires onTabSelected, and
     * without this guard rebuilding the tabs would trigger navigation.
     */
    private boolean currentlyConfiguring = false;

    /**
     * A null config only hides the tabs; the input field and the floating button keep their
     * earlier state. The web view's scale and text zoom are reset and the menu is invalidated on
     * every call.
     */
    void setupTopNavigation(JSONObject topNavigation) {
        currentlyConfiguring = true;
        topNavigationConfig = topNavigation;
        if (topNavigation != null) {
            if (topNavigation.has("textinput")) {
                showInputField(topNavigation.getJSONObject("textinput"));
                // The saved text is applied after showInputField has already put in the config's
                // "text", so it wins over it. The cursor is placed at the end.
                if (savedEditText != null) {
                    int length = savedEditText.length();
                    webEditText.setText(savedEditText);
                    webEditText.setSelection(length, length);
                    savedEditText = null;
                }
            } else {
                // Without a "textinput" entry the field is hidden and emptied, and textInputConfig
                // becomes null, which makes sendText a no-op. Any pending saved text is dropped.
                if (webEditWrapper != null) {
                    textInputConfig = null;
                    webEditWrapper.setVisibility(View.GONE);
                    if (webEditText != null) {
                        webEditText.setText("");
                    }
                }
                savedEditText = null;
            }

            if (topNavigation.has("fab")) {
                JSONObject fab = topNavigation.getJSONObject("fab");
                String icon = fab.getString("icon");
                Resources rsrc = activity.getResources();
                // An icon containing "/" counts as an image path and is loaded from the server,
                // resized to 56 dp wide with the height following the aspect ratio. Other values
                // name built-in icons. A pending remote load is cancelled first so it cannot
                // replace the resource later. An unknown name keeps the previous image.
                if (icon.contains("/")) {
                    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, rsrc.getDisplayMetrics());
                    activity.picasso().load(MonoApplication.fullUrl(icon)).resize(size, 0).into(fabButton);
                } else {
                    activity.picasso().cancelRequest(fabButton);
                    switch (icon) {
                        case "add":
                            fabButton.setImageResource(R.drawable.ic_add);
                            break;
                        case "search":
                            fabButton.setImageResource(R.drawable.ab_search);
                            break;
                        case "gift":
                            fabButton.setImageResource(R.drawable.ab_gift);
                            break;
                        default:
                            break;
                    }
                }

                // With no "bg" the theme accent colour is used. Color.parseColor accepts forms
                // such as "#RRGGBB" and throws IllegalArgumentException for text it cannot parse.
                String bg = fab.getString("bg");
                if (bg != null) {
                    fabButton.setAllColors(Color.parseColor(bg));
                } else {
                    fabButton.setAllColors(ContextCompat.getColor(activity, R.color.accent));
                }

                // The click listener is replaced on every config, so it always dispatches the href
                // of the latest "fab" entry.
                final String href = fab.getString("href");
                fabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.dispatchToUrl(href);
                    }
                });
                fabButton.setEnabled(true);
            } else {
                fabButton.setEnabled(false);
            }

            if (topNavigation.has("tabs")) {
                configureTabsMenu(topNavigation.getJSONObject("tabs"));
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        webView.setInitialScale(100);
        WebSettings ws = webView.getSettings();
        ws.setTextZoom(100);

        activity.invalidateOptionsMenu();
        currentlyConfiguring = false;
    }

    private MenuItem searchMenuItem;
    private Dialog historyPopup;
    private Dialog miscPopup;

    private boolean popupMenuVisible;

    /**
     * The menu is rebuilt from scratch each time, in this order: the search item, the part's first
     * hook, and a hidden actions submenu. Then the search view, and the part, which may take over
     * completely or stop early for native parts. Last come the web-only items from the config:
     * title, search, submit, pager, switch menu and popup actions.
     */
    void onPrepareOptionsMenu(Menu optionMenu) {
        JSONObject topNav = topNavigationConfig;
        boolean filterMode = false;
        ActionBar ab = activity.getActionBar();

        // Without an action bar nothing is added, not even the search item.
        if (ab == null) {
            return;
        }

        String filterHint = null;
        Part part = activePart();

        optionMenu.clear();
        searchMenuItem = optionMenu.add(R.string.menuitem_search);
        popupMenuVisible = false;

        if (part != null) {
            part.onPrepareOptionsMenuFirst(optionMenu);
        }

        SubMenu actionsMenu = optionMenu.addSubMenu(R.string.menuitem_actions);
        final MenuItem popupMenuItem = actionsMenu.getItem();
        popupMenuItem.setIcon(R.drawable.ab_more);
        MenuItemCompat.setShowAsAction(popupMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        popupMenuItem.setVisible(false);

        SearchView searchView = null;
        try {
            // A SearchView that cannot be built with the themed context only hides the search
            // item; the rest of the menu is still built.
            searchView = new SearchView(ab.getThemedContext());
        } catch (RuntimeException e) {
            searchMenuItem.setVisible(false);
        }

        if (searchView != null) {
            searchMenuItem.setIcon(R.drawable.ab_search);
            MenuItemCompat.setActionView(searchMenuItem, searchView);

            // The overflow icon is hidden while the search field is expanded, to give it room. On
            // collapse it comes back only if popupMenuVisible says the submenu has entries.
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    popupMenuItem.setVisible(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    popupMenuItem.setVisible(popupMenuVisible);
                    return true;
                }
            });

            MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        if (part != null) {
            // A part that returns true has fully handled the menu, so nothing else in this method
            // applies.
            if (part.onPrepareOptionsMenu(optionMenu)) {
                return;
            }

            String subTitle = part.subTitle();
            if (subTitle != null) {
                ab.setDisplayShowTitleEnabled(true);
                ab.setTitle(R.string.app_name);
                ab.setSubtitle(subTitle);
            } else {
                ab.setDisplayShowTitleEnabled(false);
            }

            part.prepareMenu(actionsMenu);

            int entryCount = actionsMenu.size();
            if (entryCount != 0) {
                popupMenuVisible = true;
                popupMenuItem.setVisible(true);
            }

            // Native parts that do not replace a web page stop here. The search and navigation
            // items below apply only to web content.
            if (!part.isWebReplacement()) {
                searchMenuItem.setVisible(false);
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                ab.setDisplayShowCustomEnabled(false);

                return;
            }
        } else if (topNav != null && topNav.has("vistitle")) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.app_name);
            ab.setSubtitle(topNav.optString("vistitle", ""));
        } else {
            ab.setDisplayShowTitleEnabled(false);
        }

        // Chooses the search behaviour. A filterable part filters its own list in place. A
        // "search" array in the config gives [url, hint] and submits to the server. Otherwise the
        // hint is empty, which hides the search item below.
        if (part != null && part.isFilterable()) {
            filterMode = true;
            filterHint = part.searchHint();
        } else if (topNav != null && topNav.has("search")) {
            JSONArray thisSearch = topNav.getJSONArray("search");
            filterHint = thisSearch.getString(1);
        } else {
            filterHint = "";
        }


        // Blocks pager focus handling while the action bar is being rebuilt, so focus changes
        // cannot dispatch a page change. Only a config with "pager" sets it back to false.
        ignorePagerFocusChange = true;

        ab.setDisplayShowCustomEnabled(false);
        if (searchView != null && filterHint != null && filterHint.length() > 0) {
            JSONArray thisSearch = null;

            String searchUrl = "";
            searchMenuItem.setVisible(true);
            searchView.setQueryHint(filterHint);

            if (topNav != null && topNav.has("search")) {
                thisSearch = topNav.getJSONArray("search");
                searchUrl = thisSearch.getString(0);
            }

            // Final copies for the listener below. In filter mode only text changes act, on the
            // part's Filter; in URL mode only submit acts, through dispatchToSearch. Returning
            // false in URL mode leaves text changes to the SearchView's own handling.
            final boolean fm = filterMode;
            final String fu = searchUrl;
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (!fm) {
                        activity.mainDispatcher().dispatchToSearch(query, fu);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (fm) {
                        Filter filter = part.getFilter();
                        if (filter != null) {
                            filter.filter(newText);
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // Filter entries in-view, trigger manually
            if (filterMode) {
                // Filtering runs as the user types, so no submit button is needed. URL searches
                // show one only when a hardware keyboard is present.
                searchView.setSubmitButtonEnabled(false);
            } else {
                if (Utils.hasHardwareKeyboard(activity)) {
                    searchView.setSubmitButtonEnabled(true);
                } else {
                    searchView.setSubmitButtonEnabled(false);
                }
            }
        } else {
            searchMenuItem.setVisible(false);
        }

        if (topNav != null) {
            if (topNav.has("submit")) {
                // The form name is embedded in the script as a quoted JSON string literal; the
                // item submits that form in the page.
                final String formName = topNav.getString("submit");
                MenuItem menuItem = optionMenu.add(R.string.menuitem_submit);
                menuItem.setIcon(R.drawable.ab_send).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        activity.callJs("SpinApp.submitForm(document.forms[" +
                            JSONValue.quote(formName) + "],1)");
                        return true;
                    }
                });
                MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Simple-Pager
            JSONObject pagerCfg = topNav.getJSONObject("pager");
            // A null result counts as "no pager". With "prev" or "next" present the pager becomes
            // the action bar's custom view. wireButton hides a button whose URL is null or empty.
            if (pagerCfg != null) {
                if (simplePager == null) {
                    setupSimplePager();
                }
                if (pagerCfg.has("next") || pagerCfg.has("prev")) {
                    ab.setDisplayShowCustomEnabled(true);
                    ab.setCustomView(simplePager);

                    wireButton(simplePager.findViewById(R.id.pager_backward), pagerCfg.getString("prev"));
                    wireButton(simplePager.findViewById(R.id.pager_forward), pagerCfg.getString("next"));
                }

                if (pagerCfg.has("page")) {
                    pagerNumber.setText(String.valueOf(pagerCfg.getInt("page")));
                    pagerNumber.setVisibility(View.VISIBLE);
                } else {
                    pagerNumber.setVisibility(View.GONE);
                }
                ignorePagerFocusChange = false;
            }

            // Switch menu
            JSONObject switchMenu = topNav.getJSONObject("switchmenu");
            // An invalid switch menu is logged and falls back to standard navigation instead of
            // breaking the whole menu.
            if (switchMenu != null) {
                try {
                    configureSwitcherMenu(switchMenu, ab);
                } catch (RuntimeException e) {
                    activity.warn(e);
                    debug(switchMenu.toJSONString());
                    ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                }
            } else {
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }

            // Popup menu
            JSONArray popupMenu = topNav.getJSONArray("popupmenu");
            // Popup entries go into the same actions submenu a part would fill, so the overflow
            // icon is made visible for them too.
            if (popupMenu != null && popupMenu.size() > 0) {
                configurePopupMenu(popupMenu, actionsMenu);
                popupMenuVisible = true;
                popupMenuItem.setVisible(true);
            }

            // Expand the search field once if it was requested
            if (expandSearchOnce) {
                MenuItemCompat.expandActionView(searchMenuItem);
                expandSearchOnce = false;
            }
        } else {
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    private EditText pagerNumber;
    private boolean ignorePagerFocusChange;

    /**
     * "labels" and "urls" are parallel arrays, and entries beyond the shorter one are ignored. Any
     * mode other than "fixed" makes the tabs scrollable. Two tabs can be added as selected, and
     * the later one stays selected. With urls [a, b, c], current "c" and no "index" (default 0),
     * tab 0 is selected first and tab 2 ends up selected.
     */
    private void configureTabsMenu(JSONObject tabs) {
        String[] labels = Utils.toStringArray(tabs.getJSONArray("labels"));
        String[] urls = Utils.toStringArray(tabs.getJSONArray("urls"));
        int selectedIndex = tabs.optInt("index", 0);
        String currentUrl = tabs.optString("current", null);
        String mode = tabs.optString("mode", "fixed");

        tabLayout.removeAllTabs();

        if (mode.equals("fixed")) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        for (int i = 0; i < Math.min(urls.length, labels.length); i++) {
            TabLayout.Tab tab = tabLayout.newTab().setText(labels[i]).setTag(urls[i]);
            boolean select = false;
            if (currentUrl != null && currentUrl.equals(urls[i])) {
                select = true;
            } else {
                if (i == selectedIndex) {
                    select = true;
                }
            }
            tabLayout.addTab(tab, select);
        }

        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Ignores the selections caused by configureTabsMenu adding tabs.
        if (currentlyConfiguring) {
            return;
        }
        Log.d("UiHelper", "onTabSelected: " + tab);
        // A tab counts as changed when its URL differs from "current", or, when there is no
        // "current", when its position differs from "index". Only then is the current page
        // replaced with the tab's URL.
        if (topNavigationConfig != null && topNavigationConfig.has("tabs")) {
            String url = (String) tab.getTag();
            JSONObject config = topNavigationConfig.getJSONObject("tabs");
            boolean changedActiveTab;

            if (config.has("current")) {
                changedActiveTab = !config.getString("current").equals(url);
            } else {
                changedActiveTab = tab.getPosition() != config.optInt("index", 0);
            }

            if (changedActiveTab) {
                activity.mainDispatcher().dispatchReplace(url);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Tapping the selected tab again reloads its URL, but only if the current web entry no longer
     * matches that full URL, for example after the user has navigated further inside the tab.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        Log.d("UiHelper", "onTabReselected: " + tab);
        if (topNavigationConfig != null && topNavigationConfig.has("tabs")) {
            String url = (String) tab.getTag();
            HistoryManager.WebEntry currentEntry = activity.historyManager().currentWebEntry();
            if (!currentEntry.matchesFullUrl(url)) {
                activity.mainDispatcher().dispatchReplace(url);
            }
        }
    }

    /**
     * Shows the switch menu as the action bar's list navigation, built from parallel "urls" and
     * "labels" arrays. Choosing an entry dispatches its URL unless it is the current one. If
     * "current" is not among the URLs, the loop ends with i equal to urls.length and the mode
     * reverts to standard.
     */
    private void configureSwitcherMenu(JSONObject switchMenuCfg, ActionBar ab) {
        final String[] labels = Utils.toStringArray(switchMenuCfg.getJSONArray("labels"));
        final String[] urls = Utils.toStringArray(switchMenuCfg.getJSONArray("urls"));
        final String current = switchMenuCfg.getString("current");

        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        try {
            if (!MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                MenuItemCompat.expandActionView(searchMenuItem);
                MenuItemCompat.collapseActionView(searchMenuItem);
            }
        } catch (RuntimeException e) {
        }

        ExtendedArrayAdapter<String,String> aa = new ExtendedArrayAdapter<>(
            ab.getThemedContext(),
            R.layout.navbar_spinner_dropdown_item,
            urls, labels);

        ActionBar.OnNavigationListener nl = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                final String url = urls[itemPosition];
                if (url != null && !url.equals(current)) {
                    activity.dispatchToUrl(url);
                    return true;
                }
                return false;
            }
        };

        ab.setListNavigationCallbacks(aa, nl);

        int i;
        for (i = 0; i < urls.length; i++) {
            if (current.equals(urls[i])) {
                break;
            }
        }

        if (i == urls.length) {
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        } else {
            ab.setSelectedNavigationItem(i);
        }
    }

    /**
     * Each entry is [url, label] with an optional params object, and the entry's index becomes the
     * item id. "confirm" asks first. "form" submits that form with the URL. "onclick" is wrapped
     * in an immediately called function and passed to eval as a string; only a truthy result with
     * a non-empty URL other than "#" then submits or dispatches a GET. Without a script the URL is
     * dispatched directly. A malformed entry is logged and skipped, and the rest are still added.
     */
    private void configurePopupMenu(JSONArray popupMenu, SubMenu actionsMenu) {
        for (int i = 0; i < popupMenu.size(); i++) {
            JSONArray entry;
            try {
                entry = popupMenu.getJSONArray(i);
                final String url = entry.getString(0);
                String label = entry.getString(1);
                JSONObject params = null;
                if (entry.size() > 2) {
                    params = entry.getJSONObject(2);
                }

                String confirmation = null;
                final String confirmation_final;
                String actionJs;

                if (params != null) {
                    if (params.has("confirm")) {
                        confirmation = params.getString("confirm");
                    }

                    actionJs = params.has("form")
                        ? "SpinApp.submitForm(document.forms[" + JSONValue.quote(params.getString("form")) + "],1," + JSONValue.quote(url) + ")"
                        : null;

                    if (params.has("onclick")) {

                        final String quotedUrl = JSONValue.quote(url);
                        actionJs = "if( eval(" + JSONValue.quote("(function(){" + params.getString("onclick") + "})()") + ")" +
                            " && " + quotedUrl + " && " + quotedUrl + " != '#') {" +
                            (actionJs == null ? "AppInterface.dispatch('GET', " + quotedUrl + ", null );" : actionJs) +
                            "}";
                    }
                } else {
                    actionJs = null;
                }

                // Final copies so the anonymous listeners below can capture them.
                confirmation_final = confirmation;
                final String actionJs_final = actionJs;

                final Runnable action;
                if (actionJs_final != null) {
                    action = new Runnable() {
                        @Override
                        public void run() {
                            activity.callJs(actionJs_final);
                        }
                    };
                } else {
                    action = new Runnable() {
                        @Override
                        public void run() {
                            activity.dispatchToUrl(url);
                        }
                    };
                }

                actionsMenu.add(0, i, 0, label)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // With a confirmation text, the action is handed to
                            // Utils.showConfirmation together with the message instead of being
                            // run at once.
                            if (confirmation_final != null) {
                                Utils.showConfirmation(activity, confirmation_final, action, null);
                            } else {
                                action.run();
                            }
                            return true;
                        }
                    });
            } catch (RuntimeException e) {
                activity.warn(e);
            }
        }
    }

    /**
     * The page field dispatches on the IME "Go" action or when it loses focus. Gaining focus
     * empties it so the user can type a fresh number. Both focus cases are skipped while
     * ignorePagerFocusChange is set.
     */
    private void setupSimplePager() {
        LayoutInflater inflater = activity.getLayoutInflater();

        simplePager = inflater.inflate(R.layout.simple_pager, null);
        pagerNumber = simplePager.findViewById(R.id.pager_pagenumber);

        pagerNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    pagerNumberChanged();
                    return true;
                }
                return false;
            }
        });

        pagerNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!ignorePagerFocusChange) {
                    if (!hasFocus) {
                        pagerNumberChanged();
                    } else {
                        pagerNumber.setText("");
                    }
                }
            }
        });
    }

    /**
     * Needs "link" and "pages" in the pager config. The typed number is capped at "pages", and an
     * unchanged page does nothing. For example, with pages 10 and 15 typed, the page becomes 10
     * and the URL is link + "10". Removing "pager" before dispatching makes any later call return
     * early. Empty input restores the current page number.
     */
    private void pagerNumberChanged() {
        JSONObject topNav = topNavigationConfig;
        if (topNav == null) {
            return;
        }

        JSONObject pnav = topNav.getJSONObject("pager");

        if (pnav == null || !pnav.has("link") || !pnav.has("pages")) {
            return;
        }

        String num = pagerNumber.getText().toString();
        int page = pnav.getInt("page");

        if (num.length() > 0) {
            int newPage = Integer.parseInt(num);
            int pages = pnav.getInt("pages");
            if (newPage > pages) {
                newPage = pages;
            }
            if (newPage == page) {
                return;
            }

            String newUrl = pnav.getString("link") + newPage;

            topNav.remove("pager");
            activity.dispatchToUrl(newUrl);
        } else {
            pagerNumber.setText(String.valueOf(page));
        }
    }

    /**
     * An empty or null URL hides the button but keeps its space (INVISIBLE), so the pager layout
     * does not shift.
     */
    private void wireButton(View view, final String url) {
        if (url == null || "".equals(url)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.dispatchToUrl(url);
                }
            });
        }
    }

    private boolean expandSearchOnce;

    /**
     * The flag makes the next menu rebuild expand the search too, which covers the case where the
     * search item does not exist yet or is about to be recreated.
     */
    void onSearchRequested() {
        expandSearchOnce = true;
        if (searchMenuItem != null) {
            MenuItemCompat.expandActionView(searchMenuItem);
        }
    }

    /**
     * A long press on back needs at least two history entries. With exactly two it acts as a
     * normal back. With more it lists the history titles, and choosing position p goes back p + 1
     * entries, so position 0 goes back one step. A dialog already on screen just consumes the
     * press.
     */
    boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode && activity.historyManager().size() >= 2) {
            if (historyPopup != null && historyPopup.isShowing()) {
                return true;
            }

            if (activity.historyManager().size() == 2) {
                activity.onBackPressed();
            } else {
                try {
                    final AlertDialog.Builder b = new AlertDialog.Builder(activity);

                    b.setTitle(R.string.title_history_popup);
                    b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (dialog == historyPopup) {
                                historyPopup = null;
                            }
                        }
                    });

                    b.setAdapter(
                        new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                            activity.historyManager().historyTitles()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                if (!activity.isShutdown()) {
                                    // The page being left saves its input before the history
                                    // moves. BACK skips the page-state save.
                                    prepareNavigation(NavigationType.BACK);
                                    activity.historyManager().goBack(pos + 1);
                                    activity.redisplayHistoryTop();
                                }
                            }
                        }
                    );

                    historyPopup = b.show();
                } catch (Throwable th) {
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Pairs with onResume: the active part is hidden here and shown again there. Failures are
     * logged rather than thrown.
     */
    void onStop() {
        try {
            Part current = activePart;
            if (current != null) {
                current.onHide();
            }
        } catch (Exception e) {
            activity.warn(e);
        }
    }

    /**
     * True while the web view is shown on top of a part without hiding or destroying it.
     * activePart stays set, so hideOverlayWebView can return to the part.
     */
    private boolean isWebViewOverlay;

    /**
     * Unlike switchTo, this does not call onHide on the active part or clear activePart. The flag
     * is set last, after the menu has been invalidated.
     */
    void showOverlayWebView() {
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
        container.animateTo(webViewContainer);

        webView.requestFocus(View.FOCUS_DOWN);
        activity.invalidateOptionsMenu();

        isWebViewOverlay = true;
    }

    /**
     * Returns to the part that stayed active underneath. With no part, only the flag is cleared.
     */
    void hideOverlayWebView() {
        isWebViewOverlay = false;

        Part currentPart = activePart;
        if (currentPart != null) {
            container.animateTo(currentPart.getView());
        }

        activity.invalidateOptionsMenu();
    }

    boolean isWebViewOverlay() {
        return isWebViewOverlay;
    }

    void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * A resumed part gets both onShow and onShowFinished; no switch animation runs here to deliver
     * the second call.
     */
    void onResume() {
        Part current = activePart;
        if (current != null) {
            current.onShow();
            current.onShowFinished();
        }

        webView.onResume();
    }

    /**
     * An active part is shown again; otherwise the current view takes focus back from the drawer.
     */
    void onDrawerClosed() {
        View view = activeView();
        Part active = activePart;
        if (active != null) {
            active.onShow();
            active.onShowFinished();
        } else if (view != null) {
            view.requestFocus();
        }

    }

    void onDrawerOpened() {
        Part active = activePart;
        if (active != null) {
            active.onDrawerOpened();
        }
    }

    /**
     * clearCache(false) keeps the disk cache and clears only the in-memory resources.
     */
    void onLowMemory() {
        if (webView != null) {
            webView.freeMemory();
            webView.clearCache(false);
        }
    }

    /**
     * Each teardown step has its own try block, so one failure does not skip the rest. The web
     * view is detached from its parent and emptied before destroy(), and the references are nulled
     * at the end.
     */
    void onDestroy() {
        EventBus.instance.unregister(this);
        try {
            Part current = activePart;
            if (current != null) {
                current.onDestroy();
            }
        } catch (Exception e) {
        }

        parts.clear();

        // Detach the WebView from its parent and release it
        try {
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
        } catch (Exception e) {
        }

        try {
            if (webView != null) {
                webView.removeAllViews();
            }
        } catch (Exception e) {
        }

        try {
            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception e) {
        }
        try {
            container.removeAllViews();
        } catch (Throwable t) {
        }

        webView = null;

        activePart = null;
    }

    /**
     * The part whose view is active, or null while the web view is shown normally.
     */
    private Part activePart;

    /**
     * Acts only if the active part's view is still the one on screen; a switch made during the
     * animation could have replaced it.
     */
    @Override
    public void onViewSwitcherAnimationEnd() {
        View active = activeView();
        Part part = activePart;
        if (part != null && part.getView() == active) {
            part.onShowFinished();
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME "Send" action sends. Returning false for other actions leaves them to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendText();
            return true;
        }

        return false;
    }

    /**
     * On first use the wrapper may still be a ViewStub, which is inflated and wired to this
     * listener; later calls only make it visible. The length limit defaults to 1000 characters. A
     * "text" entry is put in with the cursor at its end; a null value counts as empty.
     */
    private void showInputField(JSONObject textconfig) {
        this.textInputConfig = textconfig;
        if (webEditWrapper == null) {
            webEditWrapper = activity.findViewById(R.id.webEditorWrapper);

            if (webEditWrapper instanceof ViewStub) {
                webEditWrapper = ((ViewStub) webEditWrapper).inflate();
            }

            webEditText = webEditWrapper.findViewById(R.id.webEditText);
            webEditText.setOnEditorActionListener(this);
            webEditSend = webEditWrapper.findViewById(R.id.webEditSend);
            webEditSend.setOnClickListener(this);
        } else {
            webEditWrapper.setVisibility(View.VISIBLE);
        }

        int maxLength = textconfig.optInt("maxlength", 1000);
        webEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        webEditText.setHint(textconfig.optString("hint", ""));
        if (textconfig.has("text")) {
            String text = textconfig.getString("text");
            if (text == null) {
                text = "";
            }

            webEditText.setText(text);
            webEditText.setSelection(text.length(), text.length());
        } else {
            webEditText.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // The send button is the only view registered with this listener.
        if (v == webEditSend) {
            sendText();
        }
    }

    /**
     * Sending is skipped while a refresh is running or when no input is configured. The field is
     * cleared before dispatch. A "function" entry calls that page function with the text as a
     * quoted string. Otherwise the named form is submitted, with the text added to the params
     * under "as" (default "ta"). For example, params {"x":1} and text "hi" give {"x":1,"ta":"hi"}.
     * The params object in the config is changed in place.
     */
    private void sendText() {
        if (swipeToRefresh.isRefreshing() || textInputConfig == null) {
            return;
        }

        String text = webEditText.getText().toString();
        webEditText.setText("");
        if (textInputConfig.has("function")) {
            activity.callJs(textInputConfig.getString("function") + "(" + JSONValue.quote(text) + ")");
        } else {
            String form = textInputConfig.getString("form");
            JSONObject parameters = textInputConfig.getJSONObject("params");
            if (parameters == null) {
                parameters = new JSONObject();
            }

            parameters.put(textInputConfig.optString("as", "ta"), text);
            activity.callJs("SpinApp.submitForm(document.forms[" +
                JSONValue.quote(form) + "],1,null," + parameters.toString() + ")");
        }
    }

    /**
     * Returns a script that writes the field's text into the form field named by "as", and clears
     * the input. Returns null when no input field is visible.
     */
    String prepareSubmit() {
        if (textInputConfig != null && webEditWrapper != null && webEditWrapper.getVisibility() == View.VISIBLE) {
            String form = textInputConfig.getString("form");
            String as = textInputConfig.optString("as", "ta");
            String text = webEditText.getText().toString();
            webEditText.setText("");

            return "document.forms[" + JSONValue.quote(form) + "][" + JSONValue.quote(as) + "].value=" + JSONValue.quote(text) + ";";
        }
        return null;
    }

    void onSaveInstanceState(Bundle savedState) {
        // A null entry is written when the field is hidden, so a restore also clears any older
        // saved text.
        if (webEditWrapper != null && webEditWrapper.getVisibility() == View.VISIBLE) {
            savedState.putString(BUNDLE_EDIT_TEXT, webEditText.getText().toString());
        } else {
            savedState.putString(BUNDLE_EDIT_TEXT, null);
        }
    }

    void onRestoreInstanceState(Bundle savedState) {
        this.savedEditText = savedState.getString(BUNDLE_EDIT_TEXT);
    }

    private Resources getResources() {
        return activity.getResources();
    }

    /**
     * The badge shows the user's top count plus the unread chat count. Without user info the badge
     * is left unchanged.
     */
    private void updateBadge() {
        UserInfo userInfo = MonoApplication.instance.getUserInfo();
        if (userInfo == null) {
            return;
        }
        int unreadChatCount = ChatService.chatBadgeCount();
        navDrawable.setBadge(userInfo.getTopCount() + unreadChatCount);
    }

    /**
     * Only read-state changes affect the unread chat count in the badge.
     */
    public void onSpinEvent(Event.ChatDataEvent ev) {
        if (ev.type == Event.ChatDataEvent.Type.MARKED_UNREAD || ev.type == Event.ChatDataEvent.Type.MARKED_READ) {
            updateBadge();
        }
    }

    public void onSpinEvent(Event.Simple event) {
        if (event == Event.Simple.BADGE_UPDATED) {
            updateBadge();
        }
    }

    public void onSpinEvent(ChatService.State state) {
        updateBadge();
    }

    /**
     * Only one such dialog exists at a time; miscPopup is cleared on dismiss. The list view and
     * message come from the layout passed to setView, so they can only be found after show().
     * Choosing a room closes the dialog, leaves the old room and joins the chosen one. The
     * position is checked against the list size first.
     */
    public void onSpinEvent(final Event.ChatroomAlternatives event) {
        if (miscPopup != null) {
            return;
        }

        try {
            final AlertDialog.Builder b = new AlertDialog.Builder(activity);

            b.setTitle(R.string.room_is_full);
            b.setView(R.layout.message_and_listview);
            b.setCancelable(true);
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialog == miscPopup) {
                        miscPopup = null;
                    }
                }
            });

            ListAdapter aa = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                event.alternatives);

            miscPopup = b.show();

            ListView lv = miscPopup.findViewById(R.id.listView);
            lv.setAdapter(aa);

            final Dialog dialog = miscPopup;
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    if (!activity.isShutdown() && position < event.alternatives.size()) {
                        String room = event.alternatives.get(position);
                        activity.leaveRoom(event.oldRoom);
                        activity.joinRoom(room, room);
                    }
                }
            });

            TextView tv = miscPopup.findViewById(R.id.message);
            // Singular or plural instruction, depending on how many rooms are offered.
            tv.setText(event.alternatives.size() > 1 ? R.string.click_on_rooms : R.string.click_on_room);
        } catch (Throwable th) {
            activity.warn("ChatroomAlternatives", th);
        }
    }

    private void debug(String msg) {

    }
}
