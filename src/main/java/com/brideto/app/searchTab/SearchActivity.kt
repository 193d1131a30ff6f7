/*
 * Search screen that shows matches in two tabs, "Videos" and "Audios", each backed by a
 * SearchVideosFragment. onCreate sets up the toolbar and links the TabLayout to the ViewPager
 * before any adapter exists. onCreateOptionsMenu adds an open SearchView whose listener calls
 * searchNow on every non-empty change or submit. searchNow builds a fresh pair of fragments for
 * the query and replaces the ViewPager's adapter each time, so the results follow the typed text.
 */
package com.brideto.app.searchTab

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.brideto.app.R
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.ViewPagerAdapter
import com.brideto.app.core.models.ModelViewPager

class SearchActivity : MediaBaseActivity() {

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.search_activity_menu, menu)
        var searchItem = menu?.findItem(R.id.item_search)
        var searchView = searchItem?.actionView as SearchView
        searchView.queryHint = "Search..."
        // Clearing the iconified state and expanding the item shows the text field open, without
        // the user first tapping a search icon.
        searchView.setIconifiedByDefault(false)
        searchView.isIconified = false
        searchItem.expandActionView()

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Runs the search only for non-empty text but hides the keyboard in either case.
            // Returning true marks the submit as handled, so the SearchView takes no default
            // action.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (!TextUtils.isEmpty(query)) {
                    searchNow(query!!)
                }
                this@SearchActivity.hideKeyboard();
                return true
            }

            // Each keystroke reruns the search. Clearing the field leaves the last results shown
            // because empty text is skipped, and any error from the search is ignored.
            override fun onQueryTextChange(newText: String?): Boolean {
                if (!TextUtils.isEmpty(newText) && newText != null) {
                    try {
                        searchNow(newText)
                    } catch (t: Throwable) {
                    }
                }
                return true
            }

        })

        return true
    }

    /**
     * Hides the soft keyboard through the focused view's window token; with nothing focused, the
     * token passed is null.
     */
    private fun hideKeyboard() {
        var imm: InputMethodManager =
            this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        var view = this.getCurrentFocus()

        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Every call creates a new adapter with two new fragments. Typing "cat" builds three adapters
     * in turn, for "c", "ca" and "cat".
     */
    private fun searchNow(query: String) {
        var viewPagerList = ArrayList<ModelViewPager>()
        viewPagerList.add(
            ModelViewPager(
                "Videos",
                SearchVideosFragment.newInstance(query, "video")
            )
        )
        viewPagerList.add(
            ModelViewPager(
                "Audios",
                SearchVideosFragment.newInstance(query, "audio")
            )
        )

        var viewPagerAdapter = ViewPagerAdapter(supportFragmentManager, viewPagerList)
        var viewPager = findViewById<ViewPager>(R.id.view_pager_search)
        viewPager.adapter = viewPagerAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        var tabLayout = findViewById<TabLayout>(R.id.tab_layout_search)
        var viewPager = findViewById<ViewPager>(R.id.view_pager_search)
        // The tab link is made before any adapter is set; TabLayout watches the ViewPager's
        // adapter changes and relabels the tabs from each new adapter.
        tabLayout.setupWithViewPager(viewPager)

        var toolbar = findViewById<Toolbar>(R.id.toolbar_search)
        setSupportActionBar(toolbar)
        // A null title keeps the toolbar from showing a title beside the search field.
        title = null

        tabLayout.setBackgroundTintList(null);
    }


    /**
     * Every menu selection is reported as handled and none triggers an action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return true
    }
}
