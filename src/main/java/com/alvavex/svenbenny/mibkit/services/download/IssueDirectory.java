/*
 * Parses an issue listing into RemoteFile entries built from each object's size alone: root, an
 * optional archive, files keyed by path, extra files in order and named groups. The constructor
 * reads everything at once, and a missing key or wrong type throws JSONException.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import remote.client.model.RemoteFile;

/**
 * The server's listing of an issue, its directory.json: {"root":{name,size}, "archive":{…}|null,
 * "files":{path:{…}}, "extraFiles":[…], "fileGroups":{name:[…]}}.
 */
class IssueDirectory
{
    public RemoteFile root;
    public RemoteFile archive;
    public Map<String, RemoteFile> files = new HashMap<>();
    public List<RemoteFile> extraFiles;
    public Map<String, ArrayList<RemoteFile>> fileGroups = new HashMap<>();

    IssueDirectory(JSONObject json) throws JSONException
    {
        root = file(json.getJSONObject("root"));
        // isNull is true for an absent key and for JSON null alike, so both give a null archive.
        archive = json.isNull("archive") ? null : file(json.getJSONObject("archive"));
        JSONObject listed = json.getJSONObject("files");

        // Stored in a HashMap, so the listing's key order is not kept.
        for (Iterator<String> keys = listed.keys(); keys.hasNext(); )
        {
            String path = keys.next();
            files.put(path, file(listed.getJSONObject(path)));
        }

        extraFiles = files(json.getJSONArray("extraFiles"));
        JSONObject groups = json.getJSONObject("fileGroups");

        for (Iterator<String> keys = groups.keys(); keys.hasNext(); )
        {
            String name = keys.next();
            fileGroups.put(name, files(groups.getJSONArray(name)));
        }
    }

    private static RemoteFile file(JSONObject json) throws JSONException
    {
        // Only size is read, via getLong; other fields are ignored.
        return new RemoteFile(json.getLong("size"));
    }

    private static ArrayList<RemoteFile> files(JSONArray json) throws JSONException
    {
        ArrayList<RemoteFile> list = new ArrayList<>();

        // Keeps the array's order.
        for (int i = 0; i < json.length(); i++)
        {
            list.add(file(json.getJSONObject(i)));
        }

        return list;
    }
}
