package com.talreria.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletListFragment;
import com.talreria.core.ui.adapter.TabAdapter;

import java.util.ArrayList;

/**
 * Tablet counterpart of FragmentTabsPager. One screen holds the section list (TabletListFragment)
 * and the entry pane: in landscape side by side, in portrait the list lies in a drawer over the
 * entry pane. R.id.fragment_container holds the entry view (R.id.entry_view_fragment) and, over
 * it, the map (MAP_FRAGMENT) and search (SEARCH_FRAGMENT) fragments. A section change swaps the
 * list's categories in place (navigate) instead of opening a new activity.
 */
public class TabletFragmentTabsPager extends SherlockBaseAppActivity implements ActionBar.OnNavigationListener {

    private static final String LIST_FRAGMENT = "LIST_FRAGMENT";
    private static final String SEARCH_FRAGMENT = "SEARCH_FRAGMENT";

    /** Section (top-level tab) the list shows; -1 makes the next navigate rebuild the list. */
    public static int itemPosition = 0;

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, read in onCreate. */
    public int orientation;

    /**
     * This section is shown once the UI is built; showIntentContent passes it to navigate.
     */
    private int requestedPosition;
    /**
     * This stays false until the drop-down's first callback, which only reports its starting
     * selection.
     */
    private boolean navigationClicked = false;
    /**
     * Each configuration load calls initUI, and this guard stops a second list fragment and
     * drop-down from being added.
     */
    private boolean uiBuilt = false;
    private BaseAppActivityFragmentHelper mBaseAppActivityHelper;

    /**
     * Own helper, as MapViewFragmentActivity has: the helper's tablet paths (showMapFragment) cast
     * its activity to this class, and a new helper makes this the helper's activity.
     */
    @Override
    public BaseAppActivityFragmentHelper getBaseAppActivityHelper() {
        if (mBaseAppActivityHelper == null)
            mBaseAppActivityHelper = new BaseAppActivityFragmentHelper(this);
        return mBaseAppActivityHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tablet_tabs_pager_main);
        orientation = getResources().getConfiguration().orientation;

        // After a rotation the section in use is kept; otherwise the one the intent asks for.
        requestedPosition = savedInstanceState != null ? itemPosition
                : getIntent().getIntExtra(FragmentTabsPager.ITEM_POSITION, 0);

        // This runs on every create. onSaveInstanceState saves nothing, so no restored fragment
        // comes back to clash with it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.entry_view_fragment, new TabletEntryViewFragment()).commit();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            findViewById(R.id.tabletDrawerScrim).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();
                }
            });
        }

        checkForNewVersion();

        getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(ApplicationConfiguration applicationConfiguration) {
                // A failure while building the UI is sent to the developer instead of ending the
                // activity.
                try {
                    initUI(applicationConfiguration);
                } catch (Exception e) {
                    Utils.sendExceptionToDeveloper(TabletFragmentTabsPager.this, e);
                }
            }
        });

        // Same services the phone pager starts.
        if (!isServiceRunning(LocalNotificationsService.class.getName())) {
            getApplication().startService(new Intent(this, LocalNotificationsService.class));
        }
        if (!isServiceRunning(NotificationService.class.getName())) {
            getApplication().startService(new Intent(this, NotificationService.class));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved, the screen is built anew: the list fragment gets its size from its
        // constructor, each orientation has its own panes, and the list's section changes remove
        // page fragments whose retained work fragments stay, which the fragment manager could not
        // save.
    }

    /**
     * Builds the screen once the configuration is known; later calls (each configuration load
     * calls it) return.
     */
    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
        if (uiBuilt) {
            return;
        }
        uiBuilt = true;
        // From here on, App.baseHelper points to this activity's helper, so the helper's tablet
        // paths cast to this class.
        App.baseHelper = getBaseAppActivityHelper();
        FragmentManager fm = getSupportFragmentManager();

        getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));

        // Section drop-down, as the phone pager's default style
        ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
        ArrayList<CharSequence> tabsList = new ArrayList<CharSequence>();
        for (TabConfiguration tabConfiguration : tabs) {
            tabsList.add(tabConfiguration.getTitle());
        }
        TabAdapter list = new TabAdapter(this, R.layout.sherlock_spinner_item_new, tabs, tabsList, applicationConfiguration);
        list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item_new);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(list, this);

        // The list fragment starts with the first section's categories.
        itemPosition = 0;
        fm.beginTransaction().add(R.id.tabletListPane,
                new TabletListFragment(Utils.getColorValue(applicationConfiguration.getTableCellColor()), 1f, 0, 0, 0, 0),
                LIST_FRAGMENT).commit();

        // The App flags are static, so these popups show once per process, not on every rotation.
        if (!App.isAppStartPopupsDisplayed) {
            showAppStartPopups(applicationConfiguration);
            App.isAppStartPopupsDisplayed = true;
        }
        if (!App.isScheduledPopupsDisplayed) {
            showScheduledPopups(applicationConfiguration);
            App.isScheduledPopupsDisplayed = true;
        }

        // Runs after the list fragment has its views.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showIntentContent();
            }
        });
    }

    /**
     * Shows what the starting intent asks for: the section and category (item_position with
     * category, or tag), a search (ACTION_SEARCH with "query") or an entry (entryId).
     */
    private void showIntentContent() {
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        String category = intent.getStringExtra(FragmentTabsPager.CATEGORY_PARAM);
        // The category extra wins over the tag. With neither present, "tab" is null.
        bundle.putString("tab", category != null ? category : intent.getStringExtra(FragmentTabsPager.TAG_PARAM));
        // initUI has set itemPosition to 0, so section 0 only changes the tab. Any other section
        // rebuilds the list through setSection.
        navigate(requestedPosition, bundle, false);

        FragmentManager fm = getSupportFragmentManager();
        TabletEntryViewFragment details = (TabletEntryViewFragment) fm.findFragmentById(R.id.entry_view_fragment);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            SearchFragment searchFragment = new SearchFragment();
            Bundle args = new Bundle();
            args.putString(SearchFragment.QUERY, intent.getStringExtra(SearchFragment.QUERY));
            searchFragment.setArguments(args);
            // The search fragment takes the container while the entry view is hidden, not removed.
            fm.beginTransaction().hide(details).add(R.id.fragment_container, searchFragment, SEARCH_FRAGMENT).commit();
            closeDrawer();
        } else if (intent.getStringExtra(EntryViewFragmentActivity.ENTRY_ID_PARAM) != null) {
            details.updateEntryView(intent.getStringExtra(EntryViewFragmentActivity.ENTRY_ID_PARAM), this, false, false, false);
            closeDrawer();
        }
    }

    /**
     * Shows section `position` in the list: a new section rebuilds the list's tabs
     * (TabletListFragment.setSection), the section in use only moves to the bundle's "tab"
     * category. fromSectionList is true when the section drop-down itself made the choice;
     * otherwise the drop-down is moved to the section.
     */
    public void navigate(int position, Bundle bundle, boolean fromSectionList) {
        TabletListFragment listFragment = (TabletListFragment) getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT);
        // The static itemPosition is compared here, so -1 forces a rebuild even for section 0.
        if (position != itemPosition) {
            itemPosition = position;
            listFragment.setSection(position, bundle);
        } else if (bundle != null) {
            listFragment.changeTab(bundle.getString("tab"));
        }
        // The drop-down exists only after initUI sets list navigation. Moving it calls
        // onNavigationItemSelected, which finds position equal to itemPosition and does nothing,
        // so there is no loop.
        if (!fromSectionList && getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            getSupportActionBar().setSelectedNavigationItem(position);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // As in the phone pager, the first call only reports the selection the drop-down starts
        // with. A later choice of another section shows it, in portrait with the list opened.
        if (navigationClicked && position != itemPosition) {
            // true tells navigate that the drop-down itself made the choice, so it does not move
            // the drop-down again.
            navigate(position, null, true);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                findViewById(R.id.tabletDrawer).setVisibility(View.VISIBLE);
            }
        }
        navigationClicked = true;
        return false;
    }

    /**
     * Portrait only: hides the section list lying over the entry pane.
     */
    public void closeDrawer() {
        View drawer = findViewById(R.id.tabletDrawer);
        // In a layout without R.id.tabletDrawer this does nothing, so callers need not check the
        // orientation.
        if (drawer != null) {
            drawer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In portrait the home button shows or hides the section list.
        if (item.getItemId() == android.R.id.home && orientation == Configuration.ORIENTATION_PORTRAIT) {
            View drawer = findViewById(R.id.tabletDrawer);
            drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
