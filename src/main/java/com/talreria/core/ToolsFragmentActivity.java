/*
 * Shows one briefcase tool (bookmarks, notes, documents, passkeys or notifications) as a list,
 * picking the list adapter from an intent extra. onCreate installs a custom action-bar header that
 * acts as a back button. The first onResume that finds a configuration builds the UI in initUI,
 * and later resumes only refresh the adapter. initUI styles the header and list from the
 * configuration, picks the adapter, then rebuilds the options menu. The menu's add, select-all and
 * delete buttons all act on that shared adapter.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.ui.adapter.BookmarksListFragmentAdapter;
import com.talreria.core.ui.adapter.FilesListFragmentAdapter;
import com.talreria.core.ui.adapter.NotesListFragmentAdapter;
import com.talreria.core.ui.adapter.NotificationsListFragmentAdapter;
import com.talreria.core.ui.adapter.PasskeysListFragmentAdapter;
import com.talreria.core.ui.adapter.ToolsAdapter;

public class ToolsFragmentActivity extends SherlockBaseAppActivity implements ActionBar.OnNavigationListener {

    /**
     * Null until initUI recognises the tool name. It backs the list, its item clicks and every
     * menu button, and whether it is null tells onResume if setup has already happened.
     */
    protected ToolsAdapter adapter;
    /**
     * Kept so initUI can find the title view, which lives in the action-bar header rather than in
     * the content layout.
     */
    private View headerView;
    /**
     * Intent extra key naming the tool to show; when it is absent, initUI falls back to Bookmarks.
     */
    public static final String TOOLS_ACTION_PARAM = "toolsActionParam";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tools_view);

        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the action bar, not a layout, hosts it.
        RelativeLayout customHeaderView = (RelativeLayout) inflator.inflate(R.layout.inner_tool_action_bar, null);
        headerView = customHeaderView;
        // Tapping anywhere on the header behaves like the back key.
        customHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getActionBar().setCustomView(customHeaderView);
        // Passing a single flag to setDisplayOptions replaces all display options, so only the
        // custom header shows, without the default title or home icon.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ApplicationConfiguration.facebookAppId != null) {
            AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
        }
        // The first resume that has a configuration builds the UI. If the configuration is still
        // null, setup is tried again on the next resume. Once the adapter exists, later resumes
        // only refresh its data.
        if (adapter == null) {
            ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
            if (applicationConfiguration != null) {
                this.initUI(applicationConfiguration);
            }
        } else {
            adapter.update();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void initUI(ApplicationConfiguration applicationConfiguration) {
        // Any exception in these steps is logged, and the remaining setup is skipped.
        try {


            RelativeLayout rl = (RelativeLayout) findViewById(R.id.headerContainer);
            rl.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
            String toolsAction = getIntent().getStringExtra(TOOLS_ACTION_PARAM);
            if (toolsAction == null)
                toolsAction = "Bookmarks";

            TextView toolsTitle = (TextView)headerView.findViewById(R.id.toolsTitle);
            String title = applicationConfiguration.getBriefcaseItems().get(toolsAction).getTitle();
            // Any title containing bookmark, in any case, is normalised; for example, My Bookmarks
            // becomes Bookmarks.
            if(title.toLowerCase().contains("bookmark")){
                title = "Bookmarks";
            }
            toolsTitle.setText(title);
            // The resource colour is applied only when it is set; otherwise the layout's own text
            // colour stays.
            if (!getString(R.string.header_text_color).isEmpty())
                toolsTitle.setTextColor(Utils.getColorValue(getString(R.string.header_text_color)));

            // Names are matched exactly and case-sensitively. Any other name leaves the adapter
            // null, so the menu gets no tool buttons.
            if (toolsAction.equals("Bookmarks"))
                adapter = new BookmarksListFragmentAdapter(this);
            else if (toolsAction.equals("Notes"))
                adapter = new NotesListFragmentAdapter(this);
            else if (toolsAction.equals("Documents"))
                adapter = new FilesListFragmentAdapter(this);
            else if (toolsAction.equals("Passkeys"))
                adapter = new PasskeysListFragmentAdapter(this);
            else if (toolsAction.equals("NotificationCenter"))
                adapter = new NotificationsListFragmentAdapter(this);
            // Rebuilds the menu so onCreateOptionsMenu sees the new adapter and adds the tool
            // buttons.
            supportInvalidateOptionsMenu();

            // Background image for this tool. It may be null or empty, in which case the list
            // keeps the plain cell colour.
            String backgroundUrl = applicationConfiguration.getBriefcaseItems().get(toolsAction).getBackgroundImageSrc();


            initContentListUI(applicationConfiguration, backgroundUrl);

            getActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
        } catch (Exception e) {
            com.talreria.core.tools.Log.e("bug", "init activity", e);
        }
    }

    /**
     * Styles the list and its empty-state label with the configured cell colour, text colour and
     * font. It attaches the shared adapter for both rows and item clicks, and can load a
     * background image behind both.
     */
    private void initContentListUI(ApplicationConfiguration ac, String backgroundUrl) {

        final ListView contentListView = (ListView) this.findViewById(R.id.contentListView);
        int bgColor = Utils.getColorValue(ac.getTableCellColor());
        // The cache colour hint matches the background so the list does not flash another colour
        // while scrolling.
        contentListView.setCacheColorHint(bgColor);
        contentListView.setBackgroundColor(bgColor);
        contentListView.setSelector(new PaintDrawable(this.getResources().getColor(R.color.selector_color)));
        contentListView.setAdapter(adapter);
        contentListView.setOnItemClickListener(adapter);

        final TextView emptyView = (TextView) this.findViewById(R.id.empty);
        emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
        if (tf != null) emptyView.setTypeface(tf);
        // Zero font points means no size is configured, so the layout's text size is kept.
        if (ac.getTableCellPrimaryFontPoints() != 0)
            emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        emptyView.setBackgroundColor(bgColor);

        // The label shows in place of the list whenever the adapter has no entries.
        contentListView.setEmptyView(emptyView);
        if (backgroundUrl != null && backgroundUrl.length() > 0) {
            com.talreria.core.tools.Log.i("SherlockBaseAppActivity", "backgroundUrl = " + backgroundUrl);
            // The image is requested at the list's current size. Whichever callback fires applies
            // the same drawable to both the list and the empty label.
            Utils.setDrawable(backgroundUrl, contentListView.getWidth(), contentListView.getHeight(), new Utils.Action() {
                public void action(final Drawable d) {
                    Utils.disableThreadPolicy();
                    // action posts its work to the UI thread because views may only be changed
                    // there.
                    ToolsFragmentActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            contentListView.setBackgroundDrawable(d);
                            // A zero hint makes the list draw transparently, so the image stays
                            // visible while scrolling.
                            contentListView.setCacheColorHint(0);
                            emptyView.setBackgroundDrawable(d);
                        }
                    });
                }

                // fastAction applies the drawable at once on the calling thread, without posting.
                public void fastAction(Drawable d) {
                    contentListView.setBackgroundDrawable(d);
                    contentListView.setCacheColorHint(0);
                    emptyView.setBackgroundDrawable(d);
                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without the tool's adapter (no configuration yet, or a tool with no list) the buttons
        // have nothing to act on; initUI rebuilds the menu once it has built the adapter.
        if (adapter == null)
            return super.onCreateOptionsMenu(menu);
        {
            // The add button appears only for tools whose adapter allows new entries; the
            // select-all and delete buttons below are always added.
            if(adapter.isAddingPossible()){
                SubMenu subMenu = menu.addSubMenu("");
                MenuItem menuItem = subMenu.getItem();
                menuItem.setIcon(android.R.drawable.ic_menu_add);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        adapter.addNew();
                        return false;
                    }
                });
            }


        }

        {
            SubMenu subMenu = menu.addSubMenu("");
            MenuItem menuItem = subMenu.getItem();
            menuItem.setIcon(R.drawable.navigation_accept);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    adapter.selectAll();
                    return false;
                }
            });

        }



        {
            SubMenu subMenu = menu.addSubMenu("");
            MenuItem menuItem = subMenu.getItem();
            menuItem.setIcon(android.R.drawable.ic_menu_delete);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ToolsFragmentActivity.this);
                    String title;
                    // When exactly one entry is selected, the prompt names it; otherwise it shows
                    // the count, for example 3 entries.
                    if (adapter.getSelectedCount() == 1)
                        title = getString(R.string.removeEntryDialogTitle, adapter.getSelectedEntryName());
                    else
                        title = getString(R.string.removeEntriesDialogTitle, adapter.getSelectedCount());
                    // setCancelable(false) stops the back key and outside taps from dismissing the
                    // prompt, so the user must answer yes or no.
                    builder.setMessage(title)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    adapter.removeSelectedEntries();
                                    ToolsFragmentActivity.this.getApplicationConfiguration(true);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    return false;
                }
            });

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Action-bar list navigation is not used; returning false reports the selection as
        // unhandled.
        return false;
    }
}
