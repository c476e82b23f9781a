/*
 * Lists the favorites FavoritesService returns, by their favoriteName, and on a tap posts a
 * LoadNewMIBEvent with that favorite's issueID and verticalID. The rows are built in the same
 * order as the favorites list, which lets a tapped position index straight back into it.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.services.FavoritesService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.ligonier.tabletalk.R;

/**
 * Favorites: the bookmarked issues and verticals FavoritesService keeps, by name; a tap opens the
 * issue, at the vertical for a bookmarked vertical.
 */
public class FavoritesFragment extends ListFragment {

    /**
     * Stays empty when FavoritesService has no instance, so the list shows the empty text.
     */
    private List<Bundle> favorites = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(android.R.color.white);
        FavoritesService service = FavoritesService.getInstance();
        if (service != null) {
            favorites = service.getFavorites();
        }
        List<String> names = new ArrayList<>();
        for (Bundle favorite : favorites) {
            names.add(favorite.getString("favoriteName"));
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        setEmptyText(getString(R.string.favorites_empty));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // Positions match because the adapter's names were built from this same list, in order.
        Bundle favorite = favorites.get(position);
        LoadNewMIBEvent event = new LoadNewMIBEvent();
        event.mMIBPath = favorite.getString("issueID");
        // Null when the favorite has no verticalID key.
        event.mStartVerticalId = favorite.getString("verticalID");
        EventBus.getDefault().post(event);
    }
}
