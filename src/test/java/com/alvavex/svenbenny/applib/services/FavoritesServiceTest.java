/*
 * Runs FavoritesService under Robolectric and drives it through its Messenger, as a bound client
 * would. The test adds favorites, updates one after its issue folder gains an issue.xml, and
 * removes one. It then destroys the service and creates it again, and checks that the remaining
 * favorites come back with every field intact.
 */
package com.alvavex.svenbenny.applib.services;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FavoritesServiceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every field is filled. favoriteType is 1 without a vertical and 2 with one, and flag sets
     * both isLocal and isAvailable. Idling the looper lets the service's handler process each
     * message before the next step.
     */
    private static void send(Messenger messenger, int what, String issue, String vertical, boolean flag) throws Exception
    {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString("issueID", issue);
        data.putString("verticalID", vertical);
        data.putString("favoriteName", "Cover");
        data.putInt("verticalNumber", 2);
        data.putInt("favoriteType", vertical == null ? 1 : 2);
        data.putBoolean("isLocal", flag);
        data.putBoolean("isAvailable", flag);
        msg.setData(data);
        messenger.send(msg);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void keepsFavoritesFromMessagesAcrossRestarts() throws Exception
    {
        ServiceController<FavoritesService> controller = Robolectric.buildService(FavoritesService.class).create();
        Messenger messenger = new Messenger(controller.get().onBind(new Intent()));
        // The issue path is the temporary root, so an issue.xml can be created inside it. issue +
        // "x" names a second issue that has no such folder.
        String issue = tmp.getRoot().getPath();
        send(messenger, 3, issue, "cover", false);
        send(messenger, 3, issue, null, true);
        send(messenger, 3, issue + "x", null, false);
        FavoritesService service = FavoritesService.getInstance();
        // Three messages with what 3 give three favorites: a vertical and the whole issue for the
        // first issue, and the whole second issue. A vertical that was never added is not a
        // favorite.
        assertTrue(service.isFavorite(issue, "cover") && service.isFavorite(issue, null));
        assertFalse(service.isFavorite(issue, "story"));
        assertEquals(3, service.getFavorites().size());
        // The first favorite added was sent with flag false.
        assertFalse(service.getFavorites().get(0).getBoolean("isAvailable"));

        new File(issue, "issue.xml").createNewFile();
        // issue.xml already exists in the folder when this what 6 message arrives.
        send(messenger, 6, issue, null, true);
        // what 4 for the issue with no vertical removes that whole-issue favorite and leaves the
        // cover vertical one.
        send(messenger, 4, issue, null, false);
        controller.destroy();
        // Destroying the service clears its static instance.
        assertNull(FavoritesService.getInstance());

        // A new service instance reloads the two remaining favorites, so they outlast the first
        // instance.
        Robolectric.buildService(FavoritesService.class).create();
        service = FavoritesService.getInstance();
        assertFalse(service.isFavorite(issue, null));
        assertEquals(2, service.getFavorites().size());
        for (Bundle favorite : service.getFavorites())
        {
            // The first issue's cover favorite comes back available after the issue.xml step,
            // while the second issue's keeps both flags false.
            String expected = favorite.getString("issueID").equals(issue) ? "cover Cover 2 2 false true" : "null Cover 2 1 false false";
            assertEquals(expected, favorite.getString("verticalID") + " " + favorite.getString("favoriteName") + " " + favorite.getInt("verticalNumber") + " "
                    + favorite.getInt("favoriteType") + " " + favorite.getBoolean("isLocal") + " " + favorite.getBoolean("isAvailable"));
        }
    }
}
