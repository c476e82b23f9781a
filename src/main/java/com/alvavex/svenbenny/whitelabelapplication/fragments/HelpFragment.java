package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.alvavex.svenbenny.applib.BaseIssueActivity;
import com.alvavex.svenbenny.applib.events.LoadDemoMIBEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.ligonier.tabletalk.R;

/**
 * Help: the demo issue bundled as the asset "demo/demo….zip". The first time it is copied to the
 * files folder and unpacked beside the copy, the folder getDemoIssuePath names, and the unpacked
 * issue opens in the reader; later it opens from that folder.
 */
public class HelpFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name keeps its "demo/" folder, and copyInputStreamToFile creates that parent folder
        // under the files folder.
        String asset = ((BaseIssueActivity) getActivity()).getDemoAssetName();
        File archive = new File(getActivity().getFilesDir(), asset);
        // Drops ".zip" to get the unpacked folder: "demo/demo1.zip" gives "demo/demo1".
        if (new File(archive.getPath().substring(0, archive.getPath().length() - 4)).isDirectory()) {
            // Already unpacked, so it opens without copying again.
            EventBus.getDefault().post(new LoadDemoMIBEvent());
        } else {
            try (InputStream in = getActivity().getAssets().open(asset)) {
                FileUtils.copyInputStreamToFile(in, archive);
                // A null destination unpacks beside the copy, into the folder checked above.
                EventBus.getDefault().post(new DecompressIssueEvent(archive.getPath(), null));
            } catch (IOException e) {
                // Nothing is unpacked, so the next visit tries the copy again.
                Toast.makeText(getActivity(), R.string.failLoadDemoIssue, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
