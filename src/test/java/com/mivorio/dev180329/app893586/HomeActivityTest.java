/*
 * Checks, under Robolectric, the two ways between the home grid and a page. A home tile click
 * starts that page's activity. The action bar's up item on a page starts HomeActivity and finishes
 * the page. Tests find tiles by reading the titles of the grid's laid-out children, so a title's
 * index in that list is also its child index.
 */
package com.mivorio.dev180329.app893586;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Reads the tile_title text of each child the grid has attached, in child order. Tiles that
     * were never laid out are not children and so are missing from the list.
     */
    static List<String> tileTitles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tile_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void tileOpensItsPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
        List<String> titles = tileTitles(grid);
        assertTrue(titles.toString(), titles.contains("Website"));
        assertTrue(titles.toString(), titles.contains("Facebook"));

        // indexOf gives the child position because tileTitles walked the children in this same
        // order.
        View tile = grid.getChildAt(titles.indexOf("Facebook"));
        tile.performClick();
        // A null result here would mean the click started no activity.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Facebook_1616064597_3fa6c208b3.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upFromAPageReturnsHome() {
        Website_1598165398_9e097bb9dc page = Robolectric.buildActivity(Website_1598165398_9e097bb9dc.class).setup().get();
        assertEquals("Website", page.getSupportActionBar().getTitle().toString());
        // The up arrow arrives as android.R.id.home, and the page must report it as handled by
        // returning true.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
