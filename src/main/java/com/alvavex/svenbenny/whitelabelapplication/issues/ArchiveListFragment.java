/*
 * Lists the issue folders found under the issues path and titles each row with the matching
 * product's title, or with the folder name when no product is found for that path. Tapping a row
 * posts a LoadNewMIBEvent carrying the folder path. A row's button hands the path to a Compressor
 * instead. When a CompressEvent reports that it finished and succeeded, the unpacked folder is
 * deleted and the list reloads. The EventBus subscription and the compressor both live from
 * onCreateView to onDestroyView.
 */
package com.alvavex.svenbenny.whitelabelapplication.issues;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.mibkit.events.CompressEvent;
import com.alvavex.svenbenny.mibkit.utils.Compressor;
import com.alvavex.svenbenny.mibkit.utils.Utils;
import com.alvavex.svenbenny.whitelabelapplication.AppController;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.ligonier.tabletalk.R;

/**
 * The issues unpacked on the device. Each opens in the reader, or is archived: packed back into
 * its .mib beside it, after which the unpacked folder goes.
 */
public class ArchiveListFragment extends Fragment {

    private Compressor compressor;
    private ArrayAdapter<File> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.archive_list, container, false);
        compressor = new Compressor(getContext());
        // The layout resource 0 is never used, because getView inflates archive_row itself.
        adapter = new ArrayAdapter<File>(getContext(), 0) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.archive_row, parent, false);
                }
                File issue = getItem(position);
                // The lookup key is the full folder path. A null result falls back to the file
                // name on the next line.
                ProductInfo product = AppController.getInstance().getProducts().findProductByKey(issue.getPath());
                ((TextView) row.findViewById(R.id.archive_title)).setText(product != null ? product.getTitle() : issue.getName());
                // Set on every bind, not only on inflation, because a recycled row must compress
                // the issue now shown at its position.
                row.findViewById(R.id.archive_button).setOnClickListener(v -> compressor.compress(issue.getPath()));
                return row;
            }
        };
        ListView list = root.findViewById(R.id.archive_list);
        list.setAdapter(adapter);
        list.setEmptyView(root.findViewById(R.id.archive_empty));
        list.setOnItemClickListener((parent, view, position, id) -> {
            LoadNewMIBEvent event = new LoadNewMIBEvent();
            event.mMIBPath = adapter.getItem(position).getPath();
            EventBus.getDefault().post(event);
        });
        // EventBus finds onEventMainThread by name and calls it on the main thread, where it is
        // safe to change the adapter.
        EventBus.getDefault().register(this);
        load();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration and the Compressor made in onCreateView. Without this, a
        // compress that finishes later would still reach a fragment whose view is gone.
        EventBus.getDefault().unregister(this);
        compressor.release();
        super.onDestroyView();
    }

    public void onEventMainThread(CompressEvent event) {
        if (event.isDone && event.result) {
            // Drops the last four characters of the packed file's path to reach the folder beside
            // it; for example, /issues/1001.mib becomes /issues/1001. Events that are not yet
            // done, or that failed, leave the folder in place.
            Utils.deleteFile(new File(event.mMIBPath.substring(0, event.mMIBPath.length() - 4)));
            load();
        }
    }

    private void load() {
        // Cleared first so that a reload after archiving does not repeat rows.
        adapter.clear();
        File[] files = new File(ProductInfo.getIssuesPath(getContext())).listFiles();
        // listFiles returns null when the folder is missing or cannot be read. The list then stays
        // empty and archive_empty shows.
        if (files != null) {
            for (File file : files) {
                // Only folders that contain an issue.xml are listed; stray files and other folders
                // are left out.
                if (new File(file, "issue.xml").exists()) {
                    adapter.add(file);
                }
            }
        }
    }
}
