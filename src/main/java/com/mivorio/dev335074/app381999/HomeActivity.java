/*
 * Lists the titles of the top-level screens and starts the screen at the same position in a
 * parallel array of class names when a title is tapped. The options menu opens settings.
 * MivorioActivity.onCreate calls the layout hook before this class looks up its views.
 */
package com.mivorio.dev335074.app381999;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the top-level screens by title and opens the one chosen.
 */
public class HomeActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        // The base onCreate calls this before finding views, so this layout must hold R.id.list.
        setContentView(R.layout.home_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title at position n opens the class named at position n, so the two arrays must stay
        // in the same order.
        final String[] classNames = getResources().getStringArray(R.array.home_screen_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName with this context resolves the name inside the app's own package.
                startActivity(new Intent().setClassName(HomeActivity.this, classNames[position]));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, including Up, are passed to MivorioActivity.
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
