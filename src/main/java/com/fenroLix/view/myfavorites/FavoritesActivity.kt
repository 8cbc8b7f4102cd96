/*
 * Hosts one container that starts with FavoriteListFragment and swaps in DetailFavoriteFragment
 * when the list reports a tap through onClickFavorite. The detail transaction goes on the back
 * stack, so both system Back and the toolbar's up arrow, which calls onBackPressed, pop back to
 * the list.
 */
package com.fenroLix.view.myfavorites

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenroLix.R
import com.fenroLix.datamodel.Favorite

/**
 * Favourites screen (menu "favorites"): the list, and the detail of the favourite tapped there.
 * Both fragments share this activity's FavoriteModelView.
 */
class FavoritesActivity : AppCompatActivity(), FavoriteListFragment.OnFavoriteSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarFavorites))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Only on a fresh start: after recreation the fragment manager restores whichever fragment
        // was showing, and adding the list again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.containerFavorites, FavoriteListFragment(), "LIST").commit()
        }
    }

    override fun onClickFavorite(favorite: Favorite) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.containerFavorites, DetailFavoriteFragment(), "DETAIL")
            .addToBackStack("LIST").commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
