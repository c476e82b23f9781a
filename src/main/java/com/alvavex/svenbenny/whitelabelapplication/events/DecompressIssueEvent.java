package com.alvavex.svenbenny.whitelabelapplication.events;

/** Asks for a local .mib to be unpacked; a null destination is the folder beside the file. */
public class DecompressIssueEvent {

    /**
     * Public fields are read directly. HelpFragment leaves the destination null.
     */
    public String mMIBFilePath;
    public String mDestinationDirectory;

    public DecompressIssueEvent(String mibFilePath, String destDir) {
        mMIBFilePath = mibFilePath;
        mDestinationDirectory = destDir;
    }
}
