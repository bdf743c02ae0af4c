/*
 * Plays one sound at a time from a fixed table of clips, each backed by a lazily created Mobile
 * Media API Player. prepare builds and realizes the player for a sound id from the table's
 * resource and format entries; play then starts it from time zero only when sound is enabled, no
 * lock is held and no other sound is current. currentIndex is the shared marker: play sets it, and
 * stop, stopAll and the listener's end or stop events clear it, which lets the next play through.
 * play, stop and playerUpdate are synchronized, so listener events from another thread read and
 * write the marker under the same lock.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class Music implements PlayerListener
{
    /**
     * Indexed by the format code stored in SoundTable.formats for each sound.
     */
    private static final String[] MIME_TYPES =
    {
        "audio/amr",
        "audio/mpeg",
        "audio/vnd.qcelp",
        "audio/midi"
    };

    public boolean enabled = false;

    private ResourceLoader dataSource;
    /**
     * Index of the sound last started, or -1 when none is current; while it is set, play ignores
     * further requests.
     */
    private int currentIndex = -1;
    private int[] volumes;
    /**
     * While positive, play does nothing; unlock lowers it.
     */
    private int lockCount = 0;

    private Player[] players;

    public Music(ResourceLoader dataSource)
    {
        this.dataSource = dataSource;
        int count = SoundTable.resourceIds.length;
        this.volumes = new int [count];
        this.players = new Player [count];
    }

    public final synchronized void playerUpdate(Player player, String event, Object eventData)
    {
        if(  event.equals("endOfMedia")  ||  event.equals("stopped")  ||  event.equals("stoppedAtTime")  )
        {
            this.currentIndex = -1;
        }
    }

    /**
     * Returns true without work for ids out of range or already prepared, and false only when
     * creating or realizing the player throws. prio is recorded in volumes for the sound.
     */
    public final boolean prepare(int soundId, int seqId0, int prio)
    {
        if(soundId >= 0  &&  soundId < this.players.length  &&  this.players[soundId] == null)
        {
            try
            {
                int resIndex = SoundTable.resourceIds[soundId];
                int kind = SoundTable.formats[soundId];
                String mime = MIME_TYPES[kind];
                InputStream is = this.dataSource.openStream(resIndex);
                this.players[soundId] = Manager.createPlayer(is, mime);
                this.players[soundId].addPlayerListener(this);

                try
                {
                    // An interrupt during this pause is ignored and realize goes ahead.
                    Thread.sleep(5);
                }
                catch(InterruptedException e)
                {
                }

                this.players[soundId].realize();
                this.volumes[soundId] = prio;

                System.gc();
                return true;
            }
            catch(Exception e)
            {
                // A failed player is closed and cleared so that a later prepare call can try
                // again, and so that play skips it.
                if(this.players[soundId] != null)
                {
                    this.players[soundId].close();
                }
                this.players[soundId] = null;
                return false;
            }
        }

        return true;
    }

    public final synchronized void play(int soundId)
    {
        if(this.lockCount > 0)
            return;

        if(this.enabled  &&  soundId >= 0  &&  soundId < this.players.length  &&  this.players[soundId] != null)
        {
            // A request while another sound is current is dropped, not queued.
            if(this.currentIndex != -1)
            {
                return;
            }

            try
            {
                // The marker is set first, so any failure below resets it in the catch and play
                // stays free for the next request.
                this.currentIndex = soundId;

                this.players[soundId].stop();

                try
                {
                    // A player that cannot seek keeps its current position and starts from there.
                    this.players[soundId].setMediaTime(0);
                }
                catch(MediaException e)
                {
                }

                VolumeControl volCtl = (VolumeControl) ((Controllable)this.players[soundId]).getControl("VolumeControl");

                if(volCtl != null)
                {
                    // Every sound plays at level 50 through its VolumeControl, if the player
                    // exposes one.
                    volCtl.setLevel(50);
                }

                this.players[soundId].start();
            }
            catch(Throwable t)
            {
                this.currentIndex = -1;
            }
        }
    }

    public final synchronized void stop(int soundId)
    {
        if(soundId >= 0  &&  soundId < this.players.length  &&  this.players[soundId] != null)
         {
             try
             {
                 this.players[soundId].stop();
             }
             catch(Throwable t)
             {
             }

             // Stopping a sound that is not current leaves the marker alone.
             if(soundId == this.currentIndex)
             {
                 this.currentIndex = -1;
             }
         }
    }

    public final void unlock(int amount)
    {
        if(this.lockCount > 0)
        {
            // The count is reduced by amount and can go below zero. Any value of zero or less
            // unlocks play.
            this.lockCount -= amount;
        }
    }

    public final synchronized void reset()
    {
        stopAll();
    }

    public final synchronized void stopAll()
    {
        for(int i = 0; i < this.players.length; i++)
        {
            stop(i);
        }

        // The marker is cleared even when no player was stopped, so play is unblocked afterwards.
        this.currentIndex = -1;
    }

    public final boolean isPlaying(int i)
    {
        if(i >= 0  &&  i < this.players.length  &&  this.players[i] != null)
        {
            // Only the STARTED state counts; a stopped or never prepared sound reports false.
            if(this.players[i].getState() == Player.STARTED)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public final void setEnabled(boolean flag)
    {
        this.enabled = flag;

        // Disabling stops every sound at once; enabling starts nothing and only lets later play
        // calls through.
        if(this.enabled == false)
        {
            stopAll();
        }
    }
}
