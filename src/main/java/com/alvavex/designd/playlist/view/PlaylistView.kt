/*
 * Shows the tracks of an AudioPlaylistPlayer as a list and controls playback through row taps and
 * an embedded media controller. onFinishInflate finds the list and controller in the inflated
 * layout, fills the adapter from any player already set, and wires the click handlers. setPlayer
 * can run before or after inflation and refills the same adapter. The view registers itself as the
 * player's playback listener, so each start, pause or stop callback moves the highlighted row to
 * the player's current index and refreshes the controller.
 */
package com.alvavex.designd.playlist.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.AudioDefaults
import com.alvavex.svenbenny.mibkit.utils.AudioPlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.MediaMetaData
import com.alvavex.svenbenny.mibkit.views.AlvavexMediaControllerView

class PlaylistView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
                        : LinearLayout(context, attrs, defStyle), AudioDefaults.PlaybackListener {
    /**
     * Read by the click handlers, the playback callbacks and row rendering; it stays null until
     * setPlayer is called.
     */
    private var player: AudioPlaylistPlayer? = null
    private var adapter: PlaylistAdapter? = null
    private var listView: ListView? = null
    private var mediaController: AlvavexMediaControllerView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        if(isInEditMode)
            return

        // These casts throw if the inflated layout has no view with this id or the view has
        // another type.
        this.listView = findViewById<View>(R.id.playlistList) as ListView

        val items = ArrayList<MediaMetaData>()

        // Items are copied here only if setPlayer ran before inflation; otherwise the list starts
        // empty and setPlayer fills it later. For a size of 0 the range 0..-1 is empty.
        player?.let { p ->
            for(i in 0..p.size - 1)
                items.add(p.getItem(i))
        }
        adapter = PlaylistAdapter(context, R.layout.playlist_item, items)
        listView!!.adapter = adapter

        // Tapping the current track toggles between pause and play, and tapping any other row
        // jumps to it with playAt. The handler reads player when the click happens, so it follows
        // a later setPlayer.
        listView!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
                player?.let { p ->
                    if(p.currentIndex == i) {
                        if(p.isPlaying)
                            p.pause()
                        else
                            p.play()
                    } else {
                        p.playAt(i)
                    }
                }
            }

        mediaController = findViewById<View>(R.id.playlistMediaController) as AlvavexMediaControllerView
        mediaController!!.setMediaPlayer(player)
        mediaController!!.setSkipListeners(View.OnClickListener { player?.skipNext() }, View.OnClickListener { player?.skipPrevious() })
        player?.let { p -> adapter?.setSelectedPosition(p.currentIndex) }
        // When playback is active the controller pauses it; otherwise the button starts playback
        // through play: the current track resumes, or the first starts when none is loaded.
        mediaController!!.setPlayPauseButtonListener(View.OnClickListener {
            player?.let { p ->
                if(p.isPlaybackActive)
                    mediaController?.pausePlayback()
                else
                    p.play()
            }
        })
        mediaController!!.refresh()
    }

    /**
     * Unregisters from the previous player before registering with the new one, so the old
     * player's callbacks no longer update this list. Passing null empties the list and leaves the
     * controller without a player.
     */
    fun setPlayer(newPlayer: AudioPlaylistPlayer?) {
        player?.setPlaybackListener(null)
        player = newPlayer
        player?.setPlaybackListener(this)


        // Before onFinishInflate the adapter is null and this block is skipped; onFinishInflate
        // then reads the new player itself.
        adapter?.let { a ->
            a.clear()
            player?.let { p ->
                val items = ArrayList<MediaMetaData>()
                for(i in 0..p.size - 1)
                    items.add(p.getItem(i))

                a.addAll(items)
                a.setSelectedPosition(p.currentIndex)
            }
        }



        // Before inflation there is no controller yet; onFinishInflate hands it the player.
        mediaController?.setMediaPlayer(player)
    }

    /**
     * All three callbacks run the same steps and dereference adapter and mediaController with !!,
     * so they need onFinishInflate to have run first. With no player the selection becomes -1 and
     * no row is highlighted.
     */
    override fun onPlaybackStarted(mmp: AudioDefaults) {
        adapter!!.setSelectedPosition(player?.currentIndex ?: -1)
        mediaController!!.refresh()
    }

    override fun onPlaybackPaused(mmp: AudioDefaults) {
        adapter!!.setSelectedPosition(player?.currentIndex ?: -1)
        mediaController!!.refresh()
    }

    override fun onPlaybackStopped(mmp: AudioDefaults) {
        adapter!!.setSelectedPosition(player?.currentIndex ?: -1)
        mediaController!!.refresh()
    }

    private inner class PlaylistAdapter(context: Context, textViewResourceId: Int, private val items: ArrayList<MediaMetaData>) : ArrayAdapter<MediaMetaData>(context, textViewResourceId, items) {
        /**
         * -1 matches no position, so no row is highlighted.
         */
        private var selectedPosition = -1

        /**
         * notifyDataSetChanged makes visible rows run getView again, which recomputes the
         * highlight and the indicator icon.
         */
        fun setSelectedPosition(position: Int) {
            this.selectedPosition = position
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row keeps whatever state it last had, so the code below sets every
            // attribute it changes in both the selected and unselected cases.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false)
            val resources = this@PlaylistView.resources
            val data = items[position]

            val title = view.findViewById<View>(R.id.playlistItemTextTopLine) as TextView
            title.text = data.mTitle ?: resources.getString(R.string.playlist_unknown_title)

            val subtitle = view.findViewById<View>(R.id.playlistItemTextBottomLine) as TextView
            var subtitleText: String
            // The subtitle always reads as artist, separator, album, with localized placeholders
            // for missing parts. For example, an artist "X" with no album gives "X <separator>
            // <unknown album>".
            if (data.mArtist != null) {
                subtitleText = data.mArtist + " " + resources.getString(R.string.playlist_artist_album_separator) + " "
                subtitleText += if (data.mAlbum != null) {
                    data.mAlbum
                } else {
                    resources.getString(R.string.playlist_unknown_album)
                }
            } else {
                if (data.mAlbum != null) {
                    subtitleText = resources.getString(R.string.playlist_unknown_artist) + " " + resources.getString(R.string.playlist_artist_album_separator) + " " + data.mAlbum
                } else {
                    subtitleText = resources.getString(R.string.playlist_unknown_artist) + " " + resources.getString(R.string.playlist_artist_album_separator) + " " + resources.getString(R.string.playlist_unknown_album)
                }
            }
            subtitle.text = subtitleText

            // If the duration cannot be parsed, msLength stays 0 and the row shows 00:00.
            var msLength = 0
            try {
                msLength = Integer.parseInt(data.mDuration)
            } catch (e: NumberFormatException) {
            }

            // Track length is stored in milliseconds; hours are only shown when present
            val totalSeconds = msLength / 1000
            // For example, 3725000 ms gives 3725 s and hours = 1, which shows "1:02:05". 185000 ms
            // gives 185 s and hours = 0, which shows "03:05".
            val hours = totalSeconds / 3600
            val totalTime = if (hours > 0)
                String.format("%d:%02d:%02d", hours, totalSeconds / 60 % 60, totalSeconds % 60)
            else
                String.format("%02d:%02d", totalSeconds / 60 % 60, totalSeconds % 60)

            val time = view.findViewById<View>(R.id.playlistItemTotalTime) as TextView
            time.text = totalTime

            val playingIndicator = view.findViewById<View>(R.id.playlistItemPlayingIndicator) as ImageView
            var textColor = resources.getColor(R.color.playlist_text)
            // Only the selected row shows the indicator: a pause icon while the player is playing
            // and a play icon otherwise. It also gets the selected background, height and text
            // colour.
            if (this.selectedPosition == position) {
                if (player?.isPlaying ?: false) {
                    playingIndicator.visibility = View.VISIBLE
                    playingIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_pause_black_24dp))
                } else {
                    playingIndicator.visibility = View.VISIBLE
                    playingIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_play_arrow_black_24dp))
                }
                view.setBackgroundColor(resources.getColor(R.color.playlist_item_selected))
                // The height is set on the row's existing layoutParams and takes effect at the
                // next layout pass.
                view.layoutParams.height = resources.getDimension(R.dimen.playlistItem_height_selected).toInt()
                title.isSelected = true
                textColor = resources.getColor(R.color.playlist_text_selected)
                subtitle.isSelected = true
            } else {
                playingIndicator.visibility = View.INVISIBLE
                view.setBackgroundColor(Color.TRANSPARENT)
                view.layoutParams.height = resources.getDimension(R.dimen.playlistItem_height_unselected).toInt()
                title.isSelected = false
                subtitle.isSelected = false
            }

            // Colours are applied after both branches, so unselected rows also reset a selected
            // colour left on a recycled view.
            title.setTextColor(textColor)
            subtitle.setTextColor(textColor)
            time.setTextColor(textColor)
            return view
        }
    }

    companion object
}
